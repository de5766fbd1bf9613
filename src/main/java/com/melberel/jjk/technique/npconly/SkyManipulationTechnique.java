/*
 * A cursed technique that treats the sky as a surface you can grab, fold and throw. The
 * constructor sets the technique's colours and registers a counter-only domain, a passive that
 * cancels some projectile hits, and nine moves. Each move's handler is a static method that works
 * through the MoveContext it receives. Most moves that move other bodies finish by calling launch,
 * which pushes the body and then steers it through a Scheduler.repeat loop that breaks blocks and
 * deals landing damage. Delays between the visual windup and the effect come from Scheduler.later,
 * so targets are re-checked for being alive when the delayed step runs.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sky Manipulation: the sky is treated as a surface that can be grabbed, folded, flipped
 *  and thrown, flinging whatever it touches. */
public class SkyManipulationTechnique extends CursedTechnique {

    /**
     * SKY tints launch trails, the ripple shockwave and the domain, while DEEP tints the Sky Flip
     * and Thin Ice Breaker shockwaves and the domain sky.
     */
    public static final int SKY = 0x8AD0FF, DEEP = 0x3A6AD0;

    /**
     * The key joins the technique id given to super with the id of the Sky Cloak move.
     */
    static final String CLOAK = "sky_manipulation/sky_cloak";

    /**
     * A four-layer sound cue. It is played at both the target and the caster in Sky Haul, and at
     * the target in Heavenly Toss.
     */
    static final Sfx.Cue GRAB  = Sfx.cue("sky_grab",
            Sfx.layer(SoundEvents.ELYTRA_FLYING, 0.5f, 1.4f),
            Sfx.layer(SoundEvents.BREEZE_INHALE, 1.0f, 0.7f),
            Sfx.layer(SoundEvents.WOOL_PLACE, 1.2f, 0.5f),
            Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 0.7f, 0.6f, 6));
    /**
     * Played from launch's flight loop on each tick in which the flying body breaks at least one
     * block.
     */
    static final Sfx.Cue SMASH = Sfx.cue("sky_smash",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5f, 1.3f),
            Sfx.layer(SoundEvents.STONE_BREAK, 1.4f, 0.7f),
            Sfx.layer(SoundEvents.ANVIL_LAND, 0.25f, 0.6f));

    /**
     * Registers all metadata, the domain, the passive and the moves in one pass, so every move's
     * unlock grade, cost and cooldown are fixed here.
     */
    public SkyManipulationTechnique() {
        super("sky_manipulation", "Sky Manipulation");
        description("Treat the sky as a surface: grab it like cloth, bend it, fold it, flip it"
                + " - and send whatever it hits flying.");
        colors(SKY, DEEP);
        weight(1);
        // The domain lasts 10 seconds at size 36 and is marked counterOnly. The two concrete block
        // states are passed as its floor.
        domain(DomainSpec.builder("uro_counter", "")
                .style(DomainStyle.TIDE).color(SKY).size(36).seconds(10)
                .outside(SKY).sky(DEEP, 0xCFEAFF).fog(0xBFE2FF, 160f)
                .floor(Blocks.CONCRETE.white().defaultBlockState(),
                        Blocks.CONCRETE.lightBlue().defaultBlockState())
                .counterOnly());

        // The hurt hook returns 0 to cancel the damage, or the incoming amount unchanged. Only
        // hits whose direct entity is itself a Projectile qualify, so melee and other sources
        // always pass through.
        passive(Passive.of("Folded Sky",
                "Projectiles flying at you slide off the bent sky (40% of the time),"
                        + " and the sky holds you up: you fly from Semi-Grade 1.")
                // projectile hits are cancelled 40% of the time
                .onHurt((victim, data, src, amount) -> src.getDirectEntity() instanceof Projectile
                        && victim.getRandom().nextFloat() < 0.4f ? 0f : amount));
        addMove(Move.tap("sky_ripple",
                        "Sky Ripple")
                .desc("Flick the sky like a sheet: a ripple of space that sends everything in front of you flying")
                .unlock(Grade.GRADE_4).cost(16).cooldownSeconds(3).damage(8).anim("sk_ripple")
                .onCast(ctx -> {
                    Vec3 look = ctx.look();
                    // The search sphere is centred 5 blocks ahead of the eye with radius 6.5, so
                    // it reaches about 11.5 blocks forward and also 1.5 blocks behind the eye.
                    for (LivingEntity e : ctx.around(ctx.eye().add(look.scale(5)), 6.5)) {
                        // The sphere overlaps the space behind the caster. This test uses the feet
                        // position and the look vector to drop anyone whose offset points
                        // backwards (negative dot product).
                        if (e.position().subtract(ctx.caster().position()).dot(look) < 0) continue;
                        ctx.damage(e, 8f);
                        // The throw is flattened to the horizontal look, set to speed 2.4 and
                        // given 0.55 lift, with 14 ticks of flight and 4 landing damage. When
                        // looking straight up or down, the flattened vector is zero, so only the
                        // lift remains.
                        launch(ctx, e, look.multiply(1, 0, 1).normalize().scale(2.4).add(0, 0.55, 0), 14, 4f);
                    }
                    // Visual only. It is sent 1.5 blocks in front of the eye, and the shockwave
                    // below is sent 2 blocks in front.
                    SetPiece.send(ctx.level(), SetPiece.SKY_RIPPLE,
                            ctx.eye().add(look.scale(1.5)), look, 3.6f, 0, 6f, 16);
                    Fx.shockwave(ctx.level(), ctx.eye().add(look.scale(2)), look, SKY, 6, 14);
                    ctx.sound(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.2f, 0.7f);
                }));
        // Sky Surf carries no damage value because surf only moves the caster and spawns visuals.
        addMove(Move.tap("sky_surf",
                        "Sky Surf")
                .desc("Ride a sheet of sky: shoot forward along it, leaving a ripple of warped space behind you")
                .unlock(Grade.GRADE_3).cost(18).cooldownSeconds(4).anim("sk_surf")
                .onCast(SkyManipulationTechnique::surf));
        // The needsTarget range of 32 matches the ctx.target(32) lookup in grab.
        addMove(Move.tap("sky_grab",
                        "Sky Haul")
                .desc("Pinch the space round the target and haul it in like a fistful of cloth: they're dragged to you through the air, off balance")
                .unlock(Grade.GRADE_3).cost(24).cooldownSeconds(6).needsTarget(32).damage(4).anim("sk_wrap")
                .onCast(SkyManipulationTechnique::grab));
        // The "x4" label matches wrap's tick loop. If its index runs 0 to 59, the i % 15 == 14
        // test fires at 14, 29, 44 and 59, which gives four hits.
        addMove(Move.tap("sky_wrap",
                        "Sky Wrap")
                .desc("Peel off a sheet of sky and fold it round the target: crushed, unable to move, for a few seconds - then flung away as it shatters").unlock(Grade.GRADE_2)
                .cost(45).cooldownSeconds(10).needsTarget(24).damage(6, "x4").anim("sk_wrap")
                .onCast(SkyManipulationTechnique::wrap));
        // A toggle: cloakToggle handles switching on and off, and cloak runs while it is active
        // with an upkeep of 0.45.
        addMove(Move.toggle(
                        "sky_cloak",
                        "Sky Cloak")
                .desc("Fold the sky over yourself: you vanish behind bent space - unseen, and those hunting you lose you unless they're right on you")
                .unlock(Grade.GRADE_2)
                .cost(30).upkeep(0.45f).cooldownSeconds(12).anim("sk_fold")
                .onToggle(SkyManipulationTechnique::cloakToggle)
                .whileActive(SkyManipulationTechnique::cloak));
        addMove(Move.tap("sky_flip",
                        "Sky Flip")
                .desc("Flip the sky over: everything around you is thrown up into it, then slammed back down and away")
                .unlock(Grade.GRADE_1).cost(70).cooldownSeconds(16).damage(16).anim("sk_flip")
                .onCast(SkyManipulationTechnique::flip));
        addMove(Move.toggle("sky_fold",
                        "Sky Fold")
                .desc("Fold the sky round you: projectiles coming near are turned aside").unlock(Grade.GRADE_3)
                .cost(25).upkeep(0.3f).cooldownSeconds(8).anim("sk_fold")
                .whileActive(SkyManipulationTechnique::fold));
        // Charges between 20 and 45. The "max" damage of 85 equals breaker's 40 + 45 * charge when
        // charge is 1.
        addMove(Move.charge("thin_ice_breaker",
                        "Thin Ice Breaker")
                .desc("Take hold of the surface of the sky over the target and shatter it like thin ice:"
                        + " the falling sky slams everything under it into the ground and throws it")
                .unlock(Grade.GRADE_1).cost(120).cooldownSeconds(30).damage(85, "max").charge(20, 45)
                .chargeAnim("sk_breaker_charge").anim("sk_breaker")
                .whileCharging(ctx -> {
                    // On every even tick, a sag preview is sent at the aim point 30 blocks out.
                    // Its size grows as 5 + 4 * charge, for example 7 at half charge.
                    if (ctx.ticks() % 2 == 0)
                        SetPiece.send(ctx.level(), SetPiece.SKY_SAG, ctx.aimPoint(30),
                                Fx.UP, 5f + 4f * ctx.charge(), ctx.caster().getId(), ctx.charge(), 6);
                })
                .onCast(SkyManipulationTechnique::breaker));
        addMove(Move.tap(
                        "heavenly_toss",
                        "Heavenly Toss")
                .desc("Seize the patch of sky the target stands in and throw it, target and all:"
                        + " hurled far across the field, smashing through walls and trees")
                .unlock(Grade.SPECIAL).cost(90).cooldownSeconds(22).needsTarget(28).damage(14, "+ the landing")
                .anim("sk_flip").onCast(SkyManipulationTechnique::toss));
    }

    /** Throws a body through the air, scaled down by knockback resistance, breaking blocks in
     *  its path when griefing is allowed and dealing {@code land} damage when it comes down.
     *  Creative/spectator players and entities casting a domain are left alone. */
    public static void launch(MoveContext ctx, LivingEntity e, Vec3 vel, int ticks, float land) {
        // Bodies in a level that is not a ServerLevel, or entities currently casting a domain, are
        // never launched.
        if (!(e.level() instanceof ServerLevel level) || DomainManager.isCasting(e)) return;
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        // Knockback resistance times 0.6, capped at 0.85, is taken off the speed, so at least 15%
        // always remains. For example, resistance 0.5 gives 1 - 0.3 = 0.7 of the speed.
        double kb = 1.0 - Math.min(0.85, e.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE) * 0.6);
        Vec3 v0 = vel.scale(kb);
        Aim.push(e, v0);
        // Held for two ticks longer than the flight loop runs.
        com.melberel.jjk.util.BodySmash.own(e, ticks + 2);
        // Fall distance is cleared here and again every flight tick, so the throw itself builds up
        // no fall damage, and only the explicit land damage applies.
        e.fallDistance = 0f;
        SetPiece.send(level, SetPiece.SKY_LAUNCH, e.position(), v0, (float) v0.length(), e.getId(), 0f, ticks + 6,
                SKY, 0xFFFFFF);
        // One-element arrays let the repeating lambda update counters it captures. Each launch
        // call gets its own pair.
        final int[] broke = {0};
        final boolean[] landed = {false};
        // Read once at launch, so a change during the flight does not affect block breaking.
        boolean grief = ctx.canGrief();
        com.melberel.jjk.util.Scheduler.repeat(ticks, i -> {
            // Returning false ends the repeat. A dead body or an earlier landing stops the loop
            // before the ticks run out.
            if (!e.isAlive() || landed[0]) return false;
            Vec3 v = e.getDeltaMovement();
            // The first three ticks (i of 2 or less) are ignored, so a body launched from the
            // ground is not counted as landed at once. After that, touching ground or slowing
            // below 0.25, for example against a wall, counts as landing.
            if (i > 2 && (e.onGround() || v.length() < 0.25)) {
                landed[0] = true;
                ctx.damage(e, land);
                Fx.dustWave(level, e.position(), 2.5, 8);
                return false;
            }
            // Horizontal speed decays by 3% of v0 per tick and stops at 55% from i = 15 on. For
            // example, at i = 10 it is 0.7. The vertical part drops by 0.05 per tick, so at i = 10
            // it is v0.y - 0.5. Each tick's velocity is rebuilt from v0 and i, not from the body's
            // current motion.
            double keep = Math.max(0.55, 1.0 - i * 0.03);
            Vec3 nv = new Vec3(v0.x * keep, v0.y - 0.05 * i, v0.z * keep);
            // Caps the blocks broken per launch at about 90. The cap is only checked before each
            // tick's scan, so one tick can go past it.
            if (grief && broke[0] < 90) {
                // The probe is the bounding box moved 1.2 ticks ahead and grown by 0.15. Raising
                // its bottom by 0.3 keeps the block under the feet from being dug out.
                net.minecraft.world.phys.AABB next = e.getBoundingBox().move(nv.scale(1.2)).inflate(0.15);
                int n = 0;
                for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                        net.minecraft.core.BlockPos.containing(next.minX, next.minY + 0.3, next.minZ),
                        net.minecraft.core.BlockPos.containing(next.maxX, next.maxY, next.maxZ))) {
                    var s = level.getBlockState(p);
                    // Air and blocks with an empty collision shape are passed through rather than
                    // broken.
                    if (s.isAir() || s.getCollisionShape(level, p).isEmpty()) continue;
                    float hard = s.getDestroySpeed(level, p);
                    // Negative hardness (unbreakable blocks), hardness above 30, and blocks that
                    // VeilManager reports as walled off from the caster's position are skipped.
                    if (hard < 0 || hard > 30f || com.melberel.jjk.veil.VeilManager.walled(level, ctx.caster().position(),
                            Vec3.atCenterOf(p))) continue;
                    // Destroyed without drops, with the caster passed as the entity breaking the
                    // block.
                    level.destroyBlock(p, false, ctx.caster());
                    n++;
                }
                if (n > 0) {
                    broke[0] += n;
                    Sfx.play(level, e.position(), SMASH, 0.9f);
                    Fx.chunkBurst(level, e.position().add(0, e.getBbHeight() / 2, 0), v0.normalize(), 6, 0.4f);
                    Fx.shakeNear(level, e.position(), 16, 4);
                }
            }
            // Overwrites the body's motion every tick with the scripted curve.
            Aim.push(e, nv);
            e.fallDistance = 0f;
            return true;
        });
    }

    /** Sky Surf - dash along the look direction with slow falling, leaving ripples behind. */
    private static void surf(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 look = ctx.look();
        Vec3 from = me.position();
        // Dashes at 2.2 along the full look direction, with 0.35 extra lift.
        Aim.push(me, look.scale(2.2).add(0, 0.35, 0));
        me.fallDistance = 0;
        // Thirty ticks of hidden Slow Falling keep the dash from ending in a steep drop.
        me.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, false, false));
        // Four ripples appear at ticks 0, 2, 4 and 6. They sit 0, 2.6, 5.2 and 7.8 blocks along
        // the look from the start position, which was captured before the push.
        for (int i = 0; i < 4; i++) {
            final int n = i;
            Scheduler.later(i * 2, () ->
                    SetPiece.send(level, SetPiece.SKY_RIPPLE, from.add(look.scale(n * 2.6)).add(0, 0.2, 0),
                            Fx.UP, 1.6f, 0, 0, 12));
        }
        ctx.sound(SoundEvents.ELYTRA_FLYING, 0.6f, 1.6f);
        ctx.sound(SoundEvents.BREEZE_JUMP, 1.0f, 0.8f);
    }

    /** Sky Haul - hooks the target and yanks them toward you, along with anything right
     *  beside them. */
    private static void grab(MoveContext ctx) {
        LivingEntity t = ctx.target(32);
        if (t == null) return;
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 hand = ctx.hand(true);
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
        // The pull visual runs from the target's mid-height to the caster's hand, and its length
        // is passed as the distance between them.
        SetPiece.send(level, SetPiece.SKY_PULL, at, hand, (float) at.distanceTo(hand), me.getId(), 0f, 16);
        Sfx.play(level, at, GRAB, 1.2f);
        Sfx.play(level, me.position(), GRAB, 0.8f);
        // The haul lands 3 ticks after the visual, so the target must still be alive then. The
        // caster's position and look are re-read at that moment.
        Scheduler.later(3, () -> {
            if (!t.isAlive()) return;
            // The destination is 2.2 blocks ahead of the caster along the horizontal look.
            Vec3 to = me.position().add(ctx.look().multiply(1, 0, 1).normalize().scale(2.2));
            Vec3 d = to.subtract(t.position());
            // Flooring the length at 1 keeps the speed formula from shrinking to almost nothing
            // when the target is already close.
            double len = Math.max(1, d.length());
            com.melberel.jjk.util.Hits.noFrames(t);
            ctx.damage(t, 4f);
            // Speed is 0.6 + 0.13 per block, up to 3.2, and lift is 0.35 + 0.02 per block, up to
            // 0.85. For example, at 10 blocks this gives speed 1.9 and lift 0.55, and from 20
            // blocks on the speed stays at 3.2.
            Aim.push(t, d.scale(1 / len).scale(Math.min(3.2, 0.6 + len * 0.13))
                    .add(0, 0.35 + Math.min(0.5, len * 0.02), 0));
            t.fallDistance = 0;
            // Slowness at amplifier 2 for 30 ticks leaves the target off balance after the pull.
            t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2, false, false));
            // drag anything right beside the target in along with it
            for (LivingEntity e : ctx.around(t.position().add(0, 1, 0), 2.5)) {
                if (e == t) continue;
                // Neighbours are pulled toward the same destination at 0.5 + 0.1 per block, up to
                // 2.4, with 0.3 lift.
                Vec3 dd = to.subtract(e.position());
                Aim.push(e, dd.normalize().scale(Math.min(2.4, 0.5 + dd.length() * 0.1)).add(0, 0.3, 0));
            }
        });
    }

    /** Sky Wrap - pins the target in place for three seconds, hurting it every 15 ticks,
     *  then flings it away from the caster. */
    private static void wrap(MoveContext ctx) {
        LivingEntity t = ctx.target(24);
        if (t == null) return;
        ServerLevel level = ctx.level();

        // The stun, the slowness and the repeat loop all last 60 ticks, and the wrap visual lasts
        // 62.
        Stun.apply(t, 60);
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 5, false, false));
        SetPiece.send(level, SetPiece.SKY_WRAP, t.position(), Fx.UP,
                0.6f + t.getBbWidth() * 0.6f, t.getId(), 0f, 62);
        com.melberel.jjk.util.Scheduler.repeat(60, i -> {
            if (!t.isAlive()) return false;
            Vec3 mid = t.position().add(0, t.getBbHeight() / 2.0F, 0);
            if (i % 15 == 14) {
                // Each squeeze deals 6 scaled by the caster's power.
                Aim.technique(ctx.caster(), t, 6f * ctx.power());
                Fx.sound(level, mid, SoundEvents.GLASS_HIT, 1.0f, 0.5f);
            }
            // hold the target still every tick
            t.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            return true;
        });
        // on release the wrap flings them away from the caster
        com.melberel.jjk.util.Scheduler.later(61, () -> {
            if (!t.isAlive()) return;
            Vec3 away = t.position().subtract(ctx.caster().position()).multiply(1, 0, 1);
            // A target standing straight above or below the caster has no horizontal offset, so
            // the caster's look is used as the throw direction instead.
            if (away.lengthSqr() < 1e-3) away = ctx.look();
            // Thrown at 2.2 horizontally with 0.8 lift, 16 ticks of flight and 4 landing damage.
            launch(ctx, t, away.normalize().scale(2.2).add(0, 0.8, 0), 16, 4f);
        });
        ctx.sound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.0f, 0.7f);
    }

    /**
     * Switching on only plays the visual and sound, because invisibility comes from cloak.
     * Switching off removes whatever invisibility is left straight away, instead of waiting for it
     * to run out.
     */
    private static void cloakToggle(MoveContext ctx, boolean on) {
        LivingEntity me = ctx.caster();
        if (on) {
            SetPiece.send(ctx.level(), SetPiece.SKY_CLOAK, me.position(), Vec3.ZERO, me.getBbHeight(), me.getId(), 1f, 24);
            ctx.sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0f, 0.7f);
        } else {
            me.removeEffect(MobEffects.INVISIBILITY);
            SetPiece.send(ctx.level(), SetPiece.SKY_CLOAK, me.position(), Vec3.ZERO, me.getBbHeight(), me.getId(), 0f, 14);
            ctx.sound(SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.8f, 1.2f);
        }
    }

    /** Sky Cloak - keeps you invisible while held; inside a domain it switches itself off. */
    private static void cloak(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // Inside any domain, the toggle is switched off through Casting. The early return skips
        // renewing invisibility, so the short effect runs out on its own.
        if (DomainManager.domainOf(me) != null) {
            Casting.setToggle(me, ctx.data(), ctx.technique(), ctx.move(), false, null);
            return;
        }
        // A 12-tick invisibility is renewed on each call, so it lapses within 12 ticks once calls
        // stop.
        me.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 12, 0, false, false));
        // The visual pulse and the mob scan only run on caster ticks that are multiples of 20.
        if (me.tickCount % 20 == 0) {
            SetPiece.send(ctx.level(), SetPiece.SKY_CLOAK, me.position(), Vec3.ZERO, me.getBbHeight(), me.getId(), 0.5f, 24);
            // mobs hunting you lose track unless they're within 5 blocks
            for (net.minecraft.world.entity.Mob m : ctx.level().getEntitiesOfClass(
                    net.minecraft.world.entity.Mob.class, me.getBoundingBox().inflate(32),
                    m -> m.getTarget() == me)) {
                if (m.distanceTo(me) > 5f) m.setTarget(null);
            }
        }
    }

    /** Sky Flip - throws everything nearby upward, then hits it and flings it outward. */
    private static void flip(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 c = ctx.caster().position();
        // The list of caught bodies is taken once at cast and reused for the slam 15 ticks later,
        // so anyone who walks in afterwards is not hit.
        List<LivingEntity> caught = ctx.around(c, 11);
        // Everyone within 11 blocks is pushed straight up at 1.9.
        for (LivingEntity e : caught) { com.melberel.jjk.util.Hits.noFrames(e); Aim.push(e, new Vec3(0, 1.9, 0)); }
        SetPiece.send(level, SetPiece.SKY_FLIP, c, Fx.UP, 11f, 0, 0f, 30);
        com.melberel.jjk.util.Scheduler.later(15, () -> {
            for (LivingEntity e : caught) {
                if (!e.isAlive()) continue;
                // Each slam deals 16 scaled by the caster's power.
                Aim.technique(ctx.caster(), e, 16f * ctx.power());
                Vec3 away = e.position().subtract(c).multiply(1, 0, 1);
                // A body standing directly above the centre has no horizontal offset, so the +X
                // direction is used instead.
                if (away.lengthSqr() < 1e-3) away = new Vec3(1, 0, 0);
                // The -0.4 vertical part drives bodies downward while throwing them outward at
                // 2.0.
                launch(ctx, e, away.normalize().scale(2.0).add(0, -0.4, 0), 14, 4f);
            }
            Fx.shockwave(level, c.add(0, 0.1, 0), Fx.UP, DEEP, 12, 20);
            Fx.sound(level, c, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.7f);
        });
        ctx.sound(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.5f, 0.5f);
    }

    /** Sky Fold - projectiles under the bent space deviate (velocity retargeted away from you). */
    private static void fold(MoveContext ctx) {
        ServerLevel level = ctx.level();
        Vec3 c = ctx.caster().position().add(0, 1, 0);
        // Scans a cube of 4 blocks each way around a point one block above the caster's feet,
        // leaving out the caster.
        for (Entity e : level.getEntities(ctx.caster(), new AABB(c, c).inflate(4))) {
            // Projectiles owned by the caster are left on course.
            if (!(e instanceof Projectile p) || p.getOwner() == ctx.caster()) continue;
            Vec3 v = p.getDeltaMovement();
            Vec3 away = p.position().subtract(c).normalize();
            // Keeps the projectile's speed but points it straight out from the centre. needsSync
            // makes the new motion reach clients.
            p.setDeltaMovement(away.scale(v.length()));
            p.needsSync = true;
            SetPiece.send(level, SetPiece.SKY_CRACK, p.position(), away, 0.9f, 0, 0, 14);
        }
    }

    /** Thin Ice Breaker - the sky over the aimed point comes down, damaging, cratering and
     *  throwing everything in the radius. */
    private static void breaker(MoveContext ctx) {
        ServerLevel level = ctx.level();
        float c = ctx.charge();
        Vec3 at = ctx.aimPoint(30);
        // The radius grows from 6 with charge, and damage below grows from 40. For example, charge
        // 0.5 gives radius 8.5 and damage 62.5.
        double r = 6 + 5 * c;
        SetPiece.send(level, SetPiece.SKY_BREAKER, at, Fx.UP, (float) r, ctx.caster().getId(), c, 20);
        // The impact lands 8 ticks after the visual is sent.
        Scheduler.later(8, () -> {
            // Collects every body within r of the aim point, leaving out the caster.
            for (LivingEntity e : Aim.around(level, at, r, ctx.caster())) {
                ctx.damage(e, 40f + 45f * c);
                Vec3 out = e.position().subtract(at).multiply(1, 0, 1);
                Vec3 away = out.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : out.normalize();
                // bodies nearer the centre are thrown harder
                double k = 1 - 0.5 * Math.min(1, e.position().distanceTo(at) / r);
                // Each body is launched one tick after it takes the impact damage.
                Scheduler.later(1, () -> launch(ctx, e, away.scale(1.6 + 1.2 * k).add(0, 0.6, 0), 14, 3f));
            }
            Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, DEEP, r * 1.6, 20);
            // The crater uses the same radius as the hit, with strength 2 + charge.
            com.melberel.jjk.util.Destruction.crater(level, at, r, 2f + c);
            Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.6f);
            Fx.sound(level, at, SoundEvents.GLASS_BREAK, 2.0f, 0.4f);
        });
    }

    /** The Heavenly Toss - seize the patch of sky the target stands in and throw it, target and
     *  all, far along your horizontal look direction. */
    private static void toss(MoveContext ctx) {
        LivingEntity t = ctx.target(28);
        if (t == null) return;
        ServerLevel level = ctx.level();
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
        // The throw uses only the horizontal look. Looking straight up or down falls back to +Z.
        Vec3 dir = ctx.look().multiply(1, 0, 1);
        if (dir.lengthSqr() < 1e-3) dir = new Vec3(0, 0, 1);
        dir = dir.normalize();
        SetPiece.send(level, SetPiece.SKY_WRAP, t.position(), Fx.UP,
                0.6f + t.getBbWidth() * 0.6f, t.getId(), 0f, 10);
        SetPiece.send(level, SetPiece.SKY_PULL, ctx.hand(true), at,
                (float) at.distanceTo(ctx.hand(true)), ctx.caster().getId(), 1f, 12);
        Sfx.play(level, at, GRAB, 1.4f);
        // The 6-tick stun runs out just as the throw fires at tick 7.
        Stun.apply(t, 6);
        // A separate final copy is needed because dir is reassigned, and the delayed lambda can
        // only capture effectively final locals.
        Vec3 d = dir;
        Scheduler.later(7, () -> {
            if (!t.isAlive()) return;
            ctx.damage(t, 14f);
            // The strongest throw in the file: 3.4 horizontal with 1.1 lift, 34 ticks of flight
            // and 10 landing damage, added to the 14 already dealt.
            launch(ctx, t, d.scale(3.4).add(0, 1.1, 0), 34, 10f);
            Fx.shockwave(level, t.position().add(0, 1, 0), d, SKY, 5, 14);
            Fx.sound(level, t.position(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 2.0f, 0.4f);
            Fx.shakeNear(level, t.position(), 24, 8);
        });
        ctx.sound(SoundEvents.ILLUSIONER_CAST_SPELL, 1.0f, 0.5f);
    }
}
