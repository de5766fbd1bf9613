/*
 * Registers the Granite Blast technique: a passive that multiplies attack damage by 1.05, a
 * counter-only domain, and four moves. Overflow is a toggle read through the caster's toggle set.
 * While it is on, the shots and the point-blank cone are stronger. Every muzzle point comes from
 * hairTip, which offsets from the eye along the look and along headUp. On release the charged beam
 * is first cut by InfinityHold. Eleven scheduled steps over 20 ticks then recheck BeamClash,
 * redraw it, deal damage, carve the trench and set off the end blast. Those steps share one set of
 * already-hit targets.
 */
package com.melberel.jjk.technique.ryu;

import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.BeamClash;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Ryu Ishigori's Granite Blast: cursed-energy output fired out of the pompadour - quick
 *  shots, a point-blank cone, Overflow, and a charged colossal beam that carves a trench
 *  through the land. */
public class GraniteBlastTechnique extends CursedTechnique {

    public static final int BLUE = 0x2F7BFF, LIGHT = 0xA1C4FF, WHITE = 0xF4F7FF;

    public GraniteBlastTechnique() {
        super("granite_blast", "Granite Blast");
        description("Unrivalled cursed energy output, fired straight out of the pompadour: "
                + "shots, bursts and a colossal beam that carves the land.");
        colors(BLUE, LIGHT);
        weight(5);
        domain(DomainSpec.builder("ryu_counter", "")
                .style(DomainStyle.SANCTUM).color(WHITE).size(36).seconds(10)
                .outside(0xE8EEF2).sky(0x3A4048, 0xD8E2EA).fog(0xB8C2CC, 160)
                .floor(Blocks.POLISHED_ANDESITE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState()).counterOnly());
        passive(Passive.of("Output", "Your cursed energy hits harder than anyone's: techniques of yours deal 5% more.")
                .onAttack((u, dd, t, s, a) -> a * 1.05f));
        addMove(Move.tap("output_shot", "Output Shot")
                .desc("Three quick shots of raw cursed energy out of the pompadour")
                .unlock(Grade.GRADE_4).cost(14).cooldownSeconds(2.5f).damage(5.5f, "x3")
                .anim("ry_output_shot").onCast(GraniteBlastTechnique::shots));
        addMove(Move.tap("point_blank", "Point Blank")
                .desc("Drive your head at them and let the pompadour go off at close range: "
                        + "a cone in front of you erupts")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(6).damage(13)
                .anim("ry_point_blank").onCast(GraniteBlastTechnique::pointBlank));
        addMove(Move.toggle("overflow", "Overflow")
                .desc("Let your output overflow: your shots fly faster and hit harder "
                        + "while your energy pours out")
                .unlock(Grade.GRADE_2).cost(20).upkeep(0.5f).cooldownSeconds(8).anim("ry_overflow")
                .whileActive(ctx -> {
                    // Every third tick of the toggle, two dust particles rise around the caster.
                    if (ctx.caster().tickCount % 3 == 0)
                        Fx.spawn(ctx.level(), Fx.dust(BLUE, 1.2f), ctx.caster().position().add(0, 1, 0), 2, 0.4, 0.04);
                }));
        addMove(Move.charge("granite_blast", "Granite Blast")
                .desc("Grip the pompadour, gather your whole reserve in it and fire it as one "
                        + "colossal beam: it slams everything it meets back along it, keeps burning "
                        + "while it holds and carves a trench through the land")
                .unlock(Grade.GRADE_1).cost(170).cooldownSeconds(35).damage(38, "+ 9 x5")
                .charge(20, 50).slowWhileCharging(0.85f)
                .chargeAnim("ry_blast_charge").anim("ry_blast").releaseDelay(-1)
                .whileCharging(ctx -> {
                    // The gather radius grows with charge, from 1.2 to 2.7. A hum every 12 ticks
                    // rises in volume and pitch as the charge fills.
                    if (ctx.ticks() % 4 == 0)
                        Fx.gather(ctx.level(), tip(ctx), BLUE, 1.2 + ctx.charge() * 1.5, 4, 6);
                    if (ctx.ticks() % 12 == 0)
                        ctx.sound(SoundEvents.BEACON_AMBIENT, 0.8f + ctx.charge(), 0.6f + 0.6f * ctx.charge());
                })
                .onCast(GraniteBlastTechnique::graniteBlast));
    }

    static boolean overflowing(MoveContext ctx) {
        // The toggle key joins the technique id and the move id with a slash.
        return ctx.data().toggles().contains("granite_blast/overflow");
    }

    /** Three quick shots, three ticks apart. */
    private static void shots(MoveContext ctx) {
        // Overflow is read once at cast, so all three shots keep that state even if it is switched
        // mid-burst.
        boolean over = overflowing(ctx);
        // Shots fire at 0, 3 and 6 ticks after the cast.
        for (int i = 0; i < 3; i++) Scheduler.later(i * 3, () -> {
            if (!ctx.caster().isAlive()) return;
            // The muzzle and aim are recomputed for each shot, so later shots follow the caster's
            // head.
            Vec3 from = tip(ctx);
            // Overflow raises speed from 1.9 to 2.6, size from 0.32 to 0.45 and damage from 5.5 to
            // 8.
            Vec3 v = aim(ctx, from).scale(over ? 2.6 : 1.9);
            TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.ORB, BLUE,
                    over ? 0.45f : 0.32f, from, v, 40, new TechniqueProjectile.Behavior() {
                        @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity t) {
                            ctx.damage(t, over ? 8 : 5.5f);
                            Fx.impact(lvl, p.position(), BLUE, 0.6f);
                            return true;
                        }
                        @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, BlockHitResult h) {
                            Fx.impact(lvl, h.getLocation(), BLUE, 0.5f);
                            return true;
                        }
                    });
            ctx.sound(SoundEvents.BREEZE_SHOOT, 0.8f, 1.4f);
        });
    }

    /** The muzzle of the caster's shots. */
    static Vec3 tip(MoveContext ctx) {
        return hairTip(ctx.caster(), ctx.eye(), ctx.look());
    }

    /** Point ahead of and above the eye, further out for Ryu's pompadour, scaled with the
     *  entity's size. */
    public static Vec3 hairTip(Entity e, Vec3 eye, Vec3 look) {
        // Only a sorcerer NPC of kind RYU gets the longer offsets.
        boolean pomp = e instanceof SorcererNpc n && n.kind() == NpcKind.RYU;
        double s = e instanceof LivingEntity le ? le.getScale() : 1.0;
        // At scale 1 the tip is 0.42 ahead and 0.3 up, or 0.82 and 0.41 for Ryu. Scale 2 doubles
        // both.
        return eye.add(look.scale((pomp ? 0.82 : 0.42) * s)).add(headUp(e, look).scale((pomp ? 0.41 : 0.3) * s));
    }

    /** Unit "up" perpendicular to the look; when looking straight up or down, falls back to
     *  the head yaw direction, flipped against the pitch. */
    public static Vec3 headUp(Entity e, Vec3 look) {
        // Subtracts the look's share of world up; for a unit look this leaves the part of up
        // perpendicular to it. A level look gives (0,1,0), while a look of (0,-1,0) gives zero and
        // takes the fallback.
        Vec3 up = new Vec3(0, 1, 0).subtract(look.scale(look.y));
        // The fallback scale by -signum(look.y) makes a downward look yield the forward facing and
        // an upward look the backward one.
        return up.lengthSqr() > 1.0e-4 ? up.normalize()
                : Vec3.directionFromRotation(0f, e.getYHeadRot()).scale(-Math.signum(look.y));
    }

    /** Toward the aim point, normalized; the plain look when the aim point is within 3 blocks. */
    static Vec3 aim(MoveContext ctx, Vec3 from) {
        Vec3 d = ctx.aimPoint(72).subtract(from);
        return d.lengthSqr() > 9 ? d.normalize() : ctx.look();
    }

    /**
     * Layered sound cue for the beam's release, played once at the muzzle.
     */
    static final Sfx.Cue BLAST = Sfx.cue("granite_blast_fire",
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 2.0f, 0.55f),
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 2.2f, 0.5f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.6f, 0.5f),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2f, 0.8f, 2),
            Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 1.2f, 0.45f, 8));

    /**
     * Lifetime of the beam visual. Redraws use max(4, 26 - n) so a redrawn beam still ends about
     * when the first one would.
     */
    static final int BEAM_TICKS = 26;

    /** Release: the colossal beam, swept out and held over twenty ticks. */
    private static void graniteBlast(MoveContext ctx) {
        ServerLevel lvl = ctx.level();
        float c = ctx.charge();
        // Width runs from 1.1 at no charge to 3.0 at full charge.
        float width = 1.1f + 1.9f * c;
        float first = first(c);
        Vec3 from = tip(ctx);
        Vec3 dir = aim(ctx, from);
        Vec3 full = from.add(dir.scale(96)); // max reach
        // The end may be pulled in from the full 96 blocks, and every later step measures len from
        // this result.
        Vec3 end = InfinityHold.stopBeam(ctx.caster(), from, full, BLUE, first);
        double len = end.distanceTo(from);
        SetPiece.send(lvl, SetPiece.GRANITE_BEAM, from, end, width, ctx.caster().getId(), 0,
                BEAM_TICKS, BLUE, LIGHT);
        // A one-element array lets the scheduled lambdas remember the last drawn reach between
        // steps.
        final double[] drawn = {len};
        Fx.flash(lvl, from, LIGHT, 3f, 6);
        Fx.light(lvl, from.add(dir.scale(Math.min(len, 12))), BLUE, 22f, BEAM_TICKS);
        Sfx.play(lvl, from, BLAST, 1.6f);
        ctx.shake(18);
        Aim.addPush(ctx.caster(), dir.scale(-0.6 - 0.5 * c).add(0, 0.1, 0)); // recoil pushes him back
        // Shared by all steps: a target's first entry decides whether it takes the big first hit
        // or a repeat.
        Set<LivingEntity> hit = new HashSet<>();
        // Steps run at ticks 0, 2, ..., 20: eleven in all.
        for (int i = 0; i <= 20; i += 2) {
            final int n = i;
            Scheduler.later(i, () -> {
                // A dead caster ends the beam only after tick 4, so the steps at 0, 2 and 4 always
                // run.
                if (!ctx.caster().isAlive() && n > 4) return;
                // A clashing beam can cut the reach short; the visuals are re-sent only when
                // the end actually moved.
                double cap = BeamClash.reach(ctx.caster(), from, dir, len,
                        first * ctx.power(), BLUE, 3);
                if (Math.abs(cap - drawn[0]) > 0.75) {
                    drawn[0] = cap;
                    SetPiece.send(lvl, SetPiece.GRANITE_BEAM, from, from.add(dir.scale(cap)),
                            width, ctx.caster().getId(), 0, Math.max(4, BEAM_TICKS - n),
                            BLUE, LIGHT);
                }
                // At step 0 the beam covers half its length and from step 2 all of it, both capped
                // by the clash reach. With len 60 that is 30, then 60.
                double reach = Math.min(cap, len * Math.min(1, (n + 2) / 4.0)); // the beam slams out along it
                // The query sphere is centred mid-beam and padded by width + 2, so targets at the
                // sides and ends are included before the exact tests below.
                for (LivingEntity e : Aim.around(lvl, from.add(dir.scale(reach / 2)), reach / 2 + width + 2, ctx.caster())) {
                    Vec3 p = e.position().add(0, e.getBbHeight() / 2, 0);
                    double t = p.subtract(from).dot(dir); // distance along the beam
                    // Targets behind the muzzle or past the current reach are skipped.
                    if (t < 0 || t > reach) continue;
                    // A target is in the beam when its centre's distance from the beam line is at
                    // most the width plus the target's own width.
                    if (p.distanceTo(from.add(dir.scale(t))) > width + e.getBbWidth()) continue;
                    boolean first2 = hit.add(e);
                    // Repeat hits land only on steps divisible by 4. A target first hit at step 0
                    // is struck again at 4, 8, 12, 16 and 20, five repeats.
                    if (!first2 && n % 4 != 0) continue;
                    Hits.noFrames(e);
                    // Repeat damage is 9 + 9c, so 9 to 18 per repeat.
                    ctx.damage(e, first2 ? first : 9 + 9 * c);
                    // The first hit pushes 1.6 + c along the beam, and repeats push only 0.5.
                    Aim.addPush(e, dir.scale(first2 ? 1.6 + c : 0.5).add(0, 0.12, 0));
                    if (first2) Fx.impact(lvl, p, dir, BLUE, 1.4f + c);
                }
                // Carve the trench during the first few ticks.
                if (n <= 6)
                    Destruction.eraseTube(lvl, from.add(dir.scale(Math.max(2, reach * (n / 6.0) - 6))),
                            from.add(dir.scale(reach)), width * 1.3);
                // The end blast fires once, at step 4, and only if no clash has cut the beam more
                // than half a block short.
                if (n == 4 && cap >= len - 0.5) {
                    // the beam reached its full length: the far end blows up
                    Fx.explosion(lvl, end, BLUE, 1.6f + c);
                    Fx.shockwave(lvl, end, dir.scale(-1), BLUE, 4 + 3 * c, 16);
                    Fx.sound(lvl, end, SoundEvents.GENERIC_EXPLODE.value(), 2.2f, 0.6f);
                    Fx.shakeNear(lvl, end, 28, 12);
                }
                // At steps 0, 8 and 16 an impact burst marks the beam's current tip.
                if (n % 8 == 0) {
                    Fx.impact(lvl, from.add(dir.scale(reach)), BLUE, 1.2f + c);
                }
            });
        }
    }

    /** Damage of the beam's first hit on a target, by charge. */
    static float first(float c) {
        // Runs from 38 at no charge to 78 at full charge. The same value, multiplied by power, is
        // the beam's strength in InfinityHold and BeamClash.
        return 38 + 40 * c;
    }

    private static void pointBlank(MoveContext ctx) {
        ServerLevel lvl = ctx.level();
        Vec3 look = ctx.look();
        Vec3 muzzle = tip(ctx);
        // The blast centre is 2.2 ahead of the eye; targets within 3.6 of it are considered.
        Vec3 c = ctx.eye().add(look.scale(2.2));
        float dmg = overflowing(ctx) ? 18 : 13;
        for (LivingEntity e : ctx.around(c, 3.6)) {
            // Only targets in the half-space in front of the caster's feet, along the look, are
            // hit.
            if (e.position().subtract(ctx.caster().position()).dot(look) < 0) continue;
            ctx.damage(e, dmg);
            Aim.knockFrom(e, ctx.caster().position(), 1.8, 0.4);
        }
        Fx.cone(lvl, Fx.dust(BLUE, 1.8f), muzzle, look, 0.45f, 60, 0.8f);
        Fx.explosion(lvl, c, BLUE, 1.2f);
        // The crater is dug 1.5 below the blast centre.
        Destruction.crater(lvl, c.add(0, -1.5, 0), 2.2, 1.0);
        ctx.sound(SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 1.2f);
        ctx.shake(6);
    }
}
