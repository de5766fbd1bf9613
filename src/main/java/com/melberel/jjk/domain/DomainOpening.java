package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.opening.OpeningDirector;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.LookLockPayload;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModStats;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The opening of a domain: targeting, catching and holding everyone in the
 * area until release, culling weak mobs at the burst, the title card and
 * the opening cinematic.
 */
public final class DomainOpening {

    private static final Identifier FREEZE_SPEED = JJK.id("domain_freeze_speed");
    private static final Identifier FREEZE_JUMP = JJK.id("domain_freeze_jump");

    // --- targeting ---

    /** Targeting and catch reach: 15% beyond the barrier radius. */
    static double reach(double radius) {
        // For example, a radius of 20 gives a reach of 23.
        return radius * 1.15D;
    }

    /** A mob caster's own live target (or null); for others the enemy best
        aligned with the look direction inside a 30° cone, or null. */
    @Nullable
    public static LivingEntity findTarget(LivingEntity caster, double radius) {
        // A mob caster's own target is used as is, with no range, cone or ally check.
        if (caster instanceof Mob m) {
            return m.getTarget() != null && m.getTarget().isAlive() ? m.getTarget() : null;
        }
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        double r = reach(radius);
        LivingEntity best = null;
        // Smaller is better: angle dominates so it's truly "looks at", not
        // "nearby but behind you".
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : caster.level().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(r),
                other -> other != caster && other.isAlive() && !other.isSpectator()
                        && !Aim.isAlly(other, caster))) {
            // Aims at the middle of the body rather than the feet.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double dist = to.length();
            // A target at the eye position has no direction, so it is skipped to avoid dividing by
            // zero.
            if (dist > r || dist < 0.001) continue;
            double cos = to.scale(1 / dist).dot(look);
            // The 30° cone means a cosine of about 0.866 or higher.
            if (cos < Math.cos(Math.toRadians(30))) continue;
            // At the cone edge the angle term is about 5.4 while one block of distance adds only
            // 0.05, so a nearer target never beats a better-aimed one by distance alone.
            double score = (1.0 - cos) * 40.0 + dist * 0.05;
            if (score < bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    static void setTarget(DomainManager.Domain d, @Nullable LivingEntity target) {
        // A null target leaves any earlier stored target in place.
        if (target != null) d.extra.put("v101_target", target.getUUID());
    }

    @Nullable
    static LivingEntity target(DomainManager.Domain d) {
        Object id = d.extra.get("v101_target");
        // Returns null once the entity is gone, unloaded or dead.
        return id instanceof java.util.UUID u && d.level.getEntity(u) instanceof LivingEntity le
                && le.isAlive() ? le : null;
    }

    // --- catch area ---

    /** Not exempt from capture and inside the catch area. */
    static boolean catchable(DomainManager.Domain d, Entity e) {
        return !DomainCapture.exempt(e) && inArea(d, e);
    }

    /** Within reach horizontally, and vertically from below the floor (a full
        radius for walled domains that lift the ground underneath, half a
        radius otherwise) up to reach above the center. */
    static boolean inArea(DomainManager.Domain d, Entity e) {
        double dx = e.getX() - d.center.x;
        double dz = e.getZ() - d.center.z;
        double r = reach(d.radius);
        if (dx * dx + dz * dz > r * r) return false;
        double y = e.getY();
        // With radius 20, a walled, lifted domain reaches 20 blocks below the floor, otherwise 10.
        double depth = d.spec.walls && d.spec.liftUnderneath ? d.radius : d.radius * 0.5;
        return y >= d.floorY - depth && y < d.center.y + r;
    }

    // --- the catch ---

    private static final String CAUGHT = "v101_caught";

    private static Map<java.util.UUID, Boolean> caught(DomainManager.Domain d) {
        // Each value is the entity's own no-gravity state from before the catch, restored on
        // release.
        return (Map<java.util.UUID, Boolean>) d.extra.computeIfAbsent(CAUGHT, k -> new HashMap<>());
    }

    public static List<LivingEntity> caughtList(DomainManager.Domain d) {
        List<LivingEntity> out = new ArrayList<>();
        for (java.util.UUID id : caught(d).keySet()) {
            if (d.level.getEntity(id) instanceof LivingEntity le && le.isAlive()) out.add(le);
        }
        return out;
    }

    private static final String WATCHERS = "v102_watchers";

    /** Per-tick opening: catches and holds entities in the area, shows the
        opening to players who stand in it, and runs the capture once opened. */
    static void tick(DomainManager.Domain d, LivingEntity owner) {
        ServerLevel level = d.level;

        // Two blocks beyond reach so the box covers everything inArea can accept.
        double r = reach(d.radius) + 2.0;
        AABB box = new AABB(d.center, d.center).inflate(r, r, r);
        // Look lock for newly caught players lasts until after the seal.
        int left = Math.max(1, d.sealedTick() - d.age) + 100;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != owner && catchable(d, other))) {
            Map<java.util.UUID, Boolean> c = caught(d);
            if (!c.containsKey(e.getUUID())) {
                // Remember the prior no-gravity state for release, and the
                // return position.
                c.put(e.getUUID(), DomainManager.ownNoGravity(e));
                // putIfAbsent keeps an earlier return point when one is already recorded.
                d.returns.putIfAbsent(e.getUUID(), e.position());
                freeze(e, true, false);
                if (!d.opened) DomainClash.considerCounter(d, e);
                if (e instanceof ServerPlayer sp) {
                    OpeningDirector.caught(d, sp);
                }
                if (e instanceof ServerPlayer sp)
                    PacketDistributor.sendToPlayer(sp, new LookLockPayload(owner.getId(), left));
                // Players caught between the first ticks and the burst get a shorter cinematic
                // that ends six ticks after the burst, like the one from the first tick.
                if (d.age > 2 && d.age < d.burstTick() && e instanceof ServerPlayer sp)
                    sendCinematic(sp, d.burstTick() - d.age + 6);
            }
            // Hold every tick.
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0f;
            if (e instanceof Mob m) m.getNavigation().stop();
        }
        // Players in the area who were not caught are shown the opening once.
        if (d.age % 5 == 1) {
            Set<java.util.UUID> seen = (Set<java.util.UUID>) d.extra.computeIfAbsent(WATCHERS, k -> new HashSet<>());
            for (ServerPlayer sp : level.players()) {
                if (sp == owner || caught(d).containsKey(sp.getUUID())) continue;
                if (inArea(d, sp) && seen.add(sp.getUUID())) {
                    OpeningDirector.caught(d, sp);
                    if (!d.opened)
                        PacketDistributor.sendToPlayer(sp,
                                new LookLockPayload(owner.getId(), Math.max(1, d.burstTick() - d.age) + 10));
                }
            }
        }

        // Dead and unloaded entities are already filtered out by caughtList.
        if (d.opened) DomainCapture.tickOpening(d, caughtList(d));

        // The owner sees the opening too and looks at the target.
        if (d.age == 1 && owner instanceof ServerPlayer sp) {
            OpeningDirector.caught(d, sp);
            LivingEntity t = target(d);
            if (t != null) PacketDistributor.sendToPlayer(sp, new LookLockPayload(t.getId(), left));
        }
    }

    /** Whether {@code e} was caught by this domain. */
    static boolean isCaught(DomainManager.Domain d, net.minecraft.world.entity.Entity e) {
        return caught(d).containsKey(e.getUUID());
    }

    /** {@code e}'s prior no-gravity state, or null if never caught. */
    static Boolean caughtNoGravity(DomainManager.Domain d, net.minecraft.world.entity.Entity e) {
        Object c = d.extra.get(CAUGHT);
        // Returns null rather than creating the map, so a query never adds state.
        return c instanceof Map<?, ?> m ? (Boolean) m.get(e.getUUID()) : null;
    }

    /** Whether {@link #releaseAll} has run for this domain. */
    static boolean released(DomainManager.Domain d) {
        return Boolean.TRUE.equals(d.extra.get("v101_released"));
    }

    /** Releases everyone held: unfreezes them, clears look locks and marks
        the domain as released. */
    static void releaseAll(DomainManager.Domain d) {
        Map<java.util.UUID, Boolean> c = caught(d);
        for (Map.Entry<java.util.UUID, Boolean> en : c.entrySet()) {
            // Entities not loaded now are skipped, but still dropped from the map by the clear
            // below, so they are never restored.
            if (d.level.getEntity(en.getKey()) instanceof LivingEntity le) {
                freeze(le, false, en.getValue());
                if (le instanceof ServerPlayer sp)
                    PacketDistributor.sendToPlayer(sp, new LookLockPayload(-1, 0));
            }
        }
        c.clear();
        d.extra.put("v101_released", true);
        // The owner's lock on the target is cleared as well.
        if (d.owner() instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp, new LookLockPayload(-1, 0));
    }

    private static void freeze(LivingEntity e, boolean on, boolean hadNoGravity) {
        AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
        if (on) {
            e.setNoGravity(true);
            e.setDeltaMovement(Vec3.ZERO);
            // A multiply-total of -1.0 brings the final value to zero; the fixed identifier lets
            // the same modifier be updated on repeat and removed on release.
            if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(
                    FREEZE_SPEED, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (jump != null) jump.addOrUpdateTransientModifier(new AttributeModifier(
                    FREEZE_JUMP, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Player movement is client-side: send the zeroed motion.
            if (e instanceof ServerPlayer sp)
                sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
        } else {
            if (speed != null) speed.removeModifier(FREEZE_SPEED);
            if (jump != null) jump.removeModifier(FREEZE_JUMP);
            // Restore the entity's own gravity setting.
            e.setNoGravity(hadNoGravity);
            // Clears fall distance built up while frozen, so release does not deal fall damage.
            e.resetFallDistance();
        }
    }

    // --- the burst: weak mobs die outright ---

    /** Kills the weak, non-allied mobs caught at the burst, unless the
        domain spares them. Mobs inside a domain of their own are skipped. */
    static void cull(DomainManager.Domain d, LivingEntity owner) {
        if (d.spec.spares) return;
        int n = 0;
        for (LivingEntity e : caughtList(d)) {
            if (e instanceof Mob m && weak(m) && !Aim.isAlly(e, owner)
                    && !e.isAlliedTo(owner) && DomainManager.domainOf(e) == null) {
                // Float.MAX_VALUE damage, then kill as a fallback, for mobs the damage did not
                // finish.
                e.hurtServer(d.level, ModDamage.source(d.level, ModDamage.DOMAIN, owner, owner),
                        Float.MAX_VALUE);
                if (e.isAlive()) e.kill(d.level);
                n++;
            }
        }
        if (n > 0) JJK.devLog("[Domain] {} swallowed {} weak mob(s) at the burst", d.spec.id, n);
    }

    /** Expendable: no owner, not a boss, not tame or owned, not a villager;
        cursed spirits only when wild and below grade 2; otherwise any mob
        from outside this mod. */
    static boolean weak(Mob m) {
        // Anything with an owner or tagged as a boss is never culled.
        if (Minions.hasOwner(m) || m.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)) return false;
        if (m instanceof TamableAnimal t && t.isTame()) return false;
        if (m instanceof OwnableEntity o && o.getOwnerReference() != null) return false;
        if (m instanceof AbstractVillager) return false;
        if (m instanceof CursedSpirit cs) {
            Grade g = cs.kind().grade;
            return !cs.isOwned() && !g.atLeast(Grade.GRADE_2);
        }
        // Any other mob from this mod counts as not weak.
        return !"jjk".equals(m.getType().builtInRegistryHolder().key().identifier().getNamespace());
    }

    // --- the title card ---

    /** Announces the domain once: its name if it has one, else the generic
        call, and counts the expansion for a player owner. */
    static void titleCard(DomainManager.Domain d) {
        // put returns the old value, so only the first call goes on and the card is shown once.
        if (d.extra.put("v102_titled", true) != null) return;
        LivingEntity owner = d.owner();
        if (owner != null && !d.spec.name.isEmpty()) Speech.domain(owner, d.spec.name);
        else if (owner != null) Speech.say(owner, "DOMAIN EXPANSION!");
        if (owner instanceof ServerPlayer sp)
            sp.awardStat(ModStats.DOMAINS_EXPANDED.get());
    }

    // --- the cinematic ---

    /** Screen effects for the owner and caught players, plus the opening
        script's shared particles. */
    static void cinematic(DomainManager.Domain d, LivingEntity owner) {
        if (d.age == 1) {
            // Same end point as the late catches in tick, six ticks after the burst.
            int len = d.burstTick() + 6; // lasts until just after the burst
            if (owner instanceof ServerPlayer sp) sendCinematic(sp, len);
            for (LivingEntity e : caughtList(d)) {
                if (e instanceof ServerPlayer sp) sendCinematic(sp, len);
            }
        }
        // Every second until the burst, a darkening vignette for the owner
        // and caught players.
        if (d.age % 20 == 10 && d.age < d.burstTick()) {
            // k runs from 0 toward 1 as the burst nears, so the vignette grows from 0.25 to nearly
            // 0.70.
            float k = (float) d.age / Math.max(1, d.burstTick());
            for (ServerPlayer p : d.level.players()) {
                // Only the owner and caught players get the vignette; players who are merely
                // watching do not.
                if (p != owner && !caught(d).containsKey(p.getUUID())) continue;
                Fx.vignette(p, 0x000000, 0.25f + 0.45f * k, 24);
            }
        }
        Vec3 at = owner.position().add(0, owner.getBbHeight() * 0.6, 0);
        OpeningScript script = d.spec.opening;
        // Gather: motes drawn toward the owner, growing as the charge builds.
        if (script.sharedGather && d.age < d.spec.chargeTicks && d.age % 2 == 0) {
            // The gather radius is never more than 60% of the barrier radius, and grows from 4 to
            // 12 blocks.
            float k = (float) d.age / Math.max(1, d.spec.chargeTicks);
            Fx.gather(d.level, at, d.color(), Math.min(d.radius * 0.6, 4f + 8f * k),
                    3 + Math.round(5f * k), 10);
        }
        // Hush: a single shockwave on the ground when the charge completes.
        if (script.sharedHush && d.age == d.spec.chargeTicks) {
            // Fires on exactly one tick, the one where age equals chargeTicks.
            Oomph.shock3d(d.level, new Vec3(d.center.x, d.groundY() + 0.3, d.center.z),
                    Fx.UP, d.color(), d.radius * 0.9, 26);
        }
        // Then pale ash drifting in the field until the burst.
        if (script.sharedHush && d.age > d.spec.chargeTicks && d.age < d.burstTick() && d.age % 3 == 0) {
            RandomSource r = d.level.getRandom();
            for (int i = 0; i < 6; i++) {
                // The ash is spread over a square half a radius to each side of the center, from
                // 0.5 to 4.5 blocks up.
                Vec3 p = d.center.add((r.nextDouble() - 0.5) * d.radius, 0.5 + r.nextDouble() * 4,
                        (r.nextDouble() - 0.5) * d.radius);
                Fx.spawn(d.level, ParticleTypes.WHITE_ASH, p, 1, 0, 0);
            }
        }
        // Preview: the barrier's radius traced on the ground until the burst.
        if (script.previewRing && d.age % 4 == 0 && d.age < d.burstTick()) {
            Vec3 ground = new Vec3(d.center.x, d.groundY() + 0.15, d.center.z);
            Fx.ring(d.level, Fx.dust(d.color(), 1.2f), ground, Fx.UP,
                    d.radius, (int) Math.min(160, 24 + d.radius * 2.5), 0f);
        }
    }

    private static void sendCinematic(ServerPlayer p, int ticks) {
        Fx.screen(p, 6, ticks, 0);
    }

    private DomainOpening() {}
}
