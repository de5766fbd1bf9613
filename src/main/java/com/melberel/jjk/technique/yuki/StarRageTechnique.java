/*
 * Registers the Star Rage technique: a passive that adds knockback and damage to every hit, plus
 * five moves that run through the shared Move builder and MoveContext. Heavy Body stores its state
 * only as attribute modifiers under the MASS_MOD id. heavy() reads that state back, so Mass Punch
 * and Garuda's lash deal more while it is on. onLost strips those modifiers again. Garuda's lash
 * and Black Hole use Scheduler to land effects on later ticks, capturing the MoveContext and
 * positions from cast time.
 */
package com.melberel.jjk.technique.yuki;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Star Rage: virtual mass. Mass Punch sends targets flying, Garuda the shikigami
 * lashes nearby enemies (toggle) or is flung as a meteor (Garuda Strike, charged),
 * Heavy Body adds knockback resistance and attack damage at the cost of speed,
 * and Black Hole gathers mass at one point until it collapses.
 */
public class StarRageTechnique extends CursedTechnique {
    public static final int GOLD = 0xFFC84A;
    public static final int VIOLET = 0x6A3FD0;
    static final String GARUDA = "star_rage/garuda";
    static final String MASS = "star_rage/mass";
    /**
     * All three Heavy Body modifiers share this id, so adding, checking and removing them all key
     * on it. addOrUpdateTransientModifier replaces a modifier with the same id instead of stacking
     * a second one.
     */
    static final Identifier MASS_MOD = Identifier.fromNamespaceAndPath("jjk", "star_rage_mass");

    public StarRageTechnique() {
        super("star_rage", "Star Rage");
        description("Add virtual mass to yourself and your shikigami Garuda: every blow lands with the weight of a star.");
        colors(GOLD, VIOLET);
        weight(4);
        // Passive: every hit adds a knockback shove and 10% damage.
        passive(Passive.of("Mass", "Your punches carry extra weight: harder knockback, a little more damage.")
                .onAttack((user, data, target, source, amount) -> {
                    // The shove grows with stat level and is capped by the min at 4. Example:
                    // statLevel 25 gives 0.5 + 0.1 * 2.5 = 0.75, and statLevel 60 or more gives
                    // the maximum of 0.9.
                    Aim.knockFrom(target, user.position(),
                            0.5 + 0.1 * Math.min(4, data.statLevel() / 10.0), 0.15);
                    return amount * 1.1f;
                }));

        addMove(Move.tap("mass_punch", "Mass Punch")
                .desc("A punch with the weight of a star behind it - sends the target flying and cracks the ground")
                .unlock(Grade.GRADE_4).cost(16).cooldownSeconds(3).damage(11).anim("yk_mass_punch")
                .releaseDelay(4).onCast(StarRageTechnique::massPunch));

        // garudaToggle only plays the summon and dismiss effects. The actual attacks come from
        // garudaTick, which runs while the toggle stays active.
        addMove(Move.toggle("garuda", "Garuda")
                .desc("Call Garuda, your serpent-bird shikigami: it coils round you and lashes anything that comes close")
                .unlock(Grade.GRADE_3).cost(30).upkeep(0.25f).cooldownSeconds(6).damage(6, "/s")
                .anim("yk_garuda")
                .onToggle(StarRageTechnique::garudaToggle)
                .whileActive(StarRageTechnique::garudaTick));

        // The charge value read in garudaStrike scales size, speed, blast radius and damage. The
        // blast deals 16 + 18 * power, which equals the listed 34 when power is 1.
        addMove(Move.charge("garuda_strike", "Garuda Strike")
                .desc("Load Garuda with mass and fling it like a meteor at where you're looking")
                .unlock(Grade.GRADE_2).cost(60).cooldownSeconds(12).damage(34, "max")
                .charge(10, 40).chargeAnim("yk_garuda_charge").anim("yk_garuda_strike")
                .whileCharging(ctx -> Fx.gather(ctx.level(), ctx.hand(true), GOLD, 1.2, 4, 6))
                .onCast(StarRageTechnique::garudaStrike));

        addMove(Move.toggle("heavy_body", "Heavy Body")
                .desc("Make your body impossibly heavy: nothing knocks you back and your blows hit far harder, but you move slower")
                .unlock(Grade.GRADE_2).cost(25).upkeep(0.3f).cooldownSeconds(8).anim("yk_heavy_body")
                .onToggle(StarRageTechnique::heavyToggle));

        // The final blast deals 34 + 22 * power, which matches the listed 56 when power is 1.
        addMove(Move.charge("black_hole", "Black Hole")
                .desc("Gather mass at one point until it collapses into a black hole that swallows everything near it")
                .unlock(Grade.SPECIAL).cost(260).cooldownSeconds(60).damage(56, "max")
                .charge(30, 70).slowWhileCharging(0.8f).chargeAnim("yk_bombaye_charge").anim("yk_bombaye")
                .whileCharging(ctx -> {
                    // Uses the same aim point and 2-block lift as blackHole, so the gathering
                    // effect forms where the collapse will happen. Its radius grows from 3 to 6 as
                    // charge goes from 0 to 1.
                    Vec3 at = ctx.aimPoint(24).add(0, 2, 0);
                    Fx.gather(ctx.level(), at, VIOLET, 3 + 3 * ctx.charge(), 6, 6);
                })
                .onCast(StarRageTechnique::blackHole));
    }

    private static void massPunch(MoveContext ctx) {
        // With no target within 4.5 blocks, the impact point falls 2.5 blocks ahead of the eye.
        // The effects and crater still happen there, and only damage and knockback are skipped.
        LivingEntity target = ctx.target(4.5);
        ServerLevel level = ctx.level();
        Vec3 at = target != null ? target.position().add(0, target.getBbHeight() * 0.5, 0)
                : ctx.eye().add(ctx.look().scale(2.5));
        // Heavy Body raises every scaled value by 1.6. Damage goes from 11 to 17.6, knockback from
        // 2.6 to 4.16, and crater radius from 1.8 to 2.88.
        float mass = heavy(ctx.caster()) ? 1.6f : 1f;
        if (target != null) {
            ctx.damage(target, 11 * mass);
            ctx.knockFrom(target, ctx.caster().position(), 2.6 * mass, 0.45);
        }
        Fx.impact(level, at, GOLD, 1.8f);
        // meteor set piece and a small crater, both scaled by mass.
        SetPiece.send(level, SetPiece.MASS_IMPACT, at, ctx.look().scale(-1), 2.2f * mass, 0, 0f, 16);
        // The crater is centred 1.2 blocks below the impact point so it digs into the ground under
        // the target.
        Destruction.crater(level, at.add(0, -1.2, 0), 1.8 * mass, 1.0);
        ctx.sound(SoundEvents.WARDEN_ATTACK_IMPACT, 1.4f, 0.6f);
        ctx.sound(SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 1.2f);
        ctx.shake(6);
    }

    // ---- Garuda: the serpent familiar ----

    private static void garudaToggle(MoveContext ctx, boolean on) {
        ServerLevel level = ctx.level();
        Vec3 center = ctx.caster().position().add(0, 1.2, 0);
        if (on) {
            Fx.helix(level, Fx.dust(GOLD, 1.3f), ctx.caster().position(), 1.2, 2.6, 24);
            Fx.sound(level, center, SoundEvents.PHANTOM_FLAP, 1.2f, 0.6f);
            Fx.sound(level, center, SoundEvents.ENDER_DRAGON_FLAP, 0.6f, 1.6f);
        } else {
            Fx.burst(level, Fx.dust(GOLD, 1f), center, 24, 0.3f);
        }
    }

    private static void garudaTick(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        // Gated on the caster's own tick counter, so the first lash can come up to 19 ticks after
        // Garuda is summoned.
        if (me.tickCount % 20 != 0) return;
        // once a second, lash the nearest non-ally within 8 blocks.
        LivingEntity near = null;
        // Starting best at 8 means only entities strictly closer than 8 blocks qualify. On equal
        // distance the first one found is kept.
        double best = 8;
        for (LivingEntity e : ctx.around(me.position(), 8))
            if (!Aim.isAlly(e, me) && me.distanceTo(e) < best) {
                best = me.distanceTo(e);
                near = e;
            }
        if (near == null) return;
        // The loop reassigns near, so a final copy is needed for the delayed lambda to capture it.
        final LivingEntity hit = near;
        Vec3 to = near.position().add(0, near.getBbHeight() * 0.5, 0);
        // strike visual now, the hit lands 5 ticks later.
        SetPiece.send(level, SetPiece.GARUDA_LASH, to, Vec3.ZERO, 1f, me.getId(), 0f, 12);
        Fx.sound(level, me.position(), SoundEvents.PHANTOM_FLAP, 0.8f, 1.2f);
        Scheduler.later(5, () -> {
            // Either side may have died during the 5-tick delay, in which case the hit is dropped.
            if (!hit.isAlive() || !me.isAlive()) return;
            Vec3 at = hit.position().add(0, hit.getBbHeight() * 0.5, 0);
            // heavy is checked when the hit lands, not when it was aimed. A lash lands for 6, or
            // 8.4 if Heavy Body is on at that moment.
            ctx.damage(hit, 6 * (heavy(me) ? 1.4f : 1f));
            ctx.knockFrom(hit, me.position(), 1.1, 0.3);
            Fx.impact(level, at, GOLD, 0.8f);
            Fx.sound(level, at, SoundEvents.PHANTOM_BITE, 1f, 0.7f);
        });
    }

    private static void garudaStrike(MoveContext ctx) {
        // Charge drives every scale below. Example: power 0.5 gives size 1.3, launch speed 2.1,
        // blast radius 4.5, 25 damage and a crater of 3.5 by 2.0.
        float power = ctx.charge();
        float size = 0.8f + power;
        Vec3 from = ctx.hand(true);
        Vec3 vel = ctx.look().scale(1.6 + power);
        // The projectile is given a 60-tick lifetime. spawn can return null, which is why the set
        // piece below is guarded.
        TechniqueProjectile ball = TechniqueProjectile.spawn(ctx.caster(),
                TechniqueProjectile.Visual.NONE, GOLD, size, from, vel, 60,
                new TechniqueProjectile.Behavior() {
                    @Override
                    public void onTick(TechniqueProjectile p, ServerLevel level) {
                        if (p.tickCount % 3 == 0)
                            Fx.spawn(level, Fx.dust(VIOLET, 1.2f), p.position(), 1, 0.2, 0.01);
                    }

                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity t) {
                        // Both hit handlers detonate at the contact point and return true. Entity
                        // hits use the projectile's position and block hits use the exact hit
                        // location.
                        boom(level, p.position());
                        return true;
                    }

                    @Override
                    public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                        boom(level, hit.getLocation());
                        return true;
                    }

                    void boom(ServerLevel level, Vec3 at) {
                        SetPiece.send(level, SetPiece.MASS_IMPACT, at, Fx.UP, 4 + 3 * power, 0, 0f, 22);
                        // Every entity in the radius takes the full charge-scaled damage, with no
                        // falloff over distance, and is knocked outward from the blast point.
                        for (LivingEntity e : Aim.around(level, at, 3.5 + 2 * power, ctx.caster())) {
                            ctx.damage(e, 16 + 18 * power);
                            Aim.knockFrom(e, at, 2.2, 0.6);
                        }
                        Fx.explosion(level, at, GOLD, 1.5f + power);
                        Fx.shockwave(level, at, Fx.UP, VIOLET, 5 + 3 * power, 18);
                        Destruction.crater(level, at, 2.5 + 2 * power, 1.5 + power);
                        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2, 0.6f);
                    }
                });
        // The ball set piece is tied to the projectile's entity id so it can follow it, with a
        // duration of 62.
        if (ball != null) SetPiece.send(ctx.level(), SetPiece.GARUDA_BALL, from, Vec3.ZERO,
                0.55f + 0.5f * power, ball.getId(), 0f, 62);
        ctx.sound(SoundEvents.ENDER_DRAGON_SHOOT, 1f, 0.8f);
    }

    // ---- Heavy Body: self-mass ----

    public static boolean heavy(LivingEntity e) {
        // Only knockback resistance is checked. The speed and damage modifiers are assumed to be
        // present whenever this one is.
        AttributeInstance kb = e.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        return kb != null && kb.getModifier(MASS_MOD) != null;
    }

    private static void heavyToggle(MoveContext ctx, boolean on) {
        LivingEntity me = ctx.caster();
        AttributeInstance kb = me.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        AttributeInstance speed = me.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance dmg = me.getAttribute(Attributes.ATTACK_DAMAGE);
        // Knockback resistance gets a flat +1.0. Speed is scaled by 0.8 and attack damage by 1.5
        // through ADD_MULTIPLIED_TOTAL. Example: a player's base speed of 0.1 becomes 0.08.
        // Turning this on again updates the modifiers rather than doubling them.
        if (on) {
            if (kb != null) kb.addOrUpdateTransientModifier(new AttributeModifier(
                    MASS_MOD, 1.0, AttributeModifier.Operation.ADD_VALUE));
            if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(
                    MASS_MOD, -0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (dmg != null) dmg.addOrUpdateTransientModifier(new AttributeModifier(
                    MASS_MOD, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            Fx.shockwave(ctx.level(), me.position().add(0, 0.05, 0), Fx.UP, GOLD, 3, 14);
            Fx.dustWave(ctx.level(), me.position(), 2.5, 10);
            ctx.sound(SoundEvents.ANVIL_LAND, 0.8f, 0.5f);
        } else {
            // Each attribute is removed independently and null-guarded, matching the way they were
            // added.
            if (kb != null) kb.removeModifier(MASS_MOD);
            if (speed != null) speed.removeModifier(MASS_MOD);
            if (dmg != null) dmg.removeModifier(MASS_MOD);
        }
    }

    /**
     * Clears all three modifiers whether or not Heavy Body is on at the time. This stops the slow
     * and buffs from outliving the technique.
     */
    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        for (Holder<Attribute> attr : List.of(Attributes.KNOCKBACK_RESISTANCE,
                Attributes.MOVEMENT_SPEED, Attributes.ATTACK_DAMAGE)) {
            AttributeInstance instance = user.getAttribute(attr);
            if (instance != null) instance.removeModifier(MASS_MOD);
        }
    }

    private static void blackHole(MoveContext ctx) {
        ServerLevel level = ctx.level();
        float power = ctx.charge();
        Vec3 at = ctx.aimPoint(24).add(0, 2, 0);
        // The pull and blast radius grows with charge. Example: power 0.6 gives a radius of 10.
        double radius = 7 + 5 * power;
        // set piece lasting the whole collapse.
        SetPiece.send(level, SetPiece.BLACK_HOLE, at, Vec3.ZERO, (float) radius, 0, 0f, 104);
        // Schedules 100 separate tasks, one per tick from 0 to 99, each with its own copy of the
        // step. That gives a vortex every 4 ticks (25 in all), a pull every 5 ticks (20 pulls) and
        // a sound every 20 ticks (5 in all).
        for (int i = 0; i < 100; i++) {
            int step = i;
            Scheduler.later(i, () -> {
                if (step % 4 == 0) Fx.vortex(level, Fx.dust(VIOLET, 1.4f), at, radius * 0.6, 8);
                if (step % 5 == 0)
                    for (LivingEntity e : Aim.around(level, at, radius, ctx.caster())) {
                        // Pulls toward the centre from the entity's mid-height. dist is clamped to
                        // at least 1 so the strength 3.5 / dist stays bounded. Example: at 7
                        // blocks the push is 0.5. At 3.2 blocks or closer it is capped at 1.1.
                        // Inside 3 blocks each pull also deals 5 damage.
                        Vec3 pull = at.subtract(e.position().add(0, e.getBbHeight() / 2, 0));
                        double dist = Math.max(1, pull.length());
                        Aim.push(e, pull.normalize().scale(Math.min(1.1, 3.5 / dist)));
                        if (dist < 3) ctx.damage(e, 5);
                    }
                if (step % 20 == 0)
                    Fx.sound(level, at, SoundEvents.WARDEN_SONIC_CHARGE, 1.5f, 0.4f);
            });
        }
        // The collapse fires at tick 100, right after the last pull, and the 104-tick set piece
        // covers it. It deals 34 + 22 * power and erases a sphere of radius 3 + 2 * power.
        Scheduler.later(100, () -> {
            for (LivingEntity e : Aim.around(level, at, radius, ctx.caster())) {
                ctx.damage(e, 34 + 22 * power);
                Aim.knockFrom(e, at, 2.6, 0.7);
            }
            Fx.explosion(level, at, VIOLET, 3 + 2 * power);
            Fx.flare(level, at, GOLD, 8, 20);
            Destruction.eraseSphere(level, at, 3 + 2 * power);
            Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 3, 0.5f);
            Fx.sound(level, at, SoundEvents.WARDEN_SONIC_BOOM, 2, 0.4f);
        });
    }
}
