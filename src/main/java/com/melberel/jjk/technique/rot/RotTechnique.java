/*
 * Registers the Rot technique with three moves: a spat projectile, a charged cone spray and a
 * spoken vow. Both damaging moves call decay, which schedules six delayed hits on each target. The
 * vow writes an expiry tick into the caster's persistent data. Decay reads it once when applied
 * and halves the spacing between hits. The spit's hit logic lives in a projectile Behavior
 * callback. The spray picks living entities inside a sphere ahead of the caster and keeps those
 * inside a cone around the look.
 */
package com.melberel.jjk.technique.rot;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Eso and Kechizu's Rot Technique: corrosive blood spat and sprayed - in a wound it becomes
 * Decay. */
public class RotTechnique extends CursedTechnique {

    public static final String ID = "rot_technique";
    /**
     * Blood and rot colours, reused by the move visuals below and by decay.
     */
    public static final int BLOOD = 0x7E0A14, ROT = 0x6A7A2A;
    /**
     * Persistent-data key holding the caster tick at which the vow's speed-up ends; decay is its
     * only reader here.
     */
    static final String EXPLAINED = "jjk_rot_explained";

    public RotTechnique() {
        super(ID, "Rot Technique");
        description("Eso and Kechizu's Rot Technique (a lesser cousin of Blood Manipulation): "
                + "corrosive blood spat and sprayed. In a wound it rots the flesh away - Decay.");
        colors(BLOOD, ROT);
        weight(6);
        addMove(Move.tap("rot_spit", "Rot Blood")
                .desc("Spit a glob of corrosive blood: it burns on impact, and in a wound it starts the Decay")
                .unlock(Grade.GRADE_4).cost(12).cooldownSeconds(2.5f).damage(5, "+ Decay")
                .anim("rt_spit").onCast(RotTechnique::spit));
        addMove(Move.charge("rot_spray", "Corrosive Spray")
                .desc("Hold, then let go a spray of corrosive blood across everything in front of you")
                .unlock(Grade.GRADE_3).cost(26).cooldownSeconds(7).damage(7, "+ Decay")
                .charge(10, 30).chargeAnim("rt_spray_charge").anim("rt_spray")
                .onCast(RotTechnique::spray));
        addMove(Move.tap("explanation", "Explain the Technique")
                .desc("A binding vow: explain your technique out loud - for the next 15 seconds your Decay works twice as fast")
                .unlock(Grade.GRADE_3).cost(10).cooldownSeconds(30)
                .anim("rt_explain").onCast(ctx -> {
                    // Stores an expiry 300 ticks (15 seconds) past the caster's current tick
                    // count, to be compared with the tick count later.
                    ctx.caster().getPersistentData().putInt(EXPLAINED, ctx.caster().tickCount + 300);
                    Fx.aura(ctx.caster(), BLOOD, 40, 0.8f);
                    ctx.sound(SoundEvents.EVOKER_PREPARE_ATTACK, 1f, 0.6f);
                }));
    }

    /** Rot applied to a struck body: six decay hits, twice as fast after the explanation. */
    public static void decay(MoveContext ctx, LivingEntity t) {
        // The speed-up applies only while the stored expiry tick is still ahead, and at most 300
        // ticks ahead (a reload restarts the tick count); a missing key reads as 0, so it is slow.
        int until = ctx.caster().getPersistentData().getIntOr(EXPLAINED, 0);
        boolean fast = until > ctx.caster().tickCount && until - ctx.caster().tickCount <= 300;
        // Hits land at i*step ticks: 10,20,...,60 when fast, 20,40,...,120 otherwise. Speed is
        // fixed when decay starts, so making the vow later does not speed up rot already running.
        int step = fast ? 10 : 20;
        for (int i = 1; i <= 6; i++) {
            Scheduler.later(i * step, () -> {
                // A target that died skips each remaining hit on its own; the scheduled tasks
                // still run and return early.
                if (!t.isAlive()) return;
                Hits.noFrames(t);
                // Each hit deals 1.5 through the caster, so the six hits add 9 on top of the
                // move's own damage.
                Aim.technique(ctx.caster(), t, 1.5f);
                // The effect appears at a random height between 30% and 80% of the target's body.
                Vec3 c = t.position().add(0, t.getBbHeight() * (0.3 + t.getRandom().nextFloat() * 0.5), 0);
                Fx.ring(ctx.level(), Fx.dust(ROT, 0.7f), c, Fx.UP, 0.25, 6, 0f);
                Fx.spawn(ctx.level(), Fx.dust(BLOOD, 0.6f), c, 3, 0.1, 0.01);
            });
        }
    }

    private static void spit(MoveContext ctx) {
        // Launch point sits 0.4 ahead of the eye and 0.2 below it.
        Vec3 from = ctx.eye().add(ctx.look().scale(0.4)).add(0, -0.2, 0);
        // The glob moves 1.3 along the look per step and lives 40 ticks.
        TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.ORB, BLOOD, 0.3f,
                from, ctx.look().scale(1.3), 40, new TechniqueProjectile.Behavior() {
                    @Override public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                        Fx.spawn(lvl, Fx.blood(0.15f), p.position(), 1, 0.02, 0);
                    }
                    @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity t) {
                        // Impact deals the listed 5 and then starts decay on the same target.
                        ctx.damage(t, 5);
                        RotTechnique.decay(ctx, t);
                        Fx.spawn(lvl, Fx.blood(0.3f), p.position(), 10, 0.2, 0.06);
                        Fx.sound(lvl, p.position(), SoundEvents.LAVA_EXTINGUISH, 0.8f, 1.4f);
                        return true;
                    }
                    @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult h) {
                        Fx.spawn(lvl, Fx.blood(0.3f), h.getLocation(), 8, 0.2, 0.04);
                        Fx.sound(lvl, h.getLocation(), SoundEvents.LAVA_EXTINGUISH, 0.6f, 1.6f);
                        return true;
                    }
                });
        ctx.sound(SoundEvents.LLAMA_SPIT, 1f, 0.6f);
    }

    private static void spray(MoveContext ctx) {
        float c = ctx.charge();
        Vec3 from = ctx.eye().add(0, -0.2, 0);
        Vec3 look = ctx.look();
        // Reach grows with charge: 5 at charge 0 and 9 at charge 1.
        double reach = 5 + 4 * c;
        Fx.cone(ctx.level(), Fx.blood(0.3f), from, look, 0.4f, 50, 0.6f);
        Fx.cone(ctx.level(), Fx.dust(ROT, 0.9f), from, look, 0.4f, 20, 0.5f);
        // The search sphere is centred halfway out with radius reach/2 + 1, so it spans the whole
        // reach. At reach 7, for example, it is centred 3.5 ahead with radius 4.5.
        for (LivingEntity e : ctx.around(from.add(look.scale(reach / 2)), reach / 2 + 1)) {
            Vec3 d = e.position().add(0, e.getBbHeight() / 2, 0).subtract(from);
            // A dot product of at least 0.75 between the unit offset and the look keeps targets
            // within about 41 degrees of the aim, measured from body centre.
            if (d.normalize().dot(look) < 0.75) continue;
            // Damage scales with charge: 7 at charge 0, 9.5 at 0.5, 12 at 1.
            ctx.damage(e, 7 + 5 * c);
            decay(ctx, e);
        }
        ctx.sound(SoundEvents.LAVA_EXTINGUISH, 1.2f, 0.8f);
        ctx.sound(SoundEvents.BUCKET_EMPTY, 1f, 0.6f);
    }
}
