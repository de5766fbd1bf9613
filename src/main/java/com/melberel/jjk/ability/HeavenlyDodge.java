package com.melberel.jjk.ability;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.JitterPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Heavenly Restriction body reflex: an incoming hit is cancelled and the body flashes out of its
 * line instead, then the dodge recharges.
 */
@EventBusSubscriber(modid = "jjk")
public final class HeavenlyDodge {
    /** Persisted on {@code SorcererData.extra()}: game-time the dodge is ready again, plus when the recharge started. */
    public static final String EXTRA_AT = "hr_dodge_at";
    public static final String EXTRA_FROM = "hr_dodge_from";

    /** Game-time of each entity's last dodge. */
    private static final Map<LivingEntity, Long> LAST = new WeakHashMap<>();
    /** Dodges performed, server-wide. */
    public static int dodges;

    private HeavenlyDodge() {
    }

    /** True for anyone who should dodge at all: Heavenly Restriction, awake, and allowed to be. */
    public static boolean has(LivingEntity e) {
        if (!Config.HR_DODGE.get() || !e.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = e.getData(ModAttachments.SORCERER);
        if (!d.heavenly()) return false;
        if (e instanceof Player p) return d.awakened() && !p.isCreative() && !p.isSpectator();
        return d.mob() && Config.HR_DODGE_NPCS.get();
    }

    public static boolean ready(SorcererData d, long gameTime) {
        // With no stored time the default of 0 makes the dodge ready at once.
        return gameTime >= d.extra().getLongOr(EXTRA_AT, 0L);
    }

    /** 0..1 recharge progress; 1 means the dodge is up. */
    public static float progress(SorcererData d, long gameTime) {
        long at = d.extra().getLongOr(EXTRA_AT, 0L);
        long from = d.extra().getLongOr(EXTRA_FROM, 0L);
        // Once ready, or when the stored window is empty or reversed, progress reports full so no
        // division by zero occurs.
        if (gameTime >= at || at <= from) return 1f;
        // Example: from 100, at 300, time 200 gives 100/200 = 0.5.
        return Math.max(0f, Math.min(1f, (gameTime - from) / (float) (at - from)));
    }

    /** True within two ticks after a dodge. */
    public static boolean dodged(LivingEntity e) {
        Long t = LAST.get(e);
        return t != null && e.level().getGameTime() - t <= 2L;
    }

    /** Forces the dodge ready, or starts a full recharge. */
    public static void setReady(LivingEntity entity, boolean ready) {
        SorcererData d = entity.getData(ModAttachments.SORCERER);
        long now = entity.level().getGameTime();
        // Ready means a recharge of zero, so EXTRA_AT equals now and the dodge is up this tick.
        spend(d, now, ready ? 0 : rechargeTicks());
    }

    private static int rechargeTicks() {
        // Seconds to ticks at 20 per second, rounded: 2.5 s gives 50 ticks.
        return (int) Math.round(Config.HR_DODGE_SECONDS.get() * 20);
    }

    private static void spend(SorcererData d, long now, int recharge) {
        d.extra().putLong(EXTRA_FROM, now);
        d.extra().putLong(EXTRA_AT, now + recharge);
        d.markExtraChanged();
    }

    /** A hit that can be dodged: not invulnerability-bypassing or domain damage, and either an
     * explosion or caused by someone other than the victim. */
    static boolean dodgeable(DamageSource source, LivingEntity victim) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(ModDamage.DOMAIN)) {
            return false;
        }
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        // The attacker falls back to the direct entity; self-inflicted or sourceless hits are only
        // dodgeable when they are explosions.
        return attacker != null && attacker != victim || source.is(DamageTypeTags.IS_EXPLOSION);
    }

    /**
     * Highest priority so the hit is cancelled before lower-priority handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        Guard.accept("HeavenlyDodge.onIncoming", event, HeavenlyDodge::onIncomingBody);
    }

    private static void onIncomingBody(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity e = event.getEntity();
        if (!e.isAlive() || !dodgeable(event.getSource(), e) || !has(e)) {
            return;
        }
        // No reflex dodge while a Heavenly ability already has the body dodging.
        if (HeavenlyAbilities.dodging(e)) {
            return;
        }
        // A hit arriving right after a dodge is not dodged again.
        if (dodged(e)) {
            return;
        }
        SorcererData d = e.getData(ModAttachments.SORCERER);
        long now = level.getGameTime();
        if (!ready(d, now)) {
            return;
        }
        // Without a safe spot to land on, the hit lands instead.
        Vec3 from = event.getSource().getDirectEntity() != null ? event.getSource().getDirectEntity().position()
                : event.getSource().getEntity() != null ? event.getSource().getEntity().position()
                : event.getSource().getSourcePosition() != null ? event.getSource().getSourcePosition()
                : e.position();
        Vec3 to = safeSpot(level, e, from, Config.HR_DODGE_RANGE.get());
        if (to == null) {
            log("{}: no safe spot - {} lands", e.getName().getString(), event.getSource().getMsgId());
            return;
        }
        // The hit is only cancelled once a landing spot exists, so a failed dodge still takes the
        // damage and spends no recharge.
        event.setCanceled(true);
        LAST.put(e, now);
        dodges++;
        spend(d, now, rechargeTicks());
        // extra() changed: sync so the client sees the recharge.
        if (e instanceof ServerPlayer sp) {
            SorcererManager.sync(sp);
        }
        step(level, e, to);
        log("{} dodges {} ({}): {} -> {}", e.getName().getString(), event.getSource().getMsgId(),
                String.format("%.1f", event.getAmount()), e.blockPosition(), BlockPos.containing(to));
    }

    /** The dodge's visuals and sounds — a rising dust trail, a cloud, a smoke line to {@code to} —
     * then the body is moved to {@code to} by a fast run. */
    private static void step(ServerLevel level, LivingEntity e, Vec3 to) {
        Vec3 from = e.position();
        for (int i = 0; i < 6; i++) {
            Fx.spawn(level, Fx.dust(0x1E1E24, 1.3f), from.add(0, e.getBbHeight() * (0.1 + i * 0.16), 0), 3, 0.12, 0);
        }
        Fx.spawn(level, ParticleTypes.CLOUD, from.add(0, 0.15, 0), 6, 0.35, 0.03);
        Fx.line(level, ParticleTypes.WHITE_SMOKE, from.add(0, 0.9, 0), to.add(0, 0.9, 0), 1, 0f);
        Fx.sound(level, from, SoundEvents.PLAYER_ATTACK_NODAMAGE, 1f, 1.3f);
        Fx.sound(level, from, SoundEvents.BREEZE_JUMP, 0.6f, 1.4f);
        JitterPayload.send(e);
        if (e instanceof ServerPlayer sp) {
            Anim.play(sp, "hr_flash_step");
        } else if (e instanceof SorcererNpc npc) {
            npc.triggerAnim("action", "vanish");
        }
        // Skip the run's windup so the move starts at once.
        FastRun.noWindup(e);
        FastRun.run(e, to);
    }

    /**
     * Where to land: away from the threat, with no wall in between. On the ground a floor is
     * required; in the air only room for the body.
     */
    @Nullable
    static Vec3 safeSpot(ServerLevel level, LivingEntity e, Vec3 from, double range) {
        // Only horizontal distance counts, so the dodge never aims up or down.
        Vec3 away = e.position().subtract(from).multiply(1, 0, 1);
        // If the threat sits on the body, the dodge goes opposite the gaze, and with a vertical
        // gaze along positive X.
        if (away.lengthSqr() < 1.0E-4) {
            away = e.getLookAngle().multiply(-1, 0, -1);
        }
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(1, 0, 0);
        }
        away = away.normalize();
        double base = Math.atan2(away.z, away.x);
        boolean inAir = !e.onGround() && !e.isInWater();
        Vec3 eyes = e.position().add(0, e.getBbHeight() * 0.5, 0);
        int offNoGround = 0, offWalled = 0;

        // Fanning pass: try directly away first, widening the fan, then step the distance in.
        double[] fan = { 0, 0.5, -0.5, 1.0, -1.0, 1.4, -1.4, 1.75, -1.75 };
        // Randomly mirror the fan so a dodge does not always lean to the same side.
        double mirror = e.getRandom().nextBoolean() ? 1 : -1;
        // Every angle is tried at full range before stepping in to 70% and then 45%.
        for (double d : new double[] { range, range * 0.7, range * 0.45 }) {
            for (double delta : fan) {
                double ang = base + delta * mirror;
                Vec3 column = e.position().add(Math.cos(ang) * d, 0, Math.sin(ang) * d);
                // Airborne or not decides whether footing is required; in water the ground search
                // is used.
                Vec3 spot = inAir ? fitsAt(level, e, column) : ground(level, e, column);
                if (spot == null) {
                    offNoGround++;
                    continue;
                }
                Vec3 eyesAt = spot.add(0, e.getBbHeight() * 0.5, 0);
                // A wall between where you stand and where you land is refused.
                // When every distance/angle is walled, the log below tells "walls" from "no footing".
                if (level.clip(new ClipContext(eyes, eyesAt, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e))
                        .getType() == HitResult.Type.MISS) {
                    return spot;
                }
                offWalled++;
            }
        }
        log("{} at {} (air {}): no spot - {} without room / footing, {} behind a wall",
                e.getName().getString(), e.position(), inAir, offNoGround, offWalled);
        return null;
    }

    /** In the air no footing is demanded, only a safe body volume at the spot itself. */
    @Nullable
    private static Vec3 fitsAt(ServerLevel level, LivingEntity e, Vec3 column) {
        return safe(level, e, column) ? column : null;
    }

    /** Walk a small column looking for solid ground with a safe body-volume above it. */
    @Nullable
    private static Vec3 ground(ServerLevel level, LivingEntity e, Vec3 column) {
        int y0 = (int) Math.floor(column.y);
        // Heights are tried nearest first, alternating up and down, up to three blocks either way.
        for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 }) {
            BlockPos feet = BlockPos.containing(column.x, y0 + dy, column.z);
            BlockPos belowPos = feet.below();
            BlockState below = level.getBlockState(belowPos);
            if (below.getCollisionShape(level, belowPos).isEmpty()) {
                continue; // nothing solid to stand on
            }
            Vec3 at = new Vec3(column.x, feet.getY(), column.z);
            if (safe(level, e, at)) {
                return at;
            }
        }
        return null;
    }

    /** Loaded and in bounds, no block collision, and no lava, fire, magma or campfire in or just
     * under the body's box. */
    private static boolean safe(ServerLevel level, LivingEntity e, Vec3 at) {
        if (!level.isInWorldBounds(BlockPos.containing(at)) || !level.hasChunkAt(BlockPos.containing(at))) {
            return false;
        }
        AABB box = e.getDimensions(e.getPose()).makeBoundingBox(at);
        if (!level.noCollision(e, box)) {
            return false;
        }
        // The scan reaches half a block under the box so a hazard just under the feet, like magma,
        // refuses the spot.
        for (BlockPos p : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY - 0.5, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (level.getFluidState(p).is(FluidTags.LAVA)
                    || level.getBlockState(p).is(Blocks.FIRE)
                    || level.getBlockState(p).is(Blocks.SOUL_FIRE)
                    || level.getBlockState(p).is(Blocks.MAGMA_BLOCK)
                    || level.getBlockState(p).is(Blocks.CAMPFIRE)) {
                return false;
            }
        }
        return true;
    }

    private static void log(String msg, Object... args) {
        // Logging happens only when the jjk.autotest system property is true.
        if (Boolean.getBoolean("jjk.autotest")) {
            JJK.LOGGER.info("[HRDodge] " + msg, args);
        }
    }
}
