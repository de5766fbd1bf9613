package com.melberel.jjk.technique.cockroach;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.fx.TechVis;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cursed Cockroaches. The user pours out swarms of cockroach curses.
 *
 * <ul>
 *   <li><b>Swarm</b> (G4) — a cloud of cockroaches streams at a target and
 *       hatches into roach spirits that attack it.</li>
 *   <li><b>Devouring Swarm</b> (G3, hold) — a mass of roaches settles on the
 *       target, eating away at it for as long as you channel.</li>
 *   <li><b>Earthen Insect Trance</b> (G2) — three flying insect curses dart
 *       out and burst on contact, blinding whoever is near.</li>
 *   <li><b>Infestation</b> (G1) — the whole swarm floods the ground ahead as
 *       an advancing tide; everyone caught in it is devoured.</li>
 *   <li><b>Roach Twister</b> (G2, toggle) — the swarm coils into a twister
 *       you ride: slow fall and a long jump, and any foe close by is
 *       shredded.</li>
 * </ul>
 *
 * <p>Passive: <b>Parthenogenesis</b> — each thing you kill hatches a fresh
 * brood from the body.</p>
 */
public class CursedCockroachesTechnique extends CursedTechnique {

    public static final String ID = "cursed_cockroaches";

    public static final int CHITIN = 0x3A2416;     // dark cockroach brown
    public static final int PURPLE = 0x8A2BE2;     // cursed-energy violet
    public static final int SAC    = 0xC8D86A;     // exposed insect viscera

    static final String TWISTER = "cursed_cockroaches/roach_twister";

    public CursedCockroachesTechnique() {
        super(ID, "Cursed Cockroaches");
        description("Command endless swarms of man-eating cursed cockroaches: they pour out "
                + "at your foes, strip flesh in a twister, blind with burst sacs - and breed on "
                + "what they eat.");
        colors(CHITIN, PURPLE);
        weight(8);

        passive(Passive.of("Parthenogenesis",
                "What your roaches eat breeds more of them: when you kill something, a brood hatches from the body."));

        // G4: swarm — the front ranks stream out and seek their own.
        addMove(Move.tap("swarm", "Swarm")
                .desc("Cockroaches pour out of you and rush your target - real cursed spirits that bite and poison, for a while")
                .unlock(Grade.GRADE_4).cost(20f).cooldownSeconds(9f).damage(2f, "per bite")
                .anim("ku_swarm")
                .onCast(CursedCockroachesTechnique::swarm));

        // G3: devouring swarm. The whole body peels off and clings to the
        // target while you keep channelling, stripping it to the bone.
        addMove(Move.channel("devour", "Devouring Swarm")
                .desc("Hold: a whirling mass of roaches settles on your target and strips it to the bone while you keep it there")
                .unlock(Grade.GRADE_3).cost(4f).interval(5).cooldownSeconds(6f)
                .damage(10f, "/s")
                .chargeAnim("ku_devour")
                .onCast(CursedCockroachesTechnique::devour));

        // G2: earthen insect curses. Three flying insect curses with a burst
        // fluid sac — they hit and blind the target.
        addMove(Move.tap("insect_trance", "Earthen Insect Trance")
                .desc("Flying insect curses carrying fluid sacs dart at the target and burst: the fluid blinds it")
                .unlock(Grade.GRADE_2).cost(30f).cooldownSeconds(10f)
                .damage(4f, "x3")
                .anim("ku_trance")
                .onCast(CursedCockroachesTechnique::trance));

        // G1: infestation — the swarm floods the ground ahead.
        addMove(Move.tap("infestation", "Infestation")
                .desc("Loose the whole swarm: a tide of cockroaches floods the ground ahead, swallowing everyone it reaches and stripping them while they struggle")
                .unlock(Grade.GRADE_1).cost(60f).cooldownSeconds(22f)
                .damage(3f, "x6")
                .anim("ku_swarm")
                .onCast(CursedCockroachesTechnique::infestation));

        // G2: roach twister — ride a spiral of swarm.
        addMove(Move.toggle("roach_twister", "Roach Twister")
                .desc("Ride a twister of flying roaches: you drift down slowly, jump far, and the swarm shreds whatever comes close")
                .unlock(Grade.GRADE_2).cost(25f).upkeep(0.3f).cooldownSeconds(8f)
                .anim("ku_twister")
                .whileActive(CursedCockroachesTechnique::twister)
                .onToggle((ctx, on) -> {
                    // Turning the toggle off removes the riding effects straight away instead of
                    // letting up to 40 ticks run out.
                    if (!on) {
                        ctx.caster().removeEffect(MobEffects.SLOW_FALLING);
                        ctx.caster().removeEffect(MobEffects.JUMP_BOOST);
                    }
                    ctx.sound(SoundEvents.BEEHIVE_WORK, 1.2f, on ? 0.5f : 0.8f);
                }));
    }

    @Override
    public void onKill(LivingEntity user, SorcererData data, LivingEntity victim) {
        // Parthenogenesis: a brood hatches from what was killed.
        if (!(user.level() instanceof ServerLevel sl) || victim == user) return;
        Roaches.hatch(sl, victim.position().add(0, 0.3, 0), user, null, 2, 400);
    }

    // --- sound cues + tunable constants ---
    /** Swarm: hiss + buzz pour, high-crackle scuttle, soft hiss across the field. */
    static final Sfx.Cue POUR = Sfx.cue("roach_pour",
            Sfx.layer(SoundEvents.SILVERFISH_AMBIENT, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.BEEHIVE_WORK, 0.9f, 1.4f),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.0f, 1.5f),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.0f, 1.9f, 2),
            Sfx.layer(SoundEvents.SPIDER_STEP, 0.7f, 1.8f, 3),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.0f, 1.3f, 5),
            Sfx.layer(SoundEvents.SILVERFISH_AMBIENT, 0.8f, 0.9f, 7),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 0.6f, 0.5f));
    /** Skittering scuttle. */
    static final Sfx.Cue SCUTTLE = Sfx.cue("roach_scuttle",
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.0f, 1.7f),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 0.9f, 1.3f, 1),
            Sfx.layer(SoundEvents.SPIDER_STEP, 0.6f, 1.9f, 2),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 0.9f, 2.0f, 3));
    /** Devouring Swarm chew + Infestation swallow. */
    static final Sfx.Cue CHEW = Sfx.cue("roach_chew",
            Sfx.layer(SoundEvents.GENERIC_EAT.value(), 0.7f, 1.6f),
            Sfx.layer(SoundEvents.SLIME_SQUISH_SMALL, 0.8f, 1.4f, 1),
            Sfx.layer(SoundEvents.SILVERFISH_HURT, 0.5f, 1.6f, 2));
    /** Infestation: deep swarm hum as the tide sets out. */
    static final Sfx.Cue TIDE = Sfx.cue("roach_tide",
            Sfx.layer(SoundEvents.SILVERFISH_AMBIENT, 1.4f, 0.5f),
            Sfx.layer(SoundEvents.BEEHIVE_WORK, 1.2f, 0.7f),
            Sfx.layer(SoundEvents.BEE_LOOP_AGGRESSIVE, 0.8f, 0.5f),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.2f, 1.4f),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.2f, 1.8f, 2),
            Sfx.layer(SoundEvents.SPIDER_STEP, 1.0f, 1.5f, 4),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.2f, 1.2f, 6),
            Sfx.layer(SoundEvents.SILVERFISH_AMBIENT, 1.0f, 0.8f, 8),
            Sfx.layer(SoundEvents.SPIDER_STEP, 1.0f, 1.9f, 10),
            Sfx.layer(SoundEvents.SILVERFISH_STEP, 1.2f, 1.6f, 12),
            Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 1.0f, 0.6f, 3));

    static final double TIDE_REACH = 14.0;
    /**
     * Front speed in blocks per tick; the tide loop pads it by 1.1, so the front reaches
     * TIDE_REACH (14) on tick 23, about 0.55 blocks a tick, and holds there for the rest of the 36
     * ticks.
     */
    static final double TIDE_SPEED = 0.5;        // blocks/tick front advance

    // --- moves ---

    private static void swarm(MoveContext ctx) {
        LivingEntity t = ctx.target(160);
        // Spawn point is 1.2 blocks ahead on the horizontal look, so the pour does not start
        // inside the caster; a look straight up or down leaves this flat vector at zero length.
        Vec3 at = ctx.caster().position().add(ctx.look().multiply(1, 0, 1).normalize().scale(1.2)).add(0, 0.2, 0);
        Vec3 to = t != null ? t.position() : ctx.aimPoint(160);

        // The roaches stream across as a swarm-field torrent.
        TechVis.send(ctx.level(), 368, ctx.caster().position(), to, 1f,
                t != null ? t.getId() : 0, 0f, 40, CHITIN, PURPLE);
        // ...and hatch partway along a moment later.
        Scheduler.later(6, () -> {
            // The hatch runs 6 ticks later, so a caster who has died in the meantime must not
            // spawn spirits owned by a dead entity.
            if (!ctx.caster().isAlive()) return;
            Roaches.hatch(ctx.level(), at.lerp(to, 0.4), ctx.caster(), t,
                    3 + Math.min(2, Math.round(ctx.power() - 1f)), 300);
        });
        Sfx.play(ctx.level(), at, POUR, 1.3f);
    }

    private static void devour(MoveContext ctx) {
        LivingEntity t = ctx.target(18);
        if (t == null) return;
        ServerLevel level = ctx.level();
        Vec3 c = t.position();
        // A whirling mass settles on the one held in it.
        TechVis.send(level, 368, c, c, 1f, t.getId(), 1f, 12, CHITIN, PURPLE);

        // Damage lands every channel pulse (interval 5), faster than the usual hurt cooldown
        // allows, so the invulnerability frames are cleared before each hit.
        Hits.noFrames(t);
        ctx.damage(t, 2.5f);
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, 1, false, false));
        if (t instanceof ServerPlayer sp) sp.causeFoodExhaustion(0.6f);
        // Every tenth channel tick plays the chew cue and the others play a scuttle; with a pulse
        // interval of 5 this alternates chew and scuttle.
        if (ctx.ticks() % 10 == 0) Sfx.play(level, c, CHEW, 1.0f); else Sfx.play(level, c, SCUTTLE, 0.9f);
    }

    private static void trance(MoveContext ctx) {
        LivingEntity t = ctx.target(160);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            Scheduler.later(i * 4, () -> {
                if (!ctx.caster().isAlive()) return;
                // These launch side by side, home in on the target and
                // carry burst sacs.
                Vec3 from = ctx.caster().position().add(0, ctx.caster().getBbHeight() * .8, 0)
                        .add(ctx.look().cross(Fx.UP).normalize().scale(n - 1));
                Vec3 v = (t != null
                        ? t.position().add(0, t.getBbHeight() * .8, 0).subtract(from)
                        : ctx.look()).normalize().scale(0.9).add(0, 0.15, 0);
                TechniqueProjectile bug = TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.NONE, SAC, .22f, from, v, 60,
                        new TechniqueProjectile.Behavior() {
                            @Override public void onTick(TechniqueProjectile p, ServerLevel level) {
                                // Weak tracking: gently steers to its target.
                                if (t != null && t.isAlive() && p.tickCount > 3) {
                                    Vec3 want = t.position().add(0, t.getBbHeight() * .8, 0)
                                            .subtract(p.position()).normalize().scale(0.9);
                                    // Each tick keeps 80% of the old velocity and adds 20% of the
                                    // wanted one; the pull stays weak, so a fast or dodging target
                                    // can still escape.
                                    p.setDeltaMovement(p.getDeltaMovement().scale(0.8).add(want.scale(0.2)));
                                    // Velocity is changed on the server, so it has to be flagged
                                    // for sending to clients or they would draw the old path.
                                    p.needsSync = true;
                                }
                                if (p.tickCount % 8 == 0) Fx.sound(level, p.position(), SoundEvents.BEE_LOOP_AGGRESSIVE, .4f, 1.4f);
                            }
                            @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity hit) {
                                burst(ctx, level, p.position());
                                // Returning true ends the projectile on its first hit, so each bug
                                // bursts once.
                                return true;
                            }
                            @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                                burst(ctx, level, hit.getLocation());
                                return true;
                            }
                        });
                if (bug != null)
                    TechVis.send(ctx.level(), 369, from, v, 1f, bug.getId(), 0f, 62, CHITIN, SAC);
            });
        }
        ctx.sound(SoundEvents.BEEHIVE_EXIT, 1.2f, 0.6f);
    }

    static void burst(MoveContext ctx, ServerLevel level, Vec3 at) {
        Fx.spawn(level, Fx.dust(SAC, 1.6f), at, 26, 0.5, 0.1);
        Fx.spawn(level, ParticleTypes.ITEM_SLIME, at, 10, 0.3, 0.1);
        Fx.sound(level, at, SoundEvents.SLIME_SQUISH_SMALL, 1.2f, 0.7f);
        // The caster is excluded, so bursting a sac at point-blank range does not blind the user.
        for (LivingEntity e : Aim.around(level, at, 2.0, ctx.caster())) {
            ctx.damage(e, 4f);
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 3 * 20, 0, false, true));
        }
    }

    private static void infestation(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 dir = ctx.look().multiply(1, 0, 1);
        // When looking almost straight up or down the flattened look vector is near zero and would
        // not normalize, so the body's forward direction is used instead.
        if (dir.lengthSqr() < 1.0e-6) dir = me.getForward().multiply(1, 0, 1);
        Vec3 fwd = dir.normalize();
        Vec3 from = me.position();

        TechVis.send(level, 368, from, fwd, (float) TIDE_REACH, 0, 2f, 56, CHITIN, PURPLE);
        Sfx.play(level, from, TIDE, 1.6f);
        ctx.shake(4);

        Set<LivingEntity> caught = new HashSet<>();
        Scheduler.repeat(36, t -> {
            if (!me.isAlive()) return false;
            // Tick t puts the front at (t+1)*0.5*1.1 blocks: t=0 gives 0.55, t=23 gives 13.2, t=24
            // gives 13.75, and from t=25 it is clamped at 14.
            double front = Math.min(TIDE_REACH, (t + 1) * TIDE_SPEED * 1.1);
            // The query sphere is centred halfway along the covered strip with a radius of half
            // its length plus 2, so it always contains the whole strip from the caster to the
            // front.
            for (LivingEntity e : ctx.around(from.add(fwd.scale(front * 0.5)), front * 0.5 + 2.0)) {
                Vec3 to = e.position().subtract(from).multiply(1, 0, 1);
                double along = to.dot(fwd);
                if (along < 0) continue;
                if (along > front) continue;
                // Only entities within a cone of roughly 39 degrees either side of the forward
                // line are taken; an entity at the exact start point normalizes to a zero vector,
                // scores 0 and is skipped.
                if (to.normalize().dot(fwd) < 0.78) continue;
                // Set.add returns false for anyone already caught, so each entity is swallowed
                // once per cast even though it stays in the strip on later ticks.
                if (caught.add(e)) swallowed(ctx, level, e);
            }
            if (t % 4 == 0) Sfx.play(level, from.add(fwd.scale(front)), SCUTTLE, 1.2f, 0.8f);
            return true;
        });
    }

    private static void swallowed(MoveContext ctx, ServerLevel level, LivingEntity e) {
        TechVis.send(level, 368, e.position(), e.position(), 1f, e.getId(), 1f, 34, CHITIN, PURPLE);
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 2 * 20, 2, false, true));
        e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, (int) (1.25f * 20), 0, false, true));
        Scheduler.repeat(30, k -> {
            // The chewing stops when either the victim or the caster dies, so it never outlives
            // the caster.
            if (!e.isAlive() || !ctx.caster().isAlive()) return false;
            // Of the 30 ticks, bites fire on k = 0, 5, ..., 25: six bites of 3, matching the "x6"
            // listing.
            if (k % 5 != 0) return true;
            Hits.noFrames(e);
            ctx.damage(e, 3f);
            if (e instanceof ServerPlayer sp) sp.causeFoodExhaustion(0.8f);
            Sfx.play(level, e.position(), CHEW, 0.9f);
            return true;
        });
    }

    private static void twister(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        // Effects last 40 ticks and are reapplied every 20, so they never lapse while the toggle
        // stays on; switching off removes them directly.
        if (me.tickCount % 20 == 0) {
            me.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 2 * 20, 0, false, false));
            me.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 2 * 20, 2, false, false));
        }
        // Every 10 ticks nearby entities take 2 damage, with hurt frames cleared so that the bites
        // all land.
        if (me.tickCount % 10 == 0) {
            for (LivingEntity e : ctx.around(me.position().add(0, 1, 0), 2.6)) {
                Hits.noFrames(e);
                ctx.damage(e, 2f);
            }
            Fx.sound(level, me.position(), SoundEvents.BEE_LOOP_AGGRESSIVE, 0.6f, 0.6f);
            Sfx.play(level, me.position(), SCUTTLE, 0.7f);
        }
    }
}
