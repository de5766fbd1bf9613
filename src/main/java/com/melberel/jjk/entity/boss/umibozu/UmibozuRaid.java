/*
 * Runs a single sea boss encounter per dimension, from summon to reward. use checks the spot, the
 * player count and a two-step confirmation, then start drops a sealed veil and stores the raid in
 * a static map keyed by dimension. The level tick hook then drives tick on every server tick: it
 * pulls in and records players for the first 22 ticks, plays the 300-tick countdown and raises the
 * boss. After that it watches for a kill, a removed boss, an empty veil or a lifting veil. A win
 * or loss sets a short delay, after which end clears the boss bar, lifts the veil and drops the
 * map entry, while a join hook refuses tagged bosses that are not the raid's own.
 */
package com.melberel.jjk.entity.boss.umibozu;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.LookLockPayload;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.veil.VeilRules;
import com.melberel.jjk.world.JPiece;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Umibozu raid. An Ender Eye used over open sea drops a sealed veil,
 * counts down, and raises the Umibozu; its toughness scales with the number
 * of sorcerers gathered inside. On a kill every recorded sorcerer gets the
 * hoard loot and a flat chunk of experience.
 *
 * <p>One raid at a time per dimension.
 */
@EventBusSubscriber(modid = "jjk")
public final class UmibozuRaid {
    /** Sealed-veil radius. */
    public static final float RADIUS = 80F;

    /** Ticks from use to the boss rise. */
    public static final int COUNTDOWN = 300;

    /** A second use within this many ticks confirms the summon. */
    public static final int CONFIRM_TICKS = 200;

    /** Players within this many blocks count towards the minimum. */
    public static final int GATHER = 48;

    /** How long players inside are locked to look at the boss as it rises. */
    public static final int LOOK_TICKS = 90;

    /** Biomes the raid can be summoned in. */
    public static final TagKey<Biome> SEAS = TagKey.create(Registries.BIOME,
            JJK.id("umibozu_seas"));

    /** Loot handed to each sorcerer when the Umibozu falls. */
    public static final ResourceKey<LootTable> HOARD =
            JPiece.loot("raids/umibozu");

    /** Marks the raid's own boss so strays carrying it are refused. */
    public static final String TAG = "jjk_raid_boss";

    /** Experience given to each sorcerer on a kill. */
    static final int XP_EACH = 6000;

    private static final DustParticleOptions STAIN =
            new DustParticleOptions(0x05070C, 2.5F);

    /**
     * Active raid per dimension; start adds an entry, end removes it, and the tick and join hooks
     * read it.
     */
    private static final Map<ResourceKey<Level>, UmibozuRaid> RAIDS = new HashMap<>();
    /**
     * Game time of each player's last warning, read by use to decide whether a second use
     * confirms; entries are removed only on a confirmed start.
     */
    private static final Map<UUID, Long> WARNED = new HashMap<>();

    final ServerLevel level;
    final Vec3 center;
    final Veil veil;
    /**
     * Filled once at age 22 by gather; later arrivals are never added, and won rewards only these.
     */
    final Set<UUID> sorcerers = new HashSet<>();
    /**
     * Shown to players inside the veil only during the countdown; rise clears it and bars stops
     * adding once the boss exists.
     */
    final ServerBossEvent bar = new ServerBossEvent(
            UUID.randomUUID(),
            Component.translatable("entity.jjk.umibozu")
                    .withStyle(ChatFormatting.OBFUSCATED),
            BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Ticks since start, incremented first thing in tick.
     */
    int age;
    @Nullable Umibozu boss;
    /**
     * Consecutive ticks after the rise with no recorded sorcerer alive inside the veil; more than
     * 200 loses the raid.
     */
    int empty;
    /**
     * -1 while running; won or lost set it to a tick delay, and end runs once it counts down to
     * zero.
     */
    int over = -1;
    /**
     * Stays 1 until rise sets it.
     */
    float toughness = 1F;

    /** How far ahead of the summoner the raid centre is searched. */
    static final double AHEAD = 40;

    private UmibozuRaid(ServerLevel level, Vec3 center, Veil veil) {
        this.level = level;
        this.center = center;
        this.veil = veil;
    }

    /** The active raid for a dimension, or null. */
    public static @Nullable UmibozuRaid active(ServerLevel level) {
        return RAIDS.get(level.dimension());
    }

    public @Nullable Umibozu boss() {
        return boss;
    }

    public Vec3 center() {
        return center;
    }

    /** True while the countdown runs and the boss has not yet risen. */
    public boolean countingDown() {
        // Also false once won or lost has set over, including when rise fails to create the boss.
        return boss == null && over < 0;
    }

    public Veil veil() {
        return veil;
    }

    public Set<UUID> sorcerers() {
        return sorcerers;
    }

    // ---- summon -------------------------------------------------------------

    /** Debug: jump the countdown so at most {@code ticksLeft} ticks remain. */
    public void debugSkip(int ticksLeft) {
        // Uses max so it never rewinds; e.g. ticksLeft 20 lifts age to at least 280, while a raid
        // already past that is left alone.
        age = Math.max(age, COUNTDOWN - ticksLeft);
    }

    /**
     * Use an Ender Eye in a qualifying sea. The first use shows a warning
     * and is free; the second use within {@link #CONFIRM_TICKS} starts the
     * raid and spends the Eye unless the player has infinite materials.
     */
    public static boolean use(ServerLevel level, ServerPlayer player, ItemStack eye) {
        // Checks run in this order: busy dimension, sea spot, player count, then the confirm
        // window; each refusal returns false without spending the Eye.
        if (active(level) != null) { tell(player, "jjk.raid.umibozu.busy"); return false; }
        Vec3 c = spot(level, player);
        if (c == null) {
            tell(player, "jjk.raid.umibozu.not_sea");
            Fx.sound(level, player.position(), SoundEvents.ENDER_EYE_DEATH, 0.6F, 0.5F);
            return false;
        }
        int need = Config.RAID_MIN_PLAYERS.get();
        // Measured from the summoner, who counts unless creative or spectating.
        int here = gathered(level, player.position()).size();
        if (here < need) {
            NoticePayload.send(player, Component.translatable("jjk.raid.umibozu.players", need, here)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        long now = level.getGameTime();
        Long warned = WARNED.get(player.getUUID());
        // A missing warning, or one older than CONFIRM_TICKS, warns again; e.g. warned at game
        // time 1000, a use at 1150 starts the raid and one at 1250 warns again. Spot and player
        // count are checked on both uses.
        if (warned == null || now - warned > CONFIRM_TICKS) {
            WARNED.put(player.getUUID(), now);
            NoticePayload.send(player,
                    Component.translatable("jjk.raid.umibozu.warn1").withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
                    Component.translatable("jjk.raid.umibozu.warn2").withStyle(ChatFormatting.RED));
            Fx.sound(level, player.position(), SoundEvents.ELDER_GUARDIAN_CURSE, 0.8F, 0.5F);
            return false;
        }
        // Cleared so the next raid again needs two uses.
        WARNED.remove(player.getUUID());
        start(level, c, player);
        // Shrinks only after start, so the Eye is spent only when a raid was created.
        if (!player.hasInfiniteMaterials()) eye.shrink(1);
        return true;
    }

    /** Open sea AHEAD of the player at sea level, trying alternating sides; null to refuse. */
    static @Nullable Vec3 spot(ServerLevel level, Player p) {
        int sea = level.getSeaLevel();
        // Refuses players more than 8 blocks above or below sea level.
        if (Math.abs(p.getY() - sea) > 8) return null;
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // A near-vertical look has no horizontal part, so it falls back to +Z.
        if (look.lengthSqr() < 1.0e-4) look = new Vec3(0, 0, 1);
        double base = Math.atan2(look.z, look.x);
        for (int k = 0; k < 8; k++) {
            // (k + 1) / 2 is integer division, giving offsets of 0, -45, +45, -90, +90, -135, +135
            // and -180 degrees for k = 0..7, so straight ahead is tried first and then the sides
            // alternately.
            double ang = base + ((k % 2 == 0) ? 1 : -1) * ((k + 1) / 2) * Math.PI / 4;
            Vec3 c = new Vec3(p.getX() + Math.cos(ang) * AHEAD, sea,
                    p.getZ() + Math.sin(ang) * AHEAD);
            if (openSea(level, c)) return c;
        }
        return null;
    }

    /** Sea biome, deep water at the centre and no shallows on the rings at 16 and 32 blocks. */
    public static boolean openSea(ServerLevel level, Vec3 c) {
        BlockPos at = BlockPos.containing(c);
        if (!level.getBiome(at).is(SEAS)) return false;
        // The centre needs at least 10 blocks of water, and each of the 24 ring samples (12 at
        // 30-degree steps on radii 16 and 32) needs at least 4.
        if (depth(level, at.getX(), at.getZ()) < 10) return false;
        for (int r = 16; r <= 32; r += 16) {
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                int x = Mth.floor(c.x + Math.cos(a) * r);
                int z = Mth.floor(c.z + Math.sin(a) * r);
                if (depth(level, x, z) < 4) return false;
            }
        }
        return true;
    }

    /** Water depth at a column (0 = dry). */
    public static int depth(ServerLevel level, int x, int z) {
        int sea = level.getSeaLevel();
        // A column whose block just below sea level is not water counts as dry, whatever the
        // heightmap says.
        if (!level.getFluidState(new BlockPos(x, sea - 1, z)).is(FluidTags.WATER)) return 0;
        int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        // e.g. sea level 63 and ocean floor height 50 give 13; a floor at or above sea level
        // clamps to 0.
        return Math.max(0, sea - floor);
    }

    static List<ServerPlayer> gathered(ServerLevel level, Vec3 at) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer sp : level.players()) {
            // Dead, spectating and creative players never count toward RAID_MIN_PLAYERS.
            if (!sp.isAlive() || sp.isSpectator() || sp.isCreative()) continue;
            // Full 3D distance, unlike the horizontal distance gather uses.
            if (sp.position().distanceTo(at) <= GATHER) out.add(sp);
        }
        return out;
    }

    private static void tell(ServerPlayer p, String key) {
        NoticePayload.send(p, Component.translatable(key).withStyle(ChatFormatting.GRAY));
    }

    /** Start the raid: drop a sealed veil and begin the countdown. */
    public static UmibozuRaid start(ServerLevel level, Vec3 c, @Nullable ServerPlayer by) {
        Veil v = VeilManager.drop(level, c, null, RADIUS, 24000);
        v.rules = new VeilRules(0, VeilRules.BOTH); // no kind may cross, either way
        UmibozuRaid raid = new UmibozuRaid(level, c, v);
        // put overwrites any entry for the dimension, so callers check active first, as use does.
        RAIDS.put(level.dimension(), raid);
        // by may be null; then no particle line is drawn and the log shows a dash.
        if (by != null) Fx.line(level, ParticleTypes.SCULK_SOUL, by.getEyePosition(), c, 2, 0.01F);
        Fx.sound(level, c, SoundEvents.ENDER_EYE_DEATH, 2, 0.4F);
        Fx.sound(level, c, SoundEvents.ELDER_GUARDIAN_CURSE, 3, 0.4F);
        JJK.LOGGER.info("[Raid] Umibozu raid started at {} by {}",
                BlockPos.containing(c).toShortString(), by == null ? "-" : by.getName().getString());
        return raid;
    }

    // ---- tick ---------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are skipped; raids exist only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        UmibozuRaid raid = RAIDS.get(level.dimension());
        if (raid == null) return;
        Guard.accept("UmibozuRaid.tick", raid, UmibozuRaid::tick);
    }

    private void tick() {
        age++;
        // Once won or lost has set over, the rest of tick is skipped; e.g. over 30 runs end 30
        // ticks later.
        if (over >= 0) { if (--over <= 0) end(); return; }
        // gather runs for ages 1 to 22, pulling inward and then teleporting, and records sorcerers
        // on the last of these.
        if (age <= 22) gather();
        if (age % 20 == 0) bars();
        if (boss == null) {
            countdown();
            // Fires on the tick age reaches COUNTDOWN; after that either boss is set or lost has
            // set over, so it doesn't repeat.
            if (age >= COUNTDOWN) rise();
            return;
        }
        int wait = COUNTDOWN + Umibozu.Action.EMERGE.ticks + 4;
        // Roars only on that exact tick and only if the boss is idle, so a boss already acting
        // then never roars.
        if (age == wait && boss.action() == Umibozu.Action.NONE) boss.act(Umibozu.Action.ROAR);

        // The death check comes before the removal check, so a killed boss that is also removed
        // counts as a win.
        if (boss.isDeadOrDying()) { won(); return; }
        if (boss.isRemoved()) { lost(); return; }
        boolean anyone = false;
        for (UUID id : sorcerers) {
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(id);
            // Offline, dead or other-dimension sorcerers don't keep the raid going.
            if (sp == null || !sp.isAlive() || sp.level() != level) continue;
            if (veil.contains(sp.position())) anyone = true;
        }
        empty = anyone ? 0 : empty + 1;
        // More than 200 consecutive empty ticks, or a lifting veil, ends the raid as lost.
        if (empty > 200 || veil.lifting()) lost();
    }

    /** Pulls players near the edge inwards, then records everyone held by the veil as a sorcerer. */
    private void gather() {
        // Players the veil doesn't hold are skipped, as are those more than 24 blocks past the
        // edge, so neither gets recorded.
        for (ServerPlayer sp : level.players()) {
            if (!VeilManager.holds(veil, sp)) continue;
            double d = horizontal(sp.position());
            if (d > RADIUS + 24) continue;
            // Within 6 blocks of the edge, e.g. a horizontal distance of 75 with radius 80.
            if (d > RADIUS - 6) {
                Entity root = sp.getRootVehicle();
                // Acts on the root vehicle so a mounted player moves with their mount.
                Vec3 in = center.subtract(root.position()).multiply(1, 0, 1).normalize();
                if (age < 20) {
                    // Before tick 20 the entity is pushed inward at 0.9 blocks per tick with a
                    // slight lift, and its velocity is flagged for syncing.
                    root.setDeltaMovement(in.scale(0.9).add(0, 0.05, 0));
                    root.needsSync = true;
                    if (root == sp) sp.syncVelocity = true;
                } else {
                    // From tick 20 on, anyone still near the edge is dismounted and teleported 8
                    // blocks inside it on their side of the centre, keeping their height if they
                    // are above sea level.
                    Vec3 p = center.add(in.scale(-(RADIUS - 8)));
                    if (sp.isPassenger()) sp.stopRiding();
                    sp.teleportTo(level, p.x, Math.max(p.y, sp.getY()), p.z, Set.of(), sp.getYRot(), sp.getXRot(), false);
                }
            }
            // Recording happens only on tick 22, after the pulls, so the set reflects who ended up
            // held.
            if (age == 22) sorcerers.add(sp.getUUID());
        }
    }

    private double horizontal(Vec3 p) {
        return Math.sqrt((p.x - center.x) * (p.x - center.x) + (p.z - center.z) * (p.z - center.z));
    }

    private void bars() {
        // Iterates a copy because removePlayer changes the bar's player list.
        for (ServerPlayer sp : List.copyOf(bar.getPlayers())) {
            if (sp.level() != level || !veil.contains(sp.position())) bar.removePlayer(sp);
        }
        // After the rise no one is added, so only removals happen.
        if (boss != null) return;
        for (ServerPlayer sp : level.players()) {
            if (veil.contains(sp.position())) bar.addPlayer(sp);
        }
    }

    // ---- countdown ----------------------------------------------------------

    private void countdown() {
        // k runs from 0 to 1 over the countdown; e.g. age 150 gives k 0.5 and a radius of 19.
        float k = Mth.clamp(age / (float) COUNTDOWN, 0, 1);
        bar.setProgress(k);
        Vec3 c = center.add(0, 0.15, 0);
        double r = 4 + 30 * k;

        if (age % 4 == 0) {
            Fx.disc(level, STAIN, c, r, (int) (30 + 90 * k), 0);
            Fx.vortex(level, ParticleTypes.SPLASH, c, r + 4, (int) (16 + 40 * k));
            Fx.ring(level, ParticleTypes.BUBBLE_POP, c, Fx.UP, r, (int) (12 + 30 * k), 0.05F);
        }

        // The heartbeat quickens as k grows: every 30 ticks below 0.4 (age under 120), every 20
        // below 0.75 (under 225), then every 10.
        int beat = k < 0.4F ? 30 : k < 0.75F ? 20 : 10;
        if (age % beat == 0) {
            Fx.sound(level, c, SoundEvents.WARDEN_HEARTBEAT, 4 + 4 * k, 0.5F);
            for (ServerPlayer sp : level.players()) {
                if (veil.contains(sp.position())) Fx.shake(sp, 8 + (int) (10 * k), 0.15F + 0.6F * k);
            }
        }
        if (age % 40 == 0) Fx.sound(level, c, SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_ULTRA_RARE, 6, 0.5F);

        // Water pillars start after age 200, every 5 ticks, at a random point within the current
        // radius.
        if (age > 200 && age % 5 == 0) {
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            double d = level.getRandom().nextDouble() * r;
            Vec3 at = center.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            Fx.pillar(level, ParticleTypes.FALLING_WATER, at, 1.5, 4 + 8 * k, 30);
            Fx.spawn(level, ParticleTypes.SPLASH, at.add(0, 0.5, 0), 30, 1.2, 0.4);
        }

        // Fires once at age 280, 20 ticks before the rise.
        if (age == COUNTDOWN - 20) Fx.sound(level, c, SoundEvents.GENERIC_SPLASH, 8, 0.3F);
    }

    // ---- the rise -----------------------------------------------------------

    private void rise() {
        ServerLevel world = level;
        Umibozu u = ModEntities.UMIBOZU.get().create(world, EntitySpawnReason.EVENT);
        // A failed create ends the raid as lost with no boss.
        if (u == null) { lost(); return; }
        Player near = world.getNearestPlayer(center.x, center.y, center.z, RADIUS, false);
        float yaw = near == null ? 0
                : (float) (Mth.atan2(near.getZ() - center.z, near.getX() - center.x) * (float) (180 / Math.PI)) - 90;
        u.snapTo(center.x, center.y, center.z, yaw, 0);
        u.yHeadRot = yaw;
        u.yBodyRot = yaw;
        u.addTag(TAG);

        // 16384 health for one sorcerer, half that again for each extra one.
        int n = Math.max(1, sorcerers.size());
        // n is at least 1, so a raid with no recorded sorcerers scales as one; three sorcerers
        // give 1 + 0.5 * 2 = 2.
        toughness = 1 + 0.5F * (n - 1);
        // Becomes target health over the unscaled max health, e.g. 32768 divided by the base max
        // health for three sorcerers.
        toughness = (float) (16384.0 * toughness / u.getMaxHealth());
        u.setBulk(toughness);
        // Set after setBulk so health matches the max it leaves.
        u.setHealth(u.getMaxHealth());
        u.finalizeSpawn(world, world.getCurrentDifficultyAt(BlockPos.containing(center)),
                EntitySpawnReason.EVENT, null);
        // Added before boss is assigned, so onJoin still sees boss as null and lets the tagged
        // entity in.
        world.addFreshEntity(u);
        boss = u;
        bar.removeAllPlayers();

        Fx.sound(world, center, SoundEvents.ELDER_GUARDIAN_CURSE, 6, 0.3F);
        // 50 ticks later, players inside the veil who are not spectating get a look lock on the
        // boss for LOOK_TICKS.
        Scheduler.later(50, () -> {
            for (ServerPlayer sp : world.players()) {
                if (veil.contains(sp.position()) && !sp.isSpectator()) {
                    PacketDistributor.sendToPlayer(sp, new LookLockPayload(u.getId(), LOOK_TICKS));
                }
            }
        });
        JJK.LOGGER.info("[Raid] Umibozu rises: {} sorcerer(s), {} health", n, (int) u.getMaxHealth());
    }

    // ---- end ----------------------------------------------------------------

    private void won() {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(HOARD);
        // Every recorded sorcerer who is online is rewarded, in any dimension and with no alive
        // check; offline ones get nothing.
        for (UUID id : sorcerers) {
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(id);
            if (sp == null) continue;
            sp.giveExperiencePoints(XP_EACH);
            LootParams params = new LootParams.Builder(sp.level())
                    .withParameter(LootContextParams.ORIGIN, sp.position())
                    .withParameter(LootContextParams.THIS_ENTITY, sp)
                    .withLuck(sp.getLuck())
                    .create(LootContextParamSets.GIFT);
            for (ItemStack stack : table.getRandomItems(params)) {
                // Stacks that don't fit in the inventory are dropped at the player.
                if (!sp.getInventory().add(stack)) sp.drop(stack, false, Prediction.SERVER_ONLY);
            }
            Fx.sound(sp.level(), sp.position(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 0.8F);
        }
        JJK.LOGGER.info("[Raid] Umibozu slain: hoard to {} sorcerer(s)", sorcerers.size());
        // The delay covers the boss's death action plus 20 ticks before end lifts the veil.
        over = Umibozu.Action.DEATH.ticks + 20;
    }

    private void lost() {
        // Only a living boss is sent under; b holds the current boss for the delayed discard.
        if (boss != null && boss.isAlive() && !boss.isRemoved()) {
            boss.act(Umibozu.Action.SUBMERGE);
            Umibozu b = boss;
            Scheduler.later(Umibozu.Action.SUBMERGE.ticks, b::discard);
        }
        JJK.LOGGER.info("[Raid] Umibozu raid failed: it sinks back");
        // End waits 10 ticks past the submerge, so the scheduled discard is due first.
        over = Umibozu.Action.SUBMERGE.ticks + 10;
    }

    private void end() {
        bar.removeAllPlayers();
        VeilManager.lift(level, veil);
        // Removed last; after this the tick hook finds no raid for the dimension.
        RAIDS.remove(level.dimension());
    }

    /** Tear down a dimension's raid at once, discarding the boss. */
    public static void stop(ServerLevel level) {
        UmibozuRaid raid = RAIDS.get(level.dimension());
        if (raid == null) return;
        // Discards at once, without the submerge that lost plays.
        if (raid.boss != null && !raid.boss.isRemoved()) raid.boss.discard();
        raid.end();
    }

    /** The bulk multiplier handed to the boss when it rose. */
    public float toughness() {
        return toughness;
    }

    // ---- guard rails --------------------------------------------------------

    /** Only the raid spawns this boss. Anything else sharing the tag is stray and is denied. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Umibozu u)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!u.entityTags().contains(TAG)) return;
        UmibozuRaid raid = RAIDS.get(level.dimension());
        // Cancels when the dimension has no raid or its raid already has a different boss; during
        // the countdown boss is null, so the rising one passes, and a reloaded raid boss matches
        // itself.
        if (raid == null || (raid.boss != u && raid.boss != null)) event.setCanceled(true);
    }
}
