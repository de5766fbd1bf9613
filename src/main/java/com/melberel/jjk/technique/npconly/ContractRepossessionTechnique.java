/*
 * Registers a technique with five tap moves. Each move's onCast points at a static handler that
 * takes a MoveContext. Most handlers only begin work on the cast tick and schedule the rest
 * through Scheduler.later or Scheduler.repeat, so each delayed step re-checks that the entities it
 * uses are still alive. The shared burn effect marks each object appearing, and crumble ends the
 * car and truck props once their scheduled time is up. Gasoline stores an absolute expiry tick in
 * the target's persistent data, and the delayed lighter step reads it back to pick the blaze size.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Burn a receipt and the thing it bought appears -- but really, for a moment. */
public class ContractRepossessionTechnique extends CursedTechnique {

    /**
     * PAPER is also the colour of the paper dust in every move's effects, and of the truck impact
     * burst.
     */
    public static final int PAPER = 0xF2EEDC;
    public static final int INK = 0x3A3A44;

    /**
     * BURN is the colour a burning receipt's flash fades to and the colour of the gasoline
     * explosion; STEEL tints the knives and their sparks.
     */
    static final int BURN = 0xFFB050;
    static final int STEEL = 0xDCE2EA;

    /** Persistent-data key marking a target soaked in re-created gasoline. */
    static final String SOAKED = "jjk_rp_soaked";

    /**
     * Each move sets its unlock grade, cost and cooldown here. The damage values listed match the
     * base numbers the handlers multiply by ctx.power() themselves (4, 18, 20, 22).
     */
    public ContractRepossessionTechnique() {
        super("contract_repossession", "Contract Re-creation");
        description("Burn a receipt to re-create what it paid for: kitchen knives, gasoline, cars dropped "
                + "from the sky, trucks, a night at a five-star inn.");
        colors(PAPER, INK);
        weight(1);

        // Has no needsTarget, so knives must cope with a missing target and falls back to an aim
        // point 24 blocks out.
        addMove(Move.tap("receipt_storm", "Kitchen Knives")
                .desc("A fan of receipts flicked at the target burns into kitchen knives in mid-air")
                .unlock(Grade.GRADE_4).cost(10f).cooldownSeconds(2f).damage(4f, "x4").anim("rp_receipts")
                .onCast(ContractRepossessionTechnique::knives));
        // The 160 range matches the ctx.target(160) lookup in carDrop.
        addMove(Move.tap("car_drop", "Car Drop")
                .desc("Re-create a car right above the target and drop it (three of them from Grade 2)")
                .unlock(Grade.GRADE_3).cost(35f).cooldownSeconds(8f).needsTarget(160).damage(18f)
                .anim("rp_car_drop").onCast(ContractRepossessionTechnique::carDrop));
        // The 24 range matches the ctx.target(24) lookup in gasoline.
        addMove(Move.tap("gas_tank", "Gasoline")
                .desc("Drench the target in re-created gasoline, then flick a lighter's receipt at it")
                .unlock(Grade.GRADE_2).cost(45f).cooldownSeconds(12f).needsTarget(24).damage(20f)
                .anim("rp_gas_tank").onCast(ContractRepossessionTechnique::gasoline));
        // Has no needsTarget, so trucks falls back to a loaded aim point when nothing is targeted.
        addMove(Move.tap("truck_rush", "Truck Rush")
                .desc("Two box trucks re-created at full speed, barrelling straight through the target")
                .unlock(Grade.GRADE_2).cost(50f).cooldownSeconds(14f).damage(22f, "x2").anim("rp_truck")
                .onCast(ContractRepossessionTechnique::trucks));
        addMove(Move.tap("inn_stay", "Five-Star Inn")
                .desc("Burn the receipt for a three-day stay at a five-star inn: you come out of it rested - "
                        + "healed and shaken free of ailments")
                .unlock(Grade.GRADE_2).cost(60f).cooldownSeconds(45f).anim("rp_inn")
                .onCast(ContractRepossessionTechnique::inn));
    }

    // ---------- shared style ----------

    /** One receipt burning into its contract: a paper flash, smoke ash, a tiny guttering flame. */
    static void burn(ServerLevel level, Vec3 at, float s) {
        // Every size, count and volume scales with s, so one helper serves both a knife (0.6) and
        // a car (2).
        Fx.one(level, Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(BURN)
                .size(0.15f * s, 0.5f * s).life(6).easeOut().flash().build(), at, Vec3.ZERO);
        // Counts are truncated by the int cast. At s = 0.6 this spawns 4 dust (4.8), 2 flames
        // (2.4) and 3 ash (3.6).
        Fx.burst(level, Fx.dust(PAPER, 0.9f * s), at, (int) (8 * s), 0.12f);
        Fx.spawn(level, ParticleTypes.SMALL_FLAME, at, (int) (4 * s), 0.12 * s, 0.01);
        Fx.spawn(level, ParticleTypes.ASH, at, (int) (6 * s), 0.25 * s, 0.01);
        Fx.sound(level, at, SoundEvents.FIRECHARGE_USE, 0.5f * s, 1.6f);
    }

    /** A re-created object vanishing once the contract runs out: it crumbles to ash and paper. */
    static void crumble(ServerLevel level, DomainProp p, double size) {
        // Skips props that are already gone, so no ash shows up at an empty spot and discard is
        // not called a second time.
        if (p.isRemoved()) {
            return;
        }
        // Centres the effects at half the prop's scaled height, so bigger props crumble from
        // higher up.
        Vec3 c = p.position().add(0, p.kind.height * p.scale() * 0.5, 0);
        Fx.spawn(level, ParticleTypes.ASH, c, 40, size, 0.02);
        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, c, 12, size * 0.6, 0.02);
        Fx.burst(level, Fx.dust(PAPER, 1.4f), c, 30, 0.2f);
        Fx.sound(level, c, SoundEvents.BOOK_PAGE_TURN, 1.4f, 0.6f);
        p.discard();
    }

    // ---------- moves ----------

    /** Four kitchen knives, solid off the receipt: each takes a couple of beats to materialise, then flies. */
    private static void knives(MoveContext ctx) {
        var me = ctx.caster();
        // The target may be null. Then the knives fly at a point instead of homing on a body.
        var t = ctx.target(24);
        float dmg = 4f * ctx.power();
        // Aims at 60% of the target's bounding-box height. The aim point is fixed here, so knives
        // launched later do not follow a moving target.
        Vec3 aim = t != null ? t.position().add(0, t.getBbHeight() * 0.6, 0) : ctx.aimPoint(24);
        Vec3 look = ctx.look();
        // The cross product with UP is near zero when looking straight up or down. The x axis
        // stands in so that normalize is never called on a zero vector.
        Vec3 side = look.cross(Fx.UP).lengthSqr() > 1e-4 ? look.cross(Fx.UP).normalize() : new Vec3(1, 0, 0);
        FxOptions glint = Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(STEEL)
                .size(0.18f, 0.05f).life(3).build();
        // The offsets (i - 1.5) * 0.35 give -0.525, -0.175, 0.175 and 0.525, and the knives launch
        // one per tick on ticks 1 to 4.
        for (int i = 0; i < 4; i++) {
            double off = (i - 1.5) * 0.35;
            Scheduler.later(1 + i, () -> {
                // Each knife runs later, so a caster who died in the meantime throws nothing.
                if (!me.isAlive()) {
                    return;
                }
                var level = (ServerLevel) me.level();
                Vec3 from = Aim.hand(me, true).add(side.scale(off));
                Fx.burst(level, Fx.dust(PAPER, 1f), from, 4, 0.05f);
                // Each knife aims at the target point shifted by half its own launch offset, so
                // the fan narrows toward the target. Speed is 1.6 blocks per tick.
                Vec3 v = aim.add(side.scale(off * 0.5)).subtract(from).normalize().scale(1.6);
                TechniqueProjectile.spawn(me, TechniqueProjectile.Visual.NONE, STEEL, 0.25f, from, v, 30,
                        new TechniqueProjectile.Behavior() {
                            @Override
                            public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                                // Tick 2 marks the switch from paper dust to steel sparks, and the
                                // burn flash lands on that same tick.
                                if (p.tickCount == 2) {
                                    // Fully materialised out of the last of the paper.
                                    burn(lvl, p.position(), 0.6f);
                                }
                                if (p.tickCount < 2) {
                                    Fx.one(lvl, Fx.dust(PAPER, 0.8f), p.position(), Vec3.ZERO);
                                } else {
                                    Fx.one(lvl, Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(STEEL)
                                                    .size(0.22f, 0.06f).life(3).along(p.getDeltaMovement()).build(),
                                            p.position(), Vec3.ZERO);
                                }
                            }

                            @Override
                            public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity hit) {
                                Hits.noFrames(hit);
                                // Uses the damage worked out at cast time, so power changes during
                                // the four-tick stagger do not apply.
                                Aim.technique(me, hit, dmg);
                                Fx.spawn(lvl, Fx.blood(0.8f), p.position(), 4, 0.1, 0.03);
                                Fx.one(lvl, glint, p.position(), Vec3.ZERO);
                                Fx.sound(lvl, p.position(), SoundEvents.TRIDENT_HIT, 0.7f, 1.6f);
                                return true;
                            }

                            @Override
                            public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult hit) {
                                Fx.sparks(lvl, hit.getLocation(), p.getDeltaMovement().reverse(), STEEL, 4, 0.2f, 0.5f);
                                Fx.sound(lvl, hit.getLocation(), SoundEvents.TRIDENT_HIT_GROUND, 0.6f, 1.6f);
                                return true;
                            }
                        });
                Fx.sound(level, from, SoundEvents.BOOK_PAGE_TURN, 0.9f, 1.8f);
            });
        }
    }

    /** A car (three, from Grade 2) is re-created high above the target and dropped onto it. */
    private static void carDrop(MoveContext ctx) {
        var t = ctx.target(160);
        if (t == null) {
            return;
        }
        var level = ctx.level();
        // Casters of Grade 2 or higher drop three cars; everyone else drops one.
        int cars = ctx.data().grade().atLeast(Grade.GRADE_2) ? 3 : 1;
        Vec3 base = t.position();
        for (int k = 0; k < cars; k++) {
            // Car 0 lands on the target. Car 1 lands at offset (+2.6, +1.2) and car 2 at (-2.6,
            // -1.4).
            Vec3 at = k == 0 ? base : base.add(k == 1 ? 2.6 : -2.6, 0, k == 1 ? 1.2 : -1.4);
            // The cars start 0, 6 and 12 ticks after the cast.
            int delay = k * 6;
            // snapToTarget and the power scaling are worked out when each scheduled task runs, not
            // when the cast starts.
            Scheduler.later(delay, () -> dropCar(ctx, level, snapToTarget(at, t, delay), at, 18f * ctx.power()));
        }
    }

    /** Follow the target down if it hasn't moved off the spot - you're aiming at it, not the air. */
    private static Vec3 snapToTarget(Vec3 at, LivingEntity t, int delay) {
        // Only the delay-0 car follows the target, and only if the target is alive and still
        // within 3 blocks of the spot picked at cast.
        return delay == 0 && t.isAlive() && t.position().distanceTo(at) < 3 ? t.position() : at;
    }

    /**
     * Drops one car from 14 blocks up. Damage lands when the glide ends, and the car crumbles 50
     * ticks after that.
     */
    private static void dropCar(MoveContext ctx, ServerLevel level, Vec3 ground, Vec3 aimed, float dmg) {
        Vec3 top = ground.add(0, 14, 0);
        burn(level, top, 2f);
        // The shadow on the ground it falls onto.
        Fx.one(level, Fx.particle(FxKind.RING).color(0x302A2A).size(2.2f, 1.4f).life(12).flat(Fx.UP)
                        .easeIn().build(),
                ground.add(0, 0.08, 0), Vec3.ZERO);
        // Random yaw from 0 to 360 degrees at scale 1.
        DomainProp car = SetPieces.spawn(level, PropKind.CAR, top,
                level.getRandom().nextFloat() * 360f, 1f, 70);
        // Variant is 0, 1 or 2, and tilt falls between -15 and 15 degrees while the car falls.
        car.setVariant(level.getRandom().nextInt(3));
        car.setTilt((level.getRandom().nextFloat() - 0.5f) * 30);
        // The 12-tick glide matches the 12-tick delay below, so the hit and landing effects fire
        // as the car arrives.
        car.glideTo(ground, 12, DomainProp.Ease.IN);
        Fx.sound(level, ground, SoundEvents.ELYTRA_FLYING, 0.8f, 1.6f);
        Scheduler.later(12, () -> {
            // Hits everything within 2.8 blocks of a point 0.8 above the landing spot, passing the
            // caster to Aim.around. Each hit also gets a 12-tick stun.
            for (var e : Aim.around(level, ground.add(0, 0.8, 0), 2.8, ctx.caster())) {
                Hits.noFrames(e);
                Aim.technique(ctx.caster(), e, dmg);
                Stun.apply(e, 12);
            }
            // Levels the car on landing so it rests on its tyres.
            car.setTilt(0);
            // Landing on the tyres: glass and paint and a dent.
            Fx.chunkBurst(level, ground.add(0, 0.5, 0), Fx.UP, 20, 0.5f);
            Fx.dustWave(level, ground, 4.0, 12);
            Fx.spawn(level, ParticleTypes.CRIT, ground.add(0, 1, 0), 20, 1.5, 0.3);
            // The crater only forms when Aim.canGrief allows it. The effects play either way.
            if (Aim.canGrief(level)) {
                Destruction.crater(level, ground, 2.0, 1.0);
            }
            Fx.shakeNear(level, ground, 16, 6);
            Fx.sound(level, ground, SoundEvents.ANVIL_LAND, 1.8f, 0.5f);
            Fx.sound(level, ground, SoundEvents.GLASS_BREAK, 1.6f, 0.8f);
            Fx.sound(level, ground, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.3f);
            // The car crumbles 50 ticks after landing, 62 ticks after it appears. If the prop is
            // already removed, crumble does nothing.
            Scheduler.later(50, () -> crumble(level, car, 1.8));
        });
    }

    /**
     * Drench the target in re-created gasoline, then flick a lighter's receipt at it. A target still
     * soaked when the lighter lands burns in a wider, longer blaze.
     */
    private static void gasoline(MoveContext ctx) {
        var t = ctx.target(24);
        if (t == null) {
            return;
        }
        var level = ctx.level();
        var me = ctx.caster();
        float dmg = 20f * ctx.power();
        // The receipt burns 1.4 blocks above the target's head, just above where the fuel
        // particles fall from.
        Vec3 over = t.position().add(0, t.getBbHeight() + 1.4, 0);
        burn(level, over, 1.2f);
        FxOptions fuel = Fx.particle(FxKind.MOTE).color(0x5A4A1A).to(0x2A2210).size(0.09f, 0.05f).life(16)
                .gravity(0.6f).lit().build();
        // Runs 12 times and stops early once the target dies, because returning false ends the
        // repeat.
        Scheduler.repeat(12, i -> {
            if (!t.isAlive()) {
                return false;
            }
            Fx.spawn(level, fuel, t.position().add(0, t.getBbHeight() + 1.2, 0), 8, 0.35, 0.02);
            Fx.spawn(level, ParticleTypes.DRIPPING_HONEY, t.position().add(0, t.getBbHeight(), 0), 2, 0.3, 0);
            // The pouring sound plays only on iterations divisible by 4, so it does not stack
            // every tick.
            if (i % 4 == 0) {
                Fx.sound(level, t.position(), SoundEvents.BUCKET_EMPTY, 0.8f, 0.7f);
            }
            return true;
        });
        // The dousing holds for ~8 seconds: anything set alight then is meant to burn.
        t.getPersistentData().putLong(SOAKED, level.getGameTime() + 160);
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, true));
        Scheduler.later(18, () -> {
            // Both the caster and the target must still be alive, since the lighter flies from the
            // caster's hand to the target.
            if (!t.isAlive() || !me.isAlive()) {
                return;
            }
            Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
            Fx.line(level, Fx.dust(PAPER, 0.7f), Aim.hand(me, true), at, 3, 0f);
            burn(level, at, 1.0f);
            // A missing key reads as 0, so a target that was never soaked counts as dry.
            boolean soaked = level.getGameTime() <= t.getPersistentData().getLongOr(SOAKED, 0L);
            // Soaked means a 4.0 radius and 7 seconds of fire, otherwise 2.5 and 3 seconds. The
            // target takes full damage and anyone else in range takes half.
            for (var e : Aim.around(level, at, soaked ? 4.0 : 2.5, me)) {
                Hits.noFrames(e);
                Aim.technique(me, e, e == t ? dmg : dmg * 0.5f);
                e.igniteForSeconds(soaked ? 7f : 3f);
            }
            // Clearing the mark uses up the soak, so a second lighter within the 160-tick window
            // gets the small blaze.
            t.getPersistentData().remove(SOAKED);
            Fx.explosion(level, at, BURN, soaked ? 1.4f : 0.8f);
            Fx.spawn(level, ParticleTypes.FLAME, at, 40, 1.2, 0.08);
            Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at.add(0, 1, 0), 14, 1.0, 0.04);
            Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 0.9f);
            Fx.sound(level, at, SoundEvents.FIRECHARGE_USE, 1.4f, 0.6f);
            if (Aim.canGrief(level)) {
                // Sets blocks alight only when Aim.canGrief allows it, around the target's feet
                // rather than the blast centre.
                Destruction.ignite(level, t.position(), 2.0, 0.5f);
            }
        });
    }

    /** Two box trucks re-created side by side, a few ticks apart, barrelling down a lane through the target. */
    private static void trucks(MoveContext ctx) {
        var t = ctx.target(160);
        var me = ctx.caster();
        var level = ctx.level();
        // With no target, the lane ends at a loaded point along the aim 40 blocks out.
        Vec3 target = t != null ? t.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(40));
        Vec3 flat = target.subtract(me.position()).horizontal();
        // If the target is almost straight above or below the caster, the horizontal offset is
        // near zero, so the look direction sets the lane instead.
        Vec3 dir = flat.lengthSqr() < 1e-4 ? ctx.look().horizontal().normalize() : flat.normalize();
        // The unit vector perpendicular to dir in the horizontal plane, used to place the two
        // lanes either side.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        float dmg = 22f * ctx.power();
        // Created once per cast and captured by both trucks' tick loops, so hit records outlive
        // each truck.
        Set<Integer> hit = new HashSet<>();
        for (int k = 0; k < 2; k++) {
            // Lanes sit 1.4 blocks either side of the centre line.
            Vec3 lane = side.scale(k == 0 ? 1.4 : -1.4);
            // Trucks start 2 blocks ahead of the caster and end 10 blocks past the target, so they
            // drive through it instead of stopping on it. Both points are snapped to the ground.
            Vec3 start = ground(level, me.position().add(dir.scale(2.0)).add(lane));
            Vec3 end = ground(level, target.add(dir.scale(10.0)).add(lane));
            // The second truck starts 5 ticks after the first.
            Scheduler.later(k * 5, () -> {
                burn(level, start.add(0, 1.4, 0), 2f);
                DomainProp truck = SetPieces.spawn(level, PropKind.TRUCK, start, SetPieces.yawAlong(dir), 1f, 60);
                Fx.sound(level, start, SoundEvents.RAVAGER_ROAR, 1.2f, 0.5f);
                Fx.sound(level, start, SoundEvents.MINECART_RIDING, 1.6f, 0.6f);
                // About 1.6 blocks per tick with a floor of 8 ticks. For example, a 24-block run
                // takes 15 ticks.
                int ticks = (int) Math.max(8, start.distanceTo(end) / 1.6);
                truck.glideTo(end, ticks, DomainProp.Ease.IN);
                // Runs for as many ticks as the glide and checks for hits each tick. It stops if
                // the prop is removed.
                Scheduler.repeat(ticks, i -> {
                    if (truck.isRemoved()) {
                        return false;
                    }
                    Vec3 p = truck.position();
                    if (i % 2 == 0) {
                        Fx.spawn(level, ParticleTypes.CLOUD, p.add(0, 0.2, 0), 3, 0.8, 0.02);
                    }
                    for (var e : Aim.around(level, p.add(0, 0.8, 0), 3.0, me)) {
                        // Each truck hits a given entity once.
                        if (!hit.add(e.getId() * 2 + (lane.x > 0 ? 1 : 0))) {
                            continue;
                        }
                        Hits.noFrames(e);
                        Aim.technique(me, e, dmg);
                        // Knocks away from a point 2 blocks behind the truck, so victims are
                        // thrown along its path.
                        Aim.knockFrom(e, p.subtract(dir.scale(2)), 2.4, 0.7);
                        Fx.impact(level, e.position().add(0, 1, 0), PAPER, 1.2f);
                        Fx.sound(level, e.position(), SoundEvents.ANVIL_LAND, 1.2f, 0.7f);
                    }
                    return true;
                });
                // The truck crumbles 10 ticks after its glide should have finished.
                Scheduler.later(ticks + 10, () -> crumble(level, truck, 2.2));
            });
        }
    }

    /** Snaps a point onto the surface below it; if none is found, the point stays where it is. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        // The search starts 4 blocks above the point, so a point slightly underground still finds
        // the surface above it.
        BlockPos top = Destruction.surface(level, BlockPos.containing(at.x, at.y + 4, at.z), 12);
        // Returns the spot one block above the found surface block, at the original x and z.
        return top == null ? at : new Vec3(at.x, top.getY() + 1, at.z);
    }

    /** A paid-for stay at a five-star inn: rest, repair, and the usual ailments washed away. */
    private static void inn(MoveContext ctx) {
        var me = ctx.caster();
        var level = ctx.level();
        Vec3 c = me.position().add(0, me.getBbHeight() * 0.6, 0);
        burn(level, Aim.hand(me, true), 1.4f);
        // Restores 40% of max health, for example 8 of 20.
        me.heal(me.getMaxHealth() * 0.4f);
        // Shake off the common ailments.
        me.removeEffect(MobEffects.POISON);
        me.removeEffect(MobEffects.WITHER);
        me.removeEffect(MobEffects.SLOWNESS);
        me.removeEffect(MobEffects.WEAKNESS);
        me.removeEffect(MobEffects.MINING_FATIGUE);
        // Fire is put out along with the removed effects.
        me.clearFire();
        // Regeneration II for 100 ticks continues healing after the instant heal.
        me.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, false, true));
        Fx.spawn(level, ParticleTypes.CLOUD, c, 24, 0.6, 0.03);
        Fx.spawn(level, ParticleTypes.CHERRY_LEAVES, c.add(0, 0.8, 0), 18, 0.8, 0.01);
        Fx.glow(level, c, 0xFFD8A0, 1.2f, 16);
        Fx.sound(level, c, SoundEvents.BREWING_STAND_BREW, 1.0f, 0.8f);
        Fx.sound(level, c, SoundEvents.PLAYER_LEVELUP, 0.5f, 1.4f);
    }
}
