/*
 * Defines a cursed technique made of one passive and seven moves, all registered in the
 * constructor with their unlock grade, cost, cooldown and a static handler that receives a
 * MoveContext. Tap moves act once on cast. The two charged moves run a per-tick handler while
 * drawing (stretch, orbCharge) that records the caster in the shared DRAWING map and sends growing
 * visuals, then a release handler removes the caster and scales speed, damage and size by
 * ctx.charge(). Projectile moves spawn a TechniqueProjectile whose anonymous Behavior deals the
 * damage, pushes and calls burst for the shared golden bloom, and delayed steps go through
 * Scheduler.later. npcOrb gives a cursed spirit an orb attack outside the move system.
 */
package com.melberel.jjk.technique.fingerbearer;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.fx.TechVis;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Raw Cursed Energy - a special grade's bare output, golden. Cursed blast, rending claws,
 * the cursed spear, the barrier slam, the elastic band (charged), the charged orb (AoE),
 * and an energy burst that clears debuffs.
 */
public class RawCursedEnergyTechnique extends CursedTechnique {

    public static final String ID = "raw_cursed_energy";
    /**
     * AMBER and HOT are passed as a pair to colors() and to every TechVis call below, so changing
     * them recolours both the technique and all its effects.
     */
    public static final int AMBER = 0xF2C230;
    public static final int HOT = 0xFFE88A;
    /**
     * Used both as the move's listed damage and as the damage blast actually deals, so the two
     * stay in step.
     */
    public static final float BLAST_DMG = 12.0f;
    static final double BLAST_SPEED = 2.3;

    public RawCursedEnergyTechnique() {
        super(ID, "Raw Cursed Energy");
        description("No technique - a special grade's raw golden cursed energy: blasts, spears, "
                + "a slammed barrier, rending claws, an elastic band flicked off the thumb, a charged "
                + "orb and an explosive burst. The Finger Bearer's way.");
        colors(AMBER, HOT);
        weight(8);

        passive(Passive.of("Regeneration", "A curse's body grows back: out of combat you slowly heal.")
                .tick((user, data) -> {
                    // Runs every tick but does work only on ticks that are multiples of 40, and
                    // only while below max health.
                    if (user.tickCount % 40 != 0 || user.getHealth() >= user.getMaxHealth()) return;
                    // Heals only if the last mob hit is more than 100 ticks old: at tickCount 400
                    // the cut-off is 300, so a hit at 299 allows healing and a hit at 300 does
                    // not.
                    if (user.getLastHurtByMobTimestamp() < user.tickCount - 100) user.heal(1.0f);
                }));

        addMove(Move.tap("cursed_blast", "Cursed Blast")
                .desc("Drive your palm out and loose a blast of raw cursed energy")
                .unlock(Grade.GRADE_4).cost(16).cooldownSeconds(2).damage(BLAST_DMG).anim("fb_blast")
                .onCast(RawCursedEnergyTechnique::blast));
        addMove(Move.tap("rending_claws", "Rending Claws")
                .desc("Three cuts too fast to see, claws hardened with cursed energy: the last one can cripple the arm it lands on")
                .unlock(Grade.GRADE_4).cost(18).cooldownSeconds(3.5f)
                .damage(7.5f, "x3").anim("fb_claws").onCast(RawCursedEnergyTechnique::claws));
        addMove(Move.tap("cursed_spear", "Cursed Energy Spear")
                .desc("Shape raw cursed energy into a long spear and hurl it: it runs straight through whatever it hits")
                .unlock(Grade.GRADE_3).cost(25).cooldownSeconds(5)
                .damage(16).anim("fb_spear").onCast(RawCursedEnergyTechnique::spear));
        addMove(Move.tap("barrier_slam", "Barrier Slam")
                .desc("Throw up a wall of cursed energy and slam it forward: everything in front of you is shoved away")
                .unlock(Grade.GRADE_3).cost(32).cooldownSeconds(7)
                .damage(13.5f).anim("fb_barrier").onCast(RawCursedEnergyTechnique::barrier));
        // stretch runs each tick while this move charges and band runs on release; both touch
        // DRAWING, so they must stay paired.
        addMove(Move.charge("slingshot", "Elastic Band")
                .desc("Hook a band of golden cursed energy round your thumb and haul the other end back - "
                        + "let go and it flies like a flicked rubber band, slamming into the first thing in "
                        + "its path. The longer you draw it, the harder it hits")
                .unlock(Grade.GRADE_2).cost(36).cooldownSeconds(6)
                .damage(18, "+ charge").charge(12, 40).slowWhileCharging(0.7f).chargeAnim("fb_sling_charge").anim("fb_sling")
                .releaseDelay(-1).whileCharging(RawCursedEnergyTechnique::stretch)
                .onCast(RawCursedEnergyTechnique::band));
        // Same charged pattern as the band: orbCharge while drawing, orb on release, sharing
        // DRAWING.
        addMove(Move.charge("orb_blast", "Orb Blast")
                .desc("Gather a great orb of golden cursed energy in your open hand and fire it: it bursts "
                        + "where it lands, blasting everything round it")
                .unlock(Grade.GRADE_2).cost(46).cooldownSeconds(9)
                .damage(24, "+ charge, AoE").charge(16, 50).slowWhileCharging(0.6f).chargeAnim("fb_orb_charge").anim("fb_orb")
                .releaseDelay(-1).whileCharging(RawCursedEnergyTechnique::orbCharge)
                .onCast(RawCursedEnergyTechnique::orb));
        addMove(Move.tap("energy_burst", "Energy Burst")
                .desc("Let your cursed energy explode out of your whole body: everything round you is "
                        + "blasted away, and you shake off slowness and weakness")
                .unlock(Grade.GRADE_1).cost(52).cooldownSeconds(14)
                .damage(18, "AoE").anim("fb_burst").onCast(RawCursedEnergyTechnique::energyBurst));
    }

    /**
     * Layered sound played at launch by blast, spear, barrier, band, orb and npcOrb, with per-call
     * volume and pitch.
     */
    static final Sfx.Cue BLAST = Sfx.cue("raw_ce_blast",
            Sfx.layer(SoundEvents.BREEZE_SHOOT, 1.0f, 0.6f),
            Sfx.layer(SoundEvents.BLAZE_SHOOT, 0.6f, 0.55f),
            Sfx.layer(SoundEvents.FIRECHARGE_USE, 0.5f, 0.7f, 1));

    /**
     * Layered sound used by burst for every impact bloom and by energyBurst.
     */
    static final Sfx.Cue BURST = Sfx.cue("raw_ce_burst",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.5f),
            Sfx.layer(SoundEvents.BLAZE_HURT, 0.5f, 0.6f),
            Sfx.layer(SoundEvents.FIRECHARGE_USE, 0.6f, 0.9f));

    /** Shared golden bloom at a point. */
    static void burst(ServerLevel level, Vec3 at, Vec3 dir, float size) {
        // The same size drives the visual scale and, on the next line, the volume: size 1.3 gives
        // 0.8 + 0.39 = 1.19.
        TechVis.send(level, 362, at, dir, size, 0, 0, 10, AMBER, HOT);
        Sfx.play(level, at, BURST, 0.8f + 0.3f * size);
    }

    static void npcAnim(MoveContext ctx, String anim) {
        // Only CursedSpirit casters get this server-side animation trigger; other casters get no
        // call here.
        if (ctx.caster() instanceof CursedSpirit s) s.triggerAnim("action", anim);
    }

    private static void blast(MoveContext ctx) {
        npcAnim(ctx, "blast");
        Vec3 from = ctx.hand(true);
        Vec3 v = ctx.look().scale(BLAST_SPEED);
        // spawn may return null, so the trail visual below is sent only when a projectile exists,
        // while the muzzle flash and sound play either way.
        TechniqueProjectile orb = TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.NONE,
                AMBER, 0.7f, from, v, 26, new TechniqueProjectile.Behavior() {
            @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
                ctx.damage(target, BLAST_DMG);
                // Knockback origin is one step behind the projectile, so the target is pushed
                // along the direction of travel.
                Aim.knockFrom(target, p.position().subtract(p.getDeltaMovement()), 1.4, 0.35);
                burst(level, p.position(), p.getDeltaMovement(), 1.3f);
                // Returning true ends the projectile on its first entity, unlike spear, which
                // returns false to keep flying.
                return true;
            }
            @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, net.minecraft.world.phys.BlockHitResult hit) {
                burst(level, hit.getLocation(), p.getDeltaMovement(), 1.05f);
                return true;
            }
        });
        if (orb != null) TechVis.send(ctx.level(), 363, from, v, 0.58f, orb.getId(), 0, 28, AMBER, HOT);
        TechVis.send(ctx.level(), 362, from, v, 0.65f, 0, 0, 8, AMBER, HOT);
        Sfx.play(ctx.level(), from, BLAST, 1f);
    }

    /** The CE spear pierces every target, not just the first. */
    private static void spear(MoveContext ctx) {
        npcAnim(ctx, "blast");
        Vec3 from = ctx.hand(true);
        // Faster than the blast (3.2 against 2.3) but with a shorter life of 20 against 26.
        Vec3 v = ctx.look().scale(3.2);
        // One set per cast, captured by the Behavior, so each entity is damaged once even if the
        // spear overlaps it on several ticks.
        java.util.Set<LivingEntity> hit = new java.util.HashSet<>();
        TechniqueProjectile spear = TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.NONE,
                AMBER, 0.75f, from, v, 20, new TechniqueProjectile.Behavior() {
            @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
                // A repeat contact returns false so the spear passes on instead of stopping.
                if (!hit.add(target)) return false;
                ctx.damage(target, 16);
                // Push is one unit along the flight direction plus 0.15 upward, independent of
                // projectile speed.
                Aim.addPush(target, p.getDeltaMovement().normalize().scale(1.0).add(0, 0.15, 0));
                burst(level, p.position(), p.getDeltaMovement(), 0.9f);
                return false; // keep flying
            }
            @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, net.minecraft.world.phys.BlockHitResult hit) {
                burst(level, hit.getLocation(), p.getDeltaMovement(), 1.1f);
                return true;
            }
        });
        if (spear != null) TechVis.send(ctx.level(), 364, from, v, 3.4f, spear.getId(), 0, 22, AMBER, HOT);
        ctx.sound(SoundEvents.TRIDENT_THROW.value(), 1.2f, 0.6f);
        Sfx.play(ctx.level(), from, BLAST, 0.8f, 0.85f);
    }

    /** Three near-invisible cuts in a row; the third staggers and cripples. */
    private static void claws(MoveContext ctx) {
        ServerLevel level = ctx.level();
        // Three cuts scheduled at delays 0, 3 and 6 ticks; n is copied into a final local so each
        // lambda keeps its own index.
        for (int i = 0; i < 3; i++) {
            final int n = i;
            Scheduler.later(i * 3, () -> {
                // A later cut is skipped if the caster has died since the cast.
                if (!ctx.caster().isAlive()) return;
                // Look is read again at each cut, so later cuts follow where the caster now aims.
                net.minecraft.world.phys.Vec3 look = ctx.look();
                // Each cut is centred 2 blocks ahead of the eyes and 0.3 below them, then hits
                // everything within 2.5 of that point.
                net.minecraft.world.phys.Vec3 c = ctx.eye().add(look.scale(2.0)).add(0, -0.3, 0);
                // The value after the 0 changes per cut: 35 for the first, -35 for the second and
                // 75 for the third.
                TechVis.send(level, 365, c, look, 2.0f, 0, n == 1 ? -35f : 35f + n * 20f,
                        6, AMBER, HOT);
                for (LivingEntity e : ctx.around(c, 2.5)) {
                    Hits.noFrames(e);
                    ctx.damage(e, 7.5f);
                    // Only the third cut knocks back, applies Weakness with amplifier 1 (level II)
                    // for 80 ticks and sprays blood.
                    if (n == 2) {
                        Aim.knockFrom(e, ctx.caster().position(), 0.8, 0.2);
                        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 1, false, true));
                        Fx.spawn(level, Fx.blood(0.3f),
                                e.position().add(0, e.getBbHeight() * 0.6, 0), 10, 0.2, 0.1);
                    }
                }
                // Pitch climbs per cut: 1.3, 1.45, 1.6.
                ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.3f + n * 0.15f);
            });
        }
    }

    /** A wide planar wall of CE in front, sweeping outward. */
    private static void barrier(MoveContext ctx) {
        npcAnim(ctx, "blast");
        ServerLevel level = ctx.level();
        // Vertical look is dropped so the wall sweeps level with the ground whatever the pitch.
        net.minecraft.world.phys.Vec3 look = new net.minecraft.world.phys.Vec3(ctx.look().x, 0, ctx.look().z).normalize();
        net.minecraft.world.phys.Vec3 base = ctx.caster().position().add(look.scale(1.5));
        TechVis.send(level, 366, base.add(0, 1.4, 0), look, 8.6f, 0, 0, 14,
                AMBER, HOT);
        // The caster's tick at cast time tags this cast, so entities can be marked as already hit
        // by it.
        final int castTick = ctx.caster().tickCount;
        // Eight steps on ticks 0 to 7, each 1.2 blocks further out, so the sweep covers 0 to 8.4
        // blocks past base.
        for (int i = 0; i < 8; i++) {
            final int n = i;
            Scheduler.later(i, () -> {
                net.minecraft.world.phys.Vec3 at = base.add(look.scale(n * 1.2));
                for (LivingEntity e : ctx.around(at.add(0, 1.0, 0), 2.9)) {
                    // Spheres of radius 2.9 spaced 1.2 apart overlap, so an entity whose stored
                    // tag equals this cast's tick is skipped; getIntOr returns -1 when no tag
                    // exists yet.
                    if (e.getPersistentData().getIntOr("jjk_fb_wall", -1) == castTick) continue;
                    e.getPersistentData().putInt("jjk_fb_wall", castTick);
                    ctx.damage(e, 13.5f);
                    Aim.push(e, look.scale(2.3).add(0, 0.45, 0));
                }
            });
        }
        ctx.sound(SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.1f);
        Sfx.play(level, base, BLAST, 1.3f, 0.6f);
        ctx.shake(7);
    }

    // ===== The elastic band =====

    /** Who is drawing a charge, and the game time the draw started. */
    private static final java.util.Map<LivingEntity, Long> DRAWING = new java.util.WeakHashMap<>();

    /** Where the band sits on the thumb. */
    static net.minecraft.world.phys.Vec3 thumb(LivingEntity me) {
        // Forward direction from yaw only, with pitch 0, so the thumb point ignores looking up or
        // down.
        net.minecraft.world.phys.Vec3 f = net.minecraft.world.phys.Vec3.directionFromRotation(0, me.getYRot());
        // Horizontal vector perpendicular to forward, used for the sideways offset.
        net.minecraft.world.phys.Vec3 r = new net.minecraft.world.phys.Vec3(-f.z, 0, f.x);
        double k = me.getBbHeight() / 1.8; // offsets scale with body height
        // For a 1.8-tall body k is 1, giving a point 1.404 up, 0.7 forward and 0.12 along the
        // negative side vector.
        return me.position().add(0, me.getBbHeight() * 0.78, 0).add(f.scale(0.7 * k)).add(r.scale(-0.12 * k));
    }

    /** Every tick while drawing: starts the draw once, then keeps the band visual and creak going. */
    private static void stretch(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // The draw restarts on the first ticks of a charge or whenever the caster has no entry in
        // DRAWING, so the start animation and sound play again after band removes it.
        if (ctx.ticks() <= 1 || !DRAWING.containsKey(me)) {
            DRAWING.put(me, me.level().getGameTime());
            npcAnim(ctx, "slingshot");
            ctx.sound(SoundEvents.CROSSBOW_LOADING_START.value(), 0.9f, 0.6f);
        }
        // Every third tick the band visual is resent with the charge as its size and the caster's
        // id.
        if (ctx.ticks() % 3 == 0)
            TechVis.send(ctx.level(), 370, thumb(me), ctx.look(), ctx.charge(),
                    me.getId(), 0, 5, AMBER, HOT);
        // Creak every 8 ticks, pitch 0.5 + 0.6 × charge: 0.5 at charge 0, 0.8 at 0.5.
        if (ctx.ticks() % 8 == 0)
            ctx.sound(SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), 0.7f, 0.5f + ctx.charge() * 0.6f);
    }

    /** Released: the band flies out and strikes the first thing in its path. */
    private static void band(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // Clearing the entry makes the next draw start fresh in stretch.
        DRAWING.remove(me);
        float c = ctx.charge();
        ServerLevel level = ctx.level();
        Vec3 from = thumb(me);
        // At charge 0.5 the speed is 2.0 + 0.9 = 2.9.
        Vec3 v = ctx.look().scale(2.0 + 1.8 * c); // faster the further it was drawn
        // show the band snapping free at the thumb
        TechVis.send(level, 370, from, ctx.look(), c, me.getId(), 1, 4, AMBER, HOT);
        // Damage 18 at charge 0 and 39 at charge 1; captured with c by the Behavior below.
        float dmg = 18 + 21 * c;
        TechniqueProjectile shot = TechniqueProjectile.spawn(me, TechniqueProjectile.Visual.NONE,
                AMBER, 0.55f, from, v, 26, new TechniqueProjectile.Behavior() {
            @Override
            public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity t) {
                Hits.noFrames(t);
                ctx.damage(t, dmg);
                // Push strength 1.7 + 1.4 × charge along the flight direction, plus 0.45 upward.
                Aim.push(t, p.getDeltaMovement().normalize().scale(1.7 + 1.4 * c).add(0, 0.45, 0));
                burst(lvl, p.position(), p.getDeltaMovement(), 1.2f + c * 0.8f);
                Fx.sound(lvl, t.position(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.3f, 0.7f);
                Fx.shakeNear(lvl, t.position(), 8, 5);
                return true;
            }
            @Override
            public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, net.minecraft.world.phys.BlockHitResult hit) {
                // Block impacts only bloom; they deal no damage.
                burst(lvl, hit.getLocation(), p.getDeltaMovement(), 0.95f + c * 0.55f);
                return true;
            }
        });
        if (shot != null)
            TechVis.send(level, 371, from, v, 1.05f + 0.5f * c, shot.getId(), 0, 28, AMBER, HOT);
        ctx.sound(SoundEvents.CROSSBOW_SHOOT, 1.2f, 0.55f);
        ctx.sound(SoundEvents.ARROW_SHOOT, 0.9f, 0.5f);
        Sfx.play(level, from, BLAST, 0.6f, 1.3f);
    }

    /** A live orb over the hand, swelling with the charge. */
    private static void orbCharge(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        if (ctx.ticks() <= 1 || !DRAWING.containsKey(me)) {
            DRAWING.put(me, me.level().getGameTime());
            npcAnim(ctx, "orb");
            ctx.sound(SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.6f);
        }
        // Orb visual size grows from 0.22 at charge 0 to 0.6 at charge 1, resent every third tick
        // over the hand.
        if (ctx.ticks() % 3 == 0)
            TechVis.send(ctx.level(), 372, ctx.hand(true), ctx.look(), 0.22f + 0.38f * ctx.charge(),
                    me.getId(), 0, 5, AMBER, HOT);
        if (ctx.ticks() % 10 == 0)
            ctx.sound(SoundEvents.FIRECHARGE_USE, 0.5f, 0.5f + ctx.charge() * 0.5f);
    }

    /** Fires the orb: it bursts on impact, or more weakly when it runs out. */
    private static void orb(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        // Clears the draw entry so the next orb charge starts over in orbCharge.
        DRAWING.remove(me);
        float c = ctx.charge();
        ServerLevel level = ctx.level();
        // Launched 0.4 ahead of the hand; speed stays fixed at 1.4 whatever the charge.
        Vec3 from = ctx.hand(true).add(ctx.look().scale(0.4));
        Vec3 v = ctx.look().scale(1.4);
        // At charge 1: damage 45, radius 6.8 and projectile size 1.35.
        float dmg = 24 + 21 * c;
        float radius = 4.0f + 2.8f * c;
        float size = 0.7f + 0.65f * c;
        TechniqueProjectile ball = TechniqueProjectile.spawn(me, TechniqueProjectile.Visual.NONE,
                AMBER, size, from, v, 40, new TechniqueProjectile.Behavior() {
            @Override
            public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity t) {
                // Entity and block hits both call orbBurst at the impact point with the full
                // charged values.
                orbBurst(ctx, lvl, p.position(), p.getDeltaMovement(), radius, dmg, c);
                return true;
            }
            @Override
            public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, net.minecraft.world.phys.BlockHitResult hit) {
                orbBurst(ctx, lvl, hit.getLocation(), p.getDeltaMovement(), radius, dmg, c);
                return true;
            }
            @Override
            public void onExpire(TechniqueProjectile p, ServerLevel lvl) {
                // When the orb runs out it bursts at 70% radius and 60% damage with charge 0: at
                // full charge that is radius 4.76 and damage 27, and charge 0 rules out the
                // crater.
                orbBurst(ctx, lvl, p.position(), p.getDeltaMovement(), radius * 0.7f, dmg * 0.6f, 0);
            }
        });
        if (ball != null) TechVis.send(level, 363, from, v, size, ball.getId(), 0, 42, AMBER, HOT);
        TechVis.send(level, 362, from, v, 0.8f, 0, 0, 8, AMBER, HOT);
        Sfx.play(level, from, BLAST, 1.3f, 0.75f);
        ctx.sound(SoundEvents.BLAZE_SHOOT, 1.0f, 0.5f);
        ctx.shake(4);
    }

    private static void orbBurst(MoveContext ctx, ServerLevel level, Vec3 at, Vec3 dir, float radius, float dmg, float c) {
        // The bloom scales with charge: 2.1 at 0, 4.0 at 1.
        burst(level, at, dir, 2.1f + c * 1.9f);
        TechVis.send(level, 362, at, dir, radius * 0.7f, 0, 0, 14, AMBER, HOT);
        for (LivingEntity e : ctx.around(at, radius)) {
            Hits.noFrames(e);
            // harder the closer to the centre
            ctx.damage(e, dmg * (float) (1.0 - 0.4 * e.position().distanceTo(at) / radius));
            // Knockback is outward from the burst point, stronger with charge.
            Aim.knockFrom(e, at, 1.7 + 1.4 * c, 0.55);
        }
        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.9f);
        Fx.shakeNear(level, at, 18, 10);
        // Only a charge above 0.45 with griefing allowed digs a crater, of size 1.6 + 1.4 × charge
        // (3.0 at full charge).
        if (Aim.canGrief(level) && c > 0.45f)
            Destruction.crater(level, at, 1.6 + 1.4 * c, 0.6);
    }

    /** Panic reversal: a tight AoE that also snaps the caster free of debuffs. */
    private static void energyBurst(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        npcAnim(ctx, "burst");
        ServerLevel level = ctx.level();
        // The centre sits at mid-body height and is used for the visuals, the hit search and the
        // shake.
        Vec3 c = me.position().add(0, me.getBbHeight() * 0.5, 0);
        // Three effects are removed before any damage is dealt: Slowness, Weakness and Mining
        // Fatigue.
        me.removeEffect(MobEffects.SLOWNESS);
        me.removeEffect(MobEffects.WEAKNESS);
        me.removeEffect(MobEffects.MINING_FATIGUE);
        TechVis.send(level, 362, c, net.minecraft.world.phys.Vec3.ZERO, 3.5f, 0, 0, 16, AMBER, HOT);
        // a ring of six blooms flaring outward a beat later
        for (int k = 0; k < 6; k++) {
            // Six angles 60 degrees apart.
            double a = Math.PI * 2 * k / 6;
            Vec3 d = new Vec3(Math.cos(a), 0.15, Math.sin(a));
            // Each bloom sits 3.2 × d from the centre, and all six share the same 2-tick delay.
            Scheduler.later(2, () -> TechVis.send(level, 362, c.add(d.scale(3.2)), d, 1.35f, 0, 0, 10, AMBER, HOT));
        }
        // Every living entity within 7.5 of the centre takes 18 damage, after Hits.noFrames is
        // called on it.
        double r = 7.5;
        for (LivingEntity e : ctx.around(c, r)) {
            Hits.noFrames(e);
            ctx.damage(e, 18);
            // Knockback is measured from the caster's feet rather than the mid-body centre, which
            // adds lift to nearby targets.
            Aim.knockFrom(e, me.position(), 2.4, 0.7);
        }
        Sfx.play(level, c, BURST, 1.5f, 0.7f);
        ctx.sound(SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.8f);
        ctx.sound(SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 1.4f);
        Fx.shakeNear(level, c, 20, 11);
    }

    /** NPC path: a cursed spirit throws one orb at its target after a short wind-up. */
    public static int npcOrb(CursedSpirit s, LivingEntity target, ServerLevel level) {
        s.triggerAnim("action", "blast");
        Vec3 from = Aim.hand(s, true);
        // Aim and start point are fixed now, so after the wind-up the orb launches from the old
        // hand position along the old aim even if either side has moved.
        Vec3 v = target.getEyePosition().subtract(from).normalize().scale(1.6);
        // Damage comes from the spirit kind's base damage times 1.65.
        float dmg = (float) (s.kind().damage * 1.65);
        // The orb launches after a 6-tick wind-up, and only if the spirit is still alive.
        Scheduler.later(6, () -> {
            if (!s.isAlive()) return;
            TechniqueProjectile orb = TechniqueProjectile.spawn(s, TechniqueProjectile.Visual.NONE,
                    AMBER, 0.8f, from, v, 32, new TechniqueProjectile.Behavior() {
                @Override
                public boolean onHitEntity(TechniqueProjectile p, ServerLevel lvl, LivingEntity t) {
                    // Damage goes through Aim.technique with the spirit as source, since there is
                    // no MoveContext on this path.
                    Aim.technique(s, t, dmg);
                    Aim.knockFrom(t, p.position().subtract(p.getDeltaMovement()), 1.4, 0.4);
                    burst(lvl, p.position(), p.getDeltaMovement(), 1.6f);
                    return true;
                }
                @Override
                public boolean onHitBlock(TechniqueProjectile p, ServerLevel lvl, net.minecraft.world.phys.BlockHitResult hit) {
                    burst(lvl, hit.getLocation(), p.getDeltaMovement(), 1.35f);
                    return true;
                }
            });
            if (orb != null) TechVis.send(level, 363, from, v, 0.75f, orb.getId(), 0, 34, AMBER, HOT);
            Sfx.play(level, from, BLAST, 1f, 0.9f);
        });
        // Returns the fixed value 70 to the caller, whatever happens to the scheduled orb.
        return 70;
    }
}
