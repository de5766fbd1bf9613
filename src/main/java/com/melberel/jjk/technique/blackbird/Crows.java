package com.melberel.jjk.technique.blackbird;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.SixEyesMarkPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Black Bird crows: each crow carries its own {@link Brain} state, and a {@link Swarm} is shared
 * by every crow that joins it.
 */
public final class Crows {
    private Crows() {}

    // ---- tuning ---------------------------------------------------------------
    static final int FLOCK_LIFE = 900;     // 45s — re-armed on every cast, otherwise they wink out
    static final int GUARD_LIFE = 70;
    static final int SCOUT_LIFE = 50;
    static final int GATHER_LIFE = 140;
    static final float PECK = 2.5f;
    static final float STRIKE = 16f;
    static final float SWARM_HIT = 4f;

    static final double TAU = Math.PI * 2;

    enum Mode { FLOCK, GUARD, GATHER, SWARM, STRIKE, SCOUT, LINK, LEAVE }

    // =========================================================================
    // Per-crow brain
    // =========================================================================
    static final class Brain implements Shikigami.Behavior {
        Mode mode;
        final int slot;
        int age;
        float power = 1f;
        int ce = 0x5DB4F0;
        /** Age at which the next swoop may start; staggered by slot. */
        int nextPeck;
        int swoop;
        int recover;

        @Nullable LivingEntity target;
        /** Strike point used once the target is gone. */
        Vec3 aim = Vec3.ZERO;
        @Nullable Swarm swarm;
        /** Heading for scouting, swarm break-out and leaving. */
        Vec3 dir = Vec3.ZERO;
        Vec3 origin = Vec3.ZERO;

        Brain(Mode mode, int slot) {
            this.mode = mode;
            this.slot = slot;
            // The first swoop comes at age 12 for slot 0 and 9 ticks later for each further slot,
            // so the flock does not all dive at once.
            this.nextPeck = 12 + slot * 9;
        }

        /**
         * Resetting age here matters because every mode times its phases from age.
         */
        void become(Mode m) { mode = m; age = 0; }

        @Override public boolean leashed() {
            return mode == Mode.FLOCK || mode == Mode.GUARD || mode == Mode.GATHER;
        }

        // The exit feathers are drawn in onGone.
        @Override public boolean drawsOwnExit() { return true; }

        @Override public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            // A diving crow is resolved by its own impact; everything else bursts into feathers.
            if (mode != Mode.STRIKE) {
                // A crow that was killed bursts harder (12 feathers at 0.18) than one that expired
                // or was dismissed (5 at 0.06).
                Crows.feathers(level, Crows.centre(s), killer != null ? 12 : 5, killer != null ? 0.18f : 0.06f);
            }
        }

        @Override public void tick(Shikigami s, ServerLevel level) {
            age++;
            LivingEntity o = s.owner();
            // An ownerless crow freezes in place; nothing here dismisses it.
            if (o == null) return;

            switch (mode) {
                case FLOCK, GUARD -> flock(s, level, o);
                case GATHER -> gatherTick(s, o);
                case SWARM -> { if (swarm != null) swarm.tick(s, this, level); }
                case STRIKE -> strikeTick(s, level, o);
                case SCOUT -> scoutTick(s, level);
                case LINK -> CrowLink.crowTick(s, level);
                case LEAVE -> {
                    Crows.steer(s, origin.add(dir.scale(age * 0.9)).add(0, age * 0.45, 0), 1.0, 0.18, false);
                    if (age > 22) s.dismiss();
                }
            }
        }

        // -- idle work: hold round the caster, occasionally peck whatever shares the space ----

        private void flock(Shikigami s, ServerLevel level, LivingEntity o) {
            LivingEntity t = s.getTarget();
            // The target is dropped if it is dead, in another level, more than 40 blocks from the
            // owner, or an ally.
            if (t != null && (!t.isAlive() || t.level() != s.level()
                    || t.distanceTo(o) > 40 || Aim.isAlly(t, o))) { s.setTarget(null); t = null; }

            // A sentry stands down once things turn quiet.
            if (mode == Mode.GUARD && t == null && age > 10) { leave(s); return; }

            int spin = (slot % 2 == 0) ? 1 : -1;

            if (t != null) {
                if (swoop > 0) {
                    // In the stoop: dive at the head, not the centroid, and stop on contact.
                    swoop--;
                    Crows.steer(s, t.getEyePosition().add(0, -0.15, 0), 0.95, 0.24, true);
                    if (s.getBoundingBox().inflate(0.2).intersects(t.getBoundingBox())) {
                        peck(s, level, o, t);
                        swoop = 0;
                        recover = 12;
                        nextPeck = age + 28 + s.getRandom().nextInt(30);
                    } else if (swoop == 0) { recover = 6; nextPeck = age + 16; }
                    return;
                }
                // Circle above the target, higher while recovering from a swoop.
                double a = age * 0.11 * spin + slot * 2.1;
                double r = 1.8 + 0.3 * (slot % 3);
                Vec3 c = t.position().add(0, t.getBbHeight() + 0.6 + (recover > 0 ? 0.9 : 0)
                        + 0.3 * Math.sin(age * 0.13 + slot), 0);
                Crows.steer(s, c.add(Math.cos(a) * r, 0, Math.sin(a) * r), 0.75, 0.13, true);
                if (recover > 0) recover--;
                else if (age >= nextPeck) swoop = 14;
                return;
            }

            // Nothing to chase: rotate and bob above the caster.
            double a = age * 0.06 * spin + slot * TAU / 6;
            double r = 1.5 + 0.35 * (slot % 3);
            Vec3 c = o.position().add(0, o.getBbHeight() + 1.1 + 0.35 * Math.sin(age * 0.05 + slot * 1.7), 0);
            boolean far = s.distanceTo(o) > 10;
            Crows.steer(s, c.add(Math.cos(a) * r, 0, Math.sin(a) * r), far ? 1.1 : 0.55, far ? 0.2 : 0.09, true);

            // An occasional caw, staggered so they never sing in unison.
            if (age % 140 == (slot * 23) % 140 && s.getRandom().nextInt(3) == 0) {
                Sfx.play(level, s.position(), BlackBirdTechnique.CAW, 0.35f);
            }
        }

        private void peck(Shikigami s, ServerLevel level, LivingEntity o, LivingEntity t) {
            Aim.technique(o, t, PECK * power);
            s.triggerAnim("action", "attack");
            Vec3 at = t.getEyePosition().add(0, -0.2, 0);
            Crows.feathers(level, at, 3, 0.08f);
            Fx.spawn(level, Fx.particle(FxKind.SPARK).color(0xF0F0F4).size(0.12f, 0.02f).life(5)
                    .streak().drag(0.8f).inked().build(), at, 3, 0.15, 0.25);
            Sfx.play(level, at, BlackBirdTechnique.PECK, 0.8f);
        }

        // -- Bird Strike: re-aimed at the target every tick --

        private void strikeTick(Shikigami s, ServerLevel level, LivingEntity o) {
            boolean live = target != null && target.isAlive() && target.level() == level;
            Vec3 dest = live ? Crows.centre(target) : aim;
            Vec3 from = Crows.centre(s);

            if (age <= 4) {
                // Brake and wind up before the dive.
                Crows.fly(s, s.getDeltaMovement().scale(0.4).add(0, 0.03, 0), true);
                if (age == 1) {
                    Fx.flare(level, from, ce, 1.1f, 8);
                    Fx.ring(level, Fx.particle(FxKind.WISP).color(ce).to(0x23212A).size(0.22f, 0.04f)
                            .life(10).inked().build(), from, dest.subtract(from).normalize(), 0.7, 14, 0.06f);
                    Sfx.play(level, from, BlackBirdTechnique.DIVE, 1.1f);
                }
                aura(level, from, Vec3.ZERO);
                Crows.face(s, dest.subtract(from).scale(0.01));
                return;
            }

            // Accelerate into the dive, capped at 2.5 blocks per tick.
            double speed = Math.min(2.5, 0.8 + 0.24 * (age - 4));
            Vec3 to = dest.subtract(from);
            // Lerping 60% towards the wanted velocity keeps a little momentum, so a dive bends
            // towards a moving target rather than snapping onto it.
            Vec3 v = s.getDeltaMovement().lerp(to.normalize().scale(speed), 0.6);

            // Swept test, so a fast crow can't pass through the target's box.
            if (live) {
                AABB bb = target.getBoundingBox().inflate(0.45);
                // clip only tests the segment crossing the inflated box; a crow already inside it
                // starts with no crossing, so the contains check catches that case and it strikes
                // from its own position.
                var clip = bb.clip(from, from.add(v));
                if (bb.contains(from) || clip.isPresent()) {
                    impact(s, level, o, clip.orElse(from), target, v);
                    return;
                }
            }
            Crows.fly(s, v, true);
            aura(level, Crows.centre(s), v);
            Fx.line(level, Fx.particle(FxKind.SPARK).color(ce).to(0x23212A).size(0.16f, 0.03f).life(6)
                    .streak().drag(0.7f).inked().build(), from, Crows.centre(s), 2, 0.01f);

            boolean blocked = s.horizontalCollision || s.verticalCollision;
            // A dive always ends: on hitting terrain, after 70 ticks, or within 0.9 of the stored
            // aim point once the target is gone.
            if (blocked || age > 70 || (!live && Crows.centre(s).distanceTo(aim) < 0.9)) {
                impact(s, level, o, Crows.centre(s), null, v);
            }
        }

        private void impact(Shikigami s, ServerLevel level, LivingEntity o, Vec3 at,
                            @Nullable LivingEntity hit, Vec3 v) {
            // A zero velocity cannot be normalized, so a stalled crow is treated as falling
            // straight down.
            Vec3 dir = v.lengthSqr() > 1e-4 ? v.normalize() : new Vec3(0, -1, 0);
            if (hit != null) {
                Aim.technique(o, hit, STRIKE * power);
                // The crow keeps its line: the victim gets driven back along the flight path.
                Aim.knockFrom(hit, at.subtract(dir.scale(2)), 1.3, 0.35);
                Fx.punchHit(level, at, dir, ce, 1.8f, true);
            } else if (Aim.canGrief(level) && (s.horizontalCollision || s.verticalCollision)) {
                Destruction.crater(level, at.add(dir.scale(0.4)), 1.1, 0.7);
            }
            Fx.impact(level, at, dir.scale(-1), ce, hit != null ? 1.1f : 1.0f);
            Fx.spawn(level, Fx.particle(FxKind.SMOKE).color(0x1A1A22).to(0x3A3A44).size(0.5f, 0.9f)
                    .life(26).drag(0.86f).gravity(-0.01f).build(), at, 8, 0.3, 0.06);
            Crows.feathers(level, at, 22, 0.32f);
            Sfx.play(level, at, BlackBirdTechnique.IMPACT, 1.3f);
            JJK.devLog("[BlackBird] Bird Strike hit {}", hit == null ? "nothing" : hit.getName().getString());
            s.dismiss();
        }

        // -- Gather: circle the caster while the charge is held --

        private void gatherTick(Shikigami s, LivingEntity o) {
            SorcererData d = o.getData(ModAttachments.SORCERER);
            boolean charging = "black_bird_manipulation/murder_of_crows".equals(d.charging());
            // Crows have 6 ticks of grace after spawning, because the charge may not show as
            // active yet.
            if (!charging && age > 6) { leave(s); return; } // the charge lapsed

            double a = age * 0.16 * (slot % 2 == 0 ? 1 : -1) + slot * 0.9;
            double r = 1.3 + 0.25 * (slot % 4);
            Crows.steer(s, o.position().add(Math.cos(a) * r, o.getBbHeight() * 0.7 + 0.25 * (slot % 5),
                    Math.sin(a) * r), 0.8, 0.2, false);
        }

        // -- Scouting: climb first, then fly out along the heading, still climbing --

        private void scoutTick(Shikigami s, ServerLevel level) {
            Vec3 want = age < 8
                    ? origin.add(0, 3.5, 0).add(dir.scale(1.5))            // pop above the caster
                    : origin.add(dir.scale((age - 8) * 0.95)).add(0, 4 + age * 0.12, 0); // fly out, climbing
            Crows.steer(s, want, 1.0, 0.2, false);
            // A scout always dismisses itself after 45 ticks, before its 55-tick lifetime runs
            // out.
            if (age > 44) { Crows.feathers(level, Crows.centre(s), 2, 0.05f); s.dismiss(); }
        }

        /** Peel off in a random horizontal direction and fly away. */
        void leave(Shikigami s) {
            Vec3 away = new Vec3(s.getRandom().nextGaussian(), 0, s.getRandom().nextGaussian());
            // A zero gaussian pair cannot be normalized, so this falls back to +X.
            dir = away.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : away.normalize();
            origin = s.position();
            become(Mode.LEAVE);
            // noPhysics makes fly() use setPos, so a leaving crow passes through terrain.
            s.noPhysics = true;
        }

        private void aura(ServerLevel level, Vec3 at, Vec3 v) {
            FxOptions wisp = Fx.particle(FxKind.WISP).color(ce).to(0x23212A).size(0.3f, 0.04f)
                    .life(8).drag(0.75f).inked().build();
            Vec3 back = v.lengthSqr() > 1e-4 ? v.normalize().scale(-0.25) : Vec3.ZERO;
            for (int i = 0; i < 3; i++) Fx.one(level, wisp, at.add(back.scale(i)), back.scale(0.3).add(0, 0.01, 0));
        }
    }

    // =========================================================================
    // The swarm
    // =========================================================================
    static final class Swarm {
        final LivingEntity owner;
        final float power;
        final float charge;
        final List<Shikigami> crows = new ArrayList<>();
        Vec3 centre;
        @Nullable LivingEntity target;
        long lastTick = -1;
        int age;

        Swarm(LivingEntity owner, Vec3 centre, @Nullable LivingEntity target, float power, float charge) {
            this.owner = owner;
            this.centre = centre;
            this.target = target;
            this.power = power;
            this.charge = charge;
        }

        /** Centroid update + pulses — ticked once per game-tick, not once per crow. */
        void tick(Shikigami s, Brain b, ServerLevel level) {
            // Every swarm crow calls this each tick; comparing against the game time lets only the
            // first caller of a tick advance age, move the centre and pulse.
            if (level.getGameTime() != lastTick) {
                lastTick = level.getGameTime();
                age++;
                if (target != null && target.isAlive() && target.level() == level) {
                    Vec3 tg = Crows.centre(target);
                    // The centre follows the target only while it stays within 6 blocks, so a
                    // target that runs away leaves the cloud behind.
                    if (tg.distanceTo(centre) < 6) centre = centre.lerp(tg, 0.3);
                }
                // With age from 14 to 74 and age % 10 == 4, the swarm pulses seven times: at 14,
                // 24, 34, 44, 54, 64 and 74.
                if (age >= 14 && age <= 74 && age % 10 == 4) pulse(level);
                if (age % 18 == 1) Sfx.play(level, centre, BlackBirdTechnique.SWARM_ROAR, 0.9f + 0.4f * charge);
                if (age % 3 == 0) Fx.spawn(level, Crows.feather(), centre.add(0, 1, 0), 2, 1.6, 0.05);
            }
            // Age only advances once per tick, so every crow leaves on the first tick past 80,
            // together.
            if (age > 80) { b.leave(s); return; }

            // Orbit on a per-crow shell (golden-ratio offsets), so they fill the radius
            // instead of riding one circle.
            int k = b.slot;
            // Multiples of 0.618034 modulo 1 spread well over [0, 1), so slots 0 to 17 get
            // distinct radii and heights with no clumping.
            double fr = (k * 0.618034) % 1.0;
            double fh = (k * 0.414214) % 1.0;
            // A crow spends its first 10 ticks, while more than 3 blocks from the centre,
            // following its own heading towards the centre instead of orbiting.
            if (b.age < 10 && Crows.centre(s).distanceTo(centre) > 3) {
                // Leaving the gather point: break out along the heading.
                Crows.steer(s, centre.add(b.dir.scale(Math.max(0, 6 - b.age * 0.6)))
                        .add(0, 1.2 + fh, 0), 1.35, 0.35, false);
                return;
            }
            double a = b.age * (0.32 + 0.12 * fr) * (k % 2 == 0 ? 1 : -1) + k * 2.4;
            double r = 0.8 + 1.5 * fr + 0.6 * charge;
            Vec3 want = centre.add(Math.cos(a) * r,
                    0.1 + 2.4 * fh + 0.4 * Math.sin(b.age * 0.2 + k),
                    Math.sin(a) * r);
            Crows.steer(s, want, 1.2, 0.42, false);
        }

        /** Damage and slow everything caught in the cloud. */
        private void pulse(ServerLevel level) {
            double r = 2.3 + 0.9 * charge;
            for (LivingEntity e : Aim.around(level, centre.add(0, 1, 0), r, owner)) {
                // Crows are skipped so the cloud does not damage its own members.
                if (e instanceof Shikigami sk && sk.kind() == ShikigamiKind.MEI_CROW) continue;
                Aim.technique(owner, e, SWARM_HIT * power * (0.7f + 0.3f * charge));
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false));
                if (e instanceof Player) {
                    // Players are blinded; mobs may lose their path instead.
                    e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false));
                } else if (e instanceof Mob m && level.getRandom().nextInt(3) == 0) {
                    m.getNavigation().stop();
                }
                Crows.feathers(level, e.getEyePosition(), 3, 0.12f);
            }
            Sfx.play(level, centre, BlackBirdTechnique.PECK, 1.0f);
        }
    }

    // =========================================================================
    // Moves
    // =========================================================================

    /** Summon crows to fill the flock up to its cap. */
    static void call(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();

        List<Shikigami> have = Crows.flock(c);
        // Re-arm the whole flock every cast, so casting keeps them rather than wasting them.
        for (Shikigami s : have) s.setLifetime(s.tickCount + FLOCK_LIFE);

        // Each crow holds one of eight slots; new crows take the free ones.
        boolean[] taken = new boolean[8];
        for (Shikigami s : have) {
            // The bounds check guards against slots from gather or swarm crows, which can reach 17
            // and would overflow the array.
            if (s.behavior() instanceof Brain b && b.slot < 8) taken[b.slot] = true;
        }
        // This can be zero or negative when the flock is full; then the loop below spawns nothing.
        int want = max(ctx.data()) - have.size();
        Vec3 hand = ctx.hand(true);

        // Spawning stops at whichever runs out first, free slots or the cap, so a flock never has
        // more than eight.
        for (int slot = 0; slot < 8 && want > 0; slot++) {
            if (taken[slot]) continue;
            want--;
            Vec3 at = c.position().add(c.getRandom().nextGaussian() * 0.5,
                    c.getBbHeight() * 0.8 + c.getRandom().nextDouble() * 0.6,
                    c.getRandom().nextGaussian() * 0.5);
            Shikigami shikigami = Crows.spawn(c, at, FLOCK_LIFE, new Brain(Mode.FLOCK, slot), ctx);
            shikigami.setDeltaMovement(new Vec3(c.getRandom().nextGaussian() * 0.15, 0.35,
                    c.getRandom().nextGaussian() * 0.15));
            have.add(shikigami);
        }

        LivingEntity t = ctx.target(32);
        // A target is set only if it is not a crow.
        if (t != null && !(t instanceof Shikigami sk && sk.kind() == ShikigamiKind.MEI_CROW)) {
            for (Shikigami s : have) s.setTarget(t);
        }

        Crows.feathers(level, hand, 8, 0.12f);
        Fx.spawn(level, Fx.particle(FxKind.WISP).color(ctx.data() == null ? 0x5DB4F0 : CePalette.of(ctx.data(), c))
                .to(0x23212A).size(0.2f, 0.03f).life(10).gravity(-0.04f).inked().build(), hand, 6, 0.2, 0.04);
        Sfx.play(level, c.position(), BlackBirdTechnique.TAKE_OFF, 1.0f);
        Sfx.play(level, c.position().add(0, 2, 0), BlackBirdTechnique.CAW, 0.8f);
        npcGesture(c, "raise_hand");
    }

    /**
     * Bird Strike. One crow commits to the dive — the flock crow nearest the strike point, or a
     * freshly summoned one if there is none.
     */
    static void birdStrike(MoveContext ctx) {
        LivingEntity c = ctx.caster();

        Shikigami crow = null;
        LivingEntity target;
        Vec3 aim;
        // A player linked to a crow strikes with that crow, aiming from its position.
        Shikigami linked = c instanceof ServerPlayer sp ? CrowLink.crowOf(sp) : null;
        if (linked != null) {
            target = Aim.entity(linked, 40);
            aim = target != null ? centre(target) : Aim.point(linked, 40);
            crow = linked;
            // Once the player has been told to strike, the linked crow is fired below like any
            // other.
            CrowLink.striking((ServerPlayer) c);
        } else {
        target = ctx.target(36);
        aim = target != null ? centre(target) : ctx.aimPoint(36);

        // Prefer the flock crow nearest the strike point.
        double best = Double.MAX_VALUE;
        for (Shikigami s : Crows.flock(c)) {
            double d = s.distanceToSqr(aim);
            if (d < best) { best = d; crow = s; }
        }
        if (crow == null) {
            // No crow in the flock: summon one just behind and above the caster's head.
            Vec3 at = c.getEyePosition().add(c.getLookAngle().scale(-0.4)).add(0, 0.7, 0);
            // A life of 0 matches the other strike crows; strike() sets the lifetime to 0 in any
            // case.
            crow = Crows.spawn(c, at, 0, new Brain(Mode.FLOCK, 7), ctx);
            Sfx.play(ctx.level(), at, BlackBirdTechnique.TAKE_OFF, 0.7f);
        }
        }

        Crows.strike(crow, c, target, aim, ctx.power(), CePalette.of(ctx.data(), c));
        npcGesture(c, "point");
    }

    /** Fling one shikigami as Bird Strike, whoever summoned it. */
    public static void strike(Shikigami crow, LivingEntity owner, @Nullable LivingEntity target, Vec3 aim,
                              float power, int ce) {
        Brain b = crow.behavior() instanceof Brain x ? x : null;
        // A shikigami from another source gets a new Brain with its AI switched off, so this class
        // steers it from then on.
        if (!(b != null)) {
            b = new Brain(Mode.STRIKE, 0);
            crow.setBehavior(b);
            crow.setNoAi(true);
        }
        b.become(Mode.STRIKE);
        b.target = target;
        b.aim = aim;
        b.power = power;
        b.ce = ce;
        // Lifetime 0 is set for every strike crow; the dive ends through impact rather than
        // expiry.
        crow.setLifetime(0);
        // Physics are switched back on so gather and swarm crows, which had noPhysics, can collide
        // in the dive.
        crow.noPhysics = false;
        crow.playSpecial();
    }

    /** Murder of Crows — hold it and they pull in tight, ready to be loosed all at once. */
    static void gather(MoveContext ctx) {
        // A crow is added only every fourth tick of the charge: on ticks 1, 5, 9 and so on.
        if (ctx.ticks() % 4 != 1) return;
        LivingEntity c = ctx.caster();
        List<Shikigami> have = Crows.crowsOf(c, Mode.GATHER);
        // The cap grows from 4 crows at no charge to 10 at full charge.
        int cap = 4 + Math.round(6 * ctx.charge());
        if (have.size() >= cap) return;

        Vec3 at = c.position().add(c.getRandom().nextGaussian() * 2.0,
                c.getBbHeight() + 1.5 + c.getRandom().nextDouble(),
                c.getRandom().nextGaussian() * 2.0);
        Shikigami s = Crows.spawn(c, at, GATHER_LIFE,
                new Brain(Mode.GATHER, have.size()), ctx);
        s.noPhysics = true;
        if (have.size() % 2 == 0) Sfx.play(ctx.level(), at, BlackBirdTechnique.FLAP, 0.6f);
        // Start the charge pose on the first tick of the charge.
        if (ctx.ticks() == 1) npcGesture(c, "summon_charge");
    }

    /** The gathered flock re-forms at the mark and breaks into the swarm. */
    static void swarm(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        float charge = ctx.charge();

        LivingEntity t = ctx.target(28);
        Vec3 at = t != null ? t.position() : ctx.aimPoint(28).subtract(0, 0.5, 0);
        Swarm sw = new Swarm(c, at, t, ctx.power(), charge);

        // Reuse the gathered crows.
        List<Shikigami> crows = Crows.crowsOf(c, Mode.GATHER);
        // Top up with fresh crows to a count that grows with charge.
        int n = 8 + Math.round(10 * charge);
        for (int i = crows.size(); i < n; i++) {
            // 2.39996 radians is the golden angle, which spaces the new crows evenly round the
            // caster.
            double a = i * 2.39996;
            Vec3 p = c.position().add(Math.cos(a) * 1.6, c.getBbHeight() * 0.6 + (i % 4) * 0.4, Math.sin(a) * 1.6);
            Shikigami s = Crows.spawn(c, p, 0, new Brain(Mode.GATHER, i), ctx);
            s.noPhysics = true;
            crows.add(s);
        }
        // Each crow approaches the mark from the caster's side, fanned out sideways.
        Vec3 fwd = at.subtract(c.position()).multiply(1, 0, 1);
        // If the mark is directly above or below the caster, the heading falls back to +Z.
        fwd = fwd.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fwd.normalize();
        for (int i = 0; i < crows.size(); i++) {
            Shikigami s = crows.get(i);
            if (!(s.behavior() instanceof Brain b)) continue;
            b.become(Mode.SWARM);
            b.swarm = sw;
            b.power = sw.power;
            // The side offset lies in [-1, 1); combined with the perpendicular scaled by 1.5, it
            // fans the break-out headings.
            double side = ((i * 0.618034) % 1.0 - 0.5) * 2.0;
            b.dir = fwd.scale(-1).add(new Vec3(-fwd.z, 0, fwd.x).scale(side * 1.5)).normalize();
            // 130 ticks outlast the 80-tick swarm, so crows leave through the swarm age check
            // rather than by expiring.
            s.setLifetime(s.tickCount + 130);
            s.noPhysics = true;
            sw.crows.add(s);
        }

        Sfx.play(level, c.position(), BlackBirdTechnique.TAKE_OFF, 1.4f);
        Sfx.play(level, at, BlackBirdTechnique.SWARM_ROAR, 1.2f);
        npcGesture(c, "arms_spread");
    }

    // =========================================================================
    // Scouting — send out scouts and mark everything in range
    // =========================================================================

    /**
     * Six scouts fan out round the caster; every hostile in range is marked for a while. Range
     * and mark duration grow with Passive.scale.
     */
    static void watch(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        float sc = ctx.data() == null ? 0 : Passive.scale(ctx.data());
        // The range runs from 32 blocks at scale 0 to 64 at scale 1, and marks last 200 to 600
        // ticks.
        double range = 32 + 32 * sc;
        int ticks = 20 * (10 + Math.round(20 * sc));

        Vec3 head = c.getEyePosition().add(0, 0.4, 0);
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI * 2 / 6 + c.getYRot() * Mth.DEG_TO_RAD;
            Brain b = new Brain(Mode.SCOUT, i);
            b.dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            b.origin = head;
            Shikigami s = Crows.spawn(c, head, 55, b, ctx);
            s.noPhysics = true;
        }
        Sfx.play(level, c.position(), BlackBirdTechnique.TAKE_OFF, 1.1f);
        Sfx.play(level, head.add(0, 3, 0), BlackBirdTechnique.CAW, 1.0f);

        // Mark each hostile in range, delayed by its distance from the caster.
        int marked = 0;
        // The query box is a cube, so a true distance check follows to keep the area round.
        var foes = level.getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(range), e -> {
            if (e == c || !e.isAlive() || e.isSpectator() || Aim.isAlly(e, c)
                    || (e instanceof Shikigami sk && sk.kind() == ShikigamiKind.MEI_CROW)) {
                return false;
            }
            return true;
        });
        for (LivingEntity e : foes) {
            double d = e.distanceTo(c);
            if (d > range) continue;
            marked++;
            // A mark arrives about one tick per 1.6 blocks, so marks spread outwards like the
            // scouts' flight.
            Scheduler.later(2 + (int) (d / 1.6), () -> {
                if (e.isAlive() && c.isAlive()) {
                    SixEyesMarkPayload.send(c, e, ticks);
                }
            });
        }
        lastWatch = marked;
        npcGesture(c, "raise_hand");
    }

    /** How many targets the most recent {@link #watch} marked. */
    public static int lastWatch = 0;

    // =========================================================================
    // Guard passive
    // =========================================================================

    private static final String GUARD_CD = "jjk_crow_guard";

    /**
     * When hurt by a nearby enemy, the nearest flock crow turns on the attacker; with no flock,
     * a guard crow is summoned above the victim. Gated by a cooldown that shortens with
     * Passive.scale. Damage is never changed.
     */
    static float guard(LivingEntity victim, SorcererData d, DamageSource source, float amount) {
        // Every exit returns amount unchanged; this passive only ever reacts to damage.
        if (amount <= 0) return amount;
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim
                || Aim.isAlly(attacker, victim)) return amount;
        if (!(victim.level() instanceof ServerLevel level)) return amount;
        if (attacker.distanceTo(victim) > 24) return amount;
        if (!Passive.ready(victim, GUARD_CD)) return amount;
        if (attacker instanceof Shikigami sk && sk.kind() == ShikigamiKind.MEI_CROW) return amount;

        // The cooldown runs 240 ticks at scale 0 and 120 at scale 1, and it starts before the
        // checks that follow.
        Passive.cooldown(victim, GUARD_CD, Math.round(20 * (12 - 6 * Passive.scale(d))));

        // A flock crow nearest the attacker takes it on.
        Shikigami near = null;
        for (Shikigami s : Crows.flock(victim)) {
            if (near == null || s.distanceToSqr(attacker) < near.distanceToSqr(attacker)) near = s;
        }
        if (near != null && near.behavior() instanceof Brain b) {
            near.setTarget(attacker);
            // Setting nextPeck to the current age makes the crow swoop as soon as it is circling
            // and recover is 0.
            b.nextPeck = b.age; // stoop on the first chance
            b.recover = 0;
            return amount;
        }

        Vec3 at = victim.position().add(victim.getRandom().nextGaussian() * 2.0,
                victim.getBbHeight() + 4.5, victim.getRandom().nextGaussian() * 2.0);
        // Slot 6 is fixed for the guard crow; it only sets spin, radius and timing.
        Brain b = new Brain(Mode.GUARD, 6);
        b.power = Progression.power(d);
        b.ce = CePalette.of(d, victim);
        b.nextPeck = 4;
        Shikigami s = spawn(victim, at, GUARD_LIFE, b, null);
        s.setTarget(attacker);
        Sfx.play(level, at, BlackBirdTechnique.CAW, 0.7f);
        return amount;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    static Shikigami spawn(LivingEntity owner, Vec3 at, int life, Brain brain, @Nullable MoveContext ctx) {
        Shikigami s = Shikigami.summon(ShikigamiKind.MEI_CROW, owner, at, life, brain);
        s.setNoAi(true);
        if (ctx != null) {
            brain.power = ctx.power();
            // Without sorcerer data the colour falls back to 0x5DB4F0, the same as the Brain
            // default.
            brain.ce = ctx.data() == null ? 0x5DB4F0 : CePalette.of(ctx.data(), owner);
        } else if (owner.hasData(ModAttachments.SORCERER)) {
            brain.power = Progression.power(owner.getData(ModAttachments.SORCERER));
        }
        return s;
    }

    public static List<Shikigami> flock(LivingEntity owner) {
        List<Shikigami> out = crowsOf(owner, Mode.FLOCK);
        out.addAll(crowsOf(owner, Mode.GUARD));
        return out;
    }

    static List<Shikigami> crowsOf(LivingEntity owner, Mode mode) {
        if (!(owner.level() instanceof ServerLevel level)) return new ArrayList<>();
        // Only crows within 48 blocks of the owner are counted, so farther crows do not count
        // towards the cap and cannot be recalled.
        return new ArrayList<>(level.getEntitiesOfClass(Shikigami.class, owner.getBoundingBox().inflate(48),
                s -> s.isAlive() && s.kind() == ShikigamiKind.MEI_CROW && s.owner() == owner
                        && s.behavior() instanceof Brain b && b.mode == mode));
    }

    static int max(@Nullable SorcererData d) {
        // The cap is 3 crows, plus one per 12 stat levels, up to 6; stat level 36 already reaches
        // the maximum.
        return d == null ? 3 : Math.min(6, 3 + (int) (d.statLevel() / 12));
    }

    /** Hand a crow back to the flock if there's room, otherwise send it away. */
    static void release(Shikigami s) {
        if (!(s.behavior() instanceof Brain b)) { s.dismiss(); return; }
        LivingEntity o = s.owner();
        // Up to 600 ticks are given on return, which is less than a fresh flock's 900.
        if (o != null && Crows.flock(o).size() < max(o.getData(ModAttachments.SORCERER))) {
            b.become(Mode.FLOCK);
            s.setLifetime(s.tickCount + 600);
        } else {
            b.leave(s);
        }
    }

    /** Send away every flock, guard and gathering crow the owner has. */
    public static void scatter(LivingEntity owner) {
        for (Mode m : new Mode[] { Mode.FLOCK, Mode.GUARD, Mode.GATHER }) {
            for (Shikigami s : crowsOf(owner, m)) {
                if (s.behavior() instanceof Brain b) b.leave(s);
            }
        }
    }

    static Vec3 centre(Entity e) { return e.position().add(0, e.getBbHeight() * 0.5, 0); }

    /** Crow-flight steering: bounded speed change towards {@code want}, optional terrain clip. */
    static void steer(Shikigami s, Vec3 want, double max, double accel, boolean collide) {
        Vec3 v = s.getDeltaMovement();
        Vec3 to = want.subtract(s.position());
        double d = to.length();
        // The wanted speed is 0.35 of the remaining distance, capped at max; at 2 blocks that is
        // 0.7, so crows ease in rather than overshoot.
        Vec3 desired = d < 1e-4 ? Vec3.ZERO : to.scale(Math.min(max, d * 0.35) / d);
        Vec3 dv = desired.subtract(v);
        double dl = dv.length();
        // The change in velocity is limited to accel each tick, which gives the turn its curve.
        if (dl > accel) dv = dv.scale(accel / dl);
        fly(s, v.add(dv), collide);
    }

    static void fly(Shikigami s, Vec3 v, boolean collide) {
        // Only collide with noPhysics off uses move(), which stops at blocks and sets the
        // collision flags the dive reads.
        if (collide && !s.noPhysics) s.move(MoverType.SELF, v);
        else s.setPos(s.getX() + v.x, s.getY() + v.y, s.getZ() + v.z);
        s.setDeltaMovement(v);
        face(s, v);
    }

    /** Nose along the flight path. */
    static void face(Shikigami s, Vec3 v) {
        double h = v.horizontalDistance();
        // Below 0.03 horizontal speed the heading would be noise, so yaw keeps its last value.
        if (h > 0.03) {
            // This converts radians to degrees; the -90 turns Minecraft's yaw so it faces along
            // +Z.
            float yaw = (float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90f;
            // Body and head follow the heading too.
            s.setYRot(yaw);
            s.yBodyRot = yaw;
            s.yHeadRot = yaw;
        }
        // Pitch eases in with speed, so a slow turn stays level and only a dive tips over.
        float pitch = (float) (-Mth.atan2(v.y, Math.max(h, 1e-3)) * 57.2957763671875)
                * (float) Math.min(1.0, v.length() / 0.35);
        pitch = Mth.clamp(pitch, -55f, 80f);
        // Lunge is updated only on changes above 1.5 degrees, to avoid an update for every jitter.
        if (Math.abs(pitch - s.lunge()) > 1.5f) s.setLunge(pitch);
    }

    static FxOptions feather() {
        return Fx.particle(FxKind.SHARD).color(0x1C1C26).to(0x0E0E14).size(0.09f, 0.06f)
                .life(34).gravity(0.035f).drag(0.88f).randomRoll().dark().build();
    }

    static void feathers(ServerLevel level, Vec3 at, int n, float speed) {
        Fx.burst(level, feather(), at, n, speed);
    }

    /** Play a cast animation on NPC casters. */
    private static void npcGesture(LivingEntity c, String clip) {
        if (c instanceof SorcererNpc npc) npc.castAnim(clip, false);
    }
}
