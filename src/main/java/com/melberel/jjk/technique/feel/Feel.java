package com.melberel.jjk.technique.feel;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Physical feel. Every melee hit should read as a heavy hit - stagger + impact
 * particles + ground crack + hit. This is the toolbox mobs and techniques draw from.
 */
public final class Feel {

    private Feel() {}

    // ----- ground -----

    /** The supporting block under a point (a fluid or a solid full block), or null. Skips air, invisible and non-full blocks. */
    @Nullable
    public static BlockPos groundPos(ServerLevel level, Vec3 at, int scan) {
        // The scan checks scan + 1 blocks, starting at the block containing the point and working
        // downward. The first fluid or full, visible, collidable block found wins.
        BlockPos.MutableBlockPos p = BlockPos.containing(at).mutable();
        for (int i = 0; i <= scan; i++) {
            BlockState s = level.getBlockState(p);
            if (!s.getFluidState().isEmpty()) return p.immutable();          // water footing ok
            if (!s.isAir() && s.getRenderShape() != RenderShape.INVISIBLE
                    && s.isCollisionShapeFullBlock(level, p)) return p.immutable();
            p.move(0, -1, 0);
        }
        return null;
    }

    /** Where something standing at {@code at} meets the world: solid top, or water surface. */
    @Nullable
    public static Vec3 groundTop(ServerLevel level, Vec3 at, int scan) {
        BlockPos g = groundPos(level, at, scan);
        if (g == null) return null;
        // On fluid the surface is treated as 0.9 above the block base, not 1.0.
        double top = level.getBlockState(g).getFluidState().isEmpty()
                ? g.getY() + 1 : g.getY() + 0.9;
        return new Vec3(at.x, top, at.z);
    }

    /**
     * Crack the ground under {@code at}: a ring of the block's own particles, a dust pillar,
     * a puff, the block's break sound and a flat shockwave - scaled by {@code s}.
     * On water it splashes instead. Place points at the feet of whatever you're hitting,
     * not the weapon tip.
     */
    public static void groundKick(ServerLevel level, Vec3 at, int color, float s) {
        BlockPos g = groundPos(level, at, 3);
        if (g == null) return;
        BlockState st = level.getBlockState(g);
        boolean wet = !st.getFluidState().isEmpty();
        Vec3 top = new Vec3(at.x, wet ? g.getY() + 0.9 : g.getY() + 1.02, at.z);
        // Particle counts grow with strength. For example s = 1 gives n = 11 chips and 22 splashes
        // on water.
        int n = Math.round(5 + 6 * s);
        if (wet) {
            Fx.ring(level, ParticleTypes.SPLASH, top.add(0, 0.1, 0), UP, 0.3 + 0.3 * s, n * 2, 0.25f);
            Fx.ring(level, ParticleTypes.BUBBLE_POP, top, UP, 0.5 + 0.4 * s, n, 0.05f);
        } else {
            BlockParticleOption chips = Fx.block(st);
            Fx.ring(level, chips, top.add(0, 0.12, 0), UP, 0.3 + 0.25 * s, n, 0.3f);
            // Dust column marking the impact.
            Fx.ring(level, new BlockParticleOption(
                            ParticleTypes.DUST_PILLAR, st), top.add(0, 0.05, 0), UP,
                    0.45 + 0.3 * s, Math.round(3 + 4 * s), 0.2f);
            Fx.ring(level, ParticleTypes.POOF, top.add(0, 0.15, 0), UP, 0.35 + 0.2 * s,
                    Math.round(3 + 3 * s), 0.05f + 0.03f * s);
        }
        SoundEvent voice = wet ? SoundEvents.GENERIC_SPLASH : st.getSoundType().getBreakSound();
        // Light hits under 0.5 make no sound. Volume caps at 1.2, which is reached from s of about
        // 2.83.
        if (s >= 0.5f) Fx.sound(level, top, voice, Math.min(1.2f, 0.35f + 0.3f * s),
                0.65f + level.getRandom().nextFloat() * 0.15f);    // pitch-jittered: no two identical
        // The ground wave: a flat shockwave disc racing outward, hugging the ground.
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0xFFFFFF).to(color)
                        .size(0.15f, 0.6f + 0.75f * s).life(8 + Math.round(3 * s))
                        .flat(UP).easeOut().flash().build(),
                top.add(0, 0.04, 0), Vec3.ZERO);
    }

    /**
     * The world settling after violence: 4 ticks later, dust drifts down onto dry ground
     * under {@code at}, plus an optional burst of {@code accent} particles (null or a
     * count of 0 for none).
     */
    public static void settle(ServerLevel level, Vec3 at, float s,
                              @Nullable ParticleOptions accent,
                              int accentCount) {
        Scheduler.later(4, () -> {
            BlockPos g = groundPos(level, at, 3);
            if (g != null) {
                BlockState st = level.getBlockState(g);
                if (st.getFluidState().isEmpty()) {
                    Vec3 top = new Vec3(at.x, g.getY() + 1.0, at.z);
                    // Falling dust of the ground block, starting above the surface.
                    Fx.disc(level, new BlockParticleOption(
                                    ParticleTypes.FALLING_DUST, st),
                            top.add(0, 0.9 + 0.4 * s, 0), 0.6 + 0.5 * s,
                            Math.round(4 + 5 * s), 0.02f);
                }
            }
            if (accent != null && accentCount > 0)
                Fx.spawn(level, accent, at, accentCount, 0.4 + 0.3 * s, 0.02);
        });
    }

    // ----- stagger / feedback -----

    private static boolean heavy(LivingEntity e) {
        // A boss is either a cursed spirit flagged as boss or any entity type in the common bosses
        // tag.
        return e instanceof CursedSpirit cs && cs.isBoss()
                || e.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES);
    }

    /** Game time of each entity's last stagger, for the rate limit. */
    private static final Map<UUID, Long> LAST_STAGGER = new HashMap<>();

    /** Jolt a target out of its stride with heavy slowness; halved on bosses. */
    public static void stagger(LivingEntity e, int ticks) {
        // Halving happens before the minimum check, so a 3-tick stagger on a boss becomes 1 and is
        // dropped.
        if (heavy(e)) ticks /= 2;
        if (ticks < 2 || !e.isAlive()) return;
        // A shikigami that is currently unshaken ignores the stagger.
        if (e instanceof Shikigami s && s.unshakenTicks > 0) return;
        // Rate limit: re-applying every hit flickers the slowness icon and a hit every tick
        // is indistinguishable from a freeze. At most one stagger per target per second.
        long now = e.level().getGameTime();
        Long last = LAST_STAGGER.get(e.getUUID());
        // The now >= last check makes a time that runs backwards, such as after a world change,
        // count as expired instead of blocking staggers.
        if (last != null && now - last < 20 && now >= last) return;
        // Clearing the whole map at 512 entries bounds its growth, at the cost of briefly
        // forgetting every rate limit.
        if (LAST_STAGGER.size() > 512) LAST_STAGGER.clear();
        LAST_STAGGER.put(e.getUUID(), now);
        // Slowness amplifier 4 is level V, and the effect is set to show no particles and no icon.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 4, false, false, false));
        if (e instanceof Mob mob) mob.getNavigation().stop();
    }

    /** Payoff for landing a hit: camera kick + punch-pause, scaled by {@code s}. */
    public static void landed(@Nullable LivingEntity caster, float s) {
        if (!(caster instanceof ServerPlayer sp)) return;
        Fx.kick(sp, (int) Math.min(75, 14 + 26 * s));
        // Punch-pause on heavy hits only: 2 ticks, 3 for the heaviest.
        if (s >= 1.0f) Fx.hitStop(sp, s >= 1.8f ? 3 : 2, (int) Math.min(90, 25 + 30 * s));
        // Short controller rumble scaled by strength.
        Fx.rumble(sp, (int) Math.min(100, 25 + 35 * s), 4 + (int) (4 * s));
    }

    /** Feedback for being hit: camera kick and shake on {@code target}, if it is a player. */
    public static void felt(LivingEntity target, float s) {
        if (!(target instanceof ServerPlayer sp)) return;
        Fx.kick(sp, (int) Math.min(70, 20 + 25 * s));
        Fx.shake(sp, 4 + Math.round(4 * s), Math.min(0.7f, 0.15f + 0.2f * s));
    }

    /**
     * The standard physical hit: everything apart from damage. Knock + ground kick at the
     * target's feet + stagger + landed() + felt(). {@code from} is where the hit came from;
     * {@code color} the technique's tint for the ground ring.
     */
    public static void land(@Nullable LivingEntity caster, LivingEntity target, Vec3 from,
                            int color, float s, double knock, double lift) {
        if (!(target.level() instanceof ServerLevel level)) return;
        if (knock > 0 || lift > 0) Aim.knockFrom(target, from, knock, lift);
        groundKick(level, target.position().add(0, 0.2, 0), color, s);
        // For example s = 1 gives a 9-tick stagger, and anything under 2 ticks is skipped by
        // stagger.
        stagger(target, Math.round(4 + 5 * s));
        landed(caster, s);
        felt(target, s);
    }

    /** Play a sound to one player only, at that player's eye position. */
    public static void soundTo(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // The sound is sent as a packet to this one connection, so nearby players do not hear it.
        Holder<SoundEvent> h = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        player.connection.send(new ClientboundSoundPacket(h,
                SoundSource.PLAYERS, player.getX(), player.getEyeY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }

    // ----- diagnostics -----

    /**
     * Distance from {@code e}'s feet to the top of the supporting block beneath it (scanning
     * down like the rest of this class), or {@code scan + 1} if none is found.
     */
    public static double heightAboveGround(ServerLevel level, Entity e, int scan) {
        BlockPos g = groundPos(level, e.position(), scan);
        // When ground is found the result is clamped at 0, so feet slightly inside the block read
        // as 0.
        return g == null ? scan + 1 : Math.max(0, e.getY() - (g.getY() + 1));
    }

    /** Log a decision step - only when the jjk.autotest system property is true. */
    public static void trace(String fmt, Object... args) {
        if (!Boolean.getBoolean("jjk.autotest")) return;
        JJK.LOGGER.info("[details] " + fmt, args);
    }

    // ----- affordance / movement sense -----

    /**
     * Measured motion: horizontal speed per tick (blocks/tick) and how long the entity has
     * been basically still, cached per entity per tick so callers share one measurement.
     */
    private record Motion(long tick, Vec3 pos, double speed, int stillTicks) {}
    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    /** Horizontal speed, blocks/tick ~ *20 for b/s. */
    public static double speed(Entity e) {
        return motion(e).speed();
    }

    /** Consecutive ticks this entity has been basically stationary on the ground. */
    public static int stillTicks(Entity e) {
        return motion(e).stillTicks();
    }

    private static Motion motion(Entity e) {
        long now = e.level().getGameTime();
        Motion m = MOTION.get(e.getUUID());
        // Repeat calls in the same game tick reuse the cached measurement, so speed and stillTicks
        // agree.
        if (m != null && m.tick() == now) return m;
        Vec3 p = e.position();
        // Speed is averaged over the gap since the last sample, as long as that gap is 5 ticks or
        // less. For example 0.6 blocks moved over 3 ticks gives 0.2. After a longer gap or on the
        // first sample the speed is 0.
        double sp = m != null && now - m.tick() <= 5
                ? Math.sqrt((p.x - m.pos().x) * (p.x - m.pos().x) + (p.z - m.pos().z) * (p.z - m.pos().z))
                / Math.max(1, now - m.tick()) : 0;
        // The still count grows only while the speed is under 0.02 and the entity is on the
        // ground. Otherwise it resets to 0, and the first still sample counts as 1.
        int still = sp < 0.02 && e.onGround() ? (m == null ? 1 : m.stillTicks() + 1) : 0;
        if (MOTION.size() > 1024) MOTION.clear();   // leak guard; next measurement re-seeds
        Motion n = new Motion(now, p, sp, still);
        MOTION.put(e.getUUID(), n);
        return n;
    }

    /**
     * Dust kicked up against {@code dir} when something stops: a ground cone at the feet
     * (or a splash on water). Call repeatedly during the brake for a slide, once on a hard stop.
     */
    public static void skid(ServerLevel level, LivingEntity e, Vec3 dir, float s) {
        // The lift of 0.2 lets feet resting at a block's top scan from that block. The 2-block
        // scan limits this to near-ground slides.
        BlockPos g = groundPos(level, e.position().add(0, 0.2, 0), 2);
        if (g == null) return;
        BlockState st = level.getBlockState(g);
        if (!st.getFluidState().isEmpty()) {
            Fx.cone(level, ParticleTypes.SPLASH, e.position().add(0, 0.1, 0),
                    dir.reverse().add(0, 0.6, 0), 0.5f, Math.round(4 + 4 * s), 0.3f);
            return;
        }
        Vec3 at = new Vec3(e.getX(), g.getY() + 1.05, e.getZ());
        // Kick BACK against motion: the debris is left behind the slide.
        Fx.cone(level, Fx.block(st), at, dir.reverse().add(0, 0.7, 0), 0.45f, Math.round(3 + 4 * s), 0.3f);
        Fx.spawn(level, new BlockParticleOption(
                ParticleTypes.DUST_PILLAR, st), at, Math.round(2 + 2 * s), 0.25, 0.05);
    }

    // ----- geometry -----

    private static final Vec3 UP = new Vec3(0, 1, 0);
}
