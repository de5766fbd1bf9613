package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Stun;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Unlimited Void: hand-sign and eye effects while charging, a hold that stuns
 * everyone not spared, then a freeze followed by flustering. An instant cast
 * stuns everyone inside at once.
 */
final class UnlimitedVoid {

    private UnlimitedVoid() {
    }

    static final int WHITE = 0xFFFFFF;
    static final int STAR = 0xE8F0FF;
    static final int STAR_BLUE = 0x9FB8FF;
    static final int SIX_EYES = 0xBFE4FF;

    static final String ID = "unlimited_void";

    /** Opening hold, in ticks (4.0 s). */
    static final int HYPER = 80;
    /** Ticks after sealing within which the cast counts as instant. */
    static final int INSTANT_WINDOW = 20;
    /** Instant — stun 8.0 s. */
    static final int INSTANT_STUN = 160;
    /** Frozen 3.0 s. */
    static final int FREEZE = 60;

    static void handSign(DomainManager.Domain d, LivingEntity owner, int tick) {
        ServerLevel level = d.level;
        Vec3 hand = Aim.hand(owner, true).add(owner.getLookAngle().scale(0.2));
        // Hand rings stop five ticks before charging ends, so the last few charge ticks stay
        // quiet.
        int quietFrom = d.spec.chargeTicks - 5;
        if (tick == 1) {
            LimitlessFx.glint(level, hand, STAR, 0.6f, 12);
            LimitlessFx.ringOut(level, hand, owner.getLookAngle(), WHITE, STAR_BLUE, 0.05f, 0.9f, 10);
        }
        // After the opening glint on tick 1, a ring pulls in every 8 ticks, e.g. 8, 16, 24 while
        // below quietFrom.
        if (tick > 1 && tick < quietFrom && tick % 8 == 0) {
            LimitlessFx.ringIn(level, hand, null, STAR, STAR_BLUE, 1.2f, 8);
        }
    }

    /** An eye glow every 0.25 s in front of the owner. */
    static void surge(DomainManager.Domain d, LivingEntity owner, int t) {
        if (t % 5 != 0) return;
        Vec3 eyes = owner.getEyePosition().add(owner.getLookAngle().scale(0.32));
        Fx.glow(d.level, eyes, SIX_EYES, 0.18f, 7);
    }

    /** No effect during this phase. */
    static void hush(DomainManager.Domain d, LivingEntity owner, int t) {
    }

    /** Points the burst from the nearest non-spared entity toward the owner. */
    static void burst(DomainManager.Domain d, LivingEntity owner, int t) {
        // Runs once, on phase tick 0, so the burst direction is fixed when it starts.
        if (t != 0) return;
        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : Aim.around(d.level, d.center, d.radius, owner)) {
            if (spared(owner, e)) continue;
            double dd = e.distanceToSqr(owner);
            if (dd < best) { best = dd; target = e; }
        }
        // The direction points from the target to the owner; with nobody unspared nearby it falls
        // back to the owner's look.
        Vec3 dir = target != null ? owner.position().subtract(target.position()) : owner.getLookAngle();
        // Only the horizontal heading matters, so the vertical part is dropped before measuring.
        dir = new Vec3(dir.x, 0, dir.z);
        // Owner and target stacked vertically give a near-zero vector, and atan2 of it is
        // meaningless; +Z is used instead.
        if (dir.lengthSqr() < 1e-4) dir = new Vec3(0, 0, 1);
        // Param 0 is the yaw in radians measured from +X toward +Z, e.g. a direction of (0, 0, 1)
        // gives pi/2.
        d.syncParam(0, (float) Math.atan2(dir.z, dir.x));
        d.syncParam(1, (float) Math.toRadians(9.0));
        d.syncParam(2, 1f);
        d.syncParam(3, 80f);
    }

    /** A ground ring spreading across the domain. */
    static void unfold(DomainManager.Domain d, LivingEntity owner) {
        LimitlessFx.ringOut(d.level, new Vec3(d.center.x, d.groundY() + 0.05, d.center.z),
                Fx.UP, 0x5A6A9A, 0x0A0E1A, 1.0f, (float) (d.radius * 0.9), 60);
    }

    /** Spared inside the domain: the owner, allies, faction mates, and anyone
     * touching the owner. */
    static boolean spared(LivingEntity owner, LivingEntity e) {
        return e == owner
                || Aim.isAlly(e, owner)
                || e.isAlliedTo(owner)
                || Factions.allies(e, owner)
                || touching(owner, e);
    }

    /** Whether the entity is in contact with the owner. */
    static boolean touching(LivingEntity owner, LivingEntity e) {
        return owner.getBoundingBox().inflate(0.35).intersects(e.getBoundingBox());
    }

    /** True on the server while the owner's Unlimited Void is ready and still
     * in its opening hold. */
    static boolean ownerHeld(LivingEntity e) {
        if (e.level().isClientSide()) return false;
        DomainManager.Domain d = DomainManager.domainOf(e);
        return d != null && UnlimitedVoid.ID.equals(d.spec.id)
                && d.ready() && d.activeAge() < HYPER;
    }

    static void tick(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        RandomSource r = d.random();
        int a = d.activeAge();

        // - Hold: enter and you freeze. Players too. -
        if (a < HYPER) {
            for (LivingEntity e : inside) {
                // Faction mates and owned minions are also spared during the hold, unlike later
                // phases, which only check spared.
                if (e == owner || spared(owner, e) || ZeroTwo.faction(owner, e)) continue;
                // The stun length tracks the ticks left in the hold plus 2, e.g. 80 - 10 + 2 = 72
                // at age 10, so it runs out just after the hold ends even with no further refresh.
                Stun.apply(e, HYPER - a + 2);
            }
            // The arrival sound plays once, on the last tick of the hold.
            if (a == HYPER - 1) {
                Sfx.play(level, d.center, LimitlessTechnique.VOID_ARRIVE, 2.5f);
            }
            return;
        }

        // - Past the hold: freeze, then fluster, everyone not spared.
        FxOptions info = LimitlessFx.streak(WHITE, STAR_BLUE, 0.10f, 9);
        boolean watched = !level.players().isEmpty();
        // Frozen for the 60 ticks after the hold, ages 80 to 139; from 140 on, non-players are
        // flustered instead.
        boolean frozen = a < HYPER + 60;
        for (LivingEntity e : inside) {
            if (spared(owner, e)) continue;
            if (frozen) {
                // A 25-tick stun is renewed every tick while frozen, so it outlasts the freeze by
                // about a second.
                Stun.apply(e, 25);
            } else if (!(e instanceof ServerPlayer)) {
                VoidFluster.fluster(e, d);
            }
            if (e instanceof ServerPlayer sp) {
                // Screen effect every half-second.
                if (a % 10 == 0) Fx.screen(sp, 4, 24, 0);
                // And the hum nobody hears but them.
                if (a % 50 == 0) Sfx.playTo(sp, LimitlessTechnique.VOID_PULSE, 0.6f);
                // Players get only screen effects and sound, never the eye threads.
                continue;
            }
            // With no players in the level the threads are skipped. Otherwise each entity gets one
            // every 4 ticks, staggered by the low two bits of its id.
            if (!watched || a % 4 != (e.getId() & 3)) continue;
            // No thread is drawn right in front of someone's eyes.
            if (DomainManager.nearEyes(level, e.getEyePosition(), 3.0)) continue;
            // a white thread stabbed into the eye of one creature.
            Vec3 dir = LimitlessFx.randomDir(r);
            Fx.cone(level, info,
                    e.getEyePosition().add(dir.scale(8.0)),
                    dir.reverse(), 0.10f, 2, 1.6f);
        }
        if (a % 80 == 0) {
            Sfx.play(level, d.center, LimitlessTechnique.VOID_AMBIENT, 1.6f);
        }
    }

    /** <b>Instant</b> - within INSTANT_WINDOW ticks of sealing (or when marked
     * by Zero Two) everyone inside is stunned for 8.0 s; otherwise they are
     * blinded and slowed. */
    static void instant(DomainManager.Domain d, LivingEntity owner) {
        boolean zeroTwo = ZeroTwo.marked(d);
        // The instant window counts from sealing, inclusive: 20 ticks after sealing still counts.
        boolean instant = zeroTwo || d.age - d.sealedTick() <= INSTANT_WINDOW;
        // The search reaches 2 blocks past the domain radius, measured as a sphere around the
        // center.
        double r = d.radius + 2.0;
        int n = 0;
        for (LivingEntity e : d.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(d.center, d.center).inflate(r),
                near -> near != owner && near.isAlive()
                        && near.position().distanceToSqr(d.center) < r * r)) {
            // A late cast blinds and slows everyone in range, spared allies included, because the
            // spared check comes after this branch.
            if (!instant) {
                // too late for instant: blind and slow
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
                continue;
            }
            // Spared, faction mates, and anyone the domain does not affect are skipped and left
            // out of the count.
            if (spared(owner, e) || ZeroTwo.faction(owner, e) || !d.affects(e)) continue;
            Stun.apply(e, INSTANT_STUN);
            if (e instanceof ServerPlayer sp) Fx.screen(sp, 4, INSTANT_STUN, 0);
            n++;
        }
        if (instant) {
            Sfx.play(d.level, d.center, LimitlessTechnique.VOID_INSTANT, 2.5f);
            JJK.devLog("[Domain] Unlimited Void: 0.2 seconds - {} left standing unconscious", n);
        }
        // Zero Two: start the blitz.
        if (zeroTwo) ZeroTwo.begin(d, owner);
    }

    /** The Void retracts: a shake for the players still inside. */
    static void close(DomainManager.Domain d, @Nullable LivingEntity owner) {
        for (ServerPlayer p : d.level.players()) {
            // The owner is excluded; a null owner matches no player, so every player inside is
            // shaken.
            if (p != owner && d.contains(p.position())) {
                Fx.shake(p, 10, 0.3f);
            }
        }
    }
}
