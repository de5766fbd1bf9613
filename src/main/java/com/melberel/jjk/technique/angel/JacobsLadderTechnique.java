/*
 * Defines a cursed technique with five moves and a passive that cuts damage from cursed sources by
 * a quarter. All light damage goes through light, which scales a base by the target-type
 * multiplier from vs and raises the static piercing flag only for that one damage call. extinguish
 * (shuts off a sorcerer's toggles, charges and passives) and erase (discards hostile technique
 * projectiles and owned minions in a cylinder) are shared by several moves. The static counters
 * are shared mutable state written by every move that deals light or snuffs techniques. weigh
 * scores each move for a mob.
 */
package com.melberel.jjk.technique.angel;

import com.melberel.jjk.Config;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.prison.SealedPrisonRealmItem;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class JacobsLadderTechnique extends CursedTechnique {

    public static final String ID = "jacobs_ladder";
    /**
     * RGB colours passed to the particle and set-piece calls; LIGHT is also the dust colour
     * everywhere.
     */
    public static final int LIGHT = 0xFFF6C8, GOLD = 0xF0C840;
    /**
     * NPC kinds that vs scores at 1.6, treated as incarnated sorcerers.
     */
    static final Set<NpcKind> INCARNATED = Set.of(
            NpcKind.URAUME, NpcKind.URO, NpcKind.RYU, NpcKind.KASHIMO, NpcKind.DAIDO);

    /**
     * Toggle key that extinguish skips, so this one toggle survives every extinguishing effect.
     */
    private static final String RIKA = "rika/rika";

    // Set only while light damage is being dealt, so that damage ignores Infinity and barriers.
    public static boolean piercing;

    /**
     * Static and shared across all casters and levels; touch, cross, dispel and ladder reset
     * lastHits, ladder also resets lastErased and lastExtinguished, and otherwise they keep
     * accumulating.
     */
    public static int lastExtinguished, lastErased, lastHits, laddersFired;

    public static final double SKY = 22.0;

    /**
     * The first matching rule wins, so the order matters: Sukuna-kind spirits 3.0, other spirits
     * 2.2, incarnated NPC kinds 1.6 (checked before the heavenly NPC flag), heavenly NPCs or
     * heavenly sorcerer data 0.5, sorcerer data with fingers above zero 1.3, anything else 1.0.
     * For example, a base of 7 against an ordinary curse becomes 15.4.
     */
    public static float vs(LivingEntity t) {
        if (t instanceof CursedSpirit cs) {
            return cs.kind() == SpiritKind.SUKUNA ? 3.0F : 2.2F;
        }
        if (t instanceof SorcererNpc n && INCARNATED.contains(n.kind())) return 1.6F;
        if (t instanceof SorcererNpc n && n.kind().heavenly) return 0.5F;
        SorcererData d = t.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d != null && d.heavenly()) return 0.5F;
        if (d != null && d.fingers() > 0) return 1.3F;
        return 1.0F;
    }

    public JacobsLadderTechnique() {
        super(ID, "Technique Extinguishment");
        description("The Angel's technique: her light extinguishes every cursed technique it touches - and its passives for a while - deadly to curses, to Sukuna and to incarnated sorcerers.");
        colors(LIGHT, GOLD);
        weight(3);
        // The passive only rescales incoming damage when Factions.cursed(source) is true, so 20
        // becomes 15, and any other source passes unchanged.
        passive(Passive.of("Technique Extinguishment", "Techniques and Domains hurt you 25% less, and your light goes straight through Infinity and barriers.")
                .onHurt((victim, d, source, amount) -> Factions.cursed(source) ? amount * 0.75F : amount));

        addMove(Move.tap("extinguishing_touch", "Extinguishing Touch")
                .desc("Lay a hand of light on a foe: every technique they keep up goes out, their technique is sealed for 3 s and its passives for 5 s; a weak curse (Grade 3 and below) is erased outright")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(8).needsTarget(4.0)
                .damage(5, "x2.2 vs curses").anim("an_touch").onCast(JacobsLadderTechnique::touch));
        addMove(Move.tap("purifying_light", "Cross of Light")
                .desc("A sharp cross-shaped beam of light that pierces everything in a line: curses burn, and every technique it passes through is snuffed out - enemy projectiles vanish, charges break")
                .unlock(Grade.GRADE_4).cost(22).cooldownSeconds(3).needsTarget(28.0)
                .damage(7, "x2.2 vs curses").anim("an_cross").onCast(JacobsLadderTechnique::cross));
        addMove(Move.tap("dispel", "Extinguishing Halo")
                .desc("A ring of light spreads from you: enemy projectiles vanish, shikigami and curses that serve another fade away, and every enemy's toggles go out")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(12).anim("an_dispel").onCast(JacobsLadderTechnique::dispel));
        addMove(Move.toggle("angel_wings", "Angel's Wings")
                .desc("Spread the Angel's white wings: you drift down like a feather and move faster; from Semi-Grade 1 they truly fly (double-tap jump)")
                .unlock(Grade.GRADE_3).cost(15).upkeep(0.12F).cooldownSeconds(3).anim("an_wings").whileActive(JacobsLadderTechnique::wings));

        // While charging, ladderCharge draws a preview circle; on release, ladder fires the pillar
        // at the same grounded aim point.
        addMove(Move.charge("jacobs_ladder", "Maximum Output: Jacob's Ladder")
                .desc("Sound the Angel's four-winged trumpet: a great circle of light opens in the sky over your target and a pillar of light falls from it. Everything under it loses its techniques and is sealed for 4 s, enemy shikigami and projectiles are erased, curses are all but wiped out, incarnated sorcerers are torn loose from their bodies, a Domain inside may collapse and a sealed Prison Realm lying in the light opens")
                .unlock(Grade.GRADE_1).cost(150).cooldownSeconds(40).damage(7, "x5; x2.2 vs curses, x3 vs Sukuna")
                .charge(30, 60).slowWhileCharging(0.75F).chargeAnim("an_ladder_charge")
                .anim("an_ladder").whileCharging(JacobsLadderTechnique::ladderCharge).onCast(JacobsLadderTechnique::ladder));
    }

    /**
     * The try/finally clears piercing even if damage throws, so the flag never leaks into
     * unrelated hits; the result is whatever ctx.damage reports for the hit landing.
     */
    static boolean light(MoveContext ctx, LivingEntity t, float base) {
        piercing = true;
        try { return ctx.damage(t, base * vs(t)); }
        finally { piercing = false; }
    }

    /**
     * Returns false with no effect for entities without sorcerer data, or whose data is unawakened
     * or heavenly; otherwise it returns true if anything was actually stopped or severed.
     */
    public static boolean extinguish(LivingEntity t, int techSealTicks, boolean immediate, float passiveSealFactor) {
        if (!t.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = t.getData(ModAttachments.SORCERER);
        if (!d.awakened() || d.heavenly()) return false;
        // Passive seal length in ticks is factor × 20 × the config value, rounded; with a config
        // value of 5, factor 1.0 gives 100 ticks and ladder's 1.6 gives 160; zero or less skips
        // the seal.
        int pt = Math.round(passiveSealFactor * 20 * Config.ANGEL_PASSIVE_SEAL.get().floatValue());
        if (pt > 0) Passive.seal(t, pt);
        // A charge in progress already counts as extinguished because stopAll below cancels it.
        boolean any = !d.charging().isEmpty();
        // Iterates over a copy because switching a toggle off can change d.toggles() during the
        // loop.
        for (String key : List.copyOf(d.toggles())) {
            if (key.equals(RIKA)) continue;
            MoveRef ref = MoveRef.parse(key);
            CursedTechnique tech = ref == null ? null : ref.technique();
            Move m = ref == null ? null : ref.resolve();
            // Keys that parse to a known technique and move are switched off through Casting so
            // its side effects run; unparsable or unresolved keys are just cleared in the data.
            if (tech != null && m != null) Casting.setToggle(t, d, tech, m, false, null);
            else d.setToggled(key, false);
            any = true;
        }
        Casting.stopAll(t, d);
        // A seal length of 0, as dispel passes, skips severing entirely; immediate picks severNow
        // over sever.
        if (techSealTicks > 0)
            any |= immediate ? CursedWeapons.severNow(t, techSealTicks) : CursedWeapons.sever(t, techSealTicks);
        if (t instanceof ServerPlayer sp) SorcererManager.sync(sp);
        if (any) lastExtinguished++;
        return any;
    }

    /**
     * Counts and discards targets inside a vertical cylinder of radius r around c, adding the
     * count to lastErased. Projectiles are kept if owned by the caster or an ally (an ownerless
     * projectile is checked as its own ally), and minions if their owner is the caster or a
     * non-null ally.
     */
    static int erase(ServerLevel level, LivingEntity caster, Vec3 c, double r, double h) {
        int n = 0;
        for (Entity e : level.getEntities(caster, new AABB(c, c).inflate(r, h, r))) {
            // The box spans c.y−h to c.y+h; this trims it to a true circle horizontally and to
            // c.y−2 through c.y+h vertically.
            if (Math.hypot(e.getX() - c.x, e.getZ() - c.z) > r || e.getY() < c.y - 2 || e.getY() > c.y + h) continue;
            if (e instanceof TechniqueProjectile p
                    && p.getOwner() != caster && !Aim.isAlly(p.getOwner() == null ? p : p.getOwner(), caster)) {
                Fx.burst(level, Fx.dust(LIGHT, 1F), p.position(), 8, 0.15F);
                p.discard();
                n++;
            } else if (e instanceof LivingEntity le && Minions.hasOwner(le)) {
                LivingEntity owner = Minions.owner(le);
                if (owner != caster && (owner == null || !Aim.isAlly(owner, caster))) {
                    Fx.burst(level, Fx.dust(LIGHT, 1.2F), le.position().add(0, le.getBbHeight() / 2, 0), 16, 0.2F);
                    le.discard();
                    n++;
                }
            }
        }
        lastErased += n;
        return n;
    }


    /**
     * A non-boss spirit below Grade 2 takes a base of 400 (880 at the 2.2 curse multiplier) and
     * the method returns without extinguishing; every other target takes 5 × vs and is
     * extinguished with a 60-tick immediate sever.
     */
    private static void touch(MoveContext ctx) {
        LivingEntity t = ctx.target(4.5);
        if (t == null) return;
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.55, 0);
        Vec3 dir = at.subtract(me.getEyePosition());
        Fx.punchSwing(me, true, 0.9F);
        // Falls back to the look direction when the target point sits on the eye, avoiding
        // normalising a zero vector.
        Fx.punchHit(level, at, dir.lengthSqr() < 1.0E-4 ? me.getLookAngle() : dir.normalize(), 0xF4F7FF, 1.1F, true);
        Fx.flare(level, at, LIGHT, 1.8F, 10);
        Fx.sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 1.5F);
        Fx.sound(level, at, SoundEvents.BEACON_DEACTIVATE, 0.9F, 1.8F);
        lastHits = 0;
        if (t instanceof CursedSpirit cs && !cs.isBoss() && !cs.kind().grade.atLeast(Grade.GRADE_2)) {
            if (light(ctx, cs, 400)) lastHits++;
            Fx.burst(level, Fx.dust(LIGHT, 1.4F), at, 24, 0.25F);
            return;
        }
        if (light(ctx, t, 5)) lastHits++;
        extinguish(t, 60, true, 1.0F);
    }

    /**
     * Casts a 30-block beam from the hand toward the target's upper body, or along the look when
     * there is none, stopped at the first block. Non-allies within 0.7 of the beam take 7 × vs and
     * only lose charges in progress, not toggles; hostile projectiles within 1.2 are discarded.
     */
    private static void cross(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        LivingEntity t = ctx.target(28);
        Vec3 from = Aim.hand(me, true);
        Vec3 dir = t != null ? t.position().add(0, t.getBbHeight() * 0.55, 0).subtract(from) : me.getLookAngle();
        dir = dir.lengthSqr() < 1.0E-4 ? me.getLookAngle() : dir.normalize();
        Vec3 end = Aim.clip(level, from, from.add(dir.scale(30)), me).getLocation();
        lastHits = 0;
        for (LivingEntity e : Aim.along(level, from, end, 0.7, me)) {
            if (Aim.isAlly(e, me)) continue;
            if (light(ctx, e, 7)) lastHits++;
            SorcererData d = e.getExistingDataOrNull(ModAttachments.SORCERER);
            if (d != null && d.awakened() && !d.charging().isEmpty()) {
                Casting.stopAll(e, d);
                lastExtinguished++;
            }
            Fx.flare(level, e.position().add(0, e.getBbHeight() * 0.55, 0), LIGHT, 1.4F, 8);
        }
        // The box around the segment is only a coarse filter; distToSegment below keeps the 1.2
        // tube.
        for (TechniqueProjectile p : level.getEntitiesOfClass(TechniqueProjectile.class, new AABB(from, end).inflate(1.2))) {
            // Ownerless projectiles are not skipped here, so the beam removes them too.
            if (p.getOwner() == me || (p.getOwner() != null && Aim.isAlly(p.getOwner(), me))) continue;
            if (distToSegment(p.position(), from, end) > 1.2) continue;
            Fx.burst(level, Fx.dust(LIGHT, 1F), p.position(), 8, 0.15F);
            p.discard();
            lastErased++;
        }
        SetPiece.send(level, SetPiece.ANGEL_CROSS, from, end, 1.0F, 0, 0, 12, 0xF4F7FF, GOLD);
        Fx.sound(level, from, SoundEvents.BEACON_ACTIVATE, 1.0F, 1.9F);
        Fx.sound(level, end, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 0.7F);
        Fx.sound(level, from, SoundEvents.TRIDENT_RIPTIDE_1.value(), 0.6F, 1.6F);
    }

    /**
     * Projects p onto segment ab and clamps the fraction to [0,1]; a degenerate segment uses a.
     * Example: a=(0,0,0), b=(10,0,0), p=(12,1,0) gives 120/100=1.2, clamped to 1, nearest point
     * (10,0,0), distance √5≈2.24.
     */
    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double l = ab.lengthSqr();
        double k = l < 1.0E-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / l));
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /**
     * Radius is 8 × min(1.5, power): 8 at power 1, capped at 12. Non-allies lose toggles and
     * charges with no sever (seal length 0) and a half-strength passive seal; only cursed spirits
     * also take 4 × vs.
     */
    private static void dispel(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        Vec3 c = me.position();
        double r = 8 * Math.min(1.5, ctx.power());
        lastHits = 0;
        erase(level, me, c, r, 6);
        for (LivingEntity le : Aim.around(level, c, r, me)) {
            if (Aim.isAlly(le, me)) continue;
            extinguish(le, 0, false, 0.5F);
            if (le instanceof CursedSpirit) if (light(ctx, le, 4)) lastHits++;
        }
        SetPiece.send(level, SetPiece.ANGEL_RING, c.add(0, 0.08, 0), Vec3.ZERO, (float) r, 0, 0, 16, 0xF4F7FF, GOLD);
        ctx.sound(SoundEvents.BEACON_POWER_SELECT, 1.4F, 1.4F);
        ctx.sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 0.8F);
    }

    /**
     * Runs each active tick; the 15-tick effects are reapplied every 10 ticks so they overlap and
     * never lapse.
     */
    private static void wings(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        if (me.tickCount % 10 == 0) {
            me.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 15, 0, false, false));
            me.addEffect(new MobEffectInstance(MobEffects.SPEED, 15, 0, false, false));
        }
        if (me.tickCount % 6 == 0 && !me.onGround()) {
            // Horizontal opposite of the look direction; looking straight up or down leaves it
            // near zero, so particles then spawn at the body instead of normalising nothing.
            Vec3 back = me.getLookAngle().multiply(-1, 0, -1);
            back = back.lengthSqr() < 1.0E-4 ? Vec3.ZERO : back.normalize().scale(0.5);
            Fx.spawn(ctx.level(), Fx.dust(LIGHT, 0.7F), me.position().add(back).add(0, 1.2, 0), 2, 0.4, 0.01);
        }
    }

    /**
     * Every 8 ticks sends a preview circle with radius 4 + 4 × charge, matching the pillar radius
     * in ladder; 24 is a multiple of 8, so the ambient sound still passes the early return.
     */
    private static void ladderCharge(MoveContext ctx) {
        LivingEntity me = ctx.caster();
        if (me.tickCount % 8 != 0) return;
        Vec3 at = ground(ctx.level(), ctx.aimPoint(30));
        float c = ctx.charge();
        SetPiece.send(ctx.level(), SetPiece.ANGEL_CIRCLE, at, me.position(), 4 + 4 * c, me.getId(), c, 14, 0xF4F7FF, GOLD);
        if (me.tickCount % 24 == 0)
            Fx.sound(ctx.level(), me.position(), SoundEvents.BEACON_AMBIENT, 1.2F, 1.6F);
    }

    /**
     * Rays from one block above p to 24 below; if no block is hit, p is returned unchanged.
     */
    static Vec3 ground(ServerLevel level, Vec3 p) {
        BlockHitResult hit = Aim.clip(level, p.add(0, 1, 0), p.add(0, -24, 0), null);
        return hit.getType() == HitResult.Type.MISS ? p : hit.getLocation();
    }

    /**
     * Radius grows with charge: c=0.5 gives 6. Forty tasks are scheduled at delays 0–39: a ring
     * every 4 ticks, a shockwave at 6, and damage pulses at 6, 14, 22, 30 and 38. The counters
     * reset here but are only filled as those pulses run, after this method returns.
     */
    private static void ladder(MoveContext ctx) {
        ServerLevel level = ctx.level();
        LivingEntity me = ctx.caster();
        float c = ctx.charge();
        Vec3 at = ground(level, ctx.aimPoint(30));
        double r = 4 + 4 * c;
        lastHits = 0;
        lastErased = 0;
        lastExtinguished = 0;
        laddersFired++;
        SetPiece.send(level, SetPiece.ANGEL_LADDER, at, at.add(0, 22, 0), (float) r, me.getId(), c, 46, 0xF4F7FF, GOLD);
        Fx.sound(level, me.position(), SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0), 3, 1.25F);
        Fx.sound(level, at, SoundEvents.BEACON_ACTIVATE, 2, 0.7F);
        Fx.sound(level, at, SoundEvents.TRIDENT_THUNDER.value(), 1.4F, 1.8F);
        for (int i = 0; i < 40; i++) {
            final int n = i;
            Scheduler.later(i, () -> {
                if (n % 4 == 0) {
                    Fx.ring(level, Fx.dust(LIGHT, 1.4F), at.add(0, 0.15, 0), Fx.UP, r, 24, 0.02F);
                }
                if (n == 6) {
                    Fx.shockwave(level, at.add(0, 0.1, 0), Fx.UP, LIGHT, r * 1.4, 18);
                }
                if (n >= 6 && n % 8 == 6) {
                    for (LivingEntity e : Aim.around(level, at, r, me)) {
                        // Non-allies above the 22-block pillar top are spared.
                        if (Aim.isAlly(e, me) || e.position().y > at.y + 22) continue;
                        // Each pulse deals (7 + 5c) × vs, so c=1 against an ordinary curse gives
                        // 12 × 2.2 = 26.4, five times over, plus an 80-tick sever and a 1.6×
                        // passive seal.
                        if (light(ctx, e, 7 + 5 * c)) lastHits++;
                        extinguish(e, 80, false, 1.6F);
                    }
                    erase(level, me, at, r, 22);
                    for (ItemEntity box : level.getEntitiesOfClass(ItemEntity.class, new AABB(at, at).inflate(r, 22, r))) {
                        SealedPrisonRealmItem.openByLight(level, box, me);
                    }
                }
            });
        }
        // The Domain is looked up once at cast time; if the caster doesn't own it, it closes 20
        // ticks later with chance 0.45 + 0.4c, i.e. 45% uncharged to 85% fully charged.
        DomainManager.Domain d = DomainManager.at(level, at);
        if (d != null && d.owner() != me && me.getRandom().nextFloat() < 0.45F + 0.4F * c) {
            Scheduler.later(20, () -> DomainManager.close(d));
        }
        Fx.flare(level, at.add(0, 2, 0), LIGHT, 8, 30);
    }

    /**
     * Returns a mob's weight for move m against target. For example, purifying_light with w=10
     * against a busy curse gives 10 × 1.6 × 1.5 = 24. For jacobs_ladder, integer w/4 drops to 0
     * for w below 4.
     */
    public static int weigh(Mob mob, Move m, int w, double dist, LivingEntity target) {
        SorcererData td = target.getExistingDataOrNull(ModAttachments.SORCERER);
        // Busy means an awakened target with any toggle on or any charge in progress, the things
        // extinguish would stop.
        boolean busy = td != null && td.awakened() && (!td.toggles().isEmpty() || !td.charging().isEmpty());
        float vs = vs(target);
        return switch (m.id()) {
            case "extinguishing_touch" -> dist > 4.5 ? 0 :
                    busy || target instanceof CursedSpirit ? w * 3 + 6 : w;
            case "purifying_light" -> Math.round(w * (busy ? 1.6F : 1.0F) * (vs > 1 ? 1.5F : vs < 1 ? 0.6F : 1));
            case "dispel" -> {
                ServerLevel level = (ServerLevel) mob.level();
                // Counts projectiles not owned by the mob and owned minions whose owner isn't the
                // mob within 9 blocks, without any ally check.
                int threats = level.getEntitiesOfClass(Entity.class, mob.getBoundingBox().inflate(9),
                        e -> e instanceof TechniqueProjectile p && p.getOwner() != mob
                                || e instanceof LivingEntity le && Minions.hasOwner(le) && Minions.owner(le) != mob).size();
                yield threats > 0 ? w * 4 + 8 : busy && dist < 8 ? w : 0;
            }
            case "angel_wings" -> w * 2;
            case "jacobs_ladder" -> vs < 1 ? w / 4 :
                    vs > 1 || DomainManager.at((ServerLevel) mob.level(), target.position()) != null ? w * 3 + 4 : w;
            default -> w;
        };
    }

    /**
     * True only for non-null data whose "jacobs_ladder/angel_wings" toggle is on.
     */
    public static boolean wingsOut(@Nullable SorcererData d) {
        return d != null && d.toggled(ID + "/angel_wings");
    }
}
