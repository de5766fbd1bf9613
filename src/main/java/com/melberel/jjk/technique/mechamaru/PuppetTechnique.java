/*
 * Builds the six moves of a cursed technique and runs their effects on the server. The constructor
 * chains Move builders and wires each whileCharging or onCast lambda to a static method below.
 * Both cannons end in the seven-argument beam, which clips against blocks unless digging, lets
 * InfinityHold pull the end closer, draws the beam, hurts entities near the segment, and then
 * either erases a tube or plays an impact. Rockets and Pigeon Viola queue projectile spawns
 * through Scheduler, and each projectile steers toward a target chosen once at cast time. Boost
 * pushes the caster and queues per-tick thruster particles, while the sword cut resolves at once.
 */
package com.melberel.jjk.technique.mechamaru;

import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.technique.npconly.SetPieces;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Ultimate Mechamaru arsenal.
 *
 *  - Ultra Cannon: charge a beam in the palm and fire it in a straight line;
 *    walls stop it.
 *  - Rocket Volley: four missiles launch off the shoulders and home in on
 *    the target.
 *  - Pigeon Viola: five cursed-energy bullets form around the body and chase
 *    the target.
 *  - Boost On: elbow thrusters launch you and you glide down.
 *  - Sword Option: a wide cut in front of you.
 *  - Albatross/Ultimate Cannon: a charged beam from the mouth that erases
 *    everything along its path.
 */
public class PuppetTechnique extends CursedTechnique {

    /**
     * Each addMove call registers a move built from its name, unlock grade, cost, cooldown,
     * animations and handlers; the damage figures given here are display values, and the handlers
     * compute the real damage.
     */
    public PuppetTechnique() {
        super("puppet_manipulation", "Puppet Manipulation");
        description("Fight through Ultimate Mechamaru: beams, homing rockets, elbow thrusters, a forearm blade and the Ultra Cannon from the mouth.");
        colors(STEEL, ORANGE);
        weight(5);

        // Charge scales the shot: width is 0.35 + 0.4 * charge and damage is 8 + 10 * charge, so a
        // charge of 0.5 gives width 0.55 and damage 13. It passes dig = false, so walls stop the
        // beam and it uses the cyan colour.
        addMove(Move.charge("beam", "Ultra Cannon")
                .desc("Charge a beam in the palm and fire it in a straight line - it burns through everything in its path")
                .unlock(Grade.GRADE_4)
                .cost(22).cooldownSeconds(3).damage(18, "max")
                .charge(14, 32)
                .chargeAnim("mm_beam_charge").anim("mm_beam")
                .whileCharging(c -> {
                    // Particles gather at the casting hand, which is also where the beam's short
                    // overload fires from.
                    Fx.gather(c.level(), c.hand(true), CYAN, 0.8, 3, 5);
                })
                .onCast(c -> beam(c, 0.35f + 0.4f * c.charge(),
                        22, 8.0f + 10.0f * c.charge(), false)));

        addMove(Move.tap("rockets", "Rocket Volley")
                .desc("Four steel rockets arc up off the shoulders and home in on your target")
                .unlock(Grade.GRADE_3)
                .cost(30).cooldownSeconds(6).damage(7, "x4").anim("mm_rockets")
                .onCast(PuppetTechnique::rockets));

        addMove(Move.tap("pigeon_viola", "Pigeon Viola")
                .desc("Five condensed cores of cursed energy light up around your body and fire as bullets that chase the target a long way")
                .unlock(Grade.GRADE_2)
                .cost(45).cooldownSeconds(7.5f).damage(9, "x5").anim("mm_viola")
                .onCast(PuppetTechnique::pigeonViola));

        addMove(Move.tap("boosters", "Boost On")
                .desc("Fire the thrusters: launch the way you're looking and glide down for a few seconds")
                .unlock(Grade.GRADE_3)
                .cost(18).cooldownSeconds(4).anim("mm_boosters")
                .onCast(PuppetTechnique::boosters));

        addMove(Move.tap("sword_arm", "Sword Option")
                .desc("A blade unfolds from the forearm: a wide sweeping cut in front of you")
                .unlock(Grade.GRADE_2)
                .cost(20).cooldownSeconds(3).damage(10).anim("mm_sword")
                .onCast(PuppetTechnique::swordArm));

        // Fires from the mouth with dig = true: range 48, width 1.4 + 1.2 * charge and damage 40 +
        // 40 * charge, which reaches the listed 80 at a charge of 1.
        addMove(Move.charge("ultimate_cannon", "Ultimate Cannon")
                .desc("Mode: Albatross - a barrel opens in your mouth and years of stored cursed energy pour out of it in one enormous beam")
                .unlock(Grade.GRADE_1)
                .cost(200).cooldownSeconds(36).damage(80, "max")
                .charge(30, 60)
                .slowWhileCharging(0.90f)
                .chargeAnim("mm_cannon_charge").anim("mm_cannon")
                .whileCharging(c -> {
                    // The gather point sits 0.6 ahead of the mouth, and its radius grows from 0.6
                    // as charge rises.
                    Fx.gather(c.level(), mouth(c).add(c.look().scale(0.6)), ORANGE, 1.8 * c.charge() + 0.6, 6, 6);
                    // The hum plays every tenth tick, and its pitch climbs with charge.
                    if (c.ticks() % 10 == 0) c.sound(SoundEvents.BEACON_AMBIENT, 1.2f, 0.6f + c.charge());
                })
                .onCast(c -> beam(c, mouth(c), 1.4f + 1.2f * c.charge(), 48, 40.0f + 40.0f * c.charge(), true, ORANGE)));
    }

    // ----- Ultra Cannon / Ultimate Cannon -----------------------------------

    static void beam(MoveContext ctx, float width, double range, float dmg, boolean dig) {
        // Picks the colour from dig: orange for the digging cannon, cyan otherwise.
        beam(ctx, width, range, dmg, dig, dig ? ORANGE : CYAN);
    }

    public static void beam(MoveContext ctx, float width, double range, float dmg, boolean dig, int color) {
        // Fires from the caster's hand; Ultimate Cannon skips this overload so it can pass the
        // mouth point.
        beam(ctx, ctx.hand(true), width, range, dmg, dig, color);
    }

    /**
     * Packed 0xRRGGBB colours handed to the Fx calls and to InfinityHold.
     */
    public static final int STEEL = 0x8A9AA8;
    public static final int ORANGE = 0xFF6A3A;
    public static final int CYAN = 0x6FE8FF;

    static Vec3 mouth(MoveContext ctx) {
        // Drops 0.22 below the eye, scaled by the caster's size so resized casters keep the same
        // proportions, then moves 0.35 forward along the look.
        return ctx.eye().add(0, -0.22 * ctx.caster().getScale(), 0).add(ctx.look().scale(0.35));
    }

    static void beam(MoveContext ctx, Vec3 from, float width, double range, float dmg, boolean dig, int color) {
        ServerLevel level = ctx.level();
        Vec3 dir = ctx.look();
        // The endpoint at full range; the digging beam uses it as is.
        Vec3 to = from.add(dir.scale(range));
        // Walls stop the beam unless it's the break-anything Ultimate Cannon.
        var hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, ctx.caster()));
        // A digging beam ignores the block clip and runs the full range; any other beam ends where
        // the clip hit.
        Vec3 end = dig ? to : hit.getLocation();
        // InfinityHold may return a nearer end. Drawing, hit tests and erasure all use this value,
        // so a stopped beam hurts and digs nothing past that point.
        end = InfinityHold.stopBeam(ctx.caster(), from, end, color, dmg);
        // A coloured outer beam is drawn with a white core at 40% of its width; the digging
        // version lasts 20 rather than 10.
        Fx.beam(level, from, end, color, width, dig ? 20 : 10);
        Fx.beam(level, from, end, 0xFFFFFF, width * 0.4f, dig ? 20 : 10);

        double len = end.distanceTo(from);
        // The search sphere is centred on the middle of the segment with a radius of half its
        // length plus 2, so it covers the whole beam with some margin.
        for (LivingEntity e : Aim.around(level, from.add(dir.scale(len / 2)), len / 2 + 2, ctx.caster())) {
            Vec3 c = e.position().add(0, e.getBbHeight() / 2, 0);
            // t is the projection of the body centre onto the beam direction, meaning how far
            // along the beam the entity stands.
            double t = c.subtract(from).dot(dir);
            // Skips entities behind the muzzle or past the end.
            if (t < 0 || t > len) continue;
            // Hits when the gap from the beam line is within width plus the entity's width. With
            // width 0.75 and a 0.6-wide mob, any gap up to 1.35 counts.
            if (c.distanceTo(from.add(dir.scale(t))) > width + e.getBbWidth()) continue;
            ctx.damage(e, dmg);
            Aim.knockFrom(e, from, dig ? 1.8 : 0.6, 0.2);
        }
        if (dig) {
            // Erasure starts 2 blocks out from the muzzle, so blocks right at the caster survive,
            // and its radius is 1.4 times the beam width.
            Destruction.eraseTube(level, from.add(dir.scale(2)), end, width * 1.4);
            ctx.shake(14);
            ctx.sound(SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.5f);
            ctx.sound(SoundEvents.WARDEN_SONIC_BOOM, 1.6f, 0.7f);
        } else {
            Fx.impact(level, end, color, 0.8f);
            ctx.sound(SoundEvents.GUARDIAN_ATTACK, 1.0f, 1.8f);
        }
    }

    // ----- Rockets ----------------------------------------------------------

    private static void rockets(MoveContext ctx) {
        // The target is fetched once within range 40. If none is found, the rockets keep flying
        // along their launch velocity.
        LivingEntity target = ctx.target(40);
        for (int i = 0; i < 4; i++) {
            final int n = i;
            // The four launches are spaced 3 ticks apart, at 0, 3, 6 and 9.
            Scheduler.later(i * 3, () -> {
                // A caster who dies before a delayed launch fires nothing.
                if (!ctx.caster().isAlive()) return;
                // Crossing the look with up gives a sideways vector, so even-numbered rockets
                // leave the right shoulder and odd ones the left, 0.6 out.
                Vec3 side = ctx.look().cross(Fx.UP).normalize().scale(n % 2 == 0 ? 0.6 : -0.6);
                Vec3 from = ctx.caster().position().add(0, ctx.caster().getBbHeight() * 0.9, 0).add(side);
                // Pop up, then head for the target.
                Vec3 v = ctx.look().add(0, 0.35, 0).add(side.scale(0.5)).normalize().scale(0.9);
                // The missile prop is only a visual. onTick keeps it behind the projectile, and
                // boom or onExpire discards it.
                DomainProp body = SetPieces.spawn(ctx.level(), PropKind.MISSILE, from, 0, 0.8f, 90);
                SetPieces.pointAlong(body, v);
                TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.NONE, ORANGE, 0.3f, from, v, 80,
                        new TechniqueProjectile.Behavior() {
                    // Shared by both hit handlers: it deals 7 to each living entity within 2.5
                    // except the caster, knocks them back, plays the effects and removes the prop.
                    void boom(ServerLevel level, Vec3 at) {
                        for (LivingEntity e : Aim.around(level, at, 2.5, ctx.caster())) {
                            ctx.damage(e, 7.0f);
                            Aim.knockFrom(e, at, 0.6, 0.3);
                        }
                        Fx.explosion(level, at, ORANGE, 0.9f);
                        Fx.debris(level, at, Fx.UP, 0x5A5E66, 8, 0.4f);
                        Fx.shakeNear(level, at, 10, 4);
                        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at, 6, 0.4, 0.02);
                        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 1.3f);
                        body.discard();
                    }
                    @Override public void onTick(TechniqueProjectile p, ServerLevel level) {
                        Vec3 vel = p.getDeltaMovement();
                        // Exhaust is placed 0.5 behind the projectile along its current velocity.
                        Vec3 tail = p.position().subtract(vel.normalize().scale(0.5));
                        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFF0C0).to(ORANGE).size(0.32f, 0.05f).life(4).build(), tail, Vec3.ZERO);
                        Fx.cone(level, ParticleTypes.FLAME, tail, vel.normalize().reverse(), 0.12f, 2, 0.12f);
                        Fx.spawn(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, tail, 1, 0.02, 0.005);
                        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, tail, 1, 0.05, 0.01);
                        // After 4 ticks, each tick mixes 80% of the old velocity with 20% of a
                        // 1.1-long vector toward the target's centre. Over time the speed settles
                        // near 1.1, and the turn stays gradual.
                        if (target != null && target.isAlive() && p.tickCount > 4) {
                            Vec3 want = target.position().add(0, target.getBbHeight() / 2, 0).subtract(p.position()).normalize().scale(1.1);
                            p.setDeltaMovement(vel.scale(0.8).add(want.scale(0.2)));
                        }
                        // Keeps the prop 0.4 behind the projectile and aimed along its new
                        // velocity.
                        if (!body.isRemoved()) {
                            Vec3 d = p.getDeltaMovement();
                            body.setPos(p.position().subtract(d.normalize().scale(0.4)));
                            SetPieces.pointAlong(body, d);
                        }
                    }
                    @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity t) {
                        boom(level, p.position()); return true;
                    }
                    @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                        boom(level, hit.getLocation()); return true;
                    }
                    // Running out of time only removes the prop; no explosion or damage happens.
                    @Override public void onExpire(TechniqueProjectile p, ServerLevel level) { body.discard(); }
                });
                Fx.spawn(ctx.level(), ParticleTypes.CLOUD, from, 6, 0.12, 0.03);
                Fx.flash(ctx.level(), from, ORANGE, 0.6f, 3);
                ctx.sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.1f, 0.7f);
                ctx.sound(SoundEvents.PISTON_EXTEND, 0.5f, 1.6f);
            });
        }
    }

    // ----- Pigeon Viola -----------------------------------------------------

    private static void pigeonViola(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // The target is chosen once within 160, which gives the bullets their long chase.
        LivingEntity target = ctx.target(160);
        ServerLevel level = ctx.level();
        float dmg = 9.0f;
        double yaw = Math.toRadians(me.getYRot());
        for (int i = 0; i < 5; i++) {
            final int n = i;
            // The five angles are spaced 0.55 rad apart and centred a quarter turn off the
            // caster's yaw, with n = 2 in the middle.
            double a = yaw + Math.PI / 2 + (n - 2) * 0.55;
            // The offsets form an arc of radius 1.1. Each step away from the middle drops 0.2, so
            // bullets 0 and 4 sit 0.4 lower than bullet 2.
            Vec3 off = new Vec3(-Math.sin(a) * 1.1, me.getBbHeight() * 0.75 + Math.abs(n - 2) * -0.2, Math.cos(a) * 1.1);
            // Animate the bullet condensing beside the body before it releases.
            Scheduler.repeat(12, t -> {
                if (!me.isAlive()) return false;
                Fx.one(level, Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(CYAN).size(0.30f + 0.02f * t, 0.32f).life(2).build(),
                        me.position().add(off), Vec3.ZERO);
                return true;
            });
            // Bullets release at 12, 14, 16, 18 and 20 ticks. The offset is added to the caster's
            // position at that moment, so the cores follow a moving caster.
            Scheduler.later(12 + n * 2, () -> {
                if (!me.isAlive()) return;
                Vec3 from = me.position().add(off);
                // The bullet aims at the target's centre, or along the look when there is no
                // target. The direction is lifted by 0.25 and normalized again to a speed of 1.2.
                Vec3 v = (target != null
                        ? target.position().add(0, target.getBbHeight() / 2, 0).subtract(from)
                        : ctx.look()).normalize().add(0, 0.25, 0).normalize().scale(1.2);
                TechniqueProjectile.spawn(me, TechniqueProjectile.Visual.ORB, CYAN, 0.45f, from, v, 140,
                        new TechniqueProjectile.Behavior() {
                    @Override public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                        // After 3 ticks, each tick blends 82% of the current velocity with 18% of
                        // a 1.4-long vector toward the target.
                        if (target != null && target.isAlive() && p.tickCount > 3) {
                            // Gently chase - lots of room to dodge.
                            Vec3 want = target.position().add(0, target.getBbHeight() / 2, 0).subtract(p.position()).normalize().scale(1.4);
                            p.setDeltaMovement(p.getDeltaMovement().scale(0.82).add(want.scale(0.18)));
                            // Flags the changed velocity for syncing.
                            p.needsSync = true;
                        }
                        Fx.one(lvl, Fx.particle(FxKind.MOTE).color(0xFFFFFF).to(CYAN).size(0.08f, 0).life(6).glowing().build(), p.position(), Vec3.ZERO);
                    }
                    @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity t) {
                        // Damage lands only on the entity struck, with no area effect, unlike the
                        // rockets.
                        ctx.damage(t, dmg);
                        Fx.impact(lvl, p.position(), CYAN, 0.7f);
                        Fx.sound(lvl, p.position(), SoundEvents.GUARDIAN_ATTACK, 0.8f, 1.9f);
                        return true;
                    }
                    @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult hit) {
                        Fx.impact(lvl, hit.getLocation(), CYAN, 0.5f); return true;
                    }
                });
                Fx.sound(level, from, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
            });
        }
        ctx.sound(SoundEvents.BEACON_ACTIVATE, 1.0f, 1.6f);
    }

    // ----- Boost --------------------------------------------------------------

    private static void boosters(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // Thrusters launch you; slow falling lets you glide down for a few seconds
        Vec3 v = ctx.look().scale(1.6).add(0, 0.6, 0);
        Aim.push(me, v);
        // Slow falling lasts 70 ticks, with the ambient and visible flags false, so it shows no
        // effect particles.
        me.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 70, 0, false, false));
        // Resetting fall distance means a launch in mid-fall does not carry the earlier fall into
        // the landing damage.
        me.fallDistance = 0;
        // Thruster effects play once per tick for 20 ticks, from both arms.
        for (int i = 0; i < 20; i++) {
            Scheduler.later(i, () -> {
                if (!me.isAlive()) return;
                for (boolean right : new boolean[]{true, false}) {
                    // The elbow is approximated as the hand raised 0.35 and pulled 0.45 back
                    // against the look.
                    Vec3 elbow = Aim.hand(me, right).add(0, 0.35, 0).subtract(me.getLookAngle().scale(0.45));
                    Fx.cone(ctx.level(), ParticleTypes.FLAME, elbow, me.getLookAngle().reverse(), 0.15f, 3, 0.2f);
                    Fx.spawn(ctx.level(), ParticleTypes.SMOKE, elbow, 1, 0.05, 0.02);
                }
            });
        }
        ctx.sound(SoundEvents.FIREWORK_ROCKET_BLAST, 1.2f, 0.6f);
        ctx.sound(SoundEvents.BLAZE_SHOOT, 0.8f, 0.6f);
    }

    // ----- Sword arm ----------------------------------------------------------

    private static void swordArm(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 look = ctx.look();
        // The sweep searches a 3.2-radius sphere centred 2 blocks in front of the caster.
        List<LivingEntity> hit = ctx.around(ctx.caster().position().add(look.scale(2)), 3.2);
        for (LivingEntity e : hit) {
            // A negative dot product means the entity stands behind the caster, so it is skipped.
            if (e.position().subtract(ctx.caster().position()).dot(look) < 0) continue;
            ctx.damage(e, 10.0f);
            ctx.knockFrom(e, ctx.caster().position(), 0.8, 0.2);
        }
        // The slash is drawn 1.8 ahead of the eye and 0.4 below it.
        Fx.slash(level, ctx.eye().add(look.scale(1.8)).add(0, -0.4, 0), look, 0, STEEL, 3.2f, 8);
        ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.6f);
        ctx.sound(SoundEvents.PISTON_EXTEND, 0.6f, 1.6f);
    }
}
