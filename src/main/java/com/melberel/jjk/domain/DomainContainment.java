package com.melberel.jjk.domain;

import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.gear.Breach;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The domain wall: keeps entities on the side of the barrier they were last
 * seen on.
 *
 * <p>A per-domain side registry (inside/outside keyed by entity UUID) lets
 * the wall notice an entity that crossed between ticks and push it back to
 * its last verified position. {@link #onTeleport} also stops teleports
 * through the wall of an opened, walled domain; teleport commands are
 * allowed and simply update the recorded side.
 */
public final class DomainContainment {
    /**
     * Distance from the wall, in blocks, within which an entity's position is not trusted as a
     * return anchor; it keeps anchors from being set right against the barrier.
     */
    private static final double MARGIN = 1.3;

    /**
     * Last verified side of one entity; inside never changes, so a crossing is recorded by
     * replacing the whole entry, while last is updated in place.
     */
    static final class Side {
        final boolean inside;
        @Nullable Vec3 last; // most recent position verified on this side

        Side(boolean inside, @Nullable Vec3 last) {
            this.inside = inside;
            this.last = last;
        }
    }

    /** Entities the wall ignores. */
    private static boolean exempt(Entity e) {
        // Props are part of the domain itself, and removed entities are about to vanish, so
        // neither should be repelled or recorded.
        if (e instanceof DomainProp || e.isSpectator() || e.isRemoved()) return true;
        // Summons without physics pass freely.
        if (e.noPhysics && (e instanceof Shikigami || e instanceof Mannequin)) return true;
        // Creative and spectator players are not contained.
        return e instanceof Player p && (p.isCreative() || p.isSpectator());
    }

    private static Vec3 centerOf(Entity e) {
        return e.getBoundingBox().getCenter();
    }

    /** Scan volume = domain AABB plus slack for fast movers between ticks. */
    private static AABB scanBox(DomainManager.Domain d) {
        // Eight blocks of slack let an entity that moved several blocks in one tick still be found
        // on the far side of the wall.
        double r = d.radius + 8;
        return new AABB(d.center.x - r, d.center.y - r, d.center.z - r,
                d.center.x + r, d.center.y + r, d.center.z + r);
    }

    /** Records the current side of every entity near the domain. */
    static void snapshot(DomainManager.Domain d) {
        // Records every non-prop entity, exempt ones included, so the first tick has a known side
        // for all of them.
        List<Entity> list = d.level.getEntities((Entity) null, scanBox(d), DomainContainment::walled);
        for (Entity e : list) {
            boolean in = d.contains(centerOf(e));
            d.sides.put(e.getUUID(), new Side(in, e.position()));
        }
    }

    private static boolean walled(Entity e) {
        return !(e instanceof DomainProp);
    }

    /** One tick of containment: entities that crossed the wall are pushed back. */
    static void tick(DomainManager.Domain d) {
        // Squared thresholds compare directly with distanceToSqr and avoid a square root per
        // entity; with radius 20 the safe inner limit is 18.7 squared, about 349.7.
        double safeIn = (d.radius - MARGIN) * (d.radius - MARGIN);
        double safeOut = (d.radius + MARGIN) * (d.radius + MARGIN);
        List<Entity> list = d.level.getEntities((Entity) null, scanBox(d), DomainContainment::walled);
        for (Entity e : list) {
            if (exempt(e)) continue;
            Vec3 c = centerOf(e);
            double dist2 = c.distanceToSqr(d.center);
            boolean in = d.contains(c);
            // Non-living entities whose owner is inside the domain move
            // freely; their side is just recorded.
            if (!(e instanceof LivingEntity) && casterInside(d, e)) {
                d.sides.put(e.getUUID(), new Side(in, e.position()));
                continue;
            }
            // Inside, the feet must also sit at least 0.9 above the floor; outside, being 1.5
            // below the floor counts as safe even near the wall, which covers ground under the
            // dome.
            boolean safe = in ? (dist2 < safeIn && e.getY() > d.floorY + 0.9)
                    : (dist2 > safeOut || c.y < d.floorY - 1.5);
            Side s = d.sides.get(e.getUUID());
            if (s == null) {
                // Never seen before: only an established, non-projectile
                // entity found inside is pushed out; everything else just
                // gets its side recorded.
                if (!in || e.tickCount <= 40 || e instanceof Projectile) {
                    d.sides.put(e.getUUID(), new Side(in, e.position()));
                    continue;
                }
                // No anchor yet, so repel falls back to a point 2.5 blocks outside the wall.
                s = new Side(false, null);
                d.sides.put(e.getUUID(), s);
                repel(d, e, s);
                continue;
            }
            if (in == s.inside) {
                // Same side as last verified: refresh the return anchor when
                // comfortably on it.
                if (safe) s.last = e.position();
                continue;
            }
            // A breach in the wall lets entities cross.
            if (Breach.through(d.level, c)) {
                d.sides.put(e.getUUID(), new Side(in, e.position()));
                continue;
            }
            // Crossed the wall without a breach: push it back.
            repel(d, e, s);
        }
    }

    /** Whether {@code e}'s owner is alive in this level and on the inside of {@code d}. */
    static boolean casterInside(DomainManager.Domain d, Entity e) {
        // Owners are looked up first through TraceableEntity, then through a UUID string stored in
        // persistent data.
        Entity owner = e instanceof TraceableEntity t ? t.getOwner() : null;
        if (owner == null) {
            String id = e.getPersistentData().getStringOr("jjk_owner", "");
            if (!id.isEmpty())
                try { owner = d.level.getEntity(java.util.UUID.fromString(id)); } catch (IllegalArgumentException ignored) {}
        }
        // Owners that are dead or in another level never count as inside.
        if (!(owner instanceof LivingEntity le) || !le.isAlive() || le.level() != d.level) return false;
        Side s = d.sides.get(le.getUUID());
        // A recorded side wins over geometry, so an owner who was pushed back is judged by the
        // side it was last verified on.
        return s != null ? s.inside : d.contains(centerOf(le));
    }

    /** Rate limit for wall effects: at most three per domain per game tick. */
    private static final Map<DomainManager.Domain, long[]> HITS = new WeakHashMap<>();

    private static boolean quietEnough(DomainManager.Domain d) {
        // Layout is {game tick of the count, effects played in that tick}; the weak keys let an
        // ended domain's entry be dropped.
        long[] h = HITS.computeIfAbsent(d, k -> new long[]{ -1, 0 });
        long now = d.level.getGameTime();
        // A new tick resets the count; the post-increment lets the first three calls through,
        // calls 0 to 2.
        if (h[0] != now) { h[0] = now; h[1] = 0; }
        return h[1]++ < 3;
    }

    private static void repel(DomainManager.Domain d, Entity e, Side s) {
        ServerLevel level = d.level;
        Vec3 at = centerOf(e);
        Vec3 normal = at.subtract(d.center);
        // An entity at the exact center has no direction, so the wall point is taken straight
        // above.
        normal = normal.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : normal.normalize();
        Vec3 hit = d.center.add(normal.scale(d.radius));

        if (e instanceof Projectile || e instanceof FallingBlockEntity) {
            // Projectiles and falling blocks break on the wall.
            if (quietEnough(d)) {
                Fx.spawn(level, Fx.dust(d.outsideColor(), 1.2f), hit, 6, 0.2, 0.02);
                Fx.sound(level, hit, SoundEvents.AMETHYST_BLOCK_HIT, 0.8f, 1.4f);
            }
            // Discarded even when effects were skipped by the rate limit.
            e.discard();
            return;
        }

        // Un-stick before repositioning so riders and vehicles are not
        // moved together.
        if (e.isPassenger()) e.stopRiding();
        if (e.isVehicle()) e.ejectPassengers();

        // Return anchor: the last position verified on the entity's side, or a
        // point just inside/outside the wall when that has not happened yet.
        Vec3 back = s.last;
        if (back == null) {
            double target = s.inside ? d.radius - 2.5 : d.radius + 2.5;
            // Lowered by half the height because the anchor is a foot position while normal was
            // taken from the box center.
            back = d.center.add(normal.scale(target)).subtract(0, e.getBbHeight() * 0.5, 0);
            // An inside fallback is kept at least one block above the floor so the entity is not
            // placed in the ground.
            if (s.inside && back.y < d.floorY + 1) back = new Vec3(back.x, d.floorY + 1, back.z);
        }
        // Motion and fall distance are cleared so the entity does not cross again next tick or
        // take fall damage from the bounce.
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
        e.teleportTo(back.x, back.y, back.z);
        // Forces a position update to clients so the push-back is visible at once.
        e.needsSync = true;

        if (e instanceof ItemEntity || e instanceof ExperienceOrb) return; // no feedback for items and orbs
        if (quietEnough(d)) {
            Fx.ring(level, Fx.dust(d.color(), 1.4f), hit, normal, 1.4, 28, 0.04f);
            Fx.spawn(level, Fx.dust(0xFFFFFF, 1.0f), hit, 8, 0.3, 0.03);
            Fx.sound(level, hit, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.7f);
            Fx.sound(level, hit, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.6f, 1.6f);
        }
        if (e instanceof ServerPlayer sp) {
            long now = level.getGameTime();
            Long lastMsg = LAST_MESSAGE.get(sp.getUUID());
            // The action-bar message repeats at most once every 40 ticks per player, while the
            // shake plays on every push-back.
            if (lastMsg == null || now - lastMsg > 40) {
                LAST_MESSAGE.put(sp.getUUID(), now);
                Fx.actionBar(sp, s.inside
                        ? "The barrier holds. There is no way out."
                        : "The barrier won't let you in.", d.color());
            }
            Fx.shake(sp, 4);
        }
    }

    /**
     * Keyed by player UUID and shared by all domains; entries are never removed.
     */
    private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();

    /**
     * Cancels teleports that cross the wall of an opened, walled domain.
     * Teleport and spread-players commands are allowed and update the
     * recorded side instead.
     */
    public static void onTeleport(EntityTeleportEvent event) {
        Entity e = event.getEntity();
        // Client-side events and exempt entities pass unchecked.
        if (!(e.level() instanceof ServerLevel level) || exempt(e)) return;
        boolean command = event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand;
        Vec3 from = event.getPrev();
        Vec3 to = event.getTarget();
        // The side is tested at mid-height, the same point the tick uses through the bounding box
        // center.
        double half = e.getBbHeight() * 0.5;
        for (DomainManager.Domain d : DomainManager.all()) {
            if (d.level != level || !d.opened || !d.spec.walls) continue;
            boolean fromIn = d.contains(from.add(0, half, 0));
            // A teleport into another level counts as leaving, since the target can never be
            // inside this domain.
            boolean toIn = event.getTargetLevel() == level && d.contains(to.add(0, half, 0));
            if (fromIn == toIn) continue;
            if (command) {
                // Commands may cross the wall; adopt the new state.
                d.sides.put(e.getUUID(), new Side(toIn, to));
                continue;
            }
            event.setCanceled(true);
            // Effects on the wall in the direction of the starting point.
            Vec3 hit = d.center.add(from.add(0, half, 0).subtract(d.center).normalize().scale(d.radius));
            Fx.sound(level, hit, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);
            Fx.spawn(level, Fx.dust(d.color(), 1.4f), hit, 12, 0.4, 0.03);
            if (e instanceof ServerPlayer sp) {
                Fx.actionBar(sp, "Space itself is sealed by the barrier.", d.color());
            }
            // One cancel is enough, so the remaining domains are not checked.
            return;
        }
    }

    private DomainContainment() {}
}
