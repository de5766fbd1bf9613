package com.melberel.jjk.domain.prop;

import org.jetbrains.annotations.Nullable;

// The prop catalog — one entry per spawnable model: its registry id, asset name, baked base
// bounding-box size and rendering/hit flags.
public enum PropKind {

    HAND("prop_hand", 2.5F, 6.0F, false),
    SHRINE("prop_shrine", 10F, 12F, false),
    /**
     * The long form is used to make KATANA hittable without a glow mask.
     */
    KATANA("prop_katana", 1.2F, 8.0F, false, null, false, true),
    VOLCANO("prop_volcano", 12F, 10F, true),
    FISH("prop_fish", 2F, 1F, false),
    SHADOW_HAND("prop_shadow_hand", 1.5F, 5F, false),
    CURSED_TREE("prop_cursed_tree", 4F, 8F, false),
    COFFIN("prop_coffin", 1.5F, 3F, false),
    GRAVESTONE("prop_gravestone", 1F, 1.5F, false),
    REEL_SCREEN("prop_reel_screen", 13F, 11F, false, null, true, false),
    PACHINKO_BANK("prop_pachinko_bank", 12F, 5F, false, null, true, false),
    TICKET_GATE("prop_ticket_gate", 1.9F, 1.2F, false, null, true, false),
    CHARACTER_CARD("prop_character_card", 3F, 4.7F, false, null, true, false),
    TRAIN_CAR("prop_train_car", 20F, 4.5F, false, null, true, false),
    STATION_SIGN("prop_station_sign", 3F, 2.8F, false, null, true, false),
    /**
     * GRAVE_BOULDER is the only entry that is both glow-masked and hittable.
     */
    GRAVE_BOULDER("prop_grave_boulder", 3.4F, 3.4F, false, null, true, true),
    // The serpent pieces use differently named assets.
    SERPENT_SEGMENT("prop_serpent_segment", 3F, 2F, false, "ouroboros_body", true, false),
    SERPENT_HEAD("prop_serpent_head", 4F, 3F, false, "ouroboros_head", true, false),
    CAR("prop_car", 2F, 1.4F, false, null, true, false),
    TRUCK("prop_truck", 2F, 2.5F, false, null, true, false),
    MISSILE("prop_missile", 0.5F, 1F, false, null, true, false),
    ARM_SEGMENT("prop_arm_segment", 0.3F, 1.5F, false),
    ARM_FIST("prop_arm_fist", 0.4F, 0.6F, false),
    JUDGEMAN("prop_judgeman", 3.6F, 3.3F, false);

    /**
     * This is also the asset name unless assetId is given, and it must stay unique because it is
     * the registry key.
     */
    public final String id;          // EntityType registry path
    /**
     * These values are in blocks at scale 1; DomainProp multiplies them by its synced scale.
     */
    public final float width, height; // baked bounding box
    public final boolean glow;       // render bright
    public final String assetId;     // asset name; defaults to id
    public final boolean glowmask;   // use a glow mask
    public final boolean hittable;   // struck props report to DomainProp's onHit hook (untargetable if false)

    PropKind(final String id, final float width, final float height, final boolean glow) {
        // The short form means no separate asset name, no glow mask and not hittable.
        this(id, width, height, glow, null, false, false);
    }
    PropKind(final String id, final float width, final float height, final boolean glow, @Nullable final String assetId,
             final boolean glowmask, final boolean hittable) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.glow = glow;
        this.assetId = assetId != null ? assetId : id;
        this.glowmask = glowmask;
        this.hittable = hittable;
    }
}
