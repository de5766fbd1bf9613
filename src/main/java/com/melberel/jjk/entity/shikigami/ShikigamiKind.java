/*
 * Defines each summoned shikigami species as a fixed bundle of id, display name, combat stats
 * (health, damage, speed, armor), hitbox width and height, a flying flag and a color written as
 * 0xRRGGBB. Callers read the public final fields directly. The three methods derive a translatable
 * name, a size class and a render scale from a constant without holding any other state.
 */
package com.melberel.jjk.entity.shikigami;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Each summoned shikigami species: base stats, size, render scale and color. */
public enum ShikigamiKind {
    /**
     * Arguments go in this order: id, display name, health, damage, speed, armor, width, height,
     * flying, color.
     */
    DIVINE_DOG_WHITE("divine_dog_white", "Divine Dog: White", 30, 6, 0.36, 2, 0.9f, 1.3f, false, 0xE8E8EE),
    DIVINE_DOG_BLACK("divine_dog_black", "Divine Dog: Black", 30, 6, 0.36, 2, 0.9f, 1.3f, false, 0x1E1E26),
    DIVINE_DOG_TOTALITY("divine_dog_totality", "Divine Dog: Totality", 90, 13, 0.38, 6, 1.4f, 2f, false, 0x3A3A48),
    NUE("nue", "Nue", 40, 7, 0.34, 2, 1.8f, 1.8f, true, 0xA8523A),
    TOAD("toad", "Toad", 35, 4, 0.26, 2, 1.2f, 1.1f, false, 0x3C4A3A),
    MAX_ELEPHANT("max_elephant", "Max Elephant", 140, 14, 0.20, 10, 3.0f, 3.6f, false, 0x4A5060),
    RABBIT_ESCAPE("rabbit_escape", "Rabbit Escape", 6, 1, 0.42, 0, 0.5f, 0.5f, false, 0xF0F0F0),
    GREAT_SERPENT("great_serpent", "Great Serpent", 110, 12, 0.30, 8, 2.2f, 3.8f, false, 0xE8E6E0),
    MAHORAGA("mahoraga", "Mahoraga", 1000, 26, 0.36, 20, 1.68f, 4.32f, false, 0xE8E4DA),
    RIKA("rika", "Rika", 750, 20, 0.34, 12, 2.4f, 4.2f, false, 0xE8E0F0),
    TRANSFIGURED("transfigured", "Transfigured Human", 20, 5, 0.30, 0, 0.8f, 1.9f, false, 0x8A7A70),
    MEI_CROW("mei_crow", "Crow", 8, 3, 0.40, 0, 0.6f, 0.6f, true, 0x24242F),
    EMBER_INSECT("ember_insect", "Ember Insect", 4, 0, 0.60, 0, 0.5f, 0.5f, true, 0xFF7A14),
    DHRUV_RODENT("dhruv_rodent", "Land Shikigami", 24, 5, 0.42, 3, 1.3f, 1.1f, false, 0x5A4A3A),
    DHRUV_PTEROSAUR("dhruv_pterosaur", "Air Shikigami", 14, 4, 0.50, 1, 0.8f, 0.7f, true, 0x8A6A5A);

    public final String id;
    public final String displayName;
    public final double health, damage, speed, armor;
    public final float width, height;
    public final boolean flying; // true for the kinds that fly
    public final int color;

    /**
     * Every field is assigned once here and never changes.
     */
    ShikigamiKind(String id, String displayName, double health, double damage, double speed,
                  double armor, float width, float height, boolean flying, int color) {
        this.id = id;
        this.displayName = displayName;
        this.health = health;
        this.damage = damage;
        this.speed = speed;
        this.armor = armor;
        this.width = width;
        this.height = height;
        this.flying = flying;
        this.color = color;
    }

    /**
     * The key is built from the id, so NUE gives "entity.jjk.nue", and "Nue" is shown when no
     * translation exists.
     */
    public MutableComponent nameComponent() {
        return Component.translatableWithFallback("entity.jjk." + id, displayName);
    }

    /** Tall enough (3 blocks or more) to count as big. */
    public boolean big() {
        // Only height counts, not width. MAX_ELEPHANT (3.6), GREAT_SERPENT (3.8), RIKA (4.2) and
        // MAHORAGA (4.32) pass; DIVINE_DOG_TOTALITY at 2.0 does not.
        return height >= 3.0f;
    }

    public float renderScale() {
        // The scale is set apart from the hitbox size: just MAHORAGA, NUE and MEI_CROW differ from
        // 1.
        return this == MAHORAGA ? 1.2f : this == NUE ? 1.3f : this == MEI_CROW ? 0.72f : 1f;
    }
}
