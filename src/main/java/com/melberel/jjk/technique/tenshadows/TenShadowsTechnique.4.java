package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TenShadowsTechnique extends CursedTechnique {
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The entity currently held in the Great Serpent's coil, if any. */
    public static @Nullable LivingEntity coiled;

    // --- Toad ------------------------------------------------------------------------

    private static void toad(MoveContext ctx) {
        if (recalled(ctx, ShikigamiKind.TOAD)) return;
        npcRest(ctx);
        var c = ctx.caster();
        var level = ctx.level();
        var t = ctx.target(24.0);
        var near = c.position().add(flat(ctx.look()).scale(1.6));
        var s = call(ctx, ShikigamiKind.TOAD, spot(level, near, c.position()),
                ctx.isPlayer() ? 1200 : 400, new ToadBehavior(), 7,
                toad -> Fx.sound(level, toad.position(), SoundEvents.FROG_LONG_JUMP, 1.2f, 0.6f));
        if (t != null) {
            // Sets the same 80-tick cooldown the behaviour uses, so the toad does not lash again
            // right after the cast-driven tongue.
            s.specialCooldown = 80;
            // the tongue reels the target to the caster once the toad is up
            float dmg = 8f * ctx.power();
            // The 10-tick wait lets the toad appear first; tongue re-checks that both the toad and
            // the target are still alive.
            Scheduler.later(10, () -> tongue(s, level, t, c, dmg));
        }
    }

    private static FxOptions tongueOpt() {
        return Fx.particle(FxKind.MOTE).color(0xD06A8A).to(0xA84468)
                .size(0.09f).life(2).drag(0).lit().build(); // 2-tick motes tile the beam cleanly
    }

    // `to` is where the target is pulled: the toad itself, or another entity (e.g. the caster)
    static void tongue(Shikigami s, ServerLevel level, LivingEntity t, Entity to, float damage) {
        if (!s.isAlive() || !t.isAlive()) return;
        s.playSpecial();
        s.getLookControl().setLookAt(t);
        Sfx.play(level, s.position(), TONGUE_LASH, 1.2f);
        // A one-element array so the lambda can mutate it. pin must run at most once per lash.
        boolean[] pinned = {false};
        Scheduler.repeat(19, i -> {
            if (!s.isAlive() || !t.isAlive() || to.isRemoved()) return false;
            var mouth = s.position().add(0, s.getBbHeight() * 0.6, 0);
            var body = mid(t);
            // Frames 0 and 1 draw the tongue out to 1/3 and then 2/3 of the way; the hit lands at
            // frame 2.
            if (i < 2) { // windup: the tongue extends over the first frames
                Fx.line(level, tongueOpt(), mouth, mouth.lerp(body, (i + 1) / 3.0), 6, 0);
                return true;
            }
            Fx.line(level, tongueOpt(), mouth, body, 5, 0);
            if (i == 2) { // impact
                hit(s, level, t, damage);
                Fx.impact(level, body, mouth.subtract(body), 0xD06A8A, 0.5f);
                Fx.sound(level, body, SoundEvents.SLIME_SQUISH, 1.0f, 0.6f);
                Oomph.hit(s, t, body.subtract(mouth), 0xD06A8A, 0.7f, false);
                Oomph.groundKick(level, t.position(), 0xD06A8A, 0.8f);
            }
            // When pulled to the toad, the goal is 1.5 blocks in front of it on the horizontal
            // line toward the target, so the target is not dragged into the toad's body.
            var goal = to == s // reeled in front of the toad
                    ? s.position().add(flat(t.position().subtract(s.position())).scale(1.5))
                    : to.position();
            var d = goal.subtract(t.position());
            // i==18 is the last of the 19 frames, so pin always runs even if the target never
            // arrives.
            if (d.length() < 2.0 || i == 18) { // arrived or out of time
                if (!pinned[0]) {
                    pinned[0] = true;
                    pin(level, t);
                }
                return false;
            }
            // Pull speed grows with distance, 0.4+0.12*d, capped at 1.4 blocks per tick: at 5
            // blocks it is 1.0, and from 8.33 blocks on it is the cap. The small upward term keeps
            // the target off the ground while it is dragged.
            Aim.push(t, d.normalize().scale(Math.min(1.4, 0.4 + d.length() * 0.12)).add(0, 0.1, 0));
            // Fall distance is reset each frame so the yank itself never causes fall damage.
            t.resetFallDistance();
            return true;
        });
    }

    /** Holds [t] in place where the tongue dropped it: stun, slowness and a shadow pool. */
    static void pin(ServerLevel level, LivingEntity t) {
        Stun.apply(t, 25);
        Oomph.jolt(t);
        Oomph.groundKick(level, t.position(), 0xD06A8A, 1.1f);
        Sfx.play(level, t.position(), Oomph.THUD, 0.7f, 1.1f);
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 3));
        ShadowFx.pool(level, t.position(), 0.9, 30, false);
        Fx.one(level, ShadowFx.rimRipple(1.3, 12, 0x7A66F0),
                t.position().add(0, 0.08, 0), Vec3.ZERO);
        Sfx.play(level, t.position(), GARDEN_GRAB, 0.9f, 1.2f);
        Fx.sound(level, t.position(), SoundEvents.FROG_EAT, 1.2f, 0.7f);
    }

    static class ToadBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            var t = s.getTarget();
            if (t != null && t.isAlive() && s.specialCooldown == 0) {
                double d = s.distanceTo(t);
                if (d > 3 && d < 14 && s.getSensing().hasLineOfSight(t)) {
                    tongue(s, level, t, s, 5f * pow(s));
                    s.specialCooldown = 80;
                }
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            Fx.sound(level, target.position(), SoundEvents.FROG_EAT, 0.8f, 1.0f);
        }
    }

    // --- Rabbit Escape ---------------------------------------------------------------

    private static FxOptions fluff(float size, int life) {
        return Fx.particle(FxKind.MOTE).color(0xF4F4F8).to(0xD8D8E0)
                .size(size, size * 0.4f).life(life).gravity(0.25f).drag(0.94f).lit().build();
    }

    /**
     * A swarm of rabbits bursts from the shadow around the caster, who turns invisible and
     * fast while nearby mobs are weakened and lose interest in the caster for a rabbit.
     */
    private static void rabbitEscape(MoveContext ctx) {
        if (recalled(ctx, ShikigamiKind.RABBIT_ESCAPE)) return;
        npcRest(ctx);
        var c = ctx.caster();
        var level = ctx.level();
        var r = c.getRandom();
        var at = c.position();
        // Rabbit count is 12 plus 4*power rounded, e.g. 16 at power 1.
        int n = 12 + Math.round(4f * ctx.power());
        var rabbits = new ArrayList<Shikigami>();
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2, dist = 1.0 + r.nextDouble() * 2.5;
            // Spawn offsets are scaled by 0.4, so rabbits start within about 1.4 blocks, while the
            // launch speed still uses the full dist to fan them outward.
            var pos = spot(level, at.add(Math.cos(a) * dist * 0.4, 0, Math.sin(a) * dist * 0.4), at);
            var s = Shikigami.summon(ShikigamiKind.RABBIT_ESCAPE, c, pos, 200 + r.nextInt(40),
                    new RabbitBehavior());
            Aim.push(s, new Vec3(Math.cos(a) * (0.3 + dist * 0.1), 0.45 + r.nextDouble() * 0.25,
                    Math.sin(a) * (0.3 + dist * 0.1)));
            rabbits.add(s);
        }
        ShadowFx.pool(level, at, 3, 34, true);
        ShadowFx.splash(level, at, 1.5, 30, 0.45f);
        Fx.cone(level, fluff(0.10f, 30), at.add(0, 0.4, 0), UP, 0.9f, 36, 0.45f);
        Fx.smoke(level, at.add(0, 0.8, 0), 0xE8E8F0, 8, 1.4);
        Sfx.play(level, at, RABBITS, 1.4f);
        c.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 160, 0, false, false));
        c.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 1, false, false));
        for (var e : ctx.around(at, 14.0)) {
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0));
            // The isEmpty check guards nextInt, which rejects a bound of zero. Mobs already
            // chasing someone other than the caster keep their target.
            if (e instanceof Mob m
                    && !rabbits.isEmpty() && (m.getTarget() == c || m.getTarget() == null))
                m.setTarget(rabbits.get(r.nextInt(rabbits.size()))); // chase a rabbit instead
        }
    }

    static class RabbitBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            if (s.onGround() && s.getRandom().nextInt(12) == 0) { // random hop
                Aim.push(s, s.getDeltaMovement().add(s.getRandom().nextGaussian() * 0.2, 0.35,
                        s.getRandom().nextGaussian() * 0.2));
                Fx.one(level, fluff(0.07f, 12), s.position().add(0, 0.1, 0), new Vec3(0, 0.05, 0));
            }
            // Aggro and slowness pulses run every 10 ticks, while the hop check runs every tick.
            if (s.tickCount % 10 != 0) return;
            var o = s.owner();
            for (var e : foes(s, level, s.position(), 2.5)) {
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
                if (e instanceof Mob m && (m.getTarget() == o || m.getTarget() == null))
                    m.setTarget(s); // the swarm takes the aggro
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            Fx.sound(level, target.position(), SoundEvents.RABBIT_ATTACK, 0.8f, 1.2f);
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            Fx.burst(level, fluff(0.06f, 14), s.position().add(0, 0.3, 0), 6, 0.12f);
            ShadowFx.splash(level, s.position(), 0.25, 5, 0.18f);
        }
    }

    // --- Great Serpent ---------------------------------------------------------------

    private static void greatSerpent(MoveContext ctx) {
        if (recalled(ctx, ShikigamiKind.GREAT_SERPENT)) return;
        npcRest(ctx);
        var level = ctx.level();
        var c = ctx.caster();
        var t = ctx.target(32.0);
        // Without a target nothing is summoned, but the recall check and npcRest have already run.
        if (t == null) return;
        var toward = flat(t.position().subtract(c.position()));
        // the serpent rises a little ahead of and beside the caster
        var base = spot(level, c.position().add(toward.scale(2)).add(toward.cross(UP).scale(1.6)), c.position());
        float power = ctx.power();
        ShadowFx.pool(level, base, 2.2, 30, false);
        Sfx.play(level, base, SERPENT_RUMBLE, 1.4f);
        Fx.cracks(level, Fx.dust(0x07050C, 1.4f), base.add(0, 0.1, 0), 2.0, 6);
        var life = ctx.isPlayer() ? 1200 : 400;
        // Summoning is delayed 5 ticks so the pool and cracks show first. serpentRise re-checks
        // that the caster is still alive.
        Scheduler.later(5, () -> serpentRise(c, level, t, base, power, life));
    }

    static void serpentRise(LivingEntity caster, ServerLevel level, LivingEntity t, Vec3 base, float power,
            int lifetime) {
        if (!caster.isAlive()) return;
        var s = Shikigami.summon(ShikigamiKind.GREAT_SERPENT, caster, base, lifetime, new SerpentBehavior());
        empower(s, power);
        s.allowFar();
        // "strike" is set before the emerge animation, so SerpentBehavior does not start its own
        // dive while the serpent is still rising.
        s.state.putBoolean("strike", true);
        face(s, t.position());
        serpentBurst(s, level, base, 3f * power);
        // once it has emerged, it dives straight at the target and coils it
        ShadowFx.emerge(level, s, base, 6, false, () -> serpentDive(s, level, t, power, true));
    }

    private static void face(Shikigami s, Vec3 at) {
        float yaw = yawTo(s.position(), at);
        s.setYRot(yaw);
        s.yBodyRot = yaw;
        s.yHeadRot = yaw;
    }

    static void serpentBurst(Shikigami s, ServerLevel level, Vec3 base, float damage) {
        Destruction.debris(level, base, 3.0, 12, 0.4, 0.9);
        ShadowFx.geyser(level, base, 1.2, 40, 0.8f);
        Fx.impact(level, base.add(0, 0.5, 0), UP, 0x8A7AFF, 1.4f);
        Sfx.play(level, base, SERPENT_ERUPT, 1.6f);
        for (var e : foes(s, level, base.add(0, 1, 0), 2.5)) {
            hit(s, level, e, damage);
            Aim.push(e, new Vec3(0, 0.6, 0));
        }
    }

    // The serpent rears up over 7 frames, then lunges its head at the prey over 9 more.
    // The body floats (no physics, no gravity) while the head follows the arc.
    static void serpentDive(Shikigami s, ServerLevel level, LivingEntity t, float power, boolean coil) {
        // An invalid or removed dive still calls endStrike so the "strike" flag is cleared;
        // otherwise SerpentBehavior.tick would keep skipping its normal behaviour forever.
        if (s.isRemoved() || !t.isAlive() || t.level() != level) { endStrike(s); return; }
        s.state.putBoolean("strike", true);
        s.noPhysics = true;
        s.setNoGravity(true);
        s.getNavigation().stop();
        s.playAnim("dive");
        var root = s.position();
        var back = flat(t.position().subtract(root)).scale(-0.5);
        var h0 = root.add(0, 3.3, 0);
        var top = root.add(back).add(0, 4.9, 0);
        Fx.sound(level, root, SoundEvents.RAVAGER_ROAR, 1.2f, 1.5f);
        Fx.sound(level, root, SoundEvents.SNIFFER_DIGGING, 1.0f, 0.6f);
        var head = new Vec3[]{h0}; // where the head was last frame
        Scheduler.repeat(16, i -> {
            // A removed serpent needs no state reset, so this frame just stops.
            if (s.isRemoved()) return false;
            if (!t.isAlive() || t.level() != level) { endStrike(s); return false; }
            var prey = t.position().add(0, t.getBbHeight() * 0.55, 0);
            Vec3 h;
            if (i < 7) { // rear back, easing out
                double k = (i + 1) / 7.0;
                // Ease-out curve 1-(1-k)^2: at i=0 (k=1/7) the head has already covered about 27%
                // of the way to the top, and at i=6 (k=1) it sits exactly at top.
                h = h0.lerp(top, 1 - (1 - k) * (1 - k));
            } else { // strike down at the prey along an arc
                // For i=7..15 this gives k=1/9..1, so the final frame (i=15) always lands on the
                // prey.
                double k = (i - 7 + 1) / 9.0;
                // The strike eases in with k*k and bows upward by sin(pi*k)*1.2 blocks. The arc's
                // lift is zero at both ends, so the head starts at top and ends on the prey; at
                // k=0.5 it is a quarter of the way along the line and 1.2 blocks above it.
                h = top.lerp(prey, k * k).add(0, Math.sin(Math.PI * k) * 1.2, 0);
            }
            var axis = h.subtract(head[0]);
            // While rearing, or when the head barely moved since last frame, the per-frame
            // direction is unusable, so the tilt axis falls back to the line from the body root to
            // the head. This also keeps normalize() away from a near-zero vector.
            if (i < 7 || axis.lengthSqr() < 1e-4)
                axis = h.subtract(root);
            axis = axis.normalize();
            // body tilt from vertical, in degrees
            float tip = (float) Math.toDegrees(Math.atan2(axis.horizontalDistance(), axis.y));
            // While rearing, the tilt is forced to lean back linearly, reaching -12 degrees at i=6
            // instead of following the head direction.
            if (i < 7)
                tip = -12f * (i + 1) / 7f;
            // Tilt is clamped to [-15, 115] degrees, so the body can lean slightly back or pitch
            // past horizontal, but never fold over further.
            tip = Math.max(-15f, Math.min(115f, tip));
            double r = Math.toRadians(tip);
            var fwd = flat(prey.subtract(root));
            var bodyAxis = fwd.scale(Math.sin(r)).add(0, Math.cos(r), 0);
            // place the body so that its head ends up at h
            var at = h.subtract(bodyAxis.scale(3.3));
            s.setPos(at.x, at.y, at.z);
            s.setDeltaMovement(Vec3.ZERO);
            s.resetFallDistance();
            face(s, prey);
            s.setLunge(tip);
            head[0] = h;
            if (i >= 7 && i % 2 == 0)
                Fx.line(level, ShadowFx.drip(), at.add(0, 0.5, 0), h, 3, 0.02f);
            // i==15 forces the bite on the last frame even if the prey moved out of reach, so the
            // repeat never ends without resolving the strike.
            boolean reached = h.distanceTo(prey) < 1.1 || i == 15;
            if (i >= 7 && reached) {
                bite(s, level, t, power);
                // Only a dive started from serpentRise passes coil=true; the behaviour's own
                // repeat dives only bite and then end the strike. Targets that Taijutsu.tooBig
                // reports as too big are never coiled.
                if (coil && !Taijutsu.tooBig(t))
                    coil(s, level, t, power);
                else
                    endStrike(s);
                return false;
            }
            return true;
        });
    }

    static void bite(Shikigami s, ServerLevel level, LivingEntity t, float power) {
        var m = mid(t);
        var dir = m.subtract(s.position());
        hit(s, level, t, 6f * power);
        Fx.slash(level, m, dir.lengthSqr() < 1e-4 ? UP : dir, 90f, 0x8A7AFF, 1.1f, 6);
        Fx.burst(level, Fx.blood(1.3f), m, 10, 0.25f);
        Fx.cone(level, Fx.particle(FxKind.SPARK).color(0x1A1428).size(0.16f, 0.03f)
                .life(7).streak().drag(0.8f).inked().build(), m, dir, 0.6f, 8, 0.4f);
        Sfx.play(level, m, BITE, 1.4f, 0.65f);
        Fx.sound(level, m, SoundEvents.EVOKER_FANGS_ATTACK, 1.2f, 0.6f);
        if (t instanceof ServerPlayer sp) Fx.shake(sp, 6, 0.3f);
        var o = s.owner();
        if (o instanceof ServerPlayer op) Fx.hitStop(op, 2, 40);
    }

    // Holds [t] in the coil for 70 ticks, squeezing it once a second.
    static void coil(Shikigami s, ServerLevel level, LivingEntity t, float power) {
        var hold = t.position();
        s.setLunge(0);
        // The body sits 0.1 below the held position, and this is re-applied every frame, because
        // noPhysics and noGravity set by the dive stay on until endStrike.
        s.setPos(hold.x, hold.y - 0.1, hold.z);
        s.playAnim("coil");
        Stun.apply(t, 70);
        coiled = t;
        Fx.sound(level, hold, SoundEvents.SLIME_SQUISH, 1.2f, 0.5f);
        Fx.sound(level, hold, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.0f, 0.6f);
        Scheduler.repeat(70, i -> {
            // Every exit clears `coiled` only if it still points at this target, so a newer coil
            // on another entity is not wiped.
            if (s.isRemoved() || !t.isAlive() || t.level() != level) { if (coiled == t) coiled = null; endStrike(s); return false; }
            s.setPos(hold.x, hold.y - 0.1, hold.z); s.setDeltaMovement(Vec3.ZERO);
            t.resetFallDistance();
            // players are pulled back by velocity; other entities are moved directly
            if (t instanceof ServerPlayer)
                Aim.push(t, hold.subtract(t.position()).scale(0.8));
            else {
                t.setPos(hold.x, hold.y, hold.z); t.setDeltaMovement(Vec3.ZERO);
            }
            // i%10==9 fires on i=9,19,...,69, giving seven squeezes across the 70 ticks. The pitch
            // rises 0.03 per pulse, from 0.45 to 0.63.
            if (i % 10 == 9) {
                hit(s, level, t, 1.2f * power);
                var m = mid(t);
                Fx.spawn(level, Fx.blood(0.8f), m, 3, 0.2, 0.05);
                Fx.one(level, ShadowFx.mist(0.6f, 14), m, Vec3.ZERO);
                // the squeeze pitches up with each pulse
                Fx.sound(level, m, SoundEvents.SLIME_SQUISH, 0.8f, 0.45f + 0.03f * (i / 10));
                Fx.sound(level, m, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 0.6f, 0.5f);
            }
            // The last frame hands control back via endStrike. It still returns true, but the
            // repeat count of 70 ends it.
            if (i == 69) {
                if (coiled == t) coiled = null;
                endStrike(s);
            }
            return true;
        });
    }

    static void endStrike(Shikigami s) {
        s.state.putBoolean("strike", false);
        s.setLunge(0);
        s.stopAnim("coil");
        // A melting serpent keeps physics and gravity off and gets no special cooldown, so only
        // the strike flag, lunge and coil animation are reset.
        if (s.state.getBooleanOr("melting", false)) return;
        s.noPhysics = false;
        s.setNoGravity(false);
        // This 140-tick cooldown gates the serpent's next dive in SerpentBehavior.tick.
        s.specialCooldown = 140;
    }

    static class SerpentBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            // While "strike" is set, the dive or coil schedulers own the body position, so
            // navigation is halted to keep the pathfinder from fighting them.
            if (s.state.getBooleanOr("strike", false)) {
                // a running strike drives the body; skip the normal shadow behaviour
                s.getNavigation().stop();
                return;
            }
            super.tick(s, level);
            var t = s.getTarget();
            // A behaviour-driven dive needs ground contact and a target between 3 and 14 blocks
            // away, the same band the toad uses for its tongue.
            if (t == null || !t.isAlive() || s.specialCooldown > 0 || !s.onGround()) return;
            double d = s.distanceTo(t);
            if (d <= 3 || d >= 14) return;
            TenShadowsTechnique.serpentDive(s, level, t, TenShadowsTechnique.pow(s), false);
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            Aim.addPush(target, new Vec3(0, 0.5, 0));
            Fx.burst(level, Fx.blood(1.0f), target.position().add(0, 1, 0), 8, 0.2f);
        }
    }

    // --- Max Elephant ----------------------------------------------------------------

    // The elephant is summoned high above the target (or the aimed point) and falls onto it.
    private static void maxElephant(MoveContext ctx) {
        if (recalled(ctx, ShikigamiKind.MAX_ELEPHANT)) return;
        npcRest(ctx);
        var level = ctx.level();
        var t = ctx.target(160.0);
        // With no target, the elephant falls on the aimed point, limited to loaded terrain.
        var ground = t != null ? t.position() : Aim.loadedEnd(level, ctx.eye(), ctx.aimPoint(160.0));
        // The elephant spawns 22 blocks up; the hole effect sits 4 above that.
        var sky = ground.add(0, 22, 0);
        var s = Shikigami.summon(ShikigamiKind.MAX_ELEPHANT, ctx.caster(), sky, ctx.isPlayer() ? 900 : 400,
                new ElephantBehavior());
        empower(s, ctx.power());
        // The "falling" flag is set before hunt so ElephantBehavior treats the spawn as a drop.
        s.state.putBoolean("falling", true);
        s.hunt(t);
        // the shadow hole it drops out of
        var hole = sky.add(0, 4, 0);
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x07050C).size(0.5f, 5.0f).life(40).flat(UP).easeOut()
                .hold().dark().build(), hole, Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.RING).color(0x7A66F0).to(0x4A38A8).size(0.5f, 6.4999995f).life(36)
                .flat(UP).easeOut().hold().build(), hole, Vec3.ZERO);
        Fx.disc(level, ShadowFx.droplet(0.1f, 30), hole, 3.5, 40, 0f);
        Fx.disc(level, ParticleTypes.FALLING_WATER, hole, 3.5, 30, 0f);
        // the marker on the landing spot
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0x07050C).size(1.0f, 6.0f).life(22).flat(UP).easeIn()
                .hold().dark().build(), ground.add(0, 0.05, 0), Vec3.ZERO);
        Fx.one(level, Fx.particle(FxKind.RING).color(0x4A38A8).size(1.25f, 8.125f).life(22).flat(UP).easeIn()
                .hold().build(), ground.add(0, 0.07, 0), Vec3.ZERO);
        Sfx.play(level, sky, ELEPHANT_DROP, 3.0f);
    }
}
