/*
 * Defines a spider curse technique whose constructor registers three moves, each with an unlock
 * grade, cost, cooldown and cast handler. Every handler plays a sound at once, then defers its
 * effect through RaidMoves.later and Scheduler.repeat, so most positions and range checks are
 * taken when the delayed code runs rather than at cast. webSnare lobs an arc of particles that
 * lays timed cobwebs and slows foes, threads stings and slows every foe within 16 blocks and then
 * reels them toward the caster each tick, and fangs lunges and bites only if the target is still
 * close.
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
import com.melberel.jjk.util.TempBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The Earth Spider curse: it snares its target in web, fires threads that
 * stick to everyone within 16 blocks and reels them in to its jaws, and its
 * venomous bite poisons and paralyses.
 */
public class TsuchigumoTechnique extends CursedTechnique {
    /**
     * Packed RGB colours: EARTH and WEB are the technique's display colours, while WEB, VENOM and
     * INK also tint the move particles.
     */
    public static final int EARTH = 0x6A4A2A, WEB = 0xE8E4DA, VENOM = 0x8AC83A, INK = 0x0A050E;

    public TsuchigumoTechnique() {
        super("earth_spider", "Earth Spider");
        description("The earth spider of the old tale: it snares in web, reels in its prey with a "
                + "thousand threads, and its bite paralyses.");
        colors(EARTH, WEB);
        weight(0);

        // Grade 3 - a ranged lob that snares the target in web
        addMove(Move.tap("web_snare", "Web Snare")
                .desc("Spray a ball of web at the target: it bursts into cobwebs round its feet "
                        + "(they melt away in five seconds) and its legs go heavy")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(12).needsTarget(18).damage(6).anim("throw").releaseDelay(-1)
                .onCast(TsuchigumoTechnique::webSnare));
        // Grade 2 - a raid move: threads to everyone within 16 blocks,
        // reeling them in to its jaws
        addMove(Move.tap("thousand_threads", "Thousand Threads")
                .desc("Fling threads at everyone within 16 blocks: they stick, slow, and reel every "
                        + "one of them in to you")
                .unlock(Grade.GRADE_2).cost(45).cooldownSeconds(16).damage(8).anim("arms_spread").releaseDelay(-1)
                .onCast(TsuchigumoTechnique::threads));
        // Grade 1 - a lunge that sinks in fangs, poisoning with the bite
        addMove(Move.tap("venom_fangs", "Venom Fangs")
                .desc("Lunge and sink your fangs in: a venom that poisons and paralyses")
                .unlock(Grade.GRADE_1).cost(35).cooldownSeconds(10).needsTarget(6).damage(18).anim("heavy_punch").releaseDelay(-1)
                .onCast(TsuchigumoTechnique::fangs));
    }

    private static void webSnare(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(18);
        if (t == null) return;
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.SPIDER_AMBIENT, 2.0f, 0.5f);
        // The launch point is fixed at cast, at 80% of the caster's height, so the arc starts
        // there even if the caster moves during the delay.
        Vec3 from = c.position().add(0, c.getBbHeight() * 0.8, 0);
        RaidMoves.later(8, c, () -> {
            // The landing point is read only after the delay, so it follows where the target
            // stands when the ball is thrown.
            Vec3 to = t.position().add(0, 0.5, 0);
            Fx.sound(level, from, SoundEvents.LLAMA_SPIT, 1.6f, 0.5f);
            Scheduler.repeat(10, i -> {
                // Each step moves a tenth along the line and adds a sine lift: at i = 4, t = 0.5,
                // so the ball is 1.5 above the line; at i = 9, t = 1 and the lift is zero, so it
                // lands on the target.
                Vec3 p = from.lerp(to, (i + 1) / 10.0).add(0, Math.sin((i + 1) / 10.0 * Math.PI) * 1.5, 0);
                Fx.spawn(level, Fx.dust(WEB, 1.4f), p, 6, 0.15, 0.01);
                // Only the final step (i = 9) bursts; earlier steps only draw the trail.
                if (i != 9) return true;
                // If the target died in flight, the web still lands on the aimed point.
                Vec3 at = t.isAlive() ? t.position() : to;
                Fx.burst(level, Fx.dust(WEB, 1.2f), at.add(0, 0.6, 0), 30, 0.25f);
                Fx.sound(level, at, SoundEvents.WOOL_PLACE, 1.6f, 0.6f);
                // The loop lays 9 floor webs plus the one above the centre, 10 in all, each
                // expiring after 100 ticks, five seconds at 20 ticks per second.
                BlockPos b = BlockPos.containing(at);
                // a 3x3 web floor plus one web above the centre
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y <= 1; y++)
                    if (y == 0 || (x == 0 && z == 0))
                        TempBlocks.place(level, b.offset(x, y, z), Blocks.COBWEB.defaultBlockState(), 100);
                for (LivingEntity e : RaidMoves.foes(c, at, 1.8)) {
                    ctx.damage(e, 6);
                    // Amplifier 2 is Slowness III, lasting 100 ticks.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2));
                }
                return true;
            });
        });
    }

    private static void threads(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        RaidMoves.clip(ctx, "threads");
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.SPIDER_HURT, 2.0f, 0.4f);
        RaidMoves.later(6, c, () -> {
            // The caught list is taken once, so only foes in range at release are stung and
            // reeled; anyone who walks in later is ignored.
            List<LivingEntity> caught = RaidMoves.foes(c, c.position(), 16);
            // threads fly out and stick: everyone in range is stung and slowed
            for (LivingEntity e : caught) {
                ctx.damage(e, 8);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
            }
            Fx.sound(level, c.position(), SoundEvents.FISHING_BOBBER_THROW, 2.0f, 0.4f);
            // reel them in to the mouth
            Scheduler.repeat(26, i -> {
                // If the caster dies, the repeat ends and every foe stops being pulled.
                if (!c.isAlive()) return false;
                // The mouth is recomputed each tick from the flattened look direction, half the
                // caster's width ahead and at 60% of its height, so the pull follows the caster as
                // it turns.
                Vec3 mouth = c.position().add(RaidMoves.flat(c.getLookAngle(), c).scale(c.getBbWidth() * 0.5)).add(0, c.getBbHeight() * 0.6, 0);
                for (LivingEntity e : caught) {
                    // Dead foes stay in the list but are skipped.
                    if (!e.isAlive()) continue;
                    Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
                    if (i % 2 == 0) {
                        Fx.line(level, Fx.dust(INK, 0.5f), mouth, at, 3, 0);
                        Fx.line(level, Fx.dust(WEB, 0.4f), mouth, at, 3, 0);
                    }
                    Vec3 in = mouth.subtract(e.position()).multiply(1, 0, 1);
                    // The pull is horizontal only and stops once the squared distance is 6 or
                    // less, about 2.45 blocks; a foe 10 blocks away (100 > 6) gets a 0.45 push
                    // toward the mouth plus a 0.06 lift.
                    if (in.lengthSqr() > 6) RaidMoves.move(e, in.normalize().scale(0.45).add(0, 0.06, 0));
                }
                return true;
            });
        });
    }

    private static void fangs(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        LivingEntity t = ctx.target(6);
        if (t == null) return;
        RaidMoves.clip(ctx, "attack");
        ServerLevel level = ctx.level();
        ctx.sound(SoundEvents.SPIDER_AMBIENT, 2.0f, 0.4f);
        // The lunge direction is fixed at cast, so the caster charges where the target stood then.
        Vec3 f = RaidMoves.flat(t.position().subtract(c.position()), c);
        RaidMoves.later(6, c, () -> RaidMoves.move(c, f.scale(0.8).add(0, 0.2, 0)));
        RaidMoves.later(10, c, () -> {
            // The bite is checked 4 ticks after the lunge begins and whiffs if the target has died
            // or is more than 5 blocks away.
            if (!t.isAlive() || t.distanceTo(c) > 5) return;
            Vec3 at = t.position().add(0, t.getBbHeight() * 0.6, 0);
            ctx.damage(t, 18);
            // Amplifier 2 is Poison III for 120 ticks, added on top of the stun.
            t.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 2));
            Stun.apply(t, 30);
            Fx.spawn(level, Fx.dust(VENOM, 1.2f), at, 18, 0.3, 0.05);
            Fx.spawn(level, ParticleTypes.ITEM_SLIME, at, 10, 0.3, 0.08);
            Fx.impact(level, at, f, EARTH, 1.4f);
            Fx.sound(level, at, SoundEvents.SPIDER_DEATH, 1.2f, 1.4f);
        });
    }
}
