/*
 * Builds the Divergent Fist cursed technique. The constructor registers an on-attack passive and
 * eight moves, each bound to a static handler. Most blows either go through strike or call echo
 * directly. Damage and fistFx land at once, and echo then schedules a second hit ECHO_DELAY ticks
 * later, whose damage, knockback, fx and sounds all scale with its e01 argument. Timing comes from
 * Scheduler.later and Scheduler.repeat, so the closures capture the MoveContext, caster and
 * target, and most recheck isAlive when they run. The passive divergentEcho reuses the same echo
 * path for every attack with positive damage.
 */
package com.melberel.jjk.technique.divergentfist;

import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Divergent Fist technique: every blow is followed by a delayed echo hit.
 */
public class DivergentFistTechnique extends CursedTechnique {

    /**
     * Public, and passed to colors() in the constructor as the technique's pair. COBALT tints most
     * glows, windups and ground kicks; ECHO tints echo glows, streaks and the secondary slashes.
     */
    public static final int COBALT = 0x5DB4F0;
    public static final int ECHO = 0xAEDCFC;

    /**
     * PHYSICAL marks first impacts and take-off or landing fx, DISTORT the dark glows under
     * echoes, and SOUL the Soul Strike move colour and its wisps.
     */
    private static final int PHYSICAL = 0xE8EEFF;
    private static final int DISTORT = 0x0A1030;
    private static final int SOUL = 0xBFE8FF;

    /**
     * World up axis: the cross-product partner in rush and the direction for upward fx.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Ticks between a blow and its echo. */
    private static final int ECHO_DELAY = 5;

    // --- sound-layer shorthands --------------------------------------------

    /** Adapts a plain sound event to the layer builder's supplier parameter. */
    private static Supplier<SoundEvent> soundSupplier(SoundEvent e) {
        return () -> e;
    }

    /** Adapts a Holder (registered sounds) to the layer builder's supplier. */
    private static Supplier<SoundEvent> holderSupplier(
            Holder<SoundEvent> e) {
        return e::value;
    }

    /** A layer delayed by the given number of ticks. */
    private static Sfx.Layer delayedLayer(Supplier<SoundEvent> s,
            float volume, float pitch, int delayTicks) {
        // Every layer built here shares the same fixed 0.06f argument, so only the supplier,
        // volume, pitch and delay differ between them.
        return new Sfx.Layer(s, volume, pitch, 0.06f, delayTicks);
    }
    /**
     * Played by divergentPunch, rush and manjiKick when a blow connects. Rush raises its pitch to
     * about 1.2–1.4, so the same cue reads lighter there.
     */
    static final Sfx.Cue PUNCH = Sfx.cue("divergent_punch",
            // the heavy hit: warden body with a bone-crunch edge
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.1f, 0.85f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, .8f, 0.8f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, .8f, 0.75f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, .6f, 0.85f),
            // distortion texture
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, .22f, 1.6f),
            Sfx.layer(SoundEvents.ANVIL_LAND, .1f, 0.55f, 1));
    /** The echo strike: the punch again, deeper, chased by distortion. */
    static final Sfx.Cue ECHO_HIT = Sfx.cue("divergent_echo",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1f, 0.6f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, .5f, 1.4f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, .6f, 0.8f),
            Sfx.layer(SoundEvents.WIND_CHARGE_BURST, .35f, 0.7f, 1));
    /** A quieter echo for weak blows and whiffs. */
    static final Sfx.Cue ECHO_SMALL = Sfx.cue("divergent_echo_small",
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, .7f, 0.7f),
            Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, .35f, 1.3f));
    /** The heaviest echo, used by the big impacts. */
    static final Sfx.Cue ECHO_BIG = Sfx.cue("divergent_echo_big",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.2f, 0.8f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.4f, 0.55f),
            Sfx.layer(SoundEvents.MACE_SMASH_GROUND_HEAVY, 1f, 0.75f),
            Sfx.layer(SoundEvents.SOUL_ESCAPE, .8f, 0.6f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, .4f, 0.9f, 3));
    /**
     * Used only by soulStrike, at the main hit, with volume 2.0.
     */
    static final Sfx.Cue SOUL_HIT = Sfx.cue("divergent_soul",
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 1.4f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.8f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, .8f, 0.8f),
            Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, .6f, 0.6f, 2));

    public DivergentFistTechnique() {
        super("divergent_fist", "Divergent Fist");
        description("Your cursed energy lags behind your fist: every blow lands twice.");
        colors(COBALT, ECHO);
        // Hooked through onAttack, so divergentEcho sees each attack's damage. It returns that
        // damage unchanged and adds the echo on top.
        passive(Passive.of("Divergent Echo",
                "Your cursed energy lags behind your fist: every punch lands a second, delayed hit (stronger as you grow).")
                .onAttack(DivergentFistTechnique::divergentEcho));
        weight(9);
        flightFrom(Grade.GRADE_2);
        Oomph.init();

        // The listed damage(8f) is display data here; divergentPunch passes its own 8f to strike.
        addMove(Move.tap("divergent_punch", "Divergent Punch")
                .desc("A heavy punch followed by a second, delayed impact")
                .unlock(Grade.GRADE_4).cost(15).cooldownSeconds(3).damage(8f)
                .anim("df_punch").releaseDelay(4)
                .onCast(DivergentFistTechnique::divergentPunch));
        // Rush calls strike-like code once per interval. 2.5 damage every 3 ticks at 20 ticks a
        // second gives 2.5 × 20 / 3 ≈ 16.7, which matches the listed rate before echoes.
        addMove(Move.channel("rush", "Rush")
                .desc("Hold for a flurry of blows, each one echoed")
                .unlock(Grade.GRADE_4).cost(3).interval(3).cooldownSeconds(5)
                .needsTarget(5).damage(16.7f, "/s")
                .chargeAnim("df_rush")
                .onCast(DivergentFistTechnique::rush));
        // The listed 10 matches the 10f that manjiKick passes to strike for each body in range.
        addMove(Move.tap("manji_kick", "Manji Kick")
                .desc("A spinning kick that launches everything around you and braces you against the counter")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(7).damage(10, "AoE")
                .anim("df_manji_kick").releaseDelay(4)
                .onCast(DivergentFistTechnique::manjiKick));
        // The listed 6 matches the 6f dealt to each body near the landing point.
        addMove(Move.tap("leap", "Leap")
                .desc("A huge jump where you're looking; you land with a shockwave and no fall damage")
                .unlock(Grade.GRADE_3).cost(25).cooldownSeconds(5).damage(6, "AoE")
                .anim("df_leap")
                .onCast(DivergentFistTechnique::leap));
        // whileCharging runs slamCharging during the charge. The listed 16 "max" is the first
        // shockwave at full charge, 16 × (0.6 + 0.4 × 1).
        addMove(Move.charge("ground_slam", "Ground Slam")
                .desc("Punch the ground: a crater, a shockwave, and a second shockwave right after")
                .unlock(Grade.GRADE_2).cost(90).cooldownSeconds(14).damage(16, "max").charge(10, 30)
                .slowWhileCharging(0.6f).chargeAnim("df_slam_charge")
                .anim("df_ground_slam").releaseDelay(7)
                .whileCharging(DivergentFistTechnique::slamCharging)
                .onCast(DivergentFistTechnique::groundSlam));
        // needsTarget(96) matches the ctx.target(96) lookup, and the listed 24 is the base that
        // blackFlashRush multiplies by power before BlackFlash.trigger.
        addMove(Move.tap("black_flash_rush", "Black Flash Rush")
                .desc("Dash to the target and land a guaranteed Black Flash")
                .unlock(Grade.GRADE_1).cost(150).cooldownSeconds(25)
                .needsTarget(96).damage(24f)
                .anim("df_black_flash")
                .onCast(DivergentFistTechnique::blackFlashRush));
        // The frenzy's behaviour sits entirely in DivergentFrenzy.cast; nothing in this class runs
        // for it.
        addMove(Move.tap("divergent_frenzy", "Divergent Frenzy")
                .desc("For 4 seconds your fists blur: every enemy within 5 blocks is struck 10 times a second, each blow echoed")
                .unlock(Grade.GRADE_1).cost(120).cooldownSeconds(35).damage(6, "/s")
                .onCast(DivergentFrenzy::cast));
        // The listed 60 matches the 60 × power of the main soul hit. The echo adds another 24 ×
        // power on top.
        addMove(Move.tap("soul_strike", "Soul Strike")
                .desc("A blow that lands on the soul itself: massive damage that ignores armour")
                .unlock(Grade.SPECIAL).cost(300).cooldownSeconds(60).damage(60f)
                .anim("df_soul_strike").releaseDelay(4).color(SOUL)
                .onCast(DivergentFistTechnique::soulStrike));
    }

    // --- shared helpers --------------------------------------------------

    /** The aiming point on a body: chest height over its center. */
    private static Vec3 chest(LivingEntity e) {
        // For a body 1.8 tall this point sits 0.99 above the feet.
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    /**
     * Returns the unit vector from the eye to the point. When the point is within 0.01 of the eye
     * (squared length under 1e-4), it returns the fallback so a near-zero vector is never
     * normalized.
     */
    private static Vec3 dirTo(LivingEntity from, Vec3 to, Vec3 fallback) {
        Vec3 d = to.subtract(from.getEyePosition());
        return d.lengthSqr() < 1.0E-4 ? fallback : d.normalize();
    }

    /** The first impact of a blow: a white core flash, sparks and a cobalt glow. */
    static void fistFx(ServerLevel sl, Vec3 point, Vec3 dir, float e01) {
        // e01 scales every size and the spark count. At e01 1.3 this gives (int) 8.2 = 8 sparks,
        // and at 0.5 gives 5.
        Fx.one(sl, Fx.particle(FxKind.CORE).color(0xFFFFFF).to(PHYSICAL)
                .size(0.15f * e01, 0.5f * e01).life(4).easeOut().flash().build(), point, Vec3.ZERO);
        Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(PHYSICAL)
                .size(0.05f, 0.5f * (1f * e01)).life(6).easeOut().flash().build(), point, Vec3.ZERO);
        Fx.sparks(sl, point, dir, PHYSICAL, (int) (3 + 4 * e01), 0.3f + 0.1f * e01, 0.6f);
        Fx.one(sl, Fx.particle(FxKind.GLOW).color(COBALT)
                .size(0.15f + 0.2f * e01, 0.25f + 0.45f * e01).life(6).easeIn().hold().build(), point, Vec3.ZERO);
    }

    /**
     * The echo's look: an anime hint in cobalt, with the particle bloom
     * played inside its scope.
     */
    static void echoFx(ServerLevel sl, Vec3 point, Vec3 dir, float e01) {
        // The cue's size and last argument grow with e01; at e01 2.6 the last argument is 10 + 5 =
        // 15. The bloom that follows is emitted inside AnimeHint.scope(1, …).
        AnimeHint.cue(sl, 7, point, dir, 0.5f + 0.9f * e01, COBALT, 10 + (int) (2 * e01));
        AnimeHint.scope(1, () -> {
            // The outer echo glow grows with e01: at 0.6 its end size is 0.5 × (0.6 + 0.96) =
            // 0.78.
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(ECHO).to(COBALT)
                    .size(0.1f, 0.5f * (0.6f + 1.6f * e01)).life(9 + (int) (2 * e01))
                    .easeOut().flash().build(), point, Vec3.ZERO);
            // The dark layer sits 0.15 behind the point along dir, and the next white layer 0.2
            // ahead, so the echo spreads along the blow's line.
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(DISTORT)
                    .size(0.1f, 0.5f * (0.5f + 1.3f * e01)).life(8)
                    .easeOut().dark().build(), point.subtract(dir.scale(0.15)), Vec3.ZERO);
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(COBALT)
                    .size(0.05f, 0.5f * ((0.4f + 1.1f * e01) / 0.8f)).life(6)
                    .easeOut().flash().build(), point.add(dir.scale(0.2)), Vec3.ZERO);
            // At e01 0 this glow has zero size at both ends, so only the weaker layers show.
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(COBALT)
                    .size(0.4f * e01, 1.2f * e01).life(7).easeOut().flash().build(), point, Vec3.ZERO);
            Fx.sparks(sl, point, dir, COBALT, (int) (4 + 5 * e01), 0.4f + 0.15f * e01, 0.5f);
        });
    }

    /**
     * Delivers the delayed second hit after {@link #ECHO_DELAY} ticks, if both
     * bodies are still alive and in the same level. From an e01 of 1 up the
     * echo also staggers the target and kicks the ground.
     */
    private static void echo(LivingEntity user, LivingEntity target, float deferred,
                             float e01, double push, double lift) {
        // The closure captures both bodies. If either has died or they are in different levels
        // when it fires, nothing happens: no damage, fx or sound.
        Scheduler.later(ECHO_DELAY, () -> {
            if (!target.isAlive() || !user.isAlive() || target.level() != user.level()) return;
            ServerLevel sl = (ServerLevel) target.level();
            // Position and direction are read again at fire time, so the echo lands where the
            // target stands now, not where the first blow hit.
            Vec3 at = chest(target);
            Vec3 dir = dirTo(user, at, user.getLookAngle());
            Hits.noFrames(target); // the echo must not be cancelled by the i-frames the first hit earned
            // Damage goes through Aim.technique rather than a MoveContext, because the passive
            // path reaches echo without one; deferred already carries any power scaling.
            Aim.technique(user, target, deferred);
            Aim.knockFrom(target, user.position(), push, lift);
            echoFx(sl, at, dir, e01);
            // Of the callers here, only divergentPunch (1.3), manjiKick (1.0), blackFlashRush
            // (1.6) and the Soul Strike echo fx reach this branch. Rush (0.55) and the passive
            // (0.7) stay below it.
            if (e01 >= 1f) {
                Oomph.stagger(target, e01 * 0.8f);
                Oomph.groundKick(sl, target.position(), COBALT, e01 * 0.8f);
            }
            // pitched down as the strength climbs so a strong echo sounds weightier
            Sfx.play(sl, at, e01 >= 1f ? ECHO_HIT : ECHO_SMALL,
                    0.8f + 0.4f * e01, 1.05f - 0.1f * Math.min(2f, e01));
            if (user instanceof ServerPlayer sp) {
                // At e01 1.3 the hit-stop gets min(80, 61) = 61; the cap applies from e01 2.25.
                // The passive's 0.7 gets the small kick, and rush's 0.55 gets neither.
                if (e01 >= 1f) Fx.hitStop(sp, 2, (int) Math.min(80, 35 + 20 * e01));
                else if (e01 >= 0.65f) Fx.kick(sp, 18);
            }
            if (target instanceof ServerPlayer tp && e01 >= 0.65f) {
                // At e01 0.7 the target's kick is 51, at 1.3 it is 69, and the cap of 90 applies
                // from e01 2.
                Fx.kick(tp, (int) Math.min(90, 30 + 30 * e01));
            }
        });
    }

    /**
     * The shared hit: damage, optional knockback and the impact fx, then a
     * share of the blow comes back as the echo.
     *
     * @param knockStrength horizontal shove; 0 skips the knockback.
     */
    private static void strike(MoveContext ctx, LivingEntity target, float amount,
                               float e01, double knockStrength, double lift) {
        // The order of steps is: clear i-frames, deal damage, knock back, show the first impact,
        // then schedule the echo from the same amount.
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 at = chest(target);
        Vec3 dir = dirTo(c, at, ctx.look());
        Hits.noFrames(target); // a fast channel must be able to land every tick
        ctx.damage(target, amount);
        // All callers in this class pass a positive strength, so knockback always applies here.
        if (knockStrength > 0) ctx.knockFrom(target, c.position(), knockStrength, lift);
        // the first impact shows now; 40% of the powered blow follows as the echo
        fistFx(sl, at, dir, e01);
        // Echo damage is amount × power × 0.4; a punch of 8 at power 1.5 echoes 4.8. Push is 0.3 +
        // 0.5 × e01 and lift 0.1 + 0.12 × e01, so 0.95 and 0.256 at e01 1.3.
        echo(c, target, amount * ctx.power() * 0.4f, e01,
                0.3 + 0.5 * e01, 0.1 + 0.12 * e01);
    }

    // --- basic moves -----------------------------------------------------

    /**
     * A windup, a short lean forward, then the punch lands after 4 ticks.
     * A miss still shows a whiff and its echo.
     */
    private static void divergentPunch(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        // The windup plays at the hand for 4 ticks, matching the delay before the blow resolves.
        Oomph.windup(sl, ctx.hand(true), ctx.look(), COBALT, 4, 0.8f);
        Sfx.play(sl, c.position(), Oomph.SWING, 0.6f, 0.9f);   // the punch leaves the fist
        Vec3 step = ctx.look().horizontal();
        // The lean uses only the horizontal look. It is skipped when looking nearly straight up or
        // down, where that vector is near zero.
        if (step.lengthSqr() > 1.0e-4) Aim.addPush(c, step.normalize().scale(0.2)); // lean into it
        // The target is picked when the blow lands, not at cast, so aim during the 4 ticks counts.
        // A caster who dies in between gets no blow.
        Scheduler.later(4, () -> {
            if (!c.isAlive()) return;
            Vec3 look = ctx.look();
            LivingEntity t = ctx.target(5);
            ctx.player();
            if (t == null) {
                // a whiff: a small flash in front of the fist
                Vec3 at = ctx.eye().add(look.scale(1.6)).add(0, -0.3, 0);
                Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(PHYSICAL)
                        .size(0.05f, 0.35f).life(6).easeOut().flash().build(), at, Vec3.ZERO);
                Sfx.play(sl, at, Sfx.WHOOSH, 0.8f, 0.9f);
                // the whiff still gets its echo a few ticks later
                Scheduler.later(5, () -> {
                    echoFx(sl, at, look, 0.6f);
                    Sfx.play(sl, at, ECHO_SMALL, 0.8f);
                });
                return;
            }
            // With e01 1.3 the echo reaches the ≥ 1 branch, so a landed punch always staggers and
            // kicks the ground on its second hit.
            strike(ctx, t, 8f, 1.3f, 0.7, 0.2);
            Sfx.play(sl, chest(t), PUNCH, 1.2f);
            // false here, whereas manjiKick passes true for its first hit only.
            Oomph.hit(c, t, dirTo(c, chest(t), look), COBALT, 1.2f, false);
        });
    }

    /**
     * One blow of the flurry per interval. A target further than 2.5 blocks
     * pulls the caster in, and every third blow hits harder.
     */
    private static void rush(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        // The target is re-picked every interval, so the flurry follows whatever is nearest the
        // aim within 5 blocks.
        LivingEntity t = ctx.target(5);
        if (t == null) {
            // nothing to hit: just the swing
            Sfx.play(sl, c.position(), Sfx.WHOOSH, 0.35f, 1.3f + c.getRandom().nextFloat() * 0.3f);
            return;
        }
        // Beyond 2.5 blocks the caster is pushed 0.35 horizontally toward the target; the vertical
        // gap is ignored.
        if (t.distanceTo(c) > 2.5) {
            Vec3 d = t.position().subtract(c.position()).horizontal();
            if (d.lengthSqr() > 1.0e-4) Aim.addPush(c, d.normalize().scale(0.35));
        }
        Vec3 look = ctx.look();
        // look × UP is a horizontal vector beside the aim. Its sign flips every 3 ticks (ticks 0–2
        // give +0.25, 3–5 give −0.25), so blows alternate sides. Looking straight up or down gives
        // no offset.
        Vec3 side = look.cross(UP);
        side = side.lengthSqr() < 1.0e-4 ? Vec3.ZERO : side.normalize()
                .scale((ctx.ticks() / 3) % 2 == 0 ? 0.25 : -0.25);
        Vec3 at = chest(t).add(side);
        Hits.noFrames(t);
        // This path skips strike to use a much lighter shove (0.1, 0.04). Its echo carries 2.5 ×
        // power × 0.4, which is 1.0 at power 1.
        ctx.damage(t, 2.5f);
        ctx.knockFrom(t, c.position(), 0.1, 0.04);
        fistFx(sl, at, look, 0.5f);
        echo(c, t, 2.5f * ctx.power() * 0.4f, 0.55f, 0.12, 0.05);
        Sfx.play(sl, at, PUNCH, 0.7f, 1.2f + c.getRandom().nextFloat() * 0.2f);
        // True for ticks 6–8, 15–17 and so on: every third 3-tick block. Those blows differ only
        // in stagger 0.7, a ground kick and a kick of 16; their damage is the same.
        boolean third = (ctx.ticks() / 3) % 3 == 2;
        Fx.cone(sl, ParticleTypes.CRIT, at, look, 0.5f, 4, 0.5f);
        Oomph.stagger(t, third ? 0.7f : 0.4f);
        if (third) Oomph.groundKick(sl, t.position(), COBALT, 0.6f);
        if (ctx.player() != null) Fx.kick(ctx.player(), third ? 16 : 8);
    }

    private static void manjiKick(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        // Resistance for 10 × 3 − 1 = 29 ticks at amplifier 2 (level III), not ambient, particles
        // hidden, icon shown. It covers the 4-tick windup and the following exchange.
        c.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10 * 3 - 1, 2, false, false, true));
        Sfx.play(sl, c.position(), Sfx.WHOOSH, 0.7f, 0.7f);
        // The windup sits at 45% of the caster's height and points up, unlike the punch's
        // hand-level windup.
        Oomph.windup(sl, c.position().add(0, c.getBbHeight() * 0.45, 0), UP, COBALT, 4, 1f);
        Scheduler.later(4, () -> {
            if (!c.isAlive()) return;
            Vec3 mid = c.position().add(0, c.getBbHeight() * 0.5, 0);
            boolean any = false;
            // Every body found within 3.8 of the caster's middle takes a full strike of 10 at e01
            // 1, so each echo also staggers and kicks the ground.
            for (LivingEntity e : ctx.around(mid, 3.8)) {
                strike(ctx, e, 10f, 1f, 0.8, 0.9);
                // !any is true only for the first body struck, so that flag goes to one hit per
                // kick.
                Oomph.hit(c, e, e.position().subtract(c.position()), COBALT, 1.2f, !any);
                any = true;
            }
            // the floor kick, regardless of hits
            Oomph.groundKick(sl, c.position(), COBALT, 1.4f);
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(COBALT)
                    .size(0.15f, 2.1f).life(10).easeOut().flash().build(), mid, Vec3.ZERO);
            // a is yaw + 90 + s × 120 degrees. With Minecraft's forward vector (−sin yaw, 0, cos
            // yaw), s = 0 points ahead of the caster and gets the white slash, and the other two
            // are 120° and 240° around.
            float yaw = c.getYRot();
            // three slashes spread 120 degrees apart around the caster
            for (int s = 0; s < 3; s++) {
                double a = Math.toRadians(yaw + 90 + s * 120);
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                Fx.slash(sl, mid.add(d.scale(1.4)), d,
                        0f, s == 0 ? 0xFFFFFF : ECHO, 1.8f, 5);
            }
            Fx.dustWave(sl, c.position(), 4.0, 12);
            Sfx.play(sl, mid, Sfx.WHOOSH, 1f, 0.6f);
            Sfx.play(sl, mid, PUNCH, 1.2f, 0.85f);
            if (ctx.player() != null) Fx.kick(ctx.player(), 40);
        });
    }

    // --- advanced moves --------------------------------------------------

    private static void leap(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 look = ctx.look();
        // Horizontal speed is look × 2.1. Vertical is at least 0.85, so a level or downward look
        // still launches the caster up.
        Aim.push(c, new Vec3(look.x * 2.1, Math.max(0.85, look.y * 2.1), look.z * 2.1));
        Vec3 g = c.position().add(0, 0.08, 0);
        Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(PHYSICAL)
                .size(0.15f, 1.6f).life(10).easeOut().flash().build(), g, Vec3.ZERO);
        Fx.dustWave(sl, c.position(), 3.0, 12);
        // the ground cracks under the take-off
        Fx.cracks(sl, Fx.dust(0x2A2A30, 1.2f), g, 3.0, 6);
        // a few near debris lifted by the take-off
        Fx.debris(sl, g, UP, 0, 8, 0.4f);
        Oomph.groundKick(sl, c.position(), PHYSICAL, 1.6f);
        // take-off sounds: a thud, the launch and an air crack
        Sfx.play(sl, c.position(), Oomph.THUD, 0.8f, 1.1f);
        Sfx.play(sl, c.position(), Sfx.TAKEOFF, 1.2f, 0.8f);
        Fx.sound(sl, c.position(), SoundEvents.MACE_SMASH_AIR, 1f, 0.8f);
        if (ctx.player() != null) Fx.speedLines(ctx.player(), 0xFFFFFF, 0.3f, 10);
        // Runs up to 80 ticks; returning false stops the loop and true continues. Fall distance is
        // cleared every tick while it runs, which is what prevents fall damage on landing.
        Scheduler.repeat(80, t -> {
            if (!c.isAlive()) return false;
            c.resetFallDistance();
            // streaks trail the caster early in the flight
            if (t % 2 == 0 && t < 24) {
                Vec3 v = c.getDeltaMovement();
                Vec3 p = c.position().add(0, c.getBbHeight() * 0.5, 0);
                if (v.lengthSqr() > 0.05) {
                    Fx.streaks(sl, p.subtract(v.scale(2)), p, ECHO, 2);
                }
            }
            // t > 3 keeps the caster's own ground contact at take-off from counting as the
            // landing.
            if (t > 3 && c.onGround()) {
                Vec3 at = c.position();
                // Bodies within 4 of the landing, other than the caster, take 6 with i-frames
                // cleared, are knocked from the landing point and staggered.
                for (LivingEntity e : Aim.around(sl, at, 4.0, c)) {
                    Hits.noFrames(e);
                    ctx.damage(e, 6f);
                    ctx.knockFrom(e, at, 0.9, 0.5);
                    Oomph.stagger(e, 1.2f);
                }
                Fx.impact(sl, at.add(0, 0.2, 0), UP, PHYSICAL, 1.4f);
                Oomph.groundKick(sl, at, PHYSICAL, 2.2f);
                Sfx.play(sl, at, Oomph.THUD, 1.4f, 0.85f);
                if (c instanceof net.minecraft.server.level.ServerPlayer lp) Fx.hitStop(lp, 2, 45);
                Scheduler.later(8, () -> Oomph.settle(sl, at, 1.8f));
                Fx.cracks(sl, Fx.dust(0x2A2A30, 1.3f), at.add(0, 0.1, 0), 4.0, 8);
                // the landing's echo: a second shockwave a few ticks later
                Scheduler.later(5, () -> {
                    Vec3 gg = at.add(0, 0.1, 0);
                    Oomph.shock3d(sl, gg, UP, COBALT, 6.0, 16);
                    Fx.one(sl, Fx.particle(FxKind.GLOW).color(DISTORT)
                            .size(0.15f, 2.25f).life(12).easeOut().dark().build(), gg, Vec3.ZERO);
                    Fx.dustWave(sl, at, 5.0, 12);
                    Sfx.play(sl, at, ECHO_HIT, 1.1f, 0.9f); // the landing, echoed back up
                    for (LivingEntity e1 : Aim.around(sl, at, 5.0, c)) {
                        Aim.addPush(e1, new Vec3(0, 0.3, 0));
                    }
                    if (c instanceof net.minecraft.server.level.ServerPlayer sp) Fx.kick(sp, 25);
                });
                // A landing ends the loop, so the landing effects fire once per leap.
                return false;
            }
            return true;
        });
    }

    /**
     * Runs once per charging tick. Gather fx fire every 3 ticks, the ground glow and debris every
     * 6, and the player shake every 10; all grow with ch. At ch 1 the debris count is 2 + 3 = 5.
     */
    private static void slamCharging(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        int t = ctx.ticks();
        float ch = ctx.charge();
        // energy gathers at the fist while the slam charges
        if (t % 3 == 0) Fx.gather(sl, ctx.hand(true), COBALT, 1.4 + ch * 1.5, 5, 9);
        if (t % 6 == 0) {
            Vec3 g = c.position().add(0, 0.06, 0);
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(COBALT).to(0xFFFFFF)
                    .size(0.5f * ((1.5f + ch * 3f) / 0.8f), 0.15f).life(10).easeIn().build(), g, Vec3.ZERO);
            // debris lifts off the ground, more with charge
            Fx.debris(sl, g, UP, 0, 2 + (int) (ch * 3), 0.12f + ch * 0.1f);
        }
        if (t % 10 == 0 && ctx.player() != null) Fx.shake(ctx.player(), 6, 0.15f + ch * 0.2f);
    }

    private static void groundSlam(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        float ch = ctx.charge();
        float p = ctx.power();
        // Charge and power are read once at release, so the delayed effects use those values. At
        // ch 1 and power 1.5 the radius is 4 + 4.5 = 8.5.
        double radius = 4 + 3 * ch * p;
        Sfx.play(sl, c.position(), Sfx.WHOOSH, 0.9f, 0.6f);
        Scheduler.later(7, () -> {
            if (!c.isAlive()) return;
            Vec3 at = c.position();
            Oomph.crater(sl, at.add(0, -1, 0), radius, 2.0f + 2.0f * ch * p);
            // Strength is 2.5 + 2 × ch × power, capped at 8, a cap it reaches once ch × power is
            // at least 2.75.
            Oomph.explode(c, at, Math.min(8.0f, 2.5f + 2.0f * ch * p), false);
            Oomph.debris(sl, at, radius + 2, (int) (20 + 30 * ch), 0.7, 1.0);
            // The first wave reaches radius + 3. Its damage is 16 × (0.6 + 0.4 × ch): 9.6
            // uncharged, 16 at full charge.
            shockwave(ctx, at, radius + 3, 16.0f * (0.6f + 0.4f * ch), 1.0);
            Fx.impact(sl, at.add(0, 0.2, 0), UP, PHYSICAL, 2.2f + ch);
            Fx.cracks(sl, Fx.dust(0x2A2A30, 1.6f), at.add(0, 0.1, 0), radius * 2, 14);
            Fx.sound(sl, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.5f, 0.6f);
            Sfx.play(sl, at, Oomph.THUD, 2.0f, 0.7f);
            // Stagger uses the same radius + 3 as the first wave, so everything it damaged is also
            // staggered.
            for (LivingEntity e : Aim.around(sl, at, radius + 3, c)) Oomph.stagger(e, 1.6f);
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(COBALT)
                    .size(1f, 2.2f).life(7).easeIn().hold().build(), at.add(0, 0.4, 0), Vec3.ZERO);
            if (c instanceof net.minecraft.server.level.ServerPlayer sp) Fx.hitStop(sp, 3, 70);
            // the echo: a wider, weaker second shockwave
            Scheduler.later(6, () -> {
                double r2 = (radius + 3) * 1.5;
                shockwave(ctx, at, r2, 6.4f * (0.6f + 0.4f * ch), 0.6);
                Vec3 g = at.add(0, 0.12, 0);
                Oomph.shock3d(sl, g, UP, COBALT, r2, 20);
                Fx.one(sl, Fx.particle(FxKind.GLOW).color(DISTORT)
                        .size(0.25f, 0.5f * ((float) r2 * 0.8f)).life(16).easeOut().dark().build(), g, Vec3.ZERO);
                Fx.one(sl, Fx.particle(FxKind.GLOW).color(COBALT)
                        .size(1.5f, 4f).life(10).easeOut().flash().build(), at.add(0, 0.6, 0), Vec3.ZERO);
                Fx.dustWave(sl, at, r2, 24);
                Sfx.play(sl, at, ECHO_BIG, 2.2f);
                // Reaches players out to 2.5 × r2, well past the damage range.
                Fx.punchNear(sl, at, r2 * 2.5, 0.65f);
            });
        });
    }

    /** Damages and knocks back everything in range around a point. */
    private static void shockwave(MoveContext ctx, Vec3 at, double radius, float damage, double lift) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        for (LivingEntity e : Aim.around(sl, at, radius, ctx.caster())) {
            Hits.noFrames(e);
            ctx.damage(e, damage);
            ctx.knockFrom(e, at, 0.9, lift);
        }
    }

    private static void blackFlashRush(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(96);
        if (t == null) {
            ctx.actionBar("No target", 0xB0B0B0);
            return;
        }
        Vec3 from = c.position();
        // Falls back first to the horizontal look and then to +X, so normalize always gets a
        // non-zero vector.
        Vec3 dir = t.position().subtract(from).horizontal();
        if (dir.lengthSqr() < 1.0E-4) dir = ctx.look().horizontal();
        if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(1, 0, 0);
        dir = dir.normalize();
        // land a body-width short of the target, in front of them
        Vec3 to = t.position().subtract(dir.scale(t.getBbWidth() * 0.5 + 1.1));

        ctx.teleport(to);
        Fx.streaks(sl, from.add(0, 1, 0), to.add(0, 1, 0), ECHO, 14);
        Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF)
                .to(PHYSICAL).size(0.15f, 1.25f).life(8).easeOut().flash()
                .build(), from.add(0, 0.08, 0), Vec3.ZERO);
        Fx.dustWave(sl, from, 3.0, 10);
        Sfx.play(sl, from, Sfx.BOOST, 1.1f, 1.1f);
        if (ctx.player() != null) Fx.speedLines(ctx.player(), 0xFFFFFF, 0.45f, 8);
        Stun.apply(t, 4);
        // the blow lands after a delay that grows with the dash distance
        Scheduler.later(2 + (int) Math.ceil(from.distanceTo(to) / 16), () -> {
            // The blow is dropped if either body died or the target has moved more than 4.5 away
            // from the caster since the teleport.
            if (!t.isAlive() || !c.isAlive() || c.distanceTo(t) > 4.5) return;
            float p = ctx.power();
            Hits.noFrames(t);
            // BlackFlash.trigger takes 24 × power and returns the damage actually dealt here. That
            // same value feeds the echo at 30%, with e01 1.6.
            float dmg = BlackFlash.trigger(c, ctx.data(),
                    t, 24 * p);
            Aim.hurt(t, ModDamage.source(sl, ModDamage.BLACK_FLASH, c, c), dmg);
            echo(c, t, dmg * 0.3f, 1.6f, 0.6, 0.3);
            Vec3 at = t.position();
            Oomph.explode(c, at.add(0, 0.5, 0), Math.min(6.0f, 2.0f + 1.2f * p), false);
            Oomph.crater(sl, at.add(0, -0.5, 0), 3 + 1.5 * p, 2.0);
            Oomph.debris(sl, at, 5 + 2f * p, 20, 0.7, 0.8);
            // The crack radius is 7 × power, so it grows faster with power than the crater's 3 +
            // 1.5 × power.
            Fx.cracks(sl, Fx.dust(0xE0102A, 1.4f), at.add(0, 0.1, 0), 7 * p, 10);
            Oomph.groundKick(sl, at, 0xE0102A, 2.4f);
            Oomph.stagger(t, 2.0f);
        });
    }

    private static void soulStrike(MoveContext ctx) {
        net.minecraft.server.level.ServerLevel sl = ctx.level();
        LivingEntity c = ctx.caster();
        LivingEntity t0 = ctx.target(6);
        if (t0 == null) {
            ctx.actionBar("No target", 0xB0B0B0);
            return;
        }
        Fx.gather(sl, ctx.hand(true), SOUL, 2.2, 10, 5);
        Sfx.play(sl, c.position(), Sfx.CHARGE_START, 1f, 0.7f);
        Scheduler.later(4, () -> {
            if (!c.isAlive()) return;
            // The original target is kept if it is alive and within 8; otherwise a new one is
            // sought within 6. If none is found, the hit and its echo are both skipped.
            LivingEntity t = t0.isAlive() && t0.distanceTo(c) < 8 ? t0 : ctx.target(6);
            if (t == null) return; // whiffed
            float p = ctx.power();
            Vec3 at = chest(t);
            Vec3 dir = dirTo(c, at, ctx.look());
            Hits.noFrames(t);
            // The first hit is 60 × power through the SOUL damage source. Weakness follows for 200
            // ticks and Slowness for 100, both at amplifier 2.
            Aim.hurt(t, ModDamage.source(sl, ModDamage.SOUL, c, c), 60 * p);
            Stun.apply(t, 4);
            t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2, false, true, true));
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2, false, true, true));
            fistFx(sl, at, dir, 1.6f);
            // wisps peeling off the target
            Fx.cone(sl, Fx.particle(FxKind.WISP)
                            .color(0xFFFFFF).to(SOUL).size(0.35f, 0.1f).life(16).drag(0.9f)
                            .build(), at, dir, 0.35f, 18, 0.45f);
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(SOUL)
                            .size(0.8f, 1.4f).life(9).hold().build(),
                    at.add(dir.scale(0.9)), dir.scale(0.08));
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(SOUL)
                            .size(0.1f, 1.1f).life(8).easeOut().flash().build(), at, Vec3.ZERO);
            Sfx.play(sl, at, SOUL_HIT, 2.0f);
            // hitstop and chroma for every player within 32 blocks; stronger
            // for the caster and the target
            for (net.minecraft.server.level.ServerPlayer near : sl.players()) {
                if (near.position().distanceTo(at) > 32) continue;
                boolean involved = near == c || near == t;
                Fx.hitStop(near, involved ? 5 : 3, involved ? 90 : 50);
                Fx.chroma(near, 10, involved ? 70 : 35);
            }
            // The echo fires even if the target died, as long as the caster lives. A living target
            // takes 24 × power (40% of the first hit) and is thrown 3.5 along dir and 0.8 up.
            Scheduler.later(5, () -> { // the echo of the strike
                if (!c.isAlive()) return;
                // a dead target leaves the blast at the original hit point
                Vec3 now = t.isAlive() ? chest(t) : at;
                if (t.isAlive()) {
                    Hits.noFrames(t);
                    Aim.hurt(t, ModDamage.source(sl, ModDamage.SOUL, c, c), 24 * p);
                    Aim.push(t, new Vec3(dir.x * 3.5, 0.8, dir.z * 3.5));
                }
                echoFx(sl, now, dir, 2.6f);
                Fx.flash(sl, now, ECHO, 2.5f, 8);
                // Strength 3 + 2 × power, capped at 10 from power 3.5; the crater and debris grow
                // with power without a cap.
                Oomph.explode(c, now, Math.min(10.0f, 3.0f + 2.0f * p), false);
                Oomph.crater(sl, now.add(0, -1.5, 0), 4 + 2 * p, 3.0);
                Oomph.debris(sl, now, 6 + 2f * p, 30, 0.9, 1.0);
                Sfx.play(sl, now, ECHO_BIG, 3.0f, 0.9f);
                Fx.punchNear(sl, now, 48, 1f);
            });
        });
    }

    /**
     * The passive: every attack with positive damage sends a delayed echo
     * carrying a share of that damage. The original amount is unchanged.
     */
    private static float divergentEcho(LivingEntity user, SorcererData d, LivingEntity target, DamageSource src, float amount) {
        // Zero or negative damage returns at once, so no glow and no echo.
        if (amount <= 0) return amount;
        if (user.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            Fx.one(sl, Fx.particle(FxKind.GLOW).color(COBALT)
                    .size(0.2f, 0.35f).life(6).easeIn().hold().build(), chest(target), Vec3.ZERO);
        }
        // The echo carries amount × share; with a share of 0.3, a 10-damage attack echoes 3.
        float share = Passive.grow(d, 0.3f, 0.45f); // the share grows with the user
        // e01 0.7 keeps the echo below the stagger threshold of 1 but above 0.65, so player kicks
        // still fire.
        echo(user, target, amount * share, 0.7f, 0.3, 0.1);
        Passive.trace(user, ("divergent echo %.1f").formatted(amount * share));
        // The attack's own damage is returned unchanged; the echo is extra damage on top.
        return amount;
    }
}
