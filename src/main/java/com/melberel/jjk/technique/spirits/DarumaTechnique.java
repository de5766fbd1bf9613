/*
 * Builds a spirit technique with three tap moves, and each one does its work in scheduled ticks
 * after the cast rather than right away. The rhyme move keeps a per-cast map from entity id to
 * position. It fills the map at one tick and reads it at a later tick, so only foes in range at
 * both moments are judged. The roll move calls itself through a delay and passes a pass counter
 * that ends the chain after the third roll. The drop move launches the caster, checks each tick
 * until it lands, and then resolves its hits once.
 */
package com.melberel.jjk.technique.spirits;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.raid.RaidMoves;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Daruma spirit: a freeze-or-be-caught rhyme, rolling charges and a crushing drop. */
public class DarumaTechnique extends CursedTechnique {
    /**
     * Packed 0xRRGGBB colours, shared by the move registration and every particle and flash call
     * below.
     */
    public static final int BLUE = 0x2C46A0, GOLD = 0xE6BA46, INK = 0x0A050E, EYE = 0xE8281E;

    public DarumaTechnique() {
        super("daruma_fall", "Daruma Falls Down");
        description("The daruma's rhyme made a rule: whoever moves when it turns round is caught. It rolls, it rises, and it crushes.");
        colors(BLUE, GOLD);
        weight(0);

        // The declared range 20 and damage 22 repeat the literal radius and damage inside rhyme,
        // so a change here must be made there too.
        addMove(Move.tap("daruma_san", "Daruma-san ga Koronda")
                .desc("Turn your back and chant the rhyme: when you whip round, everyone still moving within 20 blocks is caught and crushed where they stand - whoever freezes is spared")
                .unlock(Grade.GRADE_3).cost(45).cooldownSeconds(20).needsTarget(20).damage(22)
                .anim("hand_sign").releaseDelay(-1).onCast(ctx -> rhyme(ctx)));

        // The target is resolved once at cast and passed with pass counter 0; every later roll
        // reuses that same entity.
        addMove(Move.tap("seven_falls", "Seven Falls, Eight Rises")
                .desc("Topple over and roll through the target; each time you right yourself, roll at it again - three times")
                .unlock(Grade.GRADE_2).cost(40).cooldownSeconds(13).needsTarget(18).damage(13, "per roll")
                .anim("blink").releaseDelay(-1).onCast(ctx -> roll(ctx, ctx.target(18), 0)));

        addMove(Move.tap("crushing_weight", "Crushing Weight")
                .desc("Spring high into the air and drop your whole weight on the target: everything under you is pinned and crushed")
                .unlock(Grade.GRADE_1).cost(55).cooldownSeconds(16).needsTarget(16).damage(24)
                .anim("ground_slam").releaseDelay(-1).onCast(ctx -> crush(ctx)));
    }

    /** Daruma-san ga koronda: 60 ticks of rhyme, then turn; whoever moves after the turn is caught. */
    private static void rhyme(MoveContext ctx) {
        var c = ctx.caster();
        RaidMoves.clip(ctx, "turn");
        var level = ctx.level();
        // Keyed by entity id and filled only at tick 63, so a foe who walks into range after the
        // snapshot is skipped at tick 75.
        Map<Integer, Vec3> frozen = new HashMap<>();
        // 76 iterations give indices 0 to 75; the catch check runs on the last one, so a smaller
        // count would silently drop it.
        Scheduler.repeat(76, i -> {
            if (!c.isAlive()) return false;
            if (c instanceof Mob mob) mob.getNavigation().stop();
            // Horizontal velocity is zeroed each tick to root the caster, while vertical velocity
            // is kept so it can still fall.
            c.setDeltaMovement(0, c.getDeltaMovement().y, 0);
            // The rhyme: ticking notes while you face away
            if (i < 60 && i % 6 == 0) {
                // Pitch goes from 0.6 at i=0 to 1.05 at i=30 and 1.41 at i=54; the ring radius 2 +
                // (i/6)*1.6 grows from 2 to 16.4 blocks.
                float pitch = 0.6f + (i / 60f) * 0.9f; // the pitch climbs
                Fx.sound(level, c.position(), SoundEvents.NOTE_BLOCK_CHIME.value(), 2.2f, pitch);
                Fx.sound(level, c.position(), SoundEvents.NOTE_BLOCK_BELL.value(), 1.4f, pitch * 0.5f);
                Fx.ring(level, Fx.dust(BLUE, 1.1f), c.position().add(0, 0.2, 0),
                        Fx.UP, 2 + (i / 6.0) * 1.6, 30, 0);
            }
            // tick 63: daruma FACES THEM - snapshot frozen positions
            if (i == 63) {
                Fx.sound(level, c.position(), SoundEvents.WARDEN_ROAR, 1.6f, 1.6f);
                Fx.flash(level, c.getEyePosition(), EYE, 2f, 6);
                // Foes are gathered from a fresh query here and again at 75, so both ticks measure
                // the 20-block radius from wherever the caster then stands.
                for (var e : RaidMoves.foes(c, c.position(), 20))
                    frozen.put(e.getId(), e.position());
            }
            // tick 75: anyone who moved since the snapshot is caught
            if (i == 75) {
                for (var e : RaidMoves.foes(c, c.position(), 20)) {
                    var was = frozen.get(e.getId());
                    // A foe with no snapshot was not in range at the turn and is neither spared
                    // nor caught.
                    if (was == null) continue;
                    // Counts as moving if it drifted more than 0.3 blocks since the snapshot, or
                    // if its horizontal speed squared exceeds 0.004, which is about 0.063 blocks
                    // per tick, even when the net drift is small.
                    boolean moved = e.position().distanceTo(was) > 0.3
                            || e.getDeltaMovement().horizontalDistanceSqr() > 0.004;
                    var eye = c.getEyePosition();
                    if (!moved) {
                        Fx.sound(level, e.position(), SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 1.6f);
                        continue;
                    }
                    // CAUGHT - eye strike + fall
                    Fx.line(level, Fx.dust(INK, 1.2f), eye, e.position().add(0, e.getBbHeight() * 0.6, 0), 4, 0);
                    Fx.line(level, Fx.glowDust(EYE, 0.8f), eye, e.position().add(0, e.getBbHeight() * 0.6, 0), 4, 0);
                    Stun.apply(e, 30);
                    RaidMoves.move(e, new Vec3(0, -1.5, 0));
                    ctx.damage(e, 22);
                    // Amplifier 2 gives Slowness III for 80 ticks.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                    Fx.impact(level, e.position().add(0, 0.2, 0), BLUE, 1.8f);
                    Fx.shockwave(level, e.position().add(0, 0.1, 0), Fx.UP, GOLD, 2.5, 12);
                    Fx.sound(level, e.position(), SoundEvents.ANVIL_LAND, 1.4f, 0.5f);
                }
            }
            return true;
        });
    }

    /** Nanakorobi yaoki: roll through, right yourself, roll again - up to 3 passes. */
    private static void roll(MoveContext ctx, LivingEntity t, int n) {
        var c = ctx.caster();
        // Checked on every pass, so a dead target or caster ends the chain between rolls.
        if (t == null || !t.isAlive() || !c.isAlive()) return;
        RaidMoves.clip(ctx, "roll");
        var level = ctx.level();
        Fx.sound(level, c.position(), SoundEvents.BARREL_OPEN, 2f, 0.4f);
        // A new set for each pass, so a foe takes at most one hit per roll, or three across the
        // full chain.
        Set<Integer> hit = new HashSet<>();
        // The heading is fixed when the pass starts, so the target moving during the roll does not
        // steer it.
        Vec3 dir = RaidMoves.flat(t.position().subtract(c.position()), c);
        // Starts 5 ticks after the call and runs 22 iterations, i = 0 to 21.
        RaidMoves.later(5, c, () -> Scheduler.repeat(22, i -> {
            if (!c.isAlive()) return false;
            RaidMoves.move(c, dir.scale(0.95).add(0, c.getDeltaMovement().y, 0));
            if (i % 4 == 0) Fx.sound(level, c.position(), SoundEvents.WOOD_STEP, 1.6f, 0.5f);
            Fx.spawn(level, Fx.dust(BLUE, 1.2f), c.position().add(0, 0.3, 0), 3, 0.8, 0.02);
            // The hit sphere is centred 1 block up, with radius half the caster's width plus 1.
            for (var e : RaidMoves.foes(c, c.position().add(0, 1, 0), c.getBbWidth() * 0.5 + 1.0)) {
                if (!hit.add(e.getId())) continue;
                ctx.damage(e, 13);
                RaidMoves.move(e, dir.scale(1.4).add(0, 0.6, 0)); // tossed onward
                Fx.impact(level, e.position().add(0, 1, 0), dir, GOLD, 1.3f);
            }
            // i == 21 is the last iteration. The rule n < 2 lets passes 0 and 1 schedule another
            // roll 8 ticks later, so pass 2 ends the chain.
            if (i == 21) { // righted
                RaidMoves.slam(c, c.position(), 3.5, 0, 0.3, GOLD, SoundEvents.WOOD_BREAK);
                if (n < 2) RaidMoves.later(8, c, () -> roll(ctx, t, n + 1));
            }
            return true;
        }));
    }

    /** Spring high toward the target, land and crush everything under you. */
    private static void crush(MoveContext ctx) {
        var c = ctx.caster();
        var t = ctx.target(16);
        // The move does nothing when no target lies within 16 blocks.
        if (t == null) return;
        var level = ctx.level();
        ctx.sound(SoundEvents.BARREL_CLOSE, 2f, 0.4f);
        RaidMoves.later(9, c, () -> {
            // The offset is taken 9 ticks after the cast, from the target's position at that
            // moment.
            Vec3 d = t.position().subtract(c.position());
            // Horizontal speed is 13% of the offset, so a target 10 blocks away gives 1.3 blocks
            // per tick, plus 1.15 upward.
            RaidMoves.move(c, new Vec3(d.x * 0.13, 1.15, d.z * 0.13)); // arc toward them
            Fx.sound(level, c.position(), SoundEvents.SLIME_JUMP, 2f, 0.4f);
            Scheduler.repeat(40, i -> {
                if (!c.isAlive()) return false;
                // Ignoring the first 7 iterations keeps the launch tick, when the caster may still
                // be on the ground, from counting as the landing. With no landing within 40 ticks,
                // nothing is dealt.
                if (i > 6 && c.onGround()) {
                    var at = c.position();
                    Fx.impact(level, at.add(0, 0.2, 0), BLUE, 2.8f);
                    Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, INK, 5.4, 18);
                    Fx.shockwave(level, at.add(0, 0.12, 0), Fx.UP, GOLD, 5.0, 16);
                    Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.5f, 0.4f);
                    Fx.shakeNear(level, at, 20, 14);
                    for (var e : RaidMoves.foes(c, at, 5)) {
                        // Foes within half the caster's width plus 1 of the landing point count as
                        // under it and take 24 and a stun; the rest of the 5-block radius takes
                        // 14.
                        boolean under = e.position().distanceTo(at) < c.getBbWidth() * 0.5 + 1.0;
                        ctx.damage(e, under ? 24 : 14);
                        if (under) Stun.apply(e, 30); // pinned flat
                        Vec3 out = e.position().subtract(at).multiply(1, 0, 1);
                        // Keeps a foe standing exactly on the landing point from normalising a
                        // zero vector.
                        out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize();
                        // Foes under the caster barely move (0.2), while the others are thrown out
                        // at 0.9 with a 0.4 lift.
                        RaidMoves.move(e, out.scale(under ? 0.2 : 0.9).add(0, under ? 0 : 0.4, 0));
                    }
                    return false;
                }
                return true;
            });
        });
    }
}
