package com.melberel.jjk.technique.raid;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Gashadokuro (the Starved Skeleton) — pounding ground slams, a heavy bone rain, and yomi-hands
 * clutching from the grave to pin you down.
 */
public class GashadokuroTechnique extends CursedTechnique {
    public static final int BONE = 0xE8E0C8, GRAVE = 0x6A6050;

    public GashadokuroTechnique() {
        super("starved_bones", "Starved Bones");
        description("A giant of the unburied dead: fists that shake the earth, a rain of bones, and the dead clawing up to hold you down.");
        colors(BONE, GRAVE);
        // Weight 0 keeps this technique out of weighted picks.
        weight(0);

        // Fist Quake — a heavy two-fist slam with a wide knock.
        addMove(Move.tap("fist_quake", "Fist Quake")
                .desc("Bring both fists down: the ground shakes out to a wide ring and everything on it is thrown")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(8).needsTarget(10)
                .damage(32).anim("ground_slam").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    float dmg = RaidMoves.base(ctx) * 1.6f;
                    // The slam waits 14 ticks to line up with the ground-slam animation.
                    RaidMoves.later(14, c, () -> RaidMoves.slam(c, c.position(), 8, dmg, 0.9,
                            BONE, SoundEvents.MACE_SMASH_GROUND_HEAVY)); }));

        // Bone Rain — fourteen falling bones over the target.
        addMove(Move.tap("bone_rain", "Bone Rain")
                .desc("Shake loose a rain of bones over the target: fourteen falling bones, each marked where it will land")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(11).needsTarget(12)
                .damage(20, "per bone").anim("raise_hand").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(12); if (t == null) return;
                    RaidMoves.clip(ctx, "special2"); // bone-rain gather
                    // Fourteen bones are dropped around the target, each at base damage.
                    RaidMoves.rain(ctx.caster(), t, 14, 9, RaidMoves.base(ctx), BONE); }));

        // Grave Hands — claw up around the target and hold it: a deep stun plus a crush over time.
        addMove(Move.tap("grave_hands", "Grave Hands")
                .desc("The unburied dead it is made of claw up out of the ground round the target: they hold it fast and crush it, their teeth rattling")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(14).needsTarget(14)
                .damage(8, "x4").anim("summon_big").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster(), t = ctx.target(14);
                    // Without a live target there is no spot to clutch, so the move stops here.
                    if (t == null) return;
                    RaidMoves.clip(ctx, "roar"); // clawing up from below
                    ServerLevel level = ctx.level();
                    float dmg = RaidMoves.base(ctx) * 0.4f;
                    // The clutch point is fixed where the target stood at cast; moving away in the
                    // next 12 ticks escapes it.
                    Vec3 at = t.position();
                    ctx.sound(SoundEvents.SKELETON_AMBIENT, 2.5f, 0.4f);
                    Fx.cracks(level, Fx.block(Blocks.BONE_BLOCK.defaultBlockState()), at.add(0, 0.1, 0), 4.5, 10);
                    RaidMoves.later(12, c, () -> {
                        // draw the clutch first on a snapshot, then hold the SAME entities for the crush.
                        List<LivingEntity> held = RaidMoves.foes(c, at, 4.5);
                        // A 50-tick stun covers the 48-tick hold that follows.
                        for (LivingEntity e : held) Stun.apply(e, 50);
                        Fx.sound(level, at, SoundEvents.BONE_BLOCK_BREAK, 2.4f, 0.5f); // the clutch clamps
                        // bone columns erupt from the ground up to pin the held: rise, hold, crush.
                        Scheduler.repeat(48, t2 -> {
                            for (LivingEntity e : held) {
                                if (!e.isAlive()) continue;
                                Vec3 p = e.position();
                                for (int k = 0; k < 4; k++) {
                                    // Four columns spaced a quarter-turn apart slowly rotate and
                                    // rise 0.12 per tick, capped at 1.4 blocks by tick 12.
                                    double ang = k * Math.PI / 2 + t2 * 0.05,
                                            h = Math.min(1.4, t2 * 0.12);
                                    Vec3 base = p.add(Math.cos(ang) * 0.8, 0, Math.sin(ang) * 0.8), tip = p.add(Math.cos(ang) * 0.35, h, Math.sin(ang) * 0.35);
                                    // Lines are drawn every other tick to halve particle count.
                                    if (t2 % 2 == 0) {
                                        Fx.line(level, Fx.dust(0x0A050E, 0.8f), base, tip, 5, 0);
                                        Fx.line(level, Fx.dust(BONE, 0.6f), base, tip, 5, 0);
                                    }
                                }
                                // hold them: halt velocity each tick (stun also covers it).
                                e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0); // can't rise
                                // Crush hits on ticks 11, 23, 35 and 47, four pulses matching the
                                // listed "x4".
                                if (t2 % 12 == 11) {     // crush pulse
                                    RaidMoves.hurt(c, e, dmg);
                                    Fx.spawn(level, Fx.block(Blocks.BONE_BLOCK.defaultBlockState()),
                                            p.add(0, 0.6, 0), 10, 0.4, 0.1);
                                    Fx.sound(level, p, SoundEvents.SKELETON_HURT, 1.4f, 0.5f);
                                }
                            }
                            // Rattling sound every 8 ticks, played once at the clutch point rather
                            // than per foe.
                            if (t2 % 8 == 0) Fx.sound(level, at, SoundEvents.SKELETON_STEP, 1.6f, 0.4f);
                            return true; // lasts the full hold
                        });
                    });
                }));
    }
}
