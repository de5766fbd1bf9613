/*
 * Builds a spirit technique whose moves share one piece of state: a game-time deadline stored in
 * each foe's persistent data under the CHOSEN key. The voice move writes that deadline and
 * chosen() reads it. The requires check on the relocation move uses chosen() to raise its reach
 * from 16 to 40 blocks for a chosen aim. After relocating, that move lifts and holds the target in
 * front of the caster over 44 ticks. The sweep hits only foes ahead of the caster.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Hasshaku-sama: her voice marks foes as chosen, and a chosen foe is never out of reach. */
public class HasshakuTechnique extends CursedTechnique {
    public static final int WHITE = 0xE8E6E0, INK = 0x0A050E, CURSE = 0x7A3AB8;
    /** Persistent-data tag: game time until which a foe is chosen. */
    public static final String CHOSEN = "jjk_hasshaku_chosen";

    public HasshakuTechnique() {
        super("eight_feet", "Eight Feet");
        description("The too-tall woman in white: her voice chooses you, and once chosen there's nowhere far enough to hide.");
        colors(WHITE, CURSE);
        weight(0);

        addMove(Move.tap("po_po_po", "Po Po Po")
                .desc("Let out the deep voice - po, po, po: everyone who hears it within 16 blocks is chosen for 30 seconds, and the dark closes on them")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(16).damage(5, "x3")
                .anim("raise_hand").releaseDelay(-1).onCast(ctx -> poPoPo(ctx)));

        addMove(Move.tap("over_the_hedge", "Over the Hedge")
                .desc("Be suddenly behind the target, bent over it - then lift it up to your face, its strength draining. A chosen target is never too far (40 blocks)")
                .unlock(Grade.GRADE_2).cost(45).cooldownSeconds(14).needsTarget(40).damage(6, "x3")
                .anim("blink").releaseDelay(-1)
                .requires((c, aim) -> aim == null || c.distanceTo(aim) <= 16
                        || chosen(aim), "Not chosen - too far away")
                .onCast(ctx -> overTheHedge(ctx)));

        addMove(Move.tap("long_arms", "Long Arms")
                .desc("Sweep arms that hang to your knees across everything in front of you: a long reach that weakens what it touches")
                .unlock(Grade.GRADE_1).cost(30).cooldownSeconds(8).needsTarget(6).damage(14)
                .anim("sweep").releaseDelay(-1).onCast(ctx -> longArms(ctx)));
    }

    /** Is this entity currently chosen? */
    public static boolean chosen(LivingEntity e) {
        // Defaults to 0 when the tag is absent, so an untagged entity reads as not chosen. The
        // test is strict, so the mark ends on the deadline tick itself.
        return e.getPersistentData().getLongOr(CHOSEN, 0L) > e.level().getGameTime();
    }

    /** Three calls; each marks every foe in earshot as chosen and darkens their sight. */
    private static void poPoPo(MoveContext ctx) {
        var c = ctx.caster();
        RaidMoves.clip(ctx, "pop");
        var level = ctx.level();
        for (int k = 0; k < 3; k++) {
            // An effectively final copy of the loop index for the delayed lambda.
            int n = k;
            // The three calls land 8, 19 and 30 ticks after the cast.
            RaidMoves.later(8 + k * 11, c, () -> {
                Vec3 head = c.getEyePosition();
                Fx.sound(level, head, SoundEvents.NOTE_BLOCK_BASS.value(), 2.6f, 0.5f);
                Fx.sound(level, head, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.6f, 0.5f);
                Fx.ring(level, Fx.dust(INK, 1.3f), head, Fx.UP, 1.5 + n, 24, 0.25f);
                Fx.ring(level, Fx.dust(WHITE, 0.9f), head, Fx.UP, 1.3 + n, 20, 0.25f);
                for (var e : RaidMoves.foes(c, c.position(), 16)) {
                    // Each call overwrites the deadline with now + 600, so a foe caught by all
                    // three stays chosen for 30 seconds after the third.
                    e.getPersistentData().putLong(CHOSEN, level.getGameTime() + 600); // 30s
                    ctx.damage(e, 5);
                    e.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                    // Nausea is added only on the third call (n == 2).
                    if (n == 2) e.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0));
                    Fx.spawn(level, Fx.dust(WHITE, 0.7f), e.position().add(0, e.getBbHeight() + 0.3, 0),
                            6, 0.2, 0.01); // the presence descends on them
                }
            });
        }
    }

    /** Appear behind the target, then lift it up to your face. */
    private static void overTheHedge(MoveContext ctx) {
        var c = ctx.caster();
        var t = ctx.target(40);
        if (t == null) return;
        var level = ctx.level();
        Fx.smoke(level, c.position().add(0, 1.5, 0), WHITE, 12, 0.8);
        Fx.sound(level, c.position(), SoundEvents.ENDERMAN_TELEPORT, 1.2f, 0.5f);
        // A spot 1.6 blocks behind the target, opposite to where it is looking.
        Vec3 back = RaidMoves.flat(t.getLookAngle(), t).scale(-1.6);
        Vec3 to = t.position().add(back);
        ctx.relocate(to);
        // Yaw from the new spot toward the target: for a target straight along +z, atan2(-0,
        // positive) = 0, the +z facing, so the caster looks the same way the target does.
        c.setYRot((float) ( // face THEIR way
                Math.atan2(-(t.getX() - to.x), t.getZ() - to.z) * 180 / Math.PI));
        c.setYHeadRot(c.getYRot());
        RaidMoves.clip(ctx, "peer");
        Fx.sound(level, to, SoundEvents.NOTE_BLOCK_BASS.value(), 2f, 0.5f);
        // 16 ticks of dread, then they rise
        RaidMoves.later(16, c, () -> {
            // The lift is cancelled if the target died or got more than 5 blocks away during the
            // 16-tick pause.
            if (!t.isAlive() || t.distanceTo(c) > 5) return;
            RaidMoves.clip(ctx, "special");
            // The stun length matches the 44-tick hold.
            Stun.apply(t, 44);
            Scheduler.repeat(44, i -> {
                if (!c.isAlive() || !t.isAlive()) return false;
                // She stands TALL: their eye-line meets hers, feet hanging in air
                Vec3 face = c.position().add(RaidMoves.flat(c.getLookAngle(), c).scale(0.9))
                        .add(0, (c.getBbHeight() - 0.9) - t.getBbHeight() * 0.5, 0);
                // The fraction (i+1)/10 reaches 1 at i = 9, and from then on the target is pinned
                // exactly at the face point; each step starts from its current position, so the
                // approach closes faster than linear.
                Vec3 at = t.position().lerp(face, Math.min(1, (i + 1) / 10.0));
                t.teleportTo(at.x, at.y, at.z);
                t.setDeltaMovement(Vec3.ZERO);
                // The target hangs in the air, so fall distance is cleared each tick to keep it
                // from building up.
                t.resetFallDistance();
                // Fires at i = 11, 23 and 35, three drains of 6 within the 44 ticks, which matches
                // the declared "x3".
                if (i % 12 == 11) { // the stare drains
                    ctx.damage(t, 6);
                    t.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1));
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
                    Fx.spawn(level, ParticleTypes.SOUL, at.add(0, t.getBbHeight() * 0.5, 0), 4, 0.3, 0.02);
                }
                if (i % 6 == 0)
                    Fx.spawn(level, Fx.dust(INK, 0.9f), at.add(0, t.getBbHeight() * 0.5, 0), 4, 0.4, 0.02);
                return true;
            });
        });
    }

    /** Two long arms sweep everything in the forward arc. */
    private static void longArms(MoveContext ctx) {
        var c = ctx.caster();
        var t = ctx.target(6);
        if (t == null) return;
        RaidMoves.clip(ctx, "attack");
        var level = ctx.level();
        ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.4f);
        RaidMoves.later(10, c, () -> {
            // The forward direction is taken at release, 10 ticks after the cast, from the
            // target's position then.
            Vec3 f = RaidMoves.flat(t.position().subtract(c.position()), c);
            Vec3 mid = c.position().add(f.scale(3.0)).add(0, 1.4, 0);
            Fx.slash(level, mid.subtract(f.scale(0.2)), f, 0, INK, 3.6f, 8); // first long arm
            Fx.slash(level, mid, f, 0, WHITE, 3.3f, 7);                       // second
            // The sweep is a sphere of radius 3.6, centred 3 blocks ahead and 1.4 up.
            for (var e : RaidMoves.foes(c, mid, 3.6)) {
                // A negative dot product means the foe is behind the caster's plane, so it is
                // skipped.
                if (e.position().subtract(c.position()).dot(f) < 0) continue;
                ctx.damage(e, 14);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1)); // her hand blocks your strength
                RaidMoves.move(e, f.scale(1.0).add(0, 0.35, 0));
            }
        });
    }
}
