package com.melberel.jjk.technique.construction;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * CONSTRUCTION — build any substance you understand out of cursed energy.
 *  Liquid Metal — a lash of molten metal whipping out to drag things to you.
 *  Spike Bloom (charge) — a field of spikes erupting where you look.
 *  Insect Armour (toggle) — an exoskeleton giving strength, resistance,
 *      speed and jump boost while worn.
 *  True Sphere (charge) — a perfect sphere of liquid metal that hangs over
 *      you, then hurtles at the target faster and faster, drawing everything
 *      around it in and carving its path whenever grief is allowed. It
 *      crushes whatever it touches, and reaching its target (or a block,
 *      when it can't carve, or running out of time) it detonates in a huge
 *      impact. Making it costs you a nosebleed.
 */
public class ConstructionTechnique extends CursedTechnique {

    public static final String ID = "construction";
    public static final int SILVER = 0xC9D3DC;
    public static final int DARK = 0x4A5562;

    public static final String ARMOUR = ID + "/insect_armour";

    // True Sphere: ticks it hangs before launching, its lifetime in ticks,
    // and the top speed it accelerates to.
    static final int SPHERE_HANG = 14;
    static final int SPHERE_LIFE = 150;
    static final double SPHERE_TOP_SPEED = 1.1;

    public ConstructionTechnique() {
        super(ID, "Construction");
        description("Build any substance you understand out of cursed energy: lashing"
                + " liquid metal, an insect exoskeleton with wings, and the True"
                + " Sphere.");
        colors(SILVER, DARK);
        weight(8);
        flightFrom(Grade.GRADE_2);

        // Substance Sense — you know what matter is made of, so it obeys you:
        // your constructs cost a little less while you hold still.
        passive(Passive.of("Substance Sense", "You understand what things are"
                + " made of: your constructs cost a little less while you stand still.")
                .tick((pl, data) -> {
                }));

        addMove(Move.tap("liquid_metal", "Liquid Metal")
                .desc("A lash of liquid metal whips out and back: everything along"
                        + " it is struck and dragged a little toward you")
                .unlock(Grade.GRADE_4)
                .cost(16).cooldownSeconds(2.5F).damage(7).anim("yz_liquid_metal")
                .onCast(ConstructionTechnique::lash));

        addMove(Move.charge("spike_bloom", "Liquid Metal: Spike Bloom")
                .desc("Pour liquid metal where you look; on release it bursts into"
                        + " a field of spikes that skewer and toss everyone on it")
                .unlock(Grade.GRADE_3)
                .cost(36).cooldownSeconds(7).damage(12, "+ charge").charge(10, 36)
                .chargeAnim("yz_spike_charge").anim("yz_spike_bloom")
                .whileCharging(ctx -> {
                    // The metal running out, pitch climbing as it thickens.
                    if (ctx.ticks() % 8 == 0) {
                        ctx.sound(SoundEvents.BUCKET_EMPTY_LAVA, 0.5F,
                                1.4F + 0.3F * ctx.charge());
                    }
                })
                .onCast(ConstructionTechnique::spikes));

        addMove(Move.toggle("insect_armour", "Insect Armour")
                .desc("Grow an insect exoskeleton over your body: much stronger,"
                        + " faster and tougher, and its wings let you fly. It"
                        + " drains energy while worn")
                .unlock(Grade.GRADE_2)
                .cost(30).upkeep(0.35F).cooldownSeconds(10).anim("yz_insect_armour")
                .onToggle(InsectArmour::toggled)
                .whileActive(InsectArmour::active));

        addMove(Move.charge("true_sphere", "True Sphere")
                .desc("Shape liquid metal into a perfect sphere: it hangs over you,"
                        + " then hurtles at the target faster and faster, dragging"
                        + " everything near into it and carving through the ground."
                        + " With no contact area it crushes whatever it touches with"
                        + " infinite pressure, and reaching its target it goes off"
                        + " in a huge impact. Making it costs you a nosebleed")
                .unlock(Grade.GRADE_1).cost(180).cooldownSeconds(45)
                .damage(40, "crush").charge(30, 60).slowWhileCharging(0.85F)
                .chargeAnim("yz_sphere_charge").anim("yz_true_sphere")
                .releaseDelay(-1)
                .whileCharging(ctx -> {
                    if (ctx.ticks() % 15 == 0) {
                        ctx.sound(SoundEvents.BEACON_AMBIENT, 0.7F,
                                0.5F + 0.4F * ctx.charge());
                    }
                })
                .onCast(ConstructionTechnique::trueSphere));
    }

    // ── Liquid Metal — the lash ─────────────────────────────────────────────

    private static void lash(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 from = ctx.hand(true);
        LivingEntity t = ctx.target(11);
        Vec3 to = t != null ? t.position().add(0, t.getBbHeight() * 0.55, 0)
                : ctx.aimPoint(10);
        SetPiece.send(level, 316, from, to, 0.22F,
                ctx.caster().getId(), 0, 16, SILVER, DARK);
        ctx.sound(SoundEvents.BUCKET_EMPTY_LAVA, 0.9F, 1.6F);
        ctx.sound(SoundEvents.TRIDENT_RIPTIDE_1, 0.6F, 1.8F);

        // The hit lands three ticks after the visual is sent; from and to were fixed at cast, so a
        // target that moves out of the strand in that window is missed.
        Scheduler.later(3, () -> {
            for (LivingEntity e : Aim.along(level, from, to, 0.9, ctx.caster())) {
                ctx.damage(e, 7F);
                // Drags them toward you, along the strand.
                Vec3 pull = from.subtract(e.position()).normalize();
                Aim.addPush(e, pull.scale(0.45).add(0, 0.15, 0));
                Fx.impact(level, e.position().add(0, e.getBbHeight() / 2, 0),
                        SILVER, 0.6F);
            }
            Fx.sound(level, to, SoundEvents.ANVIL_LAND, 0.35F, 1.9F);
        });
    }

    // ── Liquid Metal: Spike Bloom ───────────────────────────────────────────

    private static void spikes(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity t = ctx.target(20);
        Vec3 at = t != null ? t.position() : ctx.aimPoint(20);
        float c = ctx.charge();
        // Spike radius grows with charge: 1.6 at no charge, 4.2 at full charge (1.6 + 2.6).
        double r = 1.6 + 2.6 * c;
        SetPiece.send(level, 317, at, at,
                (float) r, 0, 0, 34, SILVER, DARK);
        Scheduler.later(6, () -> {
            // The hit sphere is centred a block above the ground point and half a block wider than
            // the visual, so bodies standing on its edge are still caught.
            for (LivingEntity e : ctx.around(at.add(0, 1, 0), r + 0.5)) {
                // Damage runs from 12 at no charge to 22 at full charge.
                ctx.damage(e, 12F + 10F * c);
                // Skewered and tossed straight up.
                Aim.push(e, new Vec3(0, 0.75 + 0.35 * c, 0));
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2,
                        false, false));
            }
            Fx.cracks(level, Fx.dust(DARK, 1.0F), at, r, 8);
            Fx.sound(level, at, SoundEvents.ANVIL_PLACE, 1.2F, 0.7F);
            Fx.sound(level, at, SoundEvents.TRIDENT_HIT, 1.2F, 0.6F);
            if (ctx.isPlayer()) Fx.shakeNear(level, at, 10.0, 5);
        });
        ctx.sound(SoundEvents.BUCKET_EMPTY, 1.0F, 0.6F);
    }

    // ── True Sphere ──────────────────────────────────────────────────────────

    // Where the sphere stands while it holds, overhead — above the caster and
    // a little toward where they look.
    static Vec3 sphereSpot(MoveContext ctx) {
        return ctx.caster().position()
                .add(0, ctx.caster().getBbHeight() + 0.9, 0)
                .add(ctx.look().scale(0.4));
    }

    // The True Sphere is one physical thing — a perfect ball of liquid metal —
    // that hangs overhead, then hurtles at the target, draws everything around
    // it in, and carves the path it travels, until it crushes its target (or
    // anything, with no target), hits a block it can't carve, or runs out of
    // time, and goes off in a huge impact. It steers toward the target each
    // tick while the target lives. Firing it costs the caster a nosebleed.
    private static void trueSphere(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        LivingEntity target = ctx.target(48);
        float c = ctx.charge();
        // Radius 1.1 at no charge, 2.0 at full; the crush reach is radius + 0.6 and the carve is
        // radius + 0.3.
        final float radius = 1.1F + 0.9F * c;     // bigger and heavier charged
        // Pull reach is 6 blocks at no charge, 10 at full charge.
        final double pullR = 6.0F + 4.0F * c;     // how far it draws things in

        Vec3 from = sphereSpot(ctx).add(0, radius * 0.6, 0);
        // Where it's headed when there is no living target: fixed at release.
        final Vec3 aim0 = target != null
                ? target.position().add(0, target.getBbHeight() / 2, 0)
                : ctx.aimPoint(48);
        // Everyone already crushed, so each body is crushed only once.
        final Set<LivingEntity> crushed = new HashSet<>();
        // An array so the anonymous Behavior can flip it; a plain local would have to be
        // effectively final.
        final boolean[] done = {false};       // set once it has gone off

        // Spawned at a crawl of 0.02 toward the aim; real motion is set each tick by onTick.
        TechniqueProjectile ball = TechniqueProjectile.spawn(me,
                TechniqueProjectile.Visual.NONE, 0x050608, 0.01F, from,
                aim0.subtract(from).normalize().scale(0.02), SPHERE_LIFE,
                new TechniqueProjectile.Behavior() {

            // The detonation at the end of its path. The guard keeps it to one
            // per shot, whichever path (crush, block hit or expiry) calls it.
            private void impact(TechniqueProjectile p, ServerLevel lvl) {
                if (done[0]) return;
                done[0] = true;
                Vec3 at = p.position();
                // Blast radius 4.5 at no charge, 7.0 at full charge.
                double r = 4.5 + 2.5 * c;
                SetPiece.send(lvl, 147, at, Fx.UP,
                        (float) (3.5 + 2.5 * c), 0, 0, 22);
                Fx.impact(lvl, at, DARK, 3.5F + 1.5F * c);
                Fx.shockwave(lvl, at, Fx.UP, DARK, r * 1.6, 16);
                Fx.shockwave(lvl, at, Fx.UP, SILVER, r, 10);
                Fx.shakeNear(lvl, at, 32.0, 14);
                Fx.sound(lvl, at, SoundEvents.GENERIC_EXPLODE.value(), 2.5F, 0.5F);
                Fx.sound(lvl, at, SoundEvents.WARDEN_SONIC_BOOM, 1.6F, 0.5F);

                for (LivingEntity e : Aim.around(lvl, at, r, me)) {
                    if (Aim.isAlly(e, me)) continue;
                    // Bypass invulnerability frames so the blast lands even
                    // right after the crush.
                    Hits.noFrames(e);
                    double d = e.position().add(0, e.getBbHeight() / 2, 0)
                            .distanceTo(at);
                    // Bodies already crushed skip blast damage but are still knocked back. Damage
                    // falls linearly with distance: 28 at the centre at full charge, half that at
                    // the edge (d = r).
                    if (!crushed.contains(e)) {
                        ctx.damage(e, (float) ((16F + 12F * c)
                                * (1.0 - 0.5 * d / r)));
                    }
                    Aim.knockFrom(e, at, 2.2 + 1.2 * c, 0.6);
                }
                if (Aim.canGrief(lvl)) {
                    Destruction.crater(lvl, at, 2.5 + 1.5 * c, 1.6);
                    Destruction.debris(lvl, at, r, 14, 0.9, 0.8);
                }
                // Discarding here, plus the done guard, means neither expiry nor a later block hit
                // can run a second impact.
                p.discard();
            }

            @Override
            public void onTick(TechniqueProjectile p, ServerLevel lvl) {
                int t = p.tickCount;
                // Aim from where it IS, not from its spawn point: pulls and
                // collisions drift it.
                Vec3 at = p.position();
                Vec3 aim = target != null && target.isAlive()
                        ? target.position().add(0, target.getBbHeight() / 2, 0)
                        : aim0;
                Vec3 want = aim.subtract(at);
                double dist = want.length();
                // Once it sits on the aim point the direction would be a zero vector divided by
                // zero; keeping the current motion avoids NaN velocity.
                want = dist < 1.0e-4 ? p.getDeltaMovement()
                        : want.scale(1.0 / dist);

                // For the first 14 ticks it hangs and creeps; launch starts at tick 14.
                if (t < SPHERE_HANG) {
                    // Hanging: it creeps toward the aim with a slight sink,
                    // pulsing as it forms.
                    p.setDeltaMovement(want.scale(0.02).add(0, -0.01, 0));
                    if (t % 5 == 0) {
                        Fx.shockwave(lvl, at, want, DARK, radius * 2.6, 10);
                        Fx.sound(lvl, at, SoundEvents.WARDEN_HEARTBEAT,
                                2.0F, 0.5F);
                    }
                } else {
                    // Launched: it speeds up toward its top speed, turning
                    // sharply while slow and less as it gains speed, so it
                    // can chase a sidestepping target without snaking.
                    double speed = Math.min(SPHERE_TOP_SPEED,
                            0.12 + 0.045 * (t - SPHERE_HANG));
                    // Turn blend is 0.30 at rest and falls to 0.08 at top speed.
                    double turn = 0.30 - 0.22 * (speed / SPHERE_TOP_SPEED);
                    // A near-zero velocity cannot be normalized, so it falls back to the wanted
                    // direction.
                    Vec3 dir = p.getDeltaMovement().lengthSqr() < 1.0e-6
                            ? want
                            : p.getDeltaMovement().normalize();
                    dir = dir.scale(1.0 - turn).add(want.scale(turn)).normalize();
                    p.setDeltaMovement(dir.scale(speed));
                    if (t % 10 == 0) {
                        // The drone, climbing in pitch as it goes.
                        Fx.sound(lvl, at, SoundEvents.WARDEN_HEARTBEAT, 2.4F,
                                0.4F + 0.3F * (float) (speed / SPHERE_TOP_SPEED));
                    }
                    if (t % 4 == 0) {
                        Fx.shockwave(lvl, at, p.getDeltaMovement().normalize(),
                                DARK, radius * (1.8 + speed), 8);
                    }
                }
                // Velocity is replaced each tick server-side, so clients must be told every tick.
                p.needsSync = true;

                // It draws everything nearby in, every other tick, harder the
                // closer they are.
                if (t % 2 == 0) {
                    for (LivingEntity e : Aim.around(lvl, at, pullR, me)) {
                        Vec3 in = at.subtract(e.position()
                                .add(0, e.getBbHeight() / 2, 0));
                        double d = in.length();
                        // Skips bodies at the centre, where the direction is undefined.
                        if (d < 1.0e-3 || Aim.isAlly(e, me)) continue;
                        // Pull strength is 0.19 at the centre, falling to 0.03 at the rim of
                        // pullR, so nothing in range is ever left unpulled.
                        Aim.addPush(e, in.scale(1.0 / d)
                                .scale(0.16 * (1.0 - d / pullR) + 0.03));
                    }
                }
                if (t % 4 == 0) {
                    Fx.streaks(lvl, at.add(new Vec3(lvl.getRandom().nextGaussian(),
                                    lvl.getRandom().nextGaussian() * 0.5,
                                    lvl.getRandom().nextGaussian()).normalize()
                            .scale(pullR)), at, DARK, 3);
                }

                // It carves out the space it fills; once launched, with ground
                // below it, it throws up debris as it goes.
                if (Aim.canGrief(lvl)) {
                    Destruction.eraseSphere(lvl, at, radius + 0.3);
                    // Debris only after launch and only when there is ground within 1.2 blocks
                    // below the ball's underside.
                    if (t % 6 == 0 && t >= SPHERE_HANG
                            && !lvl.getBlockState(BlockPos.containing(
                            at.add(0, -radius - 1.2, 0))).isAir()) {
                        Destruction.debris(lvl,
                                at.add(0, -radius, 0), radius + 1.5, 3, 0.4, 0.5);
                    }
                }

                // Crush: each body once, ignoring invulnerability frames.
                for (LivingEntity e : Aim.around(lvl, at, radius + 0.6, me)) {
                    // Set.add returns false for a repeat, so each body takes crush damage only
                    // once per shot.
                    if (!crushed.add(e)) continue;
                    Hits.noFrames(e);
                    // Crush damage is 40 at no charge, 60 at full charge.
                    ctx.damage(e, 40F + 20F * c);
                    Fx.spawn(lvl, Fx.blood(0.35F), e.position().add(0,
                            e.getBbHeight() / 2, 0), 18, 0.4, 0.15);
                    Fx.sound(lvl, e.position(), SoundEvents.ANVIL_LAND,
                            1.4F, 0.5F);
                    // Anything crushed that isn't the target is flung aside
                    // and the ball keeps going; the target (or anything at
                    // all, when there is no target) sets it off.
                    if (e != target && target != null) {
                        Aim.push(e, p.getDeltaMovement().normalize()
                                .scale(1.4).add(0, -0.3, 0));
                        Fx.impact(lvl, e.position().add(0, e.getBbHeight() / 2, 0),
                                DARK, 1.6F);
                        continue; // the ball sails THROUGH
                    }
                    // Return after the impact, because the ball is discarded and the rest of this
                    // tick must not run.
                    impact(p, lvl);
                    return;
                }
            }

            @Override public boolean onHitEntity(TechniqueProjectile p,
                    ServerLevel lvl, LivingEntity e) {
                // Returning false leaves entity contact to onTick, so crush damage and the
                // once-only rule live in one place.
                return false; // passes through; onTick's crush handles it
            }

            @Override public boolean onHitBlock(TechniqueProjectile p,
                    ServerLevel lvl, BlockHitResult hit) {
                // With griefing allowed it carves through; otherwise a block
                // sets it off.
                if (Aim.canGrief(lvl)) return false;
                impact(p, lvl);
                return true;
            }

            @Override
            public void onExpire(TechniqueProjectile p, ServerLevel lvl) {
                // Out of time: it goes off where it is. impact() only ever
                // fires once (see the 'done' guard).
                impact(p, lvl);
            }
        });
        if (ball != null) {
            // Set after spawn so the ball ignores block collision and can pass through terrain.
            ball.noPhysics = true; // it burrows and phases through walls
            // The sphere's visual, tied to the ball's id, so it can only be
            // sent once the ball exists.
            SetPiece.send(level, 318, from, from,
                    radius, ball.getId(), 0, 155, SILVER, DARK);
        }
        ctx.sound(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.4F, 0.4F);
        ctx.sound(SoundEvents.WARDEN_SONIC_CHARGE, 0.8F, 0.6F);
        ctx.shake(6);
        nosebleed(ctx);
    }

    // Making the biggest thing you own costs something: a nosebleed. (A
    // dusting of damage plus the blood itself.)
    static void nosebleed(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        Fx.spawn(ctx.level(), Fx.blood(0.18F),
                me.getEyePosition().add(ctx.look().scale(0.3)).add(0, -0.2, 0),
                6, 0.05, 0.02);
        // Creative players and anyone at 4 health or less are spared the damage.
        if (me instanceof ServerPlayer sp
                && !sp.isCreative() && sp.getHealth() > 4.0F) {
            // At most three health, never leaving less than two.
            sp.setHealth(sp.getHealth() - Math.min(3.0F, sp.getHealth() - 2.0F));
            Fx.actionBar(sp, "Your nose bleeds", 0xB04040);
        }
    }
}
