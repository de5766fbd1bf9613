package com.melberel.jjk.colony;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosSegment;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Bounties;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.network.RevealPayload;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.copy.RikaRing;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.veil.VeilSetup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Culling Games colony - a separate dimension ({@code jjk:culling_colony})
 * that a player enters through a barrier curtain in the overworld and may only
 * leave after {@value KILLS} counted kills.
 */
@EventBusSubscriber(modid = "jjk")
public final class Colony {
    private Colony() {}

    /** The colony dimension id (datapack dimension, jjk:culling_colony). */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION, JJK.id("culling_colony"));

    /** Kills required before leaving the colony is allowed. */
    public static final int KILLS = 5;

    /** Height players are dropped in at. */
    public static final int DROP_Y = 275;

    /** Default drop scatter radius around the origin. */
    public static final int DROP_RADIUS = 5000;

    /** Nominal barrier radius; the live value comes from
     *  {@link Config#COLONY_BARRIER_RADIUS}. */
    public static final double BOUND = 800;

    /** Center of the colony barrier. */
    public static final Vec3 BOUND_CENTER = new Vec3(0.5, 64, 0.5);

    // --- live colony state (server) ---

    private static final boolean DEBUG = Boolean.getBoolean("jjk.autotest");

    /** Players in the middle of one of the colony's own teleports. */
    private static final Set<UUID> TRAVEL_OK = new HashSet<>();

    /** Players whose teleport command this tick takes them out of the colony. */
    private static final Set<UUID> COMMAND_OK = new HashSet<>();

    // --- the barrier ---

    /** Which side of an overworld curtain each player was last seen on. */
    private static final Map<UUID, Side> SIDES = new HashMap<>();

    /** Last keep-out notice tick per player (rate limit). */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /** The open prompt per player: {barrier id, shown tick} (rate limit). */
    private static final Map<UUID, long[]> PROMPTS = new HashMap<>();

    /** Last barrier id list synced to the overworld (change detection). */
    private static List<Integer> syncedGates = List.of();

    static final class Side {
        boolean inside;
        @Nullable Vec3 outside;
        float yaw;

        Side(boolean inside, @Nullable Vec3 outside) {
            this.inside = inside;
            this.outside = outside;
        }
    }

    public static boolean in(@Nullable Entity e) {
        return e != null && e.level().dimension() == DIMENSION;
    }

    /**
     * True when {@code npc} stands in the colony and {@code target} is another
     * player or mob whose principal is not {@code npc}: inside the colony
     * principal loyalty ({@link NpcRelations}) gives no protection.
     */
    public static boolean freeForAll(LivingEntity npc, @Nullable Entity target) {
        if (target == null || target == npc) return false;
        if (!in(npc)) return false;
        return (target instanceof Player || target instanceof Mob)
                && NpcRelations.principal(target) != npc;
    }

    /** The colony level, or null when the dimension is not loaded. */
    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.getLevel(DIMENSION);
    }

    /** Whether {@code player} may be sent in at all: creative or spectator
     *  players, or a player taking part in the Culling Games. */
    public static boolean mayEnter(ServerPlayer player) {
        return player.isCreative() || player.isSpectator()
                || CullingGames.in(player);
    }

    /** Effective barrier radius from the live config; 0 disables the barrier
     *  entirely, and is also used while the config is not loaded. */
    public static double bound() {
        try {
            return Config.COLONY_BARRIER_RADIUS.get();
        } catch (RuntimeException notLoaded) {
            return 0;
        }
    }

    /** Effective drop scatter radius, kept inside {@link #bound()} when the
     *  barrier is active. */
    public static int dropRadius() {
        int r;
        try {
            r = Config.COLONY_DROP_RADIUS.get();
        } catch (RuntimeException notLoaded) {
            r = DROP_RADIUS;
        }
        double b = bound();
        // With the barrier active, the radius is kept at least 40 blocks inside it and is never
        // below 16. For example, with a bound of 800 and a configured radius of 5000, the result
        // is 760. With a bound of 30, the result is 16.
        return b > 0 ? (int) Math.max(16, Math.min(r, b - 40)) : r;
    }

    /** Kills {@code player} has landed during the current stay, or 0 when they
     *  are not inside the colony or have no record. */
    public static int kills(ServerPlayer player) {
        ColonyData.Entry e = ColonyData.get(player.level().getServer())
                .entry(player.getUUID());
        // The record is only reported while the player is actually in the colony. A leftover
        // record read from outside the colony shows as 0.
        return e != null && in(player) ? e.kills : 0;
    }

    // --- movement ---

    /**
     * Send {@code player} to the colony at a random drop point, recording where
     * to return them. Denied when the player may not enter, when colonies are
     * disabled (with a notice), or when the dimension is missing.
     *
     * @param home a point in the player's world, outside the colony
     * @param homeYaw facing to restore on return
     */
    public static boolean enter(ServerPlayer player, Vec3 home, float homeYaw) {
        if (!mayEnter(player)) return false;
        if (!Config.COLONIES.get()) {
            NoticePayload.send(player, Component.translatable("jjk.server.colonies_closed"));
            return false;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel colony = level(server);
        if (colony == null) {
            JJK.LOGGER.error("The Culling Games colony dimension is missing "
                    + "(data/jjk/dimension/culling_colony.json)");
            return false;
        }
        ServerLevel from = player.level();
        // Record the outside return point the colony reads back on exit.
        ColonyData.get(server).start(player.getUUID(), from.dimension(), home, homeYaw);

        Vec3 drop = dropSpot(player.getRandom(), colony.getSeed());
        Sfx.play(from, player.position(), VeilSetup.LAND, 1.2f);
        player.stopRiding();
        player.stopFallFlying();
        if (!player.isCreative() && !player.isSpectator() && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        move(player, colony, drop, player.getRandom().nextFloat() * 360 - 180, 10);
        PacketDistributor.sendToPlayer(player,
                new RevealPayload(Component.translatable("jjk.games.barrier_colony"),
                        Component.translatable("jjk.colony.reveal.sendai"),
                        Component.translatable("jjk.colony.reveal.enter"),
                        0xE0B44A, 110));
        Sfx.play(colony, drop, VeilSetup.DROP, 0.8f);
        sync(player);
        if (DEBUG) JJK.LOGGER.info("[AutoTest] colony enter {} at {} (back {})",
                player.getGameProfile().name(), drop, home);
        return true;
    }

    /** A random drop point within {@link #dropRadius()}, retried up to 40 times
     *  until one is not under a tower (see {@link ColonyTowers#under}); the last
     *  try is used when none is free. */
    public static Vec3 dropSpot(RandomSource random, long seed) {
        Vec3 pick = null;
        int radius = dropRadius();
        // If every one of the 40 tries lands under a tower, the last pick is still returned.
        for (int tryNo = 0; tryNo < 40; tryNo++) {
            double ang = random.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform value spreads the points evenly over the disc's
            // area instead of clustering them at the centre.
            double dist = Math.sqrt(random.nextDouble()) * radius;
            pick = new Vec3(Math.floor(Math.cos(ang) * dist) + 0.5, DROP_Y,
                    Math.floor(Math.sin(ang) * dist) + 0.5);
            if (!ColonyTowers.under(seed, (int) Math.floor(pick.x),
                    (int) Math.floor(pick.z), 271)) {
                break;
            }
        }
        return pick;
    }

    /** A street-level position at block column ({@code x}, {@code z}). */
    public static BlockPos street(int x, int z) {
        return new BlockPos(x, 65, z);
    }

    /** Why {@code player} may not leave the colony, or null when the quota
     *  allows it. */
    @Nullable
    public static Component leaveBlocker(ServerPlayer player) {
        if (!in(player)) {
            return Component.translatable("jjk.colony.not_inside");
        }
        int kills = kills(player);
        // Creative players may leave regardless of their kill count.
        if (kills < KILLS && !player.isCreative()) {
            return Component.translatable("jjk.colony.need_kills", KILLS, kills);
        }
        return null;
    }

    /** Warp {@code player} back out of the colony. False (with a notice) while
     *  the quota holds them in. */
    public static boolean leave(ServerPlayer player) {
        Component blocker = leaveBlocker(player);
        if (blocker != null) {
            NoticePayload.send(player, blocker.copy().withStyle(ChatFormatting.GRAY));
            sync(player);
            return false;
        }
        out(player);
        return true;
    }

    /**
     * Send {@code player} back out of the colony to their recorded outside
     * point, clearing the record and marking them as standing outside the
     * curtain at the landing point.
     */
    public static void out(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ColonyData data = ColonyData.get(server);
        ColonyData.Entry entry = data.entry(player.getUUID());
        ServerLevel to = entry == null ? null : server.getLevel(entry.dim);
        Vec3 at;
        float yaw = player.getYRot();
        // A stored return point that lies in the colony itself is treated the same as no record,
        // so leaving can never land the player back inside.
        if (to != null && to.dimension() != DIMENSION) {
            at = entry.back;
            yaw = entry.yaw;
        } else {
            // Record gone or dangling: fall back on the respawn point, then the
            // overworld spawn - never strand a player inside the colony.
            var resp = player.findRespawnPositionAndUseSpawnBlock(false,
                    net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
            to = resp.newLevel();
            at = resp.position();
            // The respawn point can itself be inside the colony; in that case the player falls
            // back to the overworld spawn column instead.
            if (to.dimension() == DIMENSION) {
                to = server.overworld();
                at = Vec3.atBottomCenterOf(to.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, to.getRespawnData().pos()));
            }
        }
        // The record is ended before the move. The resulting dimension-change event then finds no
        // stay left to end.
        data.end(player.getUUID());
        // The player is marked as outside at the landing point. Because this lands near a curtain,
        // the next curtain() pass must not treat the arrival as a fresh step under it and send the
        // player straight back in.
        SIDES.put(player.getUUID(), new Side(false, at));
        move(player, to, at, yaw, 0);
        Sfx.play(to, at, VeilSetup.LIFT, 1f);
        sync(player);
        if (DEBUG) JJK.LOGGER.info("[AutoTest] colony out {} to {} {}",
                player.getGameProfile().name(), to.dimension().identifier(), at);
    }

    /** Teleport past the colony's travel guards ({@link #TRAVEL_OK}), then clear
     *  motion and fall distance. */
    private static void move(ServerPlayer player, ServerLevel to, Vec3 at,
                             float yaw, float pitch) {
        // TRAVEL_OK marks the player only for the duration of teleportTo, so onTravel and
        // onTeleport let this one move through. The finally block clears the mark even if the
        // teleport throws.
        TRAVEL_OK.add(player.getUUID());
        try {
            player.teleportTo(to, at.x, at.y, at.z, Set.of(), yaw, pitch, true);
        } finally {
            TRAVEL_OK.remove(player.getUUID());
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
    }

    // --- kill accounting ---

    /** Whether {@code dead} counts toward the quota: players always, sorcerer
     *  NPCs and cursed spirits only when they have no owner. */
    static boolean counts(LivingEntity dead) {
        if (dead instanceof Player) return true;
        if (dead instanceof SorcererNpc npc) return !Minions.hasOwner(npc);
        if (dead instanceof CursedSpirit spirit) return !spirit.isOwned() && !Minions.hasOwner(spirit);
        return false;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    static void onDeath(LivingDeathEvent event) {
        Guard.accept("Colony.onDeath", event, Colony::onDeathBody);
    }

    private static void onDeathBody(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only deaths inside the colony are handled, and only on the server side.
        if (dead.level().isClientSide() || !in(dead)) return;
        MinecraftServer server = dead.level().getServer();
        ColonyData data = ColonyData.get(server);
        // A player who dies in the colony ends their stay.
        if (dead instanceof ServerPlayer corpse) {
            data.end(corpse.getUUID());
        }
        ServerPlayer killer = KillCredit.player(event.getSource());
        // No credit is given for self-kills, for killers who are outside the colony, or for
        // victims that counts() rejects.
        if (killer == null || killer == dead || !in(killer) || !counts(dead)) {
            return;
        }
        ColonyData.Entry entry = data.entry(killer.getUUID());
        if (entry == null) {
            // Inside without a record: start one that returns to the overworld
            // spawn so the quota can always complete.
            ServerLevel overworld = server.overworld();
            entry = data.start(killer.getUUID(), Level.OVERWORLD,
                    Vec3.atBottomCenterOf(overworld.getHeightmapPos(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            overworld.getRespawnData().pos())), killer.getYRot());
        }
        entry.kills++;
        data.setDirty();
        if (DEBUG) JJK.LOGGER.info("[AutoTest] colony kill {} -> {} ({})",
                killer.getGameProfile().name(), entry.kills, dead.getName().getString());
        // The reminded flag makes the reveal and bell play once per stay, even as more kills push
        // the count past the quota.
        if (entry.kills >= KILLS && !entry.reminded) {
            entry.reminded = true;
            PacketDistributor.sendToPlayer(killer,
                    new RevealPayload(Component.translatable("jjk.games.barrier_colony"),
                            Component.translatable("jjk.colony.reveal.kills", KILLS),
                            Component.translatable("jjk.colony.reveal.leave"),
                            0xE0B44A, 100));
            Fx.sound(killer.level(), killer.position(), SoundEvents.BELL_RESONATE, 1f, 0.9f);
        }
        sync(killer);
    }

    // --- drops: xp only in the colony ---

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Player deaths keep all their drops, and when xpOnlyDrops() is false so does every death
        // here.
        if (dead instanceof Player || dead.level().isClientSide() || !in(dead)) return;
        if (!xpOnlyDrops()) return;
        event.getDrops().removeIf(item -> !keptDrop(item.getItem()));
    }

    /** Whether non-player deaths in the colony drop only xp (and the kept
     *  items); true while the config is not loaded. */
    static boolean xpOnlyDrops() {
        try {
            return Config.COLONY_XP_ONLY_DROPS.get();
        } catch (RuntimeException notLoaded) {
            return true;
        }
    }

    /** Items a colony death may still drop: cursed tools, inventory curses and
     *  Rika rings. */
    public static boolean keptDrop(ItemStack stack) {
        return Gear.isAnyCursedTool(stack) || stack.is(Gear.INVENTORY_CURSE.get())
                || stack.getItem() instanceof RikaRing;
    }

    // --- the barrier: may not pass ---

    /**
     * Cancels leaving the colony dimension unless it is one of the colony's own
     * moves ({@link #TRAVEL_OK}), a teleport command this tick
     * ({@link #COMMAND_OK}), or a creative/spectator player.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onTravel(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        if (entity.level().dimension() != DIMENSION
                || event.getDimension() == DIMENSION) {
            return;
        }
        if (TRAVEL_OK.contains(entity.getUUID())) {
            return;
        }
        if (COMMAND_OK.contains(entity.getUUID())) {
            return;
        }
        if (entity instanceof ServerPlayer staff
                && (staff.isCreative() || staff.isSpectator())) {
            return;
        }
        event.setCanceled(true);
        if (entity instanceof ServerPlayer player) {
            tell(player, Component.translatable("jjk.colony.no_way_out", KILLS));
        }
    }

    /**
     * Inside the colony, teleports other than commands may neither leave the
     * dimension nor cross the barrier (creative and spectator players
     * excepted). A teleport command out of the colony is recorded so that
     * {@link #onTravel} lets it through.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void onTeleport(EntityTeleportEvent event) {
        Entity entity = event.getEntity();
        if (entity.level().dimension() != DIMENSION) {
            return;
        }
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            // Only a command that targets another dimension is recorded. A same-dimension command
            // teleport is let through with no check against the barrier.
            if (event.getTargetLevel() != null
                    && event.getTargetLevel().dimension() != DIMENSION) {
                COMMAND_OK.add(entity.getUUID());
            }
            return;
        }
        if (entity instanceof ServerPlayer player
                && (player.isCreative() || player.isSpectator())) {
            return;
        }
        ServerLevel target = event.getTargetLevel();
        boolean leaves = target != null && target.dimension() != DIMENSION;
        // A teleport that stays inside the dimension but lands outside the barrier is also
        // cancelled.
        if (leaves || !insideBound(event.getTarget())) {
            event.setCanceled(true);
            if (entity instanceof ServerPlayer player) {
                tell(player, Component.translatable("jjk.colony.barrier_holds"));
            }
        }
    }

    /** Inside the barrier (horizontal only), with a 2-block margin; always true
     *  when the barrier is disabled. */
    static boolean insideBound(Vec3 pos) {
        double b = bound();
        // The 2-block margin keeps a teleport target from landing right at the edge, where the
        // barrier tick would immediately push the player back.
        return b <= 0 || flat(pos, BOUND_CENTER) < b - 2;
    }

    /** Horizontal (x,z) distance. */
    static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    @SubscribeEvent
    static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only a respawn that ends up inside the colony is moved. Bounties are paid on every
        // respawn.
        if (in(player)) {
            // Respawning inside the colony: end the stay and move to the
            // overworld spawn.
            MinecraftServer server = player.level().getServer();
            ServerLevel overworld = server.overworld();
            ColonyData.get(server).end(player.getUUID());
            move(player, overworld, Vec3.atBottomCenterOf(overworld.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    overworld.getRespawnData().pos())), player.getYRot(), 0);
        }
        Bounties.payOwed(player);
        sync(player);
    }

    /**
     * Forgets the player's curtain side on any dimension change; leaving the
     * colony ends the stay and pays owed bounties.
     */
    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SIDES.remove(player.getUUID());
        // Only moving from the colony to another dimension ends the stay and pays bounties.
        // Entering the colony does neither.
        if (event.getFrom() == DIMENSION && event.getTo() != DIMENSION) {
            ColonyData.get(player.level().getServer()).end(player.getUUID());
            Bounties.payOwed(player);
        }
        sync(player);
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    /** Drop per-session state (side, notice throttle, prompt) on disconnect. */
    @SubscribeEvent
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        SIDES.remove(id);
        TOLD.remove(id);
        PROMPTS.remove(id);
    }

    /** Drop every volatile map on server stop and reset the curtain and spawner
     *  state. */
    @SubscribeEvent
    static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        SIDES.clear();
        TOLD.clear();
        PROMPTS.clear();
        syncedGates = List.of();
        ColonyVeils.reset();
        ColonySpawner.reset();
    }

    // --- colony spawn filtering ---

    /**
     * Filters entities joining the colony. Entities loaded from disk are only
     * checked against the special-grade cap; fresh ones are cancelled when they
     * are Riko or Kogane NPCs, outbreak curses, unowned curses blocked by
     * {@link ColonySpawner}, wild special grades over the cap, the Ouroboros,
     * or hostile mobs that are neither ownable nor from this mod.
     */
    @SubscribeEvent
    static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().dimension() != DIMENSION) return;
        Entity entity = event.getEntity();
        // Entities loaded from disk skip all the fresh-spawn filters, so saved entities of kinds
        // that would be filtered still load. Only wild special grades over the cap are removed.
        if (event.loadedFromDisk()) {
            if (entity instanceof CursedSpirit spirit
                    && event.getLevel() instanceof ServerLevel world
                    && wildSpawn(spirit) && specialGradeCapped(world, spirit.position(), spirit)) {
                event.setCanceled(true);
            }
            return;
        }
        if (entity instanceof SorcererNpc npc
                && (npc.kind() == NpcKind.RIKO || npc.kind() == NpcKind.KOGANE)) {
            event.setCanceled(true);
            return;
        }
        if (entity instanceof CursedSpirit spirit && spirit.kind().isOutbreak()) {
            event.setCanceled(true);
            return;
        }
        if (entity instanceof CursedSpirit spirit && !spirit.isOwned()
                && ColonySpawner.blockedHere(spirit.kind())) {
            event.setCanceled(true);
            return;
        }
        if (entity instanceof CursedSpirit spirit && event.getLevel() instanceof ServerLevel world
                && wildSpawn(spirit) && specialGradeCapped(world, spirit.position(), spirit)) {
            event.setCanceled(true);
            return;
        }
        if (entity instanceof Ouroboros || entity instanceof OuroborosSegment) {
            event.setCanceled(true);
            return;
        }
        if (entity instanceof Enemy) {
            // Ownable mobs and this mod's own mobs may join; other hostiles may not.
            if (entity instanceof OwnableEntity) {
                return;
            }
            // This package-prefix check lets any hostile mob class from this mod join.
            if (entity.getClass().getName().startsWith("com.melberel.jjk")) {
                return;
            }
            event.setCanceled(true);
        }
    }

    /** An unowned curse of Special Grade or above that is marked as a colony
     *  spawn or was spawned naturally, by chunk generation or by a spawner. */
    static boolean wildSpawn(CursedSpirit spirit) {
        // Owned curses and those below Special Grade are never wild, whatever their spawn reason.
        if (spirit.isOwned() || !spirit.kind().grade.atLeast(Grade.SPECIAL)) return false;
        if (spirit.getPersistentData().getBooleanOr("jjk_colony", false)) return true;
        EntitySpawnReason why = spirit.getSpawnType();
        return why == EntitySpawnReason.NATURAL
                || why == EntitySpawnReason.CHUNK_GENERATION
                || why == EntitySpawnReason.SPAWNER;
    }

    /** Whether, for some non-spectator player within 160 blocks of {@code at},
     *  the configured number of other living wild special grades already stands
     *  within 160 blocks of that player. Always false outside the colony. */
    public static boolean specialGradeCapped(ServerLevel level, Vec3 at, @javax.annotation.Nullable Entity self) {
        if (level.dimension() != DIMENSION) return false;
        int cap;
        // The cap falls back to 2 while the config is not loaded.
        try { cap = Config.COLONY_SPECIAL_GRADE_CAP.get(); } catch (RuntimeException notLoaded) { cap = 2; }
        double reach = 160.0D;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // Only players within 160 blocks of the spawn point are considered. Each such player's
            // box, inflated by 160 blocks, is then counted, excluding self so that an entity
            // re-checking itself does not count toward its own cap.
            if (player.distanceToSqr(at) > reach * reach) continue;
            int count = level.getEntitiesOfClass(CursedSpirit.class, player.getBoundingBox().inflate(reach),
                    c -> c != self && c.isAlive() && wildSpawn(c)).size();
            if (count >= cap) return true;
        }
        return false;
    }

    /** Cancels natural-style spawns (see {@link #ringBlocks}) next to a colony
     *  curtain. */
    @SubscribeEvent
    static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!ringBlocks(event.getEntity(), event.getSpawnType())) return;
        if (ColonyVeils.nearCurtain(event.getLevel().getLevel(), event.getEntity().position())) {
            event.setSpawnCancelled(true);
        }
    }

    /** The same check for freshly joining mobs. */
    @SubscribeEvent
    static void onRingJoin(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() || !(event.getEntity() instanceof net.minecraft.world.entity.Mob mob)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        if (ringBlocks(mob, mob.getSpawnType()) && ColonyVeils.nearCurtain(level, mob.position())) {
            event.setCanceled(true);
        }
    }

    /** Spawn reasons refused near a curtain; event and triggered spawns only
     *  when the mob has no owner. */
    static boolean ringBlocks(Mob mob, @javax.annotation.Nullable EntitySpawnReason why) {
        if (why == null) return false;
        return switch (why) {
            case NATURAL, CHUNK_GENERATION, SPAWNER, TRIAL_SPAWNER, STRUCTURE,
                 PATROL, REINFORCEMENT, JOCKEY -> true;
            case EVENT, TRIGGERED ->
                    !Minions.hasOwner(mob) && (!(mob instanceof net.minecraft.world.entity.OwnableEntity o)
                            || o.getOwnerReference() == null);
            default -> false;
        };
    }

    // --- xp transfer refusal ---

    /**
     * Why xp may not pass from {@code from} to {@code to}, or null when allowed:
     * no xp is given out of the colony or into it.
     */
    @Nullable
    public static Component xpBlocker(ServerPlayer from, @Nullable ServerPlayer to) {
        if (in(from)) return Component.translatable("jjk.colony.no_xp_out");
        if (to != null && in(to)) return Component.translatable("jjk.colony.no_xp_in", to.getGameProfile().name());
        return null;
    }

    // --- colony mob slow-tick ---

    /**
     * Slow-tick distant mobs in the colony. Beyond
     * {@link Config#COLONY_SLOW_TICK_DISTANCE} blocks from every player a mob
     * ticks every 2nd tick, beyond twice that every 4th; a mob with a target
     * within 160 blocks of a player keeps the full rate. A distance of 0 or
     * less disables slow-ticking.
     */
    @SubscribeEvent
    static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof net.minecraft.world.entity.Mob) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (level.dimension() != DIMENSION) return;
        int threshold;
        try {
            threshold = Config.COLONY_SLOW_TICK_DISTANCE.get();
        } catch (RuntimeException notLoaded) {
            threshold = 40;
        }
        if (threshold <= 0) return;
        // Squared distance to the nearest player.
        double nearest = Double.MAX_VALUE;
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            nearest = Math.min(nearest, p.distanceToSqr(entity));
        }
        // Squared distances are compared against squared thresholds. With the fallback threshold
        // of 40, a mob more than 80 blocks away (squared 6400) ticks every 4th tick, one beyond 40
        // blocks (squared 1600) every 2nd, and closer ones every tick. With no players at all,
        // nearest stays at MAX_VALUE and the rate is every 4th tick.
        int every = nearest > 4.0d * threshold * threshold
                ? 4
                : nearest > (double) threshold * threshold ? 2 : 1;
        // 25600 is 160 squared, so a mob with a target keeps the full rate only while some player
        // is within 160 blocks.
        if (every > 1 && nearest < 25600.0
                && ((net.minecraft.world.entity.Mob) entity).getTarget() != null) {
            return; // fighting or hunting near a player: full rate
        }
        // Adding the entity id staggers which tick each slowed mob runs on, so mobs at the same
        // distance do not all wake together. For example, with every = 4 at game time 100, a mob
        // with id 7 runs only when 107 is a multiple of 4, i.e. at 101, 105 and so on.
        if (every > 1 && (level.getGameTime() + entity.getId()) % every != 0) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("Colony.onServerTick", event, ev -> tick(ev.getServer()));
    }

    private static void tick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Snapshot: teleporting a player changes the level's player list.
        for (ServerPlayer player : List.copyOf(overworld.players())) {
            curtain(overworld, player);
        }
        ServerLevel colony = level(server);
        if (colony != null && !colony.players().isEmpty()) {
            for (ServerPlayer player : List.copyOf(colony.players())) {
                barrier(colony, player);
            }
            ColonySpawner.tick(colony);
        }
        // Every 2 seconds, resync the overworld's veils when the barrier ids changed.
        if (server.getTickCount() % 40 == 17) {
            List<Integer> ids = ColonyVeils.ids(overworld);
            if (!ids.equals(syncedGates)) {
                syncedGates = ids;
                VeilManager.sync(overworld);
            }
        }
        // Command grants only last for the tick they were issued in.
        COMMAND_OK.clear();
    }

    // --- the curtain ---

    /**
     * Tracks which side of an overworld curtain a living, non-spectator player
     * stands on. A player who may enter and steps under a curtain is sent into
     * the colony once they have agreed; otherwise they are held back and
     * prompted (at most every 10 seconds per barrier).
     */
    private static void curtain(ServerLevel level, ServerPlayer player) {
        if (!player.isSpectator() && player.isAlive()) {
            Vec3 centre = player.getBoundingBox().getCenter();
            java.util.List<ColonyVeils.Gate> gates =
                    ColonyVeils.near(level, centre, 68.0);
            ColonyVeils.Gate under = null;
            boolean clear = true;
            for (ColonyVeils.Gate other : gates) {
                // Gates whose signed distance is 2.5 or more are skipped entirely. Any gate that
                // is above the player counts against clear, but only one that also contains the
                // centre becomes the gate the player is under.
                if (other.signed(centre) >= 2.5) continue;
                if (other.above(level, centre)) {
                    clear = false;
                    if (other.contains(centre)) under = other;
                }
            }
            Side side = SIDES.get(player.getUUID());
            if (side == null) {
                // On first sight the player's side is only recorded; entry and hold-back can start
                // no earlier than the next tick.
                side = new Side(under != null, under == null ? player.position() : null);
                side.yaw = player.getYRot();
                SIDES.put(player.getUUID(), side);
                return;
            }
            if (under == null) {
                side.inside = false;
                // The last outside position is only refreshed when no curtain is overhead at all,
                // so the hold-back point is never set to a spot under a neighbouring curtain's
                // edge.
                if (clear) {
                    side.outside = player.position();
                    side.yaw = player.getYRot();
                }
                return;
            }
            // Side.inside makes entry fire once per crossing: it stays true until the player is
            // seen out from under every curtain again.
            if (side.inside) {
                return; // already counted as under this curtain
            }
            Vec3 n = new Vec3(centre.x - under.center().x, 0, centre.z - under.center().z).normalize();
            // Without a recorded outside point, the return spot is placed 67 blocks out from the
            // gate centre along the player's horizontal direction from it, at the player's current
            // height.
            Vec3 back = side.outside != null ? side.outside
                    : under.center().add(n.scale(67.0))
                            .with(net.minecraft.core.Direction.Axis.Y, player.getY());
            // A player who may not enter is neither held back nor prompted. Such a player simply
            // walks under the curtain.
            if (!mayEnter(player)) {
                return;
            }
            long now = level.getServer().getTickCount();
            if (ColonyData.get(level.getServer()).agreed(player.getUUID())) {
                side.inside = true;
                // inside is set before enter() is called, and cleared again if entry is refused. A
                // refused entry then re-runs on the next tick instead of being counted as already
                // under.
                if (!enter(player, back, side.yaw)) {
                    side.inside = false;
                }
                return;
            }
            holdBack(level, player, under, back, n);
            long[] asked = PROMPTS.get(player.getUUID());
            // The prompt is re-sent when no prompt is open, when the player reaches a different
            // barrier, or when more than 200 ticks (10 seconds) have passed since the last one.
            if (asked == null || asked[0] != under.id() || now - asked[1] > 200) {
                PROMPTS.put(player.getUUID(), new long[]{under.id(), now});
                PacketDistributor.sendToPlayer(player, new ColonyNet.Prompt(under.id()));
                if (DEBUG) JJK.LOGGER.info("[AutoTest] colony prompt {} at barrier {}",
                        player.getGameProfile().name(), under.id());
            }
        }
    }

    /** Hold a player back from the curtain: back to their last outside
     *  position, pushed outward, with ink and a sound at the curtain. */
    private static void holdBack(ServerLevel level, ServerPlayer player,
                                 ColonyVeils.Gate under, Vec3 back, Vec3 n) {
        player.connection.teleport(back.x, back.y, back.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(n.x * 0.35, 0.10, n.z * 0.35);
        player.needsSync = true;
        Vec3 hit = under.center().add(n.scale(64.0))
                .with(net.minecraft.core.Direction.Axis.Y, player.getY() + 1);
        level.sendParticles(ParticleTypes.SQUID_INK,
                hit.x, hit.y, hit.z, 6, 0.3, 0.4, 0.3, 0.02);
        Sfx.play(level, hit, VeilSetup.BLOCK, 0.8f);
    }

    /** The player's answer to a curtain prompt. Only an answer to the open
     *  prompt counts; a yes from an overworld player who may enter, near that
     *  barrier, records their agreement. */
    public static void answer(ServerPlayer player, int gate, boolean yes) {
        long[] asked = PROMPTS.get(player.getUUID());
        // A stale answer, or an answer for a different barrier, is ignored and leaves the open
        // prompt in place.
        if (asked == null || asked[0] != gate) return;
        PROMPTS.remove(player.getUUID());
        if (yes && mayEnter(player) && player.level().dimension() == Level.OVERWORLD) {
            ColonyVeils.Gate g = null;
            for (ColonyVeils.Gate candidate : ColonyVeils.near(player.level(), player.position(), 96)) {
                if (candidate.id() == gate) { g = candidate; break; }
            }
            // Only a barrier within 96 blocks is accepted, which is wider than the 68-block
            // curtain search, so a player who has stepped back slightly can still agree.
            if (g == null) return; // the barrier is no longer in reach
            com.melberel.jjk.colony.ColonyData data =
                    com.melberel.jjk.colony.ColonyData.get(player.level().getServer());
            data.agree(player.getUUID());
            player.sendSystemMessage(Component.translatable("jjk.colony.pass")
                    .withStyle(ChatFormatting.GRAY), true);
            if (DEBUG) JJK.LOGGER.info("[AutoTest] colony yes {} at barrier {}",
                    player.getGameProfile().name(), gate);
        }
    }

    /** Whether {@code player} has agreed to enter the colony. */
    public static boolean agreed(ServerPlayer player) {
        return com.melberel.jjk.colony.ColonyData.get(player.level().getServer())
                .agreed(player.getUUID());
    }

    /** The barrier a pending prompt is for, or 0 when no prompt is open. */
    public static int prompted(ServerPlayer player) {
        long[] asked = PROMPTS.get(player.getUUID());
        return asked == null ? 0 : (int) asked[0];
    }

    /** Push a living survival player at the colony's outer barrier back inside. */
    private static void barrier(ServerLevel level, ServerPlayer player) {
        double bound = bound();
        if (bound <= 0 || player.isSpectator() || player.isCreative() || !player.isAlive()) return;
        Vec3 pos = player.position();
        double horizontal = flat(pos, BOUND_CENTER);
        // The push starts 1.5 blocks before the bound and returns the player to 4 blocks inside
        // it, leaving room so the push does not fire again on the very next tick.
        if (horizontal < bound - 1.5) return;
        Vec3 outward = new Vec3(pos.x - BOUND_CENTER.x, 0, pos.z - BOUND_CENTER.z).normalize();
        Vec3 back = BOUND_CENTER.add(outward.scale(bound - 4)).with(net.minecraft.core.Direction.Axis.Y, pos.y);
        player.connection.teleport(back.x, back.y, back.z, player.getYRot(), player.getXRot());
        // The velocity points inward, toward the centre, which is the opposite of the outward
        // direction.
        player.setDeltaMovement(-outward.x * 0.3, 0, -outward.z * 0.3);
        player.needsSync = true;
        Vec3 wall = BOUND_CENTER.add(outward.scale(bound));
        level.sendParticles(ParticleTypes.SQUID_INK,
                wall.x, pos.y + 1, wall.z, 6, 0.3, 0.4, 0.3, 0.02);
        Sfx.play(level, pos, VeilSetup.BLOCK, 0.8f);
        tell(player, Component.translatable("jjk.colony.barrier_holds"));
    }

    /** Send a keep-out notice at most every 3 seconds per player. */
    static void tell(ServerPlayer player, Component message) {
        long now = player.level().getServer().getTickCount();
        Long last = TOLD.get(player.getUUID());
        // 60 ticks is 3 seconds. Within that window the notice is dropped, not queued.
        if (last != null && now - last < 60) return;
        TOLD.put(player.getUUID(), now);
        NoticePayload.send(player, message.copy().withStyle(ChatFormatting.GRAY));
    }

    // --- client mirrors ---

    /** Send the player's colony kill count and quota to their client. */
    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player,
                new ColonyNet.State(kills(player), KILLS));
    }

    /** Forget the player's curtain side (re-evaluated on the next tick). */
    public static void forgetSide(UUID uuid) {
        SIDES.remove(uuid);
    }

}
