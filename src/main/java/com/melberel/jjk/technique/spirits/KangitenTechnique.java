package com.melberel.jjk.technique.spirits;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.raid.RaidMoves;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;
import com.melberel.jjk.util.TempBlocks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Obstacle Removal curse: a divine curse that removes obstacles. Its
 * keystone ties the concept of "obstacle" to a target, stripping its running
 * techniques and every boon on it, then flings it straight up into the sky
 * with flight disabled.
 */
public class KangitenTechnique extends CursedTechnique {
    public static final int GOLD = 0xE8B040, INK = 0x0A050E, CURSE = 0x7A3AB8;

    public KangitenTechnique() {
        super("obstacle_removal", "Obstacle Removal");
        description("A divine curse that clears every obstacle: it ties a concept to its target to "
                + "strip its defences, and flings what stands in its way into the sky.");
        colors(GOLD, CURSE);
        weight(0);

        // Grade 3 - strips the target and flings it into the sky
        addMove(Move.tap("remove_obstacle", "Remove Obstacle")
                .desc("Tie the concept of an obstacle to your target: every technique it keeps running and "
                        + "every boon on it is stripped away, and it is flung straight up into the sky")
                .unlock(Grade.GRADE_3).cost(45).cooldownSeconds(14).needsTarget(18).damage(10).anim("arms_spread").releaseDelay(-1)
                .onCast(KangitenTechnique::removeObstacle));
        // Grade 2 - a raid move: the spirit lowers its head and plows
        // straight through everything in its way
        addMove(Move.tap("clear_the_path", "Clear the Path")
                .desc("Lower your head and trample straight at the target: everything in the way is "
                        + "thrown aside, walls included")
                .unlock(Grade.GRADE_2).cost(40).cooldownSeconds(12).needsTarget(20).damage(14).anim("blink").releaseDelay(-1)
                .onCast(KangitenTechnique::clearPath));
        // Grade 2 - a golden noose hurled at the target and hauled in for a
        // blow of all four arms
        addMove(Move.tap("noose_of_binding", "Noose of Binding")
                .desc("Cast the golden noose from your upper hand: it binds the target and hauls it in "
                        + "to a blow of all four arms")
                .unlock(Grade.GRADE_2).cost(35).cooldownSeconds(13).needsTarget(16).damage(13).anim("throw").releaseDelay(-1)
                .onCast(KangitenTechnique::noose));
        // Grade 1 - a raid move: scatters every obstacle in the area and
        // flings everyone near away
        addMove(Move.tap("sweep_aside", "Sweep Aside")
                .desc("Sweep every obstacle away at once: what was thrown at you vanishes, conjured "
                        + "walls and webs fall, and everyone near is flung back")
                .unlock(Grade.GRADE_1).cost(55).cooldownSeconds(18).damage(16).anim("arms_spread").releaseDelay(-1)
                .onCast(KangitenTechnique::sweepAside));
    }

    /**
     * Remove Obstacle runs 20 ticks (i = 0..19) at the target's feet. Only the final tick strips
     * and flings, so the gold rings and glyphs are the warning. The effect is lost if either
     * entity dies first, because the repeat ends once the callback returns false.
     */
    private static void removeObstacle(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(18);
        if (t == null) return;
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.BEACON_POWER_SELECT, 1.6f, 0.6f);
        Scheduler.repeat(20, i -> {
            if (!c.isAlive() || !t.isAlive()) return false;
            Vec3 p = t.position();
            // The ring closes in by 0.1 per tick while it rises by 0.08. It starts at radius 2.6
            // on tick 0 and is down to 0.8 by tick 18, the last even tick that draws.
            double r = 2.6 - i * 0.1;
            if (i % 2 == 0) {
                Fx.ring(level, Fx.dust(INK, 1.3f), p.add(0, 0.1 + i * 0.08, 0), Fx.UP, r + 0.1, 20, 0);
                Fx.ring(level, Fx.glowDust(GOLD, 1.0f), p.add(0, 0.12 + i * 0.08, 0), Fx.UP, r, 18, 0);
            }
            if (i == 4) Fx.glyphs(level, p.add(0, 0.05, 0), GOLD, 2.2, 8, 24);
            // Horizontal momentum is cut to 30% each tick so the target is held in the ring while
            // the spell builds. Vertical motion is left alone so it still falls or jumps normally.
            t.setDeltaMovement(t.getDeltaMovement().multiply(0.3, 1, 0.3));
            if (i == 19) {
                // the obstacle (the target) is removed: techniques cut off,
                // boons stripped, then flung into the sky with flight disabled
                strip(t);
                ctx.damage(t, 10);
                RaidMoves.move(t, new Vec3(0, 2.5, 0));
                // Only players carry the flight toggle here. Other entities are stripped and flung
                // but have no flight to disable.
                if (t instanceof ServerPlayer sp)
                    sp.getData(ModAttachments.SORCERER).setFlightEnabled(false);
                // Effects are anchored at p, which was sampled this tick before the fling. They
                // mark the spot where the target stood, not where it ends up.
                Fx.flash(level, p.add(0, 1, 0), GOLD, 3.0f, 6);
                Fx.pillar(level, Fx.glowDust(GOLD, 1.2f), p, 0.8, 14, 60);
                Fx.shockwave(level, p.add(0, 0.1, 0), Fx.UP, GOLD, 4.0, 14);
                Fx.sound(level, p, SoundEvents.ILLUSIONER_CAST_SPELL, 2.0f, 0.6f);
                Fx.sound(level, p, SoundEvents.ENDER_DRAGON_FLAP, 2.0f, 0.6f);
            }
            return true;
        });
    }

    /** Strip the target's toggled techniques, its active boons (beneficial effects) and its absorption. */
    static void strip(LivingEntity t) {
        // The attachment is checked first so that plain mobs with no sorcerer data are skipped
        // instead of having data fetched for them.
        if (t.hasData(ModAttachments.SORCERER))
            Casting.clearToggles(t, t.getData(ModAttachments.SORCERER));
        // The beneficial effects are collected into a list before any are removed. This avoids
        // changing the active-effect map while streaming over it.
        var boons = t.getActiveEffects().stream()
                .filter(e -> e.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL).toList();
        for (var e : boons) t.removeEffect(e.getEffect());
        t.setAbsorptionAmount(0);
    }

    // ---- raid moves ----

    /** Charge in a straight line at the target, clearing everything in the way. */
    private static void clearPath(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(20);
        if (t == null) return;
        RaidMoves.clip(ctx, "trample");
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.RAVAGER_ROAR, 2.0f, 0.6f);
        ctx.sound(SoundEvents.ENDER_DRAGON_GROWL, 1.2f, 1.4f);
        // Entity ids hit so far are kept across all 18 ticks of the charge. Each foe is damaged
        // and thrown only once, even though the front hitbox sweeps over it on several ticks.
        Set<Integer> hit = new HashSet<>();
        RaidMoves.later(10, c, () -> {
            // The direction is fixed once, after the 10-tick windup, from the target's position at
            // that moment. The charge then runs straight and does not steer after the target.
            Vec3 dir = RaidMoves.flat(t.position().subtract(c.position()), c);
            Scheduler.repeat(18, i -> {
                if (!c.isAlive()) return false;
                // The caster's vertical velocity is carried over, so gravity and slopes still act
                // on it while it is driven forward at 0.95 per tick.
                RaidMoves.move(c, dir.scale(0.95).add(0, c.getDeltaMovement().y, 0));
                // The point is set just ahead of the caster's hitbox. For a 1-wide caster it sits
                // 0.6 + 0.8 = 1.4 blocks out, so the blocks are cleared before the body reaches
                // them.
                Vec3 front = c.position().add(dir.scale(c.getBbWidth() * 0.6 + 0.8));
                // plow through the blocks ahead, every other tick
                if (i % 2 == 0) {
                    Destruction.eraseTube(level, front.add(0, 0.6, 0),
                            front.add(0, c.getBbHeight() - 0.4, 0).add(dir), 1.4);
                }
                Fx.spawn(level, ParticleTypes.CLOUD, c.position().add(0, 0.2, 0), 4, 0.6, 0.02);
                if (i % 3 == 0) Fx.shockwave(level, front.add(0, 1, 0), dir, GOLD, 1.6, 8);
                Fx.sound(level, c.position(), SoundEvents.RAVAGER_STEP, 1.2f, 0.6f);
                for (LivingEntity e : RaidMoves.foes(c, front, 2.4)) {
                    if (!hit.add(e.getId())) continue;
                    ctx.damage(e, 14);
                    // This is the perpendicular in the horizontal plane. It is flipped to point
                    // toward the side the foe already stands on, so foes are thrown out of the
                    // lane to the left or right instead of being pulled across it.
                    Vec3 side = new Vec3(-dir.z, 0, dir.x);
                    if (side.dot(e.position().subtract(c.position())) < 0) side = side.scale(-1);
                    RaidMoves.move(e, side.scale(1.2).add(dir.scale(0.8)).add(0, 0.7, 0));
                    Fx.impact(level, e.position().add(0, 1, 0), dir, GOLD, 1.4f);
                }
                return true;
            });
        });
    }

    /** Cast the golden noose and haul the target in. */
    private static void noose(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(16);
        if (t == null) return;
        RaidMoves.clip(ctx, "noose");
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.FISHING_BOBBER_THROW, 1.6f, 0.5f);
        Scheduler.repeat(30, i -> {
            if (!c.isAlive() || !t.isAlive()) return false;
            Vec3 hand = c.position().add(0, c.getBbHeight() * 0.85, 0);
            Vec3 at = t.position().add(0, t.getBbHeight() * 0.55, 0);
            // Ticks 0 to 7 only animate the noose travelling out, reaching the target at (7 + 1) /
            // 8 = 1. The target is not affected until tick 8.
            if (i <= 7) {
                // the noose snaking out of the hand toward the target
                Vec3 tip = hand.lerp(at, (i + 1) / 8.0);
                Fx.line(level, Fx.dust(INK, 0.8f), hand, tip, 3, 0);
                Fx.line(level, Fx.glowDust(GOLD, 0.6f), hand, tip, 3, 0);
                return true;
            }
            if (i == 8) {
                // The 22-tick stun runs from tick 8 to about tick 30, which covers the whole haul
                // and the tick-26 blow.
                Stun.apply(t, 22);
                Fx.sound(level, at, SoundEvents.CHAIN_PLACE, 1.6f, 0.6f);
            }
            // hold the loop on the target
            Fx.line(level, Fx.glowDust(GOLD, 0.6f), hand, at, 2, 0);
            Fx.ring(level, Fx.glowDust(GOLD, 0.8f), at, Fx.UP,
                    Math.max(0.5, t.getBbWidth() * 0.7), 12, 0);
            // haul it in until it is within striking distance
            Vec3 in = c.position().add(RaidMoves.flat(at.subtract(c.position()), c).scale(c.getBbWidth() * 0.5 + 1.4))
                    .subtract(t.position());
            if (i < 26 && in.lengthSqr() > 0.5) RaidMoves.move(t, in.scale(0.25).add(0, 0.05, 0));
            if (i == 26) {
                RaidMoves.clip(ctx, "attack");
                ctx.damage(t, 13);
                Vec3 f = RaidMoves.flat(t.position().subtract(c.position()), c);
                RaidMoves.move(t, f.scale(1.4).add(0, 0.5, 0));
                Fx.impact(level, at, f, GOLD, 2.0f);
                Fx.sound(level, at, SoundEvents.ANVIL_LAND, 1.0f, 0.6f);
            }
            return true;
        });
    }

    /** Sweep all obstacles away at once, flinging everyone near back. */
    private static void sweepAside(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        RaidMoves.clip(ctx, "sweep");
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.BREEZE_WIND_CHARGE_BURST, 2.0f, 0.6f);
        RaidMoves.later(8, c, () -> {
            Vec3 at = c.position().add(0, 1, 0);
            // scatter every obstacle within reach: projectiles vanish, conjured
            // terrain (web, walls) melts, and nearby foes are flung back
            for (Projectile p : level.getEntitiesOfClass(Projectile.class,
                    new AABB(at, at).inflate(10), p2 -> p2.getOwner() != c)) {
                Fx.flash(level, p.position(), GOLD, 1.0f, 4);
                p.discard();
            }
            // Conjured blocks within 9 blocks expire early. Any of the caster's own temporary
            // blocks are cleared too, since nothing here filters them out.
            TempBlocks.expireWithin(level, c.blockPosition(), 9);
            // layered shockwaves and a gold ring radiating from the caster
            Fx.shockwave(level, c.position().add(0, 0.2, 0), Fx.UP, INK, 7.3, 18);
            Fx.shockwave(level, c.position().add(0, 0.25, 0), Fx.UP, GOLD, 7.0, 16);
            Fx.shockwave(level, at, Fx.UP, GOLD, 5.0, 12);
            Fx.ring(level, Fx.glowDust(GOLD, 1.2f), at, Fx.UP, 4.0, 40, 0.3f);
            for (LivingEntity e : RaidMoves.foes(c, c.position(), 7.0)) {
                ctx.damage(e, 16);
                Vec3 out = e.position().subtract(c.position()).multiply(1, 0, 1);
                // A foe standing exactly on the caster would give a zero vector, which cannot be
                // normalized. Such a foe is thrown along the caster's look direction instead.
                out = out.lengthSqr() < 0.0001 ? c.getLookAngle() : out.normalize();
                RaidMoves.move(e, out.scale(2.0).add(0, 0.6, 0));
            }
        });
    }
}
