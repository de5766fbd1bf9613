package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.world.Outskirts;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** Registration, spawn rules and event wiring for the sorcerer NPCs: one entity type and one spawn
 *  egg per {@link NpcKind}. */
public final class NpcSetup {

    private NpcSetup() {}

    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("jjk");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("jjk");

    /** One-in-N roll for natural spawns of named NPCs. */
    public static final int NATURAL_RARITY = 24;
    /** Radius within which no other NPC may stand for a named NPC's natural spawn to go ahead. */
    public static final double SPAWN_SPACING = 160.0;
    /** Rarity and spacing for named NPCs spawning in the outskirts. */
    public static final int OUTSKIRTS_RARITY = 3;
    public static final double OUTSKIRTS_SPACING = 40.0;
    /** Rarity and spacing for generic kinds. */
    public static final int GENERIC_RARITY = 8;
    public static final double GENERIC_SPACING = 64.0;

    /** Kinds that spawn naturally; Riko, awakened Maki and the Window never do. */
    public static boolean wanders(NpcKind kind) {
        return kind != NpcKind.RIKO && kind != NpcKind.MAKI_AWAKENED && kind != NpcKind.WINDOW;
    }

    private static final Map<NpcKind, DeferredHolder<EntityType<?>, EntityType<SorcererNpc>>> TYPES =
            new EnumMap<>(NpcKind.class);
    private static final Map<NpcKind, DeferredItem<SpawnEggItem>> EGGS = new EnumMap<>(NpcKind.class);

    static {
        for (NpcKind kind : NpcKind.values()) {
            // Every kind gets a type and an egg, including kinds that never spawn naturally.
            TYPES.put(kind, ENTITIES.registerEntityType(kind.entityId(), SorcererNpc::new, MobCategory.CREATURE,
                    b -> b.sized(kind.width, kind.height).clientTrackingRange(10)));
            EGGS.put(kind, ITEMS.registerItem(kind.entityId() + "_spawn_egg", SpawnEggItem::new,
                    p -> p.spawnEgg(TYPES.get(kind).get())));
        }
    }

    public static void init(IEventBus modBus) {
        // Data still keyed to the old "npc_mai" ids maps onto the "npc_maki" ones.
        ENTITIES.addAlias(JJK.id("npc_mai"), JJK.id("npc_maki"));
        ITEMS.addAlias(JJK.id("npc_mai_spawn_egg"), JJK.id("npc_maki_spawn_egg"));
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(NpcSetup::attributes);
        modBus.addListener(NpcSetup::spawnPlacements);
        NeoForge.EVENT_BUS.addListener(NpcSetup::onJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, NpcSetup::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(NpcSetup::onChangeTarget);
        // Forgiveness: NPCs drop their grudge against a player who dies, logs out or changes dimension.
        NeoForge.EVENT_BUS.addListener(NpcSetup::onPlayerDeath);
        NeoForge.EVENT_BUS.addListener(NpcSetup::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(NpcSetup::onPlayerChangeDimension);
    }

    public static EntityType<SorcererNpc> type(NpcKind kind) {
        return TYPES.get(kind).get();
    }

    /** Inverse of {@link #type}, built lazily on first use. Defaults to YUJI for an unknown type. */
    private static final Map<EntityType<?>, NpcKind> KINDS = new IdentityHashMap<>();

    /**
     * Built on first call from the resolved holders, so it must not run before entity registration
     * has completed. An identity map is enough because each registered EntityType is a single
     * shared instance.
     */
    public static NpcKind kindOf(EntityType<?> type) {
        if (KINDS.isEmpty()) TYPES.forEach((k, h) -> KINDS.put(h.get(), k));
        NpcKind kind = KINDS.get(type);
        // An unregistered or foreign type falls back to YUJI rather than returning null.
        return kind == null ? NpcKind.YUJI : kind;
    }

    /** Adds every kind's spawn egg to the tab, in roster order. */
    public static void creativeTab(CreativeModeTab.Output out) {
        for (NpcKind kind : NpcKind.values()) {
            if (EGGS.containsKey(kind)) out.accept(EGGS.get(kind).get());
        }
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        for (NpcKind kind : NpcKind.values()) {
            event.put(type(kind), SorcererNpc.createAttributes(kind).build());
        }
    }

    /** Vanilla ground rules, plus rarity, open-sky, daylight and spacing rules for natural spawns. */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        for (NpcKind kind : NpcKind.values()) {
            event.register(type(kind), SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (type, level, reason, pos, random) -> {
                        // Vanilla light and ground checks come first, so the extra rules below
                        // only narrow them.
                        if (!Mob.checkMobSpawnRules(type, level, reason, pos, random)) return false;
                        if (reason == EntitySpawnReason.NATURAL) {
                            // Kinds that never roam get no natural spawns.
                            if (!wanders(kind)) return false;
                            boolean outskirts = Outskirts.at(level, pos);
                            // Example odds: a named kind away from the outskirts passes 1 in 24,
                            // and in the outskirts 1 in 3. A generic kind passes 1 in 8
                            // everywhere.
                            int rarity = kind.isGeneric() ? GENERIC_RARITY
                                    : outskirts ? OUTSKIRTS_RARITY : NATURAL_RARITY;
                            if (random.nextInt(rarity) != 0) return false;
                            // Bosses and Toji roll again on top of the rarity.
                            if (kind.isBoss() && random.nextInt(4) != 0) return false;
                            if (kind == NpcKind.TOJI && random.nextInt(3) != 0) return false;
                            // Only in the open, under the sky.
                            if (!level.canSeeSky(pos)) return false;
                            // Sorcerers only spawn while it is bright outside.
                            if (kind.isSorcerer() && !level.getLevel().isBrightOutside()) return false;
                            // No other NPC may be within the spacing radius.
                            double spacing = kind.isGeneric() ? GENERIC_SPACING
                                    : outskirts ? OUTSKIRTS_SPACING : SPAWN_SPACING;
                            // The box is a cube, not a sphere. From a 1-block box, a spacing of
                            // 160 gives 321 blocks per side. Any SorcererNpc inside it blocks the
                            // spawn, whatever its kind.
                            return level.getEntitiesOfClass(SorcererNpc.class,
                                    new AABB(pos).inflate(spacing)).isEmpty();
                        }
                        // Chunk-generation spawns are refused; other reasons pass.
                        return reason != EntitySpawnReason.CHUNK_GENERATION;
                    }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }

    /** Dojo composition: ~45% students / ~38% grade 3 / ~14% grade 2 / ~3% grade 1. */
    public static NpcKind rollDojoKind(RandomSource random) {
        // r is 0..99. 0–44 gives a student (45), 45–82 grade 3 (38), 83–96 grade 2 (14) and 97–99
        // grade 1 (3). Changing one bound shifts two shares.
        int r = random.nextInt(100);
        return r < 45 ? NpcKind.STUDENT
                : r < 83 ? NpcKind.GRADE_3 : r < 97 ? NpcKind.GRADE_2 : NpcKind.GRADE_1;
    }

    /** Spawns one dojo occupant of a rolled grade — the distribution weights live in {@link
     *  #rollDojoKind}. */
    public static @Nullable SorcererNpc spawnDojoSorcerer(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        SorcererNpc npc = type(rollDojoKind(random)).create(level.getLevel(), EntitySpawnReason.STRUCTURE);
        if (npc == null) return null;
        // Adding 0.5 centres the NPC on the block. The random yaw makes occupants face different
        // ways.
        npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        // Head and body are aligned with the yaw so the NPC doesn't visibly turn on its first
        // tick.
        npc.setYHeadRot(npc.getYRot());
        npc.setYBodyRot(npc.getYRot());
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.STRUCTURE, null);
        // Dojo occupants never despawn with distance.
        npc.setPersistenceRequired();
        level.addFreshEntityWithPassengers(npc);
        return npc;
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // A freshly spawned natural Maki is, half the time, replaced one tick later by her awakened
        // form at the same spot, keeping the spawn reason.
        if (!event.loadedFromDisk() && event.getEntity() instanceof SorcererNpc maki
                && maki.kind() == NpcKind.MAKI
                && event.getLevel() instanceof ServerLevel level
                && (maki.getRandom().nextBoolean()
                        && maki.getSpawnType() == EntitySpawnReason.NATURAL)) {
            // Cancelling keeps the original Maki out of the world entirely. Her position, yaw and
            // reason are copied first because only those values are used afterwards.
            event.setCanceled(true);
            EntitySpawnReason reason = maki.getSpawnType();
            double x = maki.getX();
            double y = maki.getY();
            double z = maki.getZ();
            float yaw = maki.getYRot();
            // The new entity is added on a later tick, outside this join event. Because it is
            // MAKI_AWAKENED, not MAKI, its own join does not trigger this branch again.
            Scheduler.later(1, () -> {
                SorcererNpc awakened = type(NpcKind.MAKI_AWAKENED).create(level, reason);
                if (awakened == null) return;
                awakened.snapTo(x, y, z, yaw, 0.0F);
                awakened.finalizeSpawn(level, level.getCurrentDifficultyAt(awakened.blockPosition()), reason, null);
                level.addFreshEntity(awakened);
            });
            return;
        }
        // A freshly spawned Mei Mei brings Ui Ui with her one tick later, placed beside her and
        // linked to her by UUID.
        if (!event.loadedFromDisk() && event.getEntity() instanceof SorcererNpc mei
                && mei.kind() == NpcKind.MEI_MEI
                && event.getLevel() instanceof ServerLevel level) {
            // Falls back to EVENT when no spawn reason was recorded, so finalizeSpawn always gets
            // a reason.
            EntitySpawnReason reason = mei.getSpawnType() != null
                    ? mei.getSpawnType() : EntitySpawnReason.EVENT;
            Scheduler.later(1, () -> {
                // If Mei Mei died or was removed within the tick, no Ui Ui appears.
                if (!mei.isAlive()) return;
                SorcererNpc ui = type(NpcKind.UI_UI).create(level, reason);
                if (ui == null) return;
                // Ui Ui stands 1.2 blocks east and 0.6 blocks south of Mei Mei. UI_UI is a
                // different kind, so her own join spawns no further companion.
                ui.snapTo(mei.getX() + 1.2, mei.getY(), mei.getZ() + 0.6, mei.getYRot(), 0.0F);
                ui.finalizeSpawn(level, level.getCurrentDifficultyAt(ui.blockPosition()), reason, null);
                // Ui Ui copies her sister's AI and persistence state.
                ui.setNoAi(mei.isNoAi());
                // The sister link is stored as a UUID string in persistent data, so it survives a
                // save and reload.
                ui.getPersistentData().putString("jjk_sister", mei.getUUID().toString());
                if (mei.isPersistenceRequired()) ui.setPersistenceRequired();
                level.addFreshEntity(ui);
            });
            return;
        }
        // Villagers flee from whatever scaresVillagers flags.
        if (event.getEntity() instanceof AbstractVillager v) {
            // Priority 1 puts fleeing near the top of the villager's goals. Threats are watched
            // within 16 blocks, with speed multipliers 0.6 for walking and 0.75 for sprinting.
            v.goalSelector.addGoal(1, new AvoidEntityGoal<>(v, LivingEntity.class, 16.0F, 0.6, 0.75,
                    NpcSetup::scaresVillagers));
            return;
        }
    }

    /** What a villager flees from: wild dangerous cursed spirits, transfigured humans not owned by a
     *  player, and Geto. */
    public static boolean scaresVillagers(LivingEntity e) {
        if (e instanceof CursedSpirit cs) {
            SpiritKind k = cs.kind();
            // Owned spirits are trusted; wild Mahito, Sukuna, the Smallpox Deity and bosses are not.
            return !cs.isOwned()
                    && (k == SpiritKind.MAHITO || k == SpiritKind.SUKUNA || k == SpiritKind.SMALLPOX_DEITY || cs.isBoss());
        }
        if (e instanceof Shikigami s && s.kind() == ShikigamiKind.TRANSFIGURED) {
            // Trusted only when a player owns it.
            return !(s.owner() instanceof Player);
        }
        return NpcRelations.isGeto(e);
    }

    /** Cancels damage whose source's principal is an NPC that protects the victim. Guarded so a
     *  failure here can't break the damage pipeline. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // HIGHEST priority means the cancellation happens before normal-priority listeners see the
        // damage.
        Guard.accept("NpcSetup.onIncomingDamage", event, NpcSetup::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Entity src = event.getSource().getEntity();
        // Damage with no attacking entity, or damage the victim dealt to itself, is never
        // cancelled.
        if (src == null || src == victim) return;
        // Damage is judged by its principal, not by the direct source, so damage from things an
        // NPC controls is judged as the NPC's.
        LivingEntity who = NpcRelations.principal(src);
        // An NPC never protects itself from its own damage through this path.
        if (who instanceof SorcererNpc npc && npc != victim && NpcRelations.protects(npc, victim)) {
            event.setCanceled(true);
        }
    }

    /** A transfigured human owned by Mahito won't take the villager Mahito himself is targeting. */
    private static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (!(target instanceof AbstractVillager)) return;
        if (!(event.getEntity() instanceof Shikigami s) || s.kind() != ShikigamiKind.TRANSFIGURED) return;
        if (!(s.owner() instanceof CursedSpirit owner) || owner.kind() != SpiritKind.MAHITO) return;
        // Only that one villager is refused. The transfigured human may still target other
        // villagers.
        if (owner.getTarget() == target) event.setCanceled(true);
    }

    /** A dead player is forgiven by every NPC in their level. */
    private static void onPlayerDeath(LivingDeathEvent event) {
        Guard.accept("NpcSetup.onPlayerDeath", event, NpcSetup::onPlayerDeathBody);
    }

    private static void onPlayerDeathBody(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player p && p.level() instanceof ServerLevel level) {
            forgive(level, p);
        }
    }

    /**
     * Runs unguarded, unlike the death handler.
     */
    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().level() instanceof ServerLevel level) forgive(level, event.getEntity());
    }

    /** Forgives the player in the level they just left. */
    private static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The player is already in the new level here, so the level they left is looked up on the
        // server by key.
        var server = event.getEntity().level().getServer();
        var from = server == null ? null : server.getLevel(event.getFrom());
        // If the server or the old level can't be found, nothing is forgiven.
        if (from != null) forgive(from, event.getEntity());
    }

    private static void forgive(ServerLevel level, Player p) {
        // This walks every entity in the level, not just those near the player. The cost grows
        // with the entity count.
        for (Entity e : level.getAllEntities()) {
            if (e instanceof SorcererNpc npc) npc.forgive(p.getUUID());
        }
    }

}
