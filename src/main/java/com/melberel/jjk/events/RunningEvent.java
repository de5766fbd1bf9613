package com.melberel.jjk.events;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One live {@link EventKind}: the state of an encounter in progress. {@link #tick()} is the
 * per-kind script, {@link #finish(boolean)} resolves it (bar removal, hook, dev log).
 *
 * <p>Helpers here are shared by every kind: {@link #spotAround finding a spot}, spawning
 * curses/sorcerers tracked in {@link #spawned}, and particle/sound cues aimed at players.</p>
 */
public abstract class RunningEvent {

    public final EventKind kind;
    protected final ServerLevel level;
    /** The player this encounter was started for, or {@code null} when there is none. Resolve
     *  live via {@link #player()}. */
    @Nullable
    protected final UUID playerId;
    protected final RandomSource random;

    /** Where the event is; subclasses may move it. */
    protected Vec3 at;
    protected int age;

    protected final int maxAge;
    private boolean finished;

    /** Optional boss bar; {@code null} when the event shows none. Cleared on finish. */
    @Nullable
    protected ServerBossEvent bar;

    /** Entities this event spawned. They may die or despawn, so counts use {@link #alive()}. */
    protected final List<Entity> spawned = new ArrayList<>();

    protected RunningEvent(EventKind kind, ServerLevel level, @Nullable ServerPlayer player, Vec3 at, int maxAge) {
        this.kind = kind;
        this.level = level;
        this.playerId = player == null ? null : player.getUUID();
        this.random = level.getRandom();
        this.at = at;
        this.maxAge = maxAge;
    }

    /** The per-kind script, called by {@link #tickEvent()} until {@link #finish} is called. */
    protected abstract void tick();

    /** Resolution hook; {@code success} tells how the event ended. */
    protected void onFinish(boolean success) {}

    /** Advances the event one tick, ending it once {@link #maxAge} is exceeded. */
    final void tickEvent() {
        // Once finished, ticks are ignored, so a caller may keep ticking a resolved event without
        // side effects.
        if (finished) return;
        age++;
        // The check runs after the increment, so tick() runs for ages 1..maxAge; with maxAge 3600
        // the event ends on the 3601st call.
        if (age > maxAge) {
            finish(false);
            return;
        }
        try {
            tick();
        } catch (RuntimeException e) {
            // A failing event is logged and ends instead of propagating.
            JJK.LOGGER.error("[Events] {} failed", kind.id, e);
            // finish is guarded, so a tick() that already finished before throwing does not
            // resolve twice.
            finish(false);
        }
    }

    public final void finish(boolean success) {
        // Idempotent: the first call wins, and later calls (timeout, exception, subclass) cannot
        // change the outcome or rerun onFinish.
        if (finished) return;
        finished = true;
        // Players are removed before the hook so the bar never outlives the event, even if
        // onFinish throws.
        if (bar != null) bar.removeAllPlayers();
        onFinish(success);
        // age is in ticks; dividing by 20 gives whole seconds, so 59 ticks reports 2s.
        JJK.devLog("[Events] {} ended ({}) after {}s", kind.id, success ? "success" : "over", age / 20);
    }

    public boolean finished() { return finished; }

    /** Pushes the event's clock forward by {@code ticks}. */
    public void skip(int ticks) { age += ticks; }

    /** Ticks the event has been running. */
    public int age() { return age; }

    /** The entities this event spawned. */
    public List<Entity> spawnedEntities() { return spawned; }

    /** Where the event is. */
    public Vec3 at() { return at; }

    public ServerLevel level() { return level; }

    /** The player's UUID, or {@code null} when there is none. */
    @Nullable
    public UUID playerId() { return playerId; }

    /** The player, live, or {@code null} when offline or in another level. */
    @Nullable
    protected ServerPlayer player() {
        if (playerId == null) return null;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(playerId);
        // A player in another dimension counts as absent, so per-level positions and distances
        // stay meaningful.
        return p != null && p.level() == level ? p : null;
    }

    /** One-line status text. */
    public String describe() {
        return kind.id + " at " + BlockPos.containing(at).toShortString();
    }

    /** {@link #describe()} as a translatable line. */
    public MutableComponent describeComponent() {
        return Component.translatable("jjk.cmd.event.at",
                Component.translatable("event.jjk." + kind.id),
                BlockPos.containing(at).toShortString());
    }

    // -- the bar ---------------------------------------------------------------------------------

    /** Creates the event's boss bar; players are added via {@link #barFor}. */
    protected void showBar(BossEvent.BossBarColor color) {
        bar = new ServerBossEvent(UUID.randomUUID(),
                Component.translatable("event.jjk." + kind.id),
                color, BossEvent.BossBarOverlay.NOTCHED_10);
        bar.setDarkenScreen(false);
        bar.setPlayBossMusic(false);
        bar.setCreateWorldFog(false);
    }

    protected void barFor(ServerPlayer p) {
        // The containment check keeps repeated calls each tick from re-adding a player.
        if (bar != null && !bar.getPlayers().contains(p)) bar.addPlayer(p);
    }

    // -- spots -----------------------------------------------------------------------------------

    /** A random spot {@code min..max} blocks around {@code p}: a loaded column within 14 blocks
     *  of the player's height, not over water or lava, with a free block at the surface, and out
     *  of the player's sight when {@code hidden}. Null after 32 failed tries. */
    @Nullable
    public static Vec3 spotAround(ServerLevel level, ServerPlayer p, double min, double max, boolean hidden) {
        RandomSource r = level.getRandom();
        // Each try picks a fresh angle and distance, so with min 28 and max 40 the spot lies in a
        // ring 28 to 40 blocks out.
        for (int attempt = 0; attempt < 32; attempt++) {
            double ang = r.nextDouble() * Math.PI * 2.0;
            double dist = min + r.nextDouble() * (max - min);
            int x = Mth.floor(p.getX() + Math.cos(ang) * dist);
            int z = Mth.floor(p.getZ() + Math.sin(ang) * dist);
            BlockPos col = new BlockPos(x, 0, z);
            // Only loaded columns are read, so probing never forces chunk loading.
            if (!level.isLoaded(col)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Spots on cliffs or in caves far above or below the player are skipped.
            if (Math.abs(y - p.getY()) > 14) continue;
            BlockPos at = new BlockPos(x, y, z);
            // The block under the surface is tested because the heightmap y is the first free
            // position above the ground or fluid.
            if (level.getFluidState(at.below()).is(FluidTags.WATER)
                    || level.getFluidState(at.below()).is(FluidTags.LAVA)) continue;
            if (!(level.getBlockState(at).isAir() || level.getBlockState(at).canBeReplaced())) continue;
            Vec3 v = new Vec3(x + 0.5, y, z + 0.5);
            // Sight is checked last since it does a ray cast, the costliest test.
            if (hidden && sees(p, v)) continue;
            return v;
        }
        return null;
    }

    /** True when {@code p} would see the spot: inside a 65° horizontal cone around the look
     *  direction and with an unobstructed line from the eyes to one block above the spot. */
    public static boolean sees(ServerPlayer p, Vec3 v) {
        Vec3 eye = p.getEyePosition();
        Vec3 to = v.add(0, 1, 0).subtract(eye);
        Vec3 look = p.getLookAngle();
        // Only the horizontal components count, so looking up or down does not change the result;
        // 1e-6 avoids division by zero when the spot is straight above or the player looks
        // vertically.
        double cos = (to.x * look.x + to.z * look.z)
                / (Math.sqrt(to.x * to.x + to.z * to.z) * Math.sqrt(look.x * look.x + look.z * look.z) + 1e-6);
        if (cos < Math.cos(Math.toRadians(65))) return false; // outside the cone
        // The ray targets one block above the spot, about head height of a spawned mob rather than
        // its feet.
        HitResult hit = p.level().clip(new ClipContext(eye, v.add(0, 1, 0),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS;
    }

    // -- summons (the event owns them) -----------------------------------------------------------

    /** Spawns a curse of {@code kind} tracked by this event, targeting {@code target} if given. */
    @Nullable
    protected CursedSpirit spawnCurse(SpiritKind kind, Vec3 pos, @Nullable LivingEntity target) {
        CursedSpirit cs = spawnCurseAt(level, kind, pos, target);
        if (cs != null) spawned.add(cs);
        return cs;
    }

    @Nullable
    protected SorcererNpc spawnSorcerer(NpcKind kind, Vec3 pos) {
        SorcererNpc npc = spawnSorcererAt(level, kind, pos);
        if (npc != null) spawned.add(npc);
        return npc;
    }

    // -- static summons --------------------------------------------------------------------------

    @Nullable
    public static CursedSpirit spawnCurseAt(ServerLevel level, SpiritKind kind, Vec3 pos, @Nullable LivingEntity target) {
        CursedSpirit cs = ModEntities.spirit(kind).create(level, EntitySpawnReason.EVENT);
        if (cs == null) return null;
        cs.snapTo(pos.x, pos.y, pos.z, level.getRandom().nextFloat() * 360f, 0);
        // One block up is tried once as a fallback for spots where the mob's box clips into
        // terrain.
        if (!level.noCollision(cs)) {
            cs.snapTo(pos.x, pos.y + 1, pos.z, cs.getYRot(), 0);
            if (!level.noCollision(cs)) return null; // couldn't seat it: better nobody than inside rock
        }
        // finalizeSpawn runs before addFreshEntity so the mob enters the world fully set up.
        cs.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(cs);
        // The target is set after adding so it applies to the entity already in the world.
        if (target != null) cs.setTarget(target);
        return cs;
    }

    @Nullable
    public static SorcererNpc spawnSorcererAt(ServerLevel level, NpcKind kind, Vec3 pos) {
        SorcererNpc npc = NpcSetup.type(kind).create(level, EntitySpawnReason.EVENT);
        if (npc == null) return null;
        npc.snapTo(pos.x, pos.y, pos.z, level.getRandom().nextFloat() * 360f, 0);
        // Head and body are matched to the random yaw so the NPC does not visibly snap round on
        // its first tick.
        npc.setYHeadRot(npc.getYRot());
        npc.setYBodyRot(npc.getYRot());
        // Unlike curses, sorcerers skip the collision check and spawn at pos as given.
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)), EntitySpawnReason.EVENT, null);
        level.addFreshEntity(npc);
        return npc;
    }

    /** Tracks an already spawned mob as part of this event. */
    protected <T extends Mob> T add(T mob) {
        spawned.add(mob);
        return mob;
    }

    /** Number of spawned entities still alive. */
    protected int alive() {
        int n = 0;
        // Removed entities may still report alive, so both are checked; dead entries stay in the
        // list.
        for (Entity e : spawned) if (e.isAlive() && !e.isRemoved()) n++;
        return n;
    }

    // -- audio-visual cues -----------------------------------------------------------------------

    /** Plays a cue toward {@code p} from {@code source}: at the source when within 14 blocks of
     *  the player's eyes, otherwise 14 blocks from the eyes in the source's direction. */
    public static void cueFrom(ServerPlayer p, Vec3 source, Sfx.Cue cue, float volume) {
        Vec3 eye = p.getEyePosition();
        Vec3 d = source.subtract(eye);
        double len = d.length();
        // Sounds farther than 14 blocks are pulled in along the line toward the source, so the
        // player hears the direction even when the source is out of earshot; at 28 blocks the
        // sound plays 14 blocks off in that direction.
        Vec3 pos = len < 14 ? source : eye.add(d.scale(14 / len));
        Sfx.play(p.level(), pos, cue, volume);
    }

    /** Particles sent to one player only. */
    public static void flare(ServerPlayer p, ParticleOptions particle, Vec3 at, int count, double spreadXZ, double spreadY, double speed) {
        // The true flags force delivery at long range to this one player.
        p.level().sendParticles(p, particle, true, true, at.x, at.y, at.z, count, spreadXZ, spreadY, spreadXZ, speed);
    }

    /** The same particles for every player within 160 blocks of {@code pos}. */
    protected void flareAll(ParticleOptions particle, Vec3 pos, int count, double spreadXZ, double spreadY, double speed) {
        for (ServerPlayer sp : level.players()) {
            // Squared distances avoid a square root; 160 * 160 is 25600.
            if (sp.distanceToSqr(pos) < 160 * 160) flare(sp, particle, pos, count, spreadXZ, spreadY, speed);
        }
    }
}
