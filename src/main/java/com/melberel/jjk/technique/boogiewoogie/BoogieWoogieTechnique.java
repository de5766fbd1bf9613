package com.melberel.jjk.technique.boogiewoogie;

import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Boogie Woogie - swap the positions of anything with cursed energy (composes {@link Oomph}). Every
 * clap lands a short beat after the cast, so each move is something you can see coming. Targets
 * without cursed energy (see {@link LoreRules#swappable}) make the clap fizzle.
 *
 *  - Swap: clap, then trade places with the target, or with your nearest pet if nothing is targeted
 *  - Feint: a fake clap - interrupts, stuns and flinches everything nearby
 *  - Switch: swap the target with the swappable enemy standing closest to it
 *  - Shuffle: while held, keep clapping - enemies and you get swapped at random, and whoever you
 *    land next to gets struck
 *  - Rhythm (passive): sometimes, when a mob hits you, your hands clap on their own and you swap
 *    places with it
 *  - Brother Strike: swap in behind the target and land a guaranteed Black Flash
 *  - Big Clap (special): every enemy nearby is swapped 20-29 blocks up, and a second clap 0.7s later
 *    slams them back down
 */
public class BoogieWoogieTechnique extends CursedTechnique {
    public static final int GOLD = 0xE8C070;
    public static final int BROWN = 0x6A4A2A;

    public BoogieWoogieTechnique() {
        super("boogie_woogie", "Boogie Woogie");
        description("Clap to swap the positions of anything with cursed energy. The clap itself is the threat.");
        colors(GOLD, BROWN);
        passive(Passive.of("Rhythm", "When something hits you, sometimes your hands clap on their own and you swap places with it, throwing off its next swing.").onHurt(BoogieWoogieTechnique::rhythm));
        weight(8);
        Oomph.init();

        addMove(Move.tap("swap", "Swap")
                .desc("Clap to swap places with whatever you're looking at")
                .unlock(Grade.GRADE_4).cost(15).cooldownSeconds(1.5f).anim("bw_swap").releaseDelay(-1)
                .onCast(BoogieWoogieTechnique::swap));
        addMove(Move.tap("feint", "Feint")
                .desc("Clap without swapping: every enemy nearby flinches, expecting to be moved")
                .unlock(Grade.GRADE_4).cost(15).cooldownSeconds(4f).anim("bw_feint").releaseDelay(-1)
                .onCast(BoogieWoogieTechnique::feint));
        addMove(Move.tap("switch", "Switch")
                .desc("Swap the enemy you're looking at with the enemy closest to it")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(5f).needsTarget(160).anim("bw_switch").releaseDelay(-1)
                .onCast(BoogieWoogieTechnique::switchFoes));
        addMove(Move.channel("shuffle", "Shuffle")
                .desc("Keep clapping: you and every enemy around you are swapped around at random, and you strike whoever you land next to")
                .unlock(Grade.GRADE_2).cost(12).interval(6).cooldownSeconds(8f).damage(16.7f, "/s")
                .chargeAnim("bw_shuffle").releaseDelay(-1)
                .onCast(BoogieWoogieTechnique::shuffle));
        addMove(Move.tap("brother_strike", "Brother Strike")
                .desc("Swap in behind the target and land a guaranteed Black Flash")
                .unlock(Grade.GRADE_1).cost(140).cooldownSeconds(25f).needsTarget(160).damage(22).anim("bw_brother").releaseDelay(-1)
                .onCast(BoogieWoogieTechnique::brotherStrike));
        addMove(Move.tap("big_clap", "Big Clap")
                .desc("One thunderous clap: every enemy nearby is swapped high into the air, and the next clap slams them into the ground")
                .unlock(Grade.SPECIAL).cost(320).cooldownSeconds(60f).damage(45, "AoE").anim("bw_big_clap").releaseDelay(-1)
                .onCast(BoogieWoogieTechnique::bigClap));
    }

    /** Everything lands a beat after the cast. */
    private static final int CLAP_DELAY = 4;

    /** Effects fire only if the caster is still alive and present after the beat. */
    private static void onClap(MoveContext ctx, Runnable then) {
        LivingEntity c = ctx.caster();
        // The caster is captured now, but the target is read only when the beat fires. Whoever is
        // looked at then is the one swapped.
        Scheduler.later(CLAP_DELAY, () -> {
            // Without this check a caster who dies or logs out during the beat would still swap or
            // strike.
            if (c.isAlive() && !c.isRemoved()) then.run();
        });
    }

    /**
     * the clap point: in front of the caster, at 72% of its height - the same spot the gather forms
     * on.
     */
    private static Vec3 hands(LivingEntity c, Vec3 look) {
        return c.position().add(0, c.getBbHeight() * 0.72, 0).add(look.scale(0.5));
    }

    /** the nearest living, unmounted pet owned by the caster within {@code range}, if any. */
    @Nullable
    private static LivingEntity nearestPet(LivingEntity caster, double range) {
        LivingEntity best = null;
        // The squared range is both the search cap and the starting best, so a pet in the inflated
        // box but beyond the round range is skipped.
        double bestD = range * range;
        for (LivingEntity e : caster.level().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(range),
                candidate -> candidate instanceof OwnableEntity o
                        && o.getOwner() == caster && candidate.isAlive() && !candidate.isPassenger())) {
            double d = e.distanceToSqr(caster);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /** the clap moment: sound, shockwave and particles, scaled by strength (1 = the swap clap). */
    private static void clap(MoveContext ctx, float strength) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 look = ctx.look();
        Vec3 at = hands(c, look);
        // Only Big Clap, at strength 2.0, passes 1.8. The swap at 1.0 and feint at 1.3 use the
        // small cue.
        boolean big = strength >= 1.8f;
        Sfx.play(level, at, big ? CLAP_BIG : CLAP, (big ? 1.6f : 1.1f) * strength,
                0.97f + c.getRandom().nextFloat() * 0.06f);
        Oomph.shock3d(level, at, look, GOLD, 1.3 * strength, 7);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(GOLD)
                .size(0.05f, 0.5f * (strength * 2.2f / 0.8f)).life(9).easeOut().flash().anime(9).build(), at, Vec3.ZERO);
        Fx.flare(level, at, 0xFFFFFF, 0.55f * strength, 4);
        Fx.sparks(level, at, Vec3.ZERO, GOLD, (int) (5 * strength), 0.3f, 1f);
        Fx.one(level,  strength >= 1.5f ? ParticleTypes.GUST : ParticleTypes.SMALL_GUST, at, Vec3.ZERO);
        // Screen kick is capped at 100. Strength 2.0 gives 32.
        if (c instanceof ServerPlayer sp) Fx.kick(sp, (int) Math.min(100, 16 * strength));
        ctx.rumble(40, 3);
    }

    // ---------- the swap toolkit ----------

    /** afterimage of a body at {@code feet}: a glow column along its height and a flash at the ground. */
    private static void afterimage(ServerLevel level, Entity e, Vec3 feet, int color) {
        double h = e.getBbHeight();
        // Width floors at 0.28, so thin bodies still leave a visible ghost.
        float w = (float) Math.max(0.28, e.getBbWidth() * 0.55);
        FxOptions ghost = Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color)
                .size(w, w * 1.15f).life(8).flash().build();
        // The column runs from mid-height or 0.8w up, whichever is lower, to mid-height or h -
        // 0.6w, whichever is higher. It stays ordered even for short, wide bodies.
        Fx.line(level, ghost, feet.add(0, Math.min(h * 0.5, w * 0.8), 0), feet.add(0, Math.max(h * 0.5, h - w * 0.6), 0), 3, 0);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(color)
                .size(0.05f, 0.5f * ((w + 0.6f) / 0.8f)).life(8).easeOut().flash().build(), feet.add(0, 0.05, 0), Vec3.ZERO);
    }

    /** moves an entity (dismounting it first), and optionally turns it to face {@code face}. */
    private static void place(Entity e, Vec3 to, @Nullable Vec3 face) {
        // Dismounts first, since a riding entity would otherwise stay tied to its vehicle.
        e.stopRiding();
        float yRot = e.getYRot(), xRot = e.getXRot();
        if (face != null) {
            Vec3 d = face.subtract(to.add(0, e.getEyeHeight(), 0));
            // Under 0.01 blocks squared the direction is meaningless, so the current rotation is
            // kept.
            if (d.lengthSqr() > 1.0E-4) {
                // Minecraft yaw: 0 faces +Z, and atan2(-x, z) matches that convention. Pitch is
                // negative when looking up.
                yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
                xRot = (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance()));
            }
        }
        // Players are teleported through the connection-aware overload with an empty relative set,
        // so the position and rotation are absolute.
        if (e instanceof ServerPlayer sp) sp.teleportTo(sp.level(), to.x, to.y, to.z, java.util.Set.of(), yRot, xRot, false);
        else {
            e.teleportTo(to.x, to.y, to.z);
            e.setYRot(yRot);
            e.setXRot(xRot);
            e.setYHeadRot(yRot);
        }
        // Clears fall distance so a swap out of a fall causes no fall damage at the destination.
        e.resetFallDistance();
    }

    /** swap two bodies at the same instant, leaving afterimages where each stood. */
    private static void swapPair(ServerLevel level, Entity a, Entity b) {
        // Both positions are read before either move, since placing a first would otherwise change
        // what b receives.
        Vec3 pa = a.position();
        Vec3 pb = b.position();
        place(a, pb, null);
        place(b, pa, null);
        afterimage(level, a, pa, GOLD);
        afterimage(level, b, pb, GOLD);
        Sfx.play(level, pa, SWAP, 0.9f);
        Sfx.play(level, pb, SWAP, 0.9f);
    }

    /** the target has no cursed energy: nothing moves, only a fizzle and a message. */
    private static void fizzle(MoveContext ctx, LivingEntity target) {
        ServerLevel level = ctx.level();
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Sfx.play(level, mid, FIZZLE, 1f);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xB8B2A8).to(0x6E6A64)
                .size(0.75f, 0.025f).life(8).easeIn().build(), mid, Vec3.ZERO);
        Fx.smoke(level, mid, 0x9A9690, 3, 0.35);
        ctx.actionBar(target.getName().getString() + " has no cursed energy - nothing for Boogie Woogie to swap", 0xB0B0B0);
    }

    /** the nearest swappable entity within {@code radius} of {@code of}, other than {@code of} itself. */
    @Nullable
    private static LivingEntity nearestSwappable(MoveContext ctx, LivingEntity of, double radius) {
        LivingEntity best = null;
        // There is no cap beyond radius here, because ctx.around already limits the search.
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : ctx.around(of.position(), radius)) {
            // Any swappable entity counts, allies included, not only enemies.
            if (e == of || !LoreRules.swappable(e)) continue;
            double d = e.distanceToSqr(of);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private static void swap(MoveContext ctx) {
        onClap(ctx, () -> {
            clap(ctx, 1f);
            // With no target, a pet within 48 blocks is used. Pets are not checked with swappable.
            LivingEntity target = ctx.target(160);
            if (target == null) {
                // with no target, swap with the nearest pet instead
                LivingEntity pet = nearestPet(ctx.caster(), 48);
                if (pet != null) {
                    Vec3 was = ctx.caster().position();
                    swapPair(ctx.level(), ctx.caster(), pet);
                    Oomph.groundKick(ctx.level(), was, GOLD, 0.4f);
                    Fx.spawn(ctx.level(), net.minecraft.core.particles.ParticleTypes.HEART,
                            pet.position().add(0, pet.getBbHeight() + 0.3, 0), 2, 0.2, 0);
                    Passive.trace(ctx.caster(), "boogie woogie swaps with pet " + pet.getType().toShortString());
                    return;
                }
                ctx.actionBar("Nothing to swap with", 0xB0B0B0);
                return;
            }
            if (!LoreRules.swappable(target)) {
                fizzle(ctx, target);
                return;
            }
            Vec3 was = ctx.caster().position();
            swapPair(ctx.level(), ctx.caster(), target);
            // Stun is applied after the move so it holds at the new spot.
            Stun.apply(target, 4);
            Oomph.groundKick(ctx.level(), was, GOLD, 0.7f);
            // The caster's position is read after the swap, so this kick lands at the target's old
            // spot.
            Oomph.groundKick(ctx.level(), ctx.caster().position(), GOLD, 0.7f);
            Oomph.jolt(target);
            if (target instanceof ServerPlayer tp) Fx.kick(tp, 30);
            if (ctx.caster() instanceof ServerPlayer sp) Fx.kick(sp, 14);
        });
    }

    private static void feint(MoveContext ctx) {
        // the tell: hands gathering now, a beat before the clap
        LivingEntity c = ctx.caster();
        Fx.gather(ctx.level(), hands(c, ctx.look()), GOLD, 1.4, 6, 4);
        onClap(ctx, () -> {
            clap(ctx, 1.3f);
            ServerLevel level = ctx.level();
            Oomph.groundKick(level, c.position(), GOLD, 1f);
            // everyone near at the clap is hit a tick later
            java.util.List<LivingEntity> near = ctx.around(c.position(), 10);
            Scheduler.later(1, () -> {
                for (LivingEntity e : near) {
                    if (!e.isAlive()) continue;
                    // Only entities actually charging show the broken-charge effect. Stun and
                    // flinch apply to all.
                    if (Casting.interrupt(e, true))
                        Oomph.chargeBroken(e, GOLD);
                    Stun.apply(e, 10);
                    Oomph.flinch(e, c.position(), GOLD); // they expect to be shuffled
                    afterimage(level, e, e.position(), BROWN);
                }
            });
            // 30 ticks of Speed II. The amplifier 1 means level 2, and the effect is hidden from
            // particles.
            c.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 1, false, false, true)); // and go
        });
    }

    private static void switchFoes(MoveContext ctx) {
        onClap(ctx, () -> {
            clap(ctx, 1.1f);
            LivingEntity target = ctx.target(160);
            if (target == null) {
                ctx.actionBar("Nothing to swap", 0xB0B0B0);
                return;
            }
            if (!LoreRules.swappable(target)) {
                fizzle(ctx, target);
                return;
            }
            // Searches 16 blocks around the target, not the caster.
            LivingEntity other = nearestSwappable(ctx, target, 16);
            if (other == null) {
                ctx.actionBar("No second enemy with cursed energy near it", 0xB0B0B0);
                return;
            }
            swapPair(ctx.level(), target, other);
            Stun.apply(target, 6);
            Stun.apply(other, 6);
            for (LivingEntity e : java.util.List.of(target, other)) {
                Oomph.jolt(e);
                Oomph.groundKick(ctx.level(), e.position(), GOLD, 0.8f);
            }
            // the two swapped mobs turn on each other
            if (target instanceof Mob a) a.setTarget(other);
            if (other instanceof Mob b) b.setTarget(target);
        });
    }

    private static void shuffle(MoveContext ctx) {
        // each pulse while held: with two or more foes, an even chance of an enemy/enemy swap or a
        // you-and-an-enemy swap
        clap(ctx, 0.9f);
        ServerLevel level = ctx.level();
        net.minecraft.util.RandomSource r = level.getRandom();
        LivingEntity c = ctx.caster();
        java.util.List<LivingEntity> foes = new java.util.ArrayList<>();
        for (LivingEntity e : ctx.around(c.position(), 16)) if (LoreRules.swappable(e)) foes.add(e);
        if (foes.isEmpty()) return;
        // nextBoolean false is the enemy/enemy branch, about half the time with two or more foes.
        // With one foe the caster always swaps.
        if (foes.size() >= 2 && !r.nextBoolean()) {
            LivingEntity a = foes.get(r.nextInt(foes.size()));
            LivingEntity b = foes.get(r.nextInt(foes.size()));
            // Both picks can land on the same foe, chance 1/n, and then the pulse does nothing
            // beyond the clap.
            if (a == b) return;
            swapPair(level, a, b);
            // both swapped enemies take a hit and a short stun
            for (LivingEntity e : java.util.List.of(a, b)) {
                // Hit frames are cleared before damage so rapid pulses are not swallowed by
                // invulnerability.
                Hits.noFrames(e);
                ctx.damage(e, 3);
                Stun.apply(e, 5);
                Oomph.jolt(e);
                Oomph.groundKick(level, e.position(), GOLD, 0.6f);
            }
        } else {
            LivingEntity e = foes.get(r.nextInt(foes.size()));
            swapPair(level, c, e);
            Hits.noFrames(e);
            ctx.damage(e, 5);
            ctx.knockFrom(e, c.position(), 0.7, 0.25);
            Stun.apply(e, 4);
            Oomph.hit(c, e, e.position().subtract(c.position()), GOLD, 0.8f, true);
        }
    }

    private static void brotherStrike(MoveContext ctx) {
        onClap(ctx, () -> {
            clap(ctx, 1.3f);
            LivingEntity target = ctx.target(160);
            if (target == null) {
                ctx.actionBar("No target", 0xB0B0B0);
                return;
            }
            ServerLevel level = ctx.level();
            LivingEntity c = ctx.caster();
            Vec3 from = c.position();
            // Falls back to the caster-to-target line, then to +X, when the target looks straight
            // up or down or stands on the caster.
            Vec3 facing = target.getLookAngle().horizontal();
            if (facing.lengthSqr() < 1.0E-4) facing = target.position().subtract(from).horizontal();
            if (facing.lengthSqr() < 1.0E-4) facing = new Vec3(1, 0, 0);
            facing = facing.normalize();
            // behind them along their facing, turned toward their chest
            Vec3 behind = target.position().subtract(facing.scale(target.getBbWidth() * 0.5 + 1.1));
            Vec3 chest = target.position().add(0, target.getBbHeight() * 0.55, 0);
            place(c, behind, chest);
            // Only the caster moves here, so both afterimages are the caster's.
            afterimage(level, c, from, GOLD);
            afterimage(level, c, behind, GOLD);
            Sfx.play(level, from, SWAP, 0.9f);
            Sfx.play(level, behind, SWAP, 1f, 0.85f);
            Stun.apply(target, 6);
            // The strike waits 3 ticks after the reposition and aborts if either side died.
            Scheduler.later(3, () -> {
                if (!target.isAlive() || !c.isAlive()) return;
                // Base damage is 22 scaled by power. BlackFlash.trigger decides the final amount.
                float base = 22f * ctx.power();
                Hits.noFrames(target);
                float dmg = BlackFlash.trigger(c, ctx.data(), target, base);
                Aim.hurt(target, ModDamage.source(level, ModDamage.BLACK_FLASH, c, c), dmg);
                // impact scales with power
                Vec3 at = target.position();
                Oomph.crater(level, at.add(0, -0.5, 0), 2.5 + 1.5 * ctx.power(), 2.0);
                Oomph.debris(level, at, 5 * ctx.power(), 16, 0.6, 0.7);
                Fx.dustWave(level, at, 5 + 2 * ctx.power(), 12);
                Oomph.groundKick(level, at, GOLD, 2.2f);
                Oomph.stagger(target, 2f);
            });
        });
    }

    /** the big one: clap - they rise - clap - they drop (0.7s apart). */
    private static void bigClap(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        // the tell: hands pulling cursed energy together at the clap point before the clap lands
        Vec3 h0 = hands(c, ctx.look());
        Fx.gather(level, h0, GOLD, 2.5, 16, 5);
        Sfx.play(level, h0, Sfx.WHOOSH, 1f, 0.7f);
        onClap(ctx, () -> {
            clap(ctx, 2.0f);
            Vec3 origin = c.position().add(0, 1, 0);
            Fx.flash(level, hands(c, ctx.look()), 0xFFFFFF, 2.2f, 8);
            Oomph.shock3d(level, c.position().add(0, 0.1, 0), Fx.UP, GOLD, 18.0, 18);
            Scheduler.later(2, () -> Oomph.shock3d(level, c.position().add(0, 0.1, 0), Fx.UP, 0xFFFFFF, 12.0, 14));
            Fx.dustWave(level, c.position(), 12.0, 18);
            Fx.punchNear(level, origin, 32.0, 0.6f);
            if (c instanceof ServerPlayer sp) Fx.speedLines(sp, GOLD, 0.4f, 10);
            java.util.List<LivingEntity> lifted = new java.util.ArrayList<>();
            for (LivingEntity e : ctx.around(c.position(), 18)) {
                // Each non-swappable entity in range gets its own fizzle and action-bar message.
                if (!LoreRules.swappable(e)) {
                    fizzle(ctx, e);
                    continue;
                }
                // up we go - a swap into the sky, timed to land on clap #2
                Vec3 old = e.position();
                // no clear spot at least 4 blocks up: they stay put
                Vec3 up = skyPoint(level, e, 20 + level.getRandom().nextInt(10));
                // With no clear spot the entity is neither moved nor added to lifted, so clap #2
                // and the slam skip it.
                if (up == null) continue;
                place(e, up, null);
                // Zeroes velocity after the teleport so the entity hangs at the top until clap #2
                // instead of carrying its old motion.
                Aim.push(e, Vec3.ZERO);
                afterimage(level, e, old, GOLD);
                afterimage(level, e, up, GOLD);
                Fx.streaks(level, old.add(0, 1, 0), up, GOLD, 4);
                Stun.apply(e, 12);
                lifted.add(e);
            }
            // With nothing lifted there is no second clap and no swap sound.
            if (lifted.isEmpty()) return;
            Sfx.play(level, origin, SWAP, 1.4f, 0.8f); // the upward whoosh
            // clap #2, 0.7s later: drive every lifted enemy down
            Scheduler.later(14, () -> {
                // If the caster dies between claps, lifted enemies are never pushed or slammed and
                // simply fall.
                if (!c.isAlive()) return;
                clap(ctx, 2.0f);
                for (LivingEntity e : lifted) {
                    if (!e.isAlive()) continue;
                    Aim.push(e, new Vec3(0, -3.8, 0));
                    Fx.streaks(level, e.position().add(0, 5, 0), e.position(), GOLD, 4);
                }
                // slam each the moment they land or stop falling, not on a fixed clock
                java.util.Set<java.util.UUID> landed = new java.util.HashSet<>();
                Scheduler.repeat(60, t -> {
                    for (LivingEntity falling : lifted) {
                        // Tracked by UUID so each entity is slammed at most once across ticks.
                        if (landed.contains(falling.getUUID())) continue;
                        // Dead or removed entities count as done, so the landed count still
                        // reaches lifted.size() and the repeat can end early.
                        if (!falling.isAlive() || falling.isRemoved()) {
                            landed.add(falling.getUUID());
                            continue;
                        }
                        // t > 1 skips the first ticks so a body just pushed down is not read as
                        // landed. A vertical speed above -0.05 counts as landed too, so one caught
                        // on a ledge or stuck in the air is still slammed.
                        if (t > 1 && (falling.onGround() || falling.getDeltaMovement().y > -0.05)) {
                            landed.add(falling.getUUID());
                            slam(ctx, falling);
                        } else if (falling.getDeltaMovement().y > -2.5) {
                            // keep them falling fast
                            Aim.push(falling, new Vec3(0, -3.8, 0));
                        }
                    }
                    // Returning false ends the repeat once every lifted entity is slammed or gone.
                    // After 60 ticks it stops anyway, and any still falling are never slammed.
                    return landed.size() < lifted.size();
                });
            });
        });
    }

    /** the slam: damage, explosion, crater, debris and a stun where the entity lands. */
    private static void slam(MoveContext ctx, LivingEntity e) {
        ServerLevel level = ctx.level();
        LivingEntity c = ctx.caster();
        Vec3 at = e.position();
        float p = ctx.power();
        // Fall distance is reset before damage, so vanilla fall damage does not add to the 45.
        e.resetFallDistance();
        Hits.noFrames(e);
        ctx.damage(e, 45);
        // Explosion strength is capped at 10 whatever the power.
        Oomph.explode(c, at, Math.min(10f, 3.5f * p), false);
        Oomph.crater(level, at.add(0, -0.5, 0), 3 + 1.8 * p, 2.5 + p);
        Oomph.debris(level, at, 5 + 2 * p, 24, 0.7, 0.9);
        Fx.impact(level, at.add(0, 0.3, 0), Fx.UP, GOLD, 2f);
        Fx.cracks(level, Fx.dust(BROWN, 1.5f), at.add(0, 0.1, 0), 8 * p, 10);
        Fx.dustWave(level, at, 7 * p, 16);
        Oomph.groundKick(level, at, GOLD, 3f);
        Sfx.play(level, at, Oomph.THUD, 2f, 0.7f);
        Stun.apply(e, 10);
        Scheduler.later(8, () -> Oomph.settle(level, at, 2.5f));
    }

    /**
     * the highest collision-free point straight above {@code e}, starting {@code height} blocks up and
     * stepping down, no lower than 4 blocks; null if there is none.
     */
    @Nullable
    private static Vec3 skyPoint(ServerLevel level, Entity e, int height) {
        // 2-block steps down
        for (int h = height; h >= 4; h -= 2) {
            // Tests the entity's own box shifted up, so the spot fits its full size.
            if (level.noCollision(e, e.getBoundingBox().move(0, h, 0)))
                return e.position().add(0, h, 0);
        }
        return null;
    }

    // ---------- Rhythm (passive) ----------

    private static float rhythm(LivingEntity victim, SorcererData d, DamageSource source, float amount) {
        // Only melee from a mob counts. Projectiles and player hits fail the direct-entity check.
        if (!(source.getEntity() instanceof Mob attacker) || source.getDirectEntity() != attacker) return amount;
        if (!Passive.ready(victim, "boogie_rhythm")) return amount;
        if (!(victim.level() instanceof ServerLevel level)) return amount;
        if (attacker.distanceTo(victim) > 6 || !LoreRules.swappable(attacker)) return amount;
        // The chance grows from 20% to 35% with d. A roll above it leaves the cooldown untouched.
        if (victim.getRandom().nextFloat() > Passive.grow(d, 0.20f, 0.35f)) return amount;
        Passive.cooldown(victim, "boogie_rhythm",
                java.lang.Math.round(Passive.grow(d, 120f, 80f)));
        Vec3 look = attacker.position().subtract(victim.position()).normalize();
        Vec3 at = hands(victim, look);
        Sfx.play(level, at, CLAP, 0.8f, 1.05f);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(GOLD)
                .size(0.05f, 0.7f).life(7).easeOut().flash().build(), at, Vec3.ZERO);
        Fx.sparks(level, at, Vec3.ZERO, GOLD, 3, 0.25f, 1f);
        // the swap snaps into place a tick after the clap
        Scheduler.later(1, () -> {
            // The swap waits a tick. Damage is still returned unchanged, so the hit lands in full.
            if (!victim.isAlive() || !attacker.isAlive()) return;
            swapPair(level, victim, attacker);
            Feel.stagger(attacker, 10);
        });
        Passive.trace(victim, "rhythm swaps with " + attacker.getName().getString());
        return amount;
    }

    private static Supplier<SoundEvent> v(SoundEvent e) {
        return () -> e;
    }

    private static Supplier<SoundEvent> v(Holder<SoundEvent> e) {
        return e::value;
    }

    private static Sfx.Layer l(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
        return new Sfx.Layer(s, volume, pitch, 0.03f, delay);
    }

    // layered clap, swap and fizzle sounds
    static final Sfx.Cue CLAP = Sfx.cue("boogie_clap", Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 1.1f, 0.8f), Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 1.7f), Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5f, 1.9f), Sfx.layer(SoundEvents.NOTE_BLOCK_SNARE, 1.1f, 1.25f), Sfx.layer(SoundEvents.NOTE_BLOCK_SNARE, 0.3f, 1.25f, 3));
    static final Sfx.Cue CLAP_BIG = Sfx.cue("boogie_clap_big", Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 1.4f, 0.6f), Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 1.4f, 1.2f), Sfx.layer(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.6f, 1.2f), Sfx.layer(SoundEvents.NOTE_BLOCK_SNARE, 1.5f, 0.9f), Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1f, 1.2f), Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 1.8f, 1), Sfx.layer(SoundEvents.NOTE_BLOCK_SNARE, 0.5f, 0.9f, 4), Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.35f, 1f, 3));
    static final Sfx.Cue SWAP = Sfx.cue("boogie_swap", Sfx.layer(SoundEvents.ENDERMAN_TELEPORT, 0.6f, 1.6f), Sfx.layer(SoundEvents.CHORUS_FRUIT_TELEPORT, 0.4f, 1.5f), Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.35f, 1.9f));
    static final Sfx.Cue FIZZLE = Sfx.cue("boogie_fizzle", Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.6f), Sfx.layer(SoundEvents.PLAYER_ATTACK_WEAK, 0.5f, 0.6f), Sfx.layer(SoundEvents.DISPENSER_FAIL, 0.5f, 0.7f));
}
