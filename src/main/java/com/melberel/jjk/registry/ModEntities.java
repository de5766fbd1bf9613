/*
 * Registers the mod's entity types into one deferred register: a few fixed types, one type per
 * SpiritKind and per ShikigamiKind built in loops inside static blocks, and aliases that send old
 * ids to renamed spirits. Lookups work both ways: spirit() and shikigami() go from a kind to its
 * type, and kindOf() and shikigamiKindOf() go from a type back to its kind through identity maps
 * filled on first use. attributes() gives each looped type its attribute set when the
 * attribute-creation event fires. Static blocks run in textual order, so SPIRITS and SHIKIGAMI are
 * filled before the Prison Realm entities are added at the end.
 */
package com.melberel.jjk.registry;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.sorcerer.Grade;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's entity types and their attributes. */
public final class ModEntities {

    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("jjk");

    /**
     * A 0.5-block projectile that clients track 32 chunks out and that is updated every tick.
     * noSave keeps it out of saved chunks, so any still in flight are dropped on unload, and
     * noSummon keeps it out of the summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TechniqueProjectile>> TECHNIQUE_PROJECTILE =
            ENTITIES.registerEntityType(
                    "technique_projectile",
                    TechniqueProjectile::new,
                    MobCategory.MISC,
                    b -> b.sized(0.5f, 0.5f)
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .noSave()
                            .noSummon()
                            .noLootTable());

    /** The Ouroboros boss. Flagged fire-immune. */
    public static final DeferredHolder<EntityType<?>, EntityType<com.melberel.jjk.entity.boss.Ouroboros>> OUROBOROS =
            ENTITIES.registerEntityType("ouroboros", com.melberel.jjk.entity.boss.Ouroboros::new,
                    MobCategory.MONSTER,
                    b -> b.sized(6.5f, 6.5f).clientTrackingRange(16).updateInterval(1)
                            .fireImmune().noLootTable());

    /** One body segment of the Ouroboros — never saved or summoned on its own. */
    public static final DeferredHolder<EntityType<?>, EntityType<com.melberel.jjk.entity.boss.OuroborosSegment>> OUROBOROS_SEGMENT =
            ENTITIES.registerEntityType("ouroboros_segment", com.melberel.jjk.entity.boss.OuroborosSegment::new,
                    MobCategory.MISC,
                    b -> b.sized(5.4f, 5.4f).clientTrackingRange(16).updateInterval(1)
                            .fireImmune().noSave().noSummon().noLootTable());

    /**
     * The Umibozu raid boss. Registered as "umibozu_boss": the old id "umibozu" stays an alias of the
     * Dagon spirit below, for worlds saved under it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<com.melberel.jjk.entity.boss.umibozu.Umibozu>> UMIBOZU =
            ENTITIES.registerEntityType("umibozu_boss", com.melberel.jjk.entity.boss.umibozu.Umibozu::new,
                    MobCategory.MONSTER,
                    b -> b.sized(4.0f, 4.0f).clientTrackingRange(16).updateInterval(1).fireImmune());

    /** One registered cursed-spirit type per catalogue entry. */
    private static final java.util.Map<com.melberel.jjk.entity.curse.SpiritKind,
            DeferredHolder<EntityType<?>, EntityType<com.melberel.jjk.entity.curse.CursedSpirit>>> SPIRITS =
                    new java.util.EnumMap<>(com.melberel.jjk.entity.curse.SpiritKind.class);

    static {
        // Each kind is registered under its own id. The builder lambda captures the loop's kind,
        // so every type reads its own width, height, boss flag and grade.
        for (com.melberel.jjk.entity.curse.SpiritKind kind : com.melberel.jjk.entity.curse.SpiritKind.values()) {
            SPIRITS.put(kind, ENTITIES.registerEntityType(kind.id,
                    com.melberel.jjk.entity.curse.CursedSpirit::new, MobCategory.MONSTER,
                    b -> {
                        // Boss kinds are tracked 12 chunks out and all other kinds 8.
                        EntityType.Builder<com.melberel.jjk.entity.curse.CursedSpirit> x = b
                                .sized(kind.width, kind.height)
                                .clientTrackingRange(kind.isBoss() ? 12 : 8)
                                .fireImmune();
                        // Kinds of SPECIAL grade or above are left as they are, and every lower
                        // grade is also marked notInPeaceful.
                        return kind.grade.atLeast(Grade.SPECIAL) ? x : x.notInPeaceful();
                    }));
        }
        // Old ids resolve to their renamed entries.
        ENTITIES.addAlias(JJK.id("leviathan"),
                JJK.id(com.melberel.jjk.entity.curse.SpiritKind.WORM.id));
        ENTITIES.addAlias(JJK.id("umibozu"),
                JJK.id(com.melberel.jjk.entity.curse.SpiritKind.DAGON.id));
    }

    /** One registered summon type per shikigami, sized per kind. */
    private static final java.util.Map<com.melberel.jjk.entity.shikigami.ShikigamiKind,
            DeferredHolder<EntityType<?>, EntityType<com.melberel.jjk.entity.shikigami.Shikigami>>> SHIKIGAMI;

    /**
     * Resolves the holder, so the entity registration must already have run. The map lookup never
     * misses, because the static block below registers every ShikigamiKind value.
     */
    public static net.minecraft.world.entity.EntityType<com.melberel.jjk.entity.shikigami.Shikigami>
            shikigami(com.melberel.jjk.entity.shikigami.ShikigamiKind kind) {
        return SHIKIGAMI.get(kind).get();
    }

    /** Which shikigami an entity is — by registered type; unknown types
     *  fall back to the white divine dog. */
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>,
            com.melberel.jjk.entity.shikigami.ShikigamiKind> SHIKIGAMI_KINDS = new java.util.IdentityHashMap<>();

    /**
     * The map is filled on the first call rather than at class load, because resolving the holders
     * needs the types to be registered. The lookup is by identity, with each registered type as
     * its own key.
     */
    public static com.melberel.jjk.entity.shikigami.ShikigamiKind shikigamiKindOf(
            net.minecraft.world.entity.EntityType<?> type) {
        if (SHIKIGAMI_KINDS.isEmpty()) {
            SHIKIGAMI.forEach((k, h) -> SHIKIGAMI_KINDS.put(h.get(), k));
        }
        com.melberel.jjk.entity.shikigami.ShikigamiKind kind = SHIKIGAMI_KINDS.get(type);
        return kind != null ? kind : com.melberel.jjk.entity.shikigami.ShikigamiKind.DIVINE_DOG_WHITE;
    }

    static {
        // SHIKIGAMI is a blank final, so this block assigns it. Because it comes after the spirit
        // block, the spirit types are registered first.
        SHIKIGAMI = new java.util.EnumMap<>(com.melberel.jjk.entity.shikigami.ShikigamiKind.class);
        for (com.melberel.jjk.entity.shikigami.ShikigamiKind kind
                : com.melberel.jjk.entity.shikigami.ShikigamiKind.values()) {
            SHIKIGAMI.put(kind, ENTITIES.registerEntityType(kind.id,
                    com.melberel.jjk.entity.shikigami.Shikigami::new, MobCategory.MISC,
                    b -> b.sized(kind.width, kind.height).clientTrackingRange(16).fireImmune()));
        }
    }

    /**
     * Resolves the holder the same way as shikigami(). The first static block registers every
     * SpiritKind, so the map lookup never misses.
     */
    public static net.minecraft.world.entity.EntityType<com.melberel.jjk.entity.curse.CursedSpirit>
            spirit(com.melberel.jjk.entity.curse.SpiritKind kind) {
        return SPIRITS.get(kind).get();
    }

    /**
     * Unlike spirit(), this does not call get(), so it returns the holder itself without resolving
     * it.
     */
    public static DeferredHolder<EntityType<?>, EntityType<com.melberel.jjk.entity.curse.CursedSpirit>>
            spiritHolder(com.melberel.jjk.entity.curse.SpiritKind kind) {
        return SPIRITS.get(kind);
    }

    /** Which catalogue entry a spirit entity is — by registered type. */
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>,
            com.melberel.jjk.entity.curse.SpiritKind> KINDS = new java.util.IdentityHashMap<>();

    /**
     * Fills KINDS on the first call, the same way shikigamiKindOf() fills its map. Any type that
     * is not a spirit, such as a shikigami, maps to GRUB.
     */
    public static com.melberel.jjk.entity.curse.SpiritKind kindOf(net.minecraft.world.entity.EntityType<?> type) {
        if (KINDS.isEmpty()) {
            SPIRITS.forEach((k, h) -> KINDS.put(h.get(), k));
        }
        com.melberel.jjk.entity.curse.SpiritKind kind = KINDS.get(type);
        return kind != null ? kind : com.melberel.jjk.entity.curse.SpiritKind.GRUB;
    }

    /**
     * Each spirit and shikigami type gets an attribute set that its class's createAttributes
     * builds from that type's own kind.
     */
    public static void attributes(net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent event) {
        for (com.melberel.jjk.entity.curse.SpiritKind kind : com.melberel.jjk.entity.curse.SpiritKind.values()) {
            event.put(spirit(kind), com.melberel.jjk.entity.curse.CursedSpirit
                    .createAttributes(kind).build());
        }
        for (com.melberel.jjk.entity.shikigami.ShikigamiKind kind
                : com.melberel.jjk.entity.shikigami.ShikigamiKind.values()) {
            event.put(shikigami(kind),
                    com.melberel.jjk.entity.shikigami.Shikigami.createAttributes(kind).build());
        }
    }

    static {
        // Prison Realm entities share this register.
        com.melberel.jjk.prison.PrisonRegistry.entities();
    }

    private ModEntities() {}
}
