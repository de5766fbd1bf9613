/*
 * Sets up a technique of three close-range moves, each built by a Move builder whose onCast lambda
 * runs only on cast. Teke-Teke Rush is a single dash at the target, and Elbow Drop is a delayed
 * slam around the caster. Waist Cut waits 7, then draws two slashes ahead of the caster. It hurts
 * and slows foes near that point, but only those not behind the caster.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/** Severed Rails. The railway legend made a curse: a rush across the
 *  ground on her elbows, and the cut that halves a body. */
public class TekeTekeTechnique extends CursedTechnique {

    /**
     * Packed RGB colours: BONE for the technique colour, BLOOD for the slam and the cut.
     */
    public static final int BONE  = 0xC8C0B8;
    public static final int BLOOD = 0x8A1010;

    public TekeTekeTechnique() {
        super("severed_rails", "Severed Rails");
        description("The railway legend made a curse: a rush across the"
            + " ground on her elbows, and the cut that halves a body.");
        colors(0xC8C0B8, BLOOD);
        weight(0);

        addMove(Move.tap("teke_rush", "Teke-Teke Rush")
            .desc("Lunge across the ground on your elbows faster than"
                + " anyone can run, through everything in the way")
            .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(7)
            .needsTarget(18).damage(18)
            .anim("blink").releaseDelay(-1).onCast(c -> {
                LivingEntity tg = c.target(18);
                if (tg == null) return;
                // A single dash at 1.5 times the base damage; with no target within 18 nothing
                // happens.
                RaidMoves.dash(c.caster(), tg, 1.9, 8, RaidMoves.base(c) * 1.5f,
                    2.2, ParticleTypes.CRIT, SoundEvents.PLAYER_ATTACK_SWEEP, null);
            }));

        addMove(Move.tap("elbow_drop", "Elbow Drop")
            .desc("Rear up on your hands and bring both elbows down: the"
                + " ground cracks in a ring round you")
            .unlock(Grade.GRADE_4).cost(20).cooldownSeconds(10)
            .needsTarget(8).damage(14)
            .anim("ground_slam").releaseDelay(-1).onCast(c -> {
                RaidMoves.clip(c, "special2");
                // Damage is fixed at cast. The slam 21 later centres on the caster's position at
                // that moment.
                float dmg = RaidMoves.base(c) * 1.2f;
                LivingEntity who = c.caster();
                RaidMoves.later(21, who, () -> RaidMoves.slam(who,
                    who.position(), 5, dmg, 0.7, BLOOD, SoundEvents.ANVIL_LAND));
            }));

        addMove(Move.tap("waist_cut", "Waist Cut")
            .desc("The legend's cut: sweep a scythe-like blow across the"
                + " waist of everything in front - a wound that cripples"
                + " the legs and bleeds")
            .unlock(Grade.GRADE_3).cost(25).cooldownSeconds(9)
            .needsTarget(6).damage(16)
            .anim("sweep").releaseDelay(-1).onCast(c -> {
                LivingEntity who = c.caster();
                LivingEntity tg = c.target(6);
                if (tg == null) return;
                RaidMoves.clip(c, "attack");
                float dmg = RaidMoves.base(c) * 1.3f;
                var level = c.level();
                c.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.5f);
                // The delay of 7 means f and mid are worked out from where caster and target stand
                // when the blow lands, not at cast.
                RaidMoves.later(7, who, () -> {
                    net.minecraft.world.phys.Vec3 f = RaidMoves.flat(
                        tg.position().subtract(who.position()), who);
                    // mid is 2.4 blocks ahead at height 0.95, roughly waist level.
                    net.minecraft.world.phys.Vec3 mid = who.position()
                        .add(f.scale(2.4)).add(0, 0.95, 0);
                    // Two slashes: a dark one just behind, the red blow in front.
                    com.melberel.jjk.fx.Fx.slash(level,
                        mid.subtract(f.scale(0.2)), f, 0,
                        0x0A050E, 4.6f, 9);
                    com.melberel.jjk.fx.Fx.slash(level, mid, f, 0,
                        BLOOD, 4.2f, 8);
                    com.melberel.jjk.fx.Fx.sparks(level, mid, f, BLOOD, 16, 0.5f, 0.6f);
                    c.soundAt(mid, SoundEvents.TRIDENT_HIT, 1.4f, 0.5f);
                    // Foes are gathered within 4.6 of mid, which reaches up to 2.2 behind the
                    // caster. The dot test drops anyone whose offset from the caster points
                    // against f; someone exactly level with the caster (dot 0) is still hit.
                    for (LivingEntity e : RaidMoves.foes(who, mid, 4.6)) {
                        if (e.position().subtract(who.position()).dot(f) < 0) continue; // behind
                        RaidMoves.hurt(who, e, dmg);
                        // Slowness III for 4 s, the crippled legs in the description.
                        e.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, 80, 2));
                        com.melberel.jjk.fx.Fx.spawn(level, com.melberel.jjk.fx.Fx.blood(1.1f),
                            e.position().add(0, e.getBbHeight() * 0.5, 0), 14, 0.3, 0.12);
                    }
                });
            }));
    }
}
