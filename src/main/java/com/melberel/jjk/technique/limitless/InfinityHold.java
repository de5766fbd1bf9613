package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedWeapons;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Bodies overtaken by Infinity.
 *
 * Around a casting body there is a field measured from the body's surface. Projectiles and falling blocks that reach it are stopped at its edge
 * and creep towards the body ever more slowly, never crossing the field's radius. Hostile living bodies that come close are held still just
 * outside it, and those approaching are slowed down.
 */
public final class InfinityHold {

    private InfinityHold() {}

    /**
     * Each caster's active field.
     */
    private static final class Zone {

        LivingEntity user;
        double radius;
        double band;
        long seen; // stamps how fresh the field is
    }

    /**
     * The user's field radius, grown from the sorcerer's data.
     */
    public static double radius(SorcererData d) {
        return Passive.grow(d, 0.6f, 1.2f);
    }

    /**
     * Base width of the band outside the field in which stopped bodies creep.
     */
    static final double BODY_BAND = 2.0;
    static final double HOLD_AT = 0.35;
    static final double BODY_FLOOR = 0.15;
    /**
     * Wavefront sharpness: the creep slows down as a power of the room left to the field.
     */
    static final double EASE = 1.6;

    /**
     * Never close more than this fraction of the room in one tick.
     */
    static final double ROOM_STEP = 0.4;
    /**
     * Closing slowly enough is holding, so there is nothing to move.
     */
    static final double STILL = 0.004;

    // ------------------------------------------------------------ state -----
    private static final List<Zone> ZONES = new ArrayList<>();

    public static double band(double radius) {
        // With radius 1.2 the band is 2 + 2.4 = 4.4.
        return BODY_BAND + (radius * 2);
    }

    /**
     * Living bodies are held a little past the field.
     */
    public static double reach(double radius) {
        // With radius 1.2 the reach is 1.8.
        return radius + 0.6;
    }

    // --------------------------------------------------------- math --------

    /**
     * Distance from a point to the user's body, taken as a capsule of the body's width and height.
     */
    public static double bodyDist(LivingEntity u, Vec3 p) {
        // The body is a vertical capsule of radius half the width, whose axis runs from one radius
        // above the feet to one radius below the head. The point is clamped onto that axis and the
        // radius is taken off. For a 0.6 wide, 1.8 tall body standing at y 64, the axis runs from
        // 64.3 to 65.5, so a point 1 block out at y 65 is 0.7 away. Points inside the capsule give
        // 0.
        double r = u.getBbWidth() * 0.5;
        double y0 = u.getY() + r;
        // A body shorter than it is wide would have its top end below its bottom end, so the axis
        // shrinks to a single point.
        double y1 = Math.max(y0, u.getY() + u.getBbHeight() - r);
        double cy = Math.max(y0, Math.min(y1, p.y));
        double dx = p.x - u.getX();
        double dy = p.y - cy;
        double dz = p.z - u.getZ();
        return Math.max(0.0, Math.sqrt(dx * dx + dy * dy + dz * dz) - r);
    }

    /**
     * Whether another player (or a projectile's owning player) is on the user's side: a team without friendly fire, or a faction shield.
     */
    public static boolean friendly(@Nullable Entity other, LivingEntity user) {
        // A projectile counts as its owner. Only player against player can be friendly, and a
        // player is never friendly to itself.
        if (other instanceof Projectile p) {
            other = p.getOwner();
        }
        if (!(user instanceof Player) || !(other instanceof Player) || other == user) {
            return false;
        }
        if (user.getTeam() != null && user.isAlliedTo(other) && !user.getTeam().isAllowFriendlyFire()) {
            return true;
        }
        return Factions.shielded(other, user);
    }

    /**
     * Marks the user's field as active this tick, adding it if it isn't tracked yet.
     */
    static void mark(LivingEntity user, double radius) {
        long now = user.level().getGameTime();
        // A user has at most one zone. Marking again updates it in place.
        for (Zone z : ZONES) {
            if (z.user == user) {
                z.radius = radius;
                z.band = band(radius);
                z.seen = now;
                return;
            }
        }
        Zone z = new Zone();
        z.user = user;
        z.radius = radius;
        z.band = band(radius);
        z.seen = now;
        ZONES.add(z);
    }

    /** A held body: where it was taken and how fast it was going. */
    private static final class Held {

        LivingEntity holder;
        Vec3 at;
        boolean hadNoGravity;
        /**
         * The value is −1 while held. Once let go, it counts the ticks since release, starting at
         * 0.
         */
        int released = -1;
        boolean manualFall;
        Vec3 vel = Vec3.ZERO;
    }

    /**
     * The key is weak, so an entry disappears once the entity is no longer referenced elsewhere.
     */
    private static final Map<Entity, Held> HELD = new WeakHashMap<>();

    /**
     * Bodies recently paid for: a body taken again by the same user shortly after is not billed a second time.
     */
    private static final Map<Entity, long[]> PAID = new WeakHashMap<>();

    /**
     * Remembered in the entity's own data: the no-gravity flag it had before it was held.
     */
    private static final String TAG = "jjk_infinity_held";

    /**
     * Extra distance past the band before a held body is let go.
     */
    private static final double SLACK = 0.35;

    // A dropped body that has no gravity of its own is given a manual fall.
    private static final double FALL_G = 0.04;
    private static final double FALL_MAX = 1.2;
    private static final int FALL_TICKS = 200;

    /**
     * Cut a beam short where it meets another user's field, and hold a projectile there in its place. Returns where the beam ends.
     */
    public static Vec3 stopBeam(LivingEntity caster, Vec3 from, Vec3 to, int color, float damage) {
        if (ZONES.isEmpty() || !(caster.level() instanceof ServerLevel level)) {
            return to;
        }
        Vec3 dir = to.subtract(from);
        double len = dir.length();
        if (len < 1.0e-3) {
            return to;
        }
        dir = dir.scale(1.0 / len);
        // the nearest field the beam reaches, along the whole beam.
        Vec3 best = null;
        Zone bestZone = null;
        double bestT = len;
        for (Zone z : ZONES) {
            LivingEntity u = z.user;
            if (u == caster || u.level() != level || Aim.isAlly(u, caster) || InfinityShield.isDown(u) || InfinityShield.sureHitFrom(caster, u) ||
                friendly(caster, u)) {
                continue;
            }
            Vec3 c = LimitlessTechnique.mid(u);
            double t = c.subtract(from).dot(dir);
            // t is where the field's middle falls along the beam. A field lying well before the
            // start of the beam, or beyond the nearest hit found so far, is skipped.
            if (t < -z.radius - 2.0 || t > bestT + z.radius + 2.0) {
                continue;
            }
            // The field is skipped if the beam never passes within radius + 3 of its middle. The
            // start of the beam is used for fields behind it.
            if (c.distanceTo(from.add(dir.scale(Math.max(0.0, t)))) > z.radius + 3.0) {
                continue;
            }
            double s = Math.max(0.0, t - z.radius - 3.0);
            double end = Math.min(bestT, t + z.radius + 3.0);
            // The beam is walked in 0.1 steps. The search stops at the current best hit, so a
            // later field only wins if the beam meets it sooner.
            for (; s <= end; s += 0.1) {
                Vec3 q = from.add(dir.scale(s));
                if (bodyDist(u, q) <= z.radius) {
                    bestT = s;
                    best = q;
                    bestZone = z;
                    break;
                }
            }
        }
        if (best == null) {
            return to;
        }
        LivingEntity user = bestZone.user;
        if (!user.hasData(ModAttachments.SORCERER)) {
            return to;
        }
        // The beam's head becomes a projectile carrying the beam's damage, held by the field like any other.
        TechniqueProjectile head = TechniqueProjectile.spawn(caster, TechniqueProjectile.Visual.ORB, color, 0.35f, best, dir.scale(1.6), 60,
                new TechniqueProjectile.Behavior() {
                    @Override
                    public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
                        Aim.technique(caster, target, damage);
                        return true;
                    }
                });
        head.damage = damage;
        if (capture(user, user.getData(ModAttachments.SORCERER), head, best, true)) {
            return best;
        }
        head.discard(); // the field could not hold it: the beam goes on to its end
        return to;
    }

    /**
     * Bodies the user is currently holding.
     */
    public static int heldBy(LivingEntity user) {
        int n = 0;
        for (Held h : HELD.values()) {
            if (h.holder == user && h.released < 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Whether the living body is held still by this user's field.
     */
    public static boolean isFrozenBy(Entity e, LivingEntity user) {
        // Each body has at most one entry, so the first match decides which user holds it.
        for (int i = 0, n = FROZEN.size(); i < n; i++) {
            Frozen f = FROZEN.get(i);
            if (f.e == e) {
                return f.holder == user;
            }
        }
        return false;
    }

    /**
     * Whether the living body is held still by any field.
     */
    public static boolean isFrozen(Entity e) {
        for (int i = 0, n = FROZEN.size(); i < n; i++) {
            if (FROZEN.get(i).e == e) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------- the held ---------

    public static int frozenBy(LivingEntity user) {
        int c = 0;
        for (int i = 0, n = FROZEN.size(); i < n; i++) {
            if (FROZEN.get(i).holder == user) {
                c++;
            }
        }
        return c;
    }

    public static boolean isHeld(Entity e) {
        Held h = HELD.get(e);
        return h != null && h.released < 0;
    }

    /**
     * Growth is paused for blocks right around a field user's position.
     */
    public static boolean pausesGrowth(ServerLevel level, BlockPos pos) {
        if (ZONES.isEmpty()) {
            return false;
        }
        for (int i = 0, n = ZONES.size(); i < n; i++) {
            LivingEntity u = ZONES.get(i).user;
            if (u.level() != level) {
                continue;
            }
            BlockPos b = u.blockPosition();
            int dy = pos.getY() - b.getY();
            // One block around the user's block in every direction.
            if (dy < -1 || dy > 1) {
                continue;
            }
            if (Math.abs(pos.getX() - b.getX()) <= 1 && Math.abs(pos.getZ() - b.getZ()) <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Take a body into the field: it pays the shield, and then it is held. Returns false when the shield didn't absorb it, leaving the body as it was.
     */
    static boolean capture(LivingEntity user, SorcererData d, Entity e, Vec3 at, boolean pay) {
        Held old = HELD.get(e);
        // A body already held stays with its current holder and is not billed again.
        if (old != null && old.released < 0) {
            return true; // already held
        }
        Vec3 v = e.getDeltaMovement();
        long now = user.level().getGameTime();
        long[] paid = PAID.get(e);
        // A repeat by the same user within 200 game ticks is free. Any other user, or a later
        // repeat, pays again.
        if (paid != null && paid[0] == user.getId() && now - paid[1] < 200) {
            pay = false; // this user already paid for this body recently
        }
        if (pay && !InfinityShield.absorbProjectile(user, d, e, at, v)) {
            return false;
        }
        // The payment record is refreshed on every hold, paid or free.
        PAID.put(e, new long[] {user.getId(), now});
        Held h = old != null ? old : new Held();
        if (old == null) {
            h.hadNoGravity = e.isNoGravity(); // first hold remembers; a re-grip inherits what the first hold saved
        }
        h.holder = user;
        h.at = at;
        h.released = -1;
        h.manualFall = false;
        // A body caught while standing still keeps the speed it was held with before, or zero if
        // it is new.
        if (v.lengthSqr() > 1.0e-6) {
            h.vel = v; // the body's own speed is kept for creeping and for letting it go
        }
        HELD.put(e, h);
        freeze(e, at);
        // The flag is also written into the entity's own data, so onJoin can restore it if the
        // entity comes back without a live hold.
        e.getPersistentData().putBoolean(TAG, h.hadNoGravity);
        if (e.level() instanceof ServerLevel level) {
            // Only free re-holds show the ripple.
            if (!pay) {
                LimitlessTechnique.ripple(level, at, v.lengthSqr() > 1.0e-6 ? v.normalize() : new Vec3(0, 1, 0), (float) v.length() * 4f);
            }
            Sfx.play(level, at, LimitlessTechnique.INF_STOP, 0.35f, 1.15f + user.getRandom().nextFloat() * 0.2f);
        }
        Passive.trace(user, "infinity holds " + e.getType().toShortString() + String.format(" %.2f from the body, CE now %.1f", bodyDist(user, at), d.ce()));
        return true;
    }

    /**
     * Pin the body at a position: no gravity, no motion, no fall distance.
     */
    private static void freeze(Entity e, Vec3 at) {
        e.setNoGravity(true);
        // The position and velocity are only written when they actually change. This avoids
        // sending needless updates.
        if (e.position().distanceToSqr(at) > 1.0e-8) {
            e.setPos(at.x, at.y, at.z);
        }
        if (e.getDeltaMovement().lengthSqr() > 0) {
            e.setDeltaMovement(Vec3.ZERO);
            e.needsSync = true;
        }
        e.fallDistance = 0;
    }

    /**
     * The grab letting go: a moving body flies on with its own speed, a still one drops.
     */
    private static void release(Entity e, Held h) {
        h.released = 0;
        e.setNoGravity(h.hadNoGravity);
        e.getPersistentData().remove(TAG);
        // The velocity is cleared and synced first, so a still body does not keep whatever motion
        // it picked up while held.
        e.setDeltaMovement(Vec3.ZERO);
        e.needsSync = true;
        if (h.vel.lengthSqr() > 1.0e-6) {
            e.setDeltaMovement(h.vel); // let it keep going
            h.manualFall = false;
            Passive.trace(h.holder, "infinity lets " + e.getType().toShortString() + " fly on");
        } else {
            // This covers bodies that never had the no-gravity flag but whose gravity is zero or
            // less. They would float once let go, so they are made to fall by hand.
            h.manualFall = !h.hadNoGravity && e.getGravity() <= 0.0; // no gravity of its own: make it fall by hand
            Passive.trace(h.holder, "infinity drops " + e.getType().toShortString());
        }
    }

    // -------------------------------------------------- ordinary grabbing --

    /**
     * Projectiles not the user's or a friend's, and falling blocks, can be held.
     */
    private static boolean holdable(Entity e, LivingEntity user) {
        if (!e.isAlive() || e == user) {
            return false;
        }
        if (e instanceof Projectile p) {
            if (p.getOwner() == user || friendly(p, user)) {
                return false;
            }
            if (InfinityShield.sureHitFrom(p.getOwner(), user)) {
                return false;
            }
            return !(p instanceof TechniqueProjectile tp
                    && (tp.style() == 3 || tp.style() == 23 || tp.visual() == TechniqueProjectile.Visual.PLANE));
        }
        return e instanceof FallingBlockEntity;
    }

    /**
     * Shortest distance between two boxes; zero when they touch or overlap.
     */
    public static double boxGap(AABB a, AABB b) {
        double dx = Math.max(0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * A living body Infinity has taken: held until it steps away or the field ends.
     */
    private static final class Frozen {

        LivingEntity e, holder;
        /**
         * This is the gap between the two bounding boxes that the body is pushed back out to.
         */
        double holdGap; // gap the body is held at
        long since;
    }

    private static final ArrayList<Frozen> FROZEN = new ArrayList<>();

    /**
     * Released entries, reused for new holds.
     */
    private static final ArrayList<Frozen> POOL = new ArrayList<>();

    private static final ArrayList<LivingEntity> SCAN = new ArrayList<>();
    private static final EntityTypeTest<Entity, LivingEntity> LIVING = EntityTypeTest.forClass(LivingEntity.class);
    private static final Predicate<LivingEntity> ALIVE = LivingEntity::isAlive;

    /**
     * How far past the reach a held living body may go before it is let go.
     */
    private static final double BODY_SLACK = 0.45;
    /**
     * The gap living bodies are held at, unless the reach is smaller.
     */
    private static final double MIN_GAP = 0.95;

    private static int frozenIndex(Entity e) {
        for (int i = 0, n = FROZEN.size(); i < n; i++) {
            if (FROZEN.get(i).e == e) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------ tick -----

    private static void tick(MinecraftServer server) {
        for (Iterator<Zone> zi = ZONES.iterator(); zi.hasNext();) {
            Zone z = zi.next();
            long now = z.user.level().getGameTime();
            // A zone counts as active only while mark is called for it every tick, with at most
            // one tick missed. Zones are pruned before anything else runs, so holds whose zone has
            // lapsed are let go in this same tick.
            if (!z.user.isAlive() || z.user.isRemoved() || now - z.seen > 1) {
                zi.remove();
            }
        }

        // Living bodies are updated first. Projectiles are then crept or released, and new
        // projectiles are taken last, so a body caught this tick does not also creep this tick.
        bodies();

        // ---- existing grabs: creep, release, fall ----
        if (!HELD.isEmpty()) {
            List<Entity> done = new ArrayList<>();
            // The loop runs over a snapshot of the map. Entries that are finished are collected
            // and removed after it.
            for (Map.Entry<Entity, Held> en : new ArrayList<>(HELD.entrySet())) {
                Entity e = en.getKey();
                Held h = en.getValue();
                if (e.isRemoved()) {
                    done.add(e);
                    continue;
                }
                if (h.released >= 0) { // let go, possibly falling by hand
                    h.released++;
                    if (h.manualFall && !e.onGround()) {
                        Vec3 v = e.getDeltaMovement();
                        // The manual fall damps horizontal speed by 10% and adds 0.04 downward
                        // each tick, down to at most 1.2 per tick.
                        e.setDeltaMovement(v.x * 0.9, Math.max(-FALL_MAX, v.y - FALL_G), v.z * 0.9);
                        e.needsSync = true;
                    }
                    // stop tracking once it lands, or after a while if it never does
                    if (!h.manualFall || h.released > FALL_TICKS || e.onGround()) {
                        done.add(e);
                    }
                    continue;
                }
                Zone z = zoneOf(h.holder);
                double dist = bodyDist(h.holder, e.position());
                // A body is let go once it is past the band plus SLACK. With radius 1.2 that is
                // 1.2 + 4.4 + 0.35 = 5.95 from the body's surface.
                boolean inside = z != null && e.level() == h.holder.level() && dist <= z.radius + z.band + SLACK;
                if (inside) {
                    creep(e, h, z, dist);
                } else {
                    release(e, h);
                }
            }
            for (Entity e : done) {
                Held h = HELD.get(e);
                if (h == null) {
                    continue;
                }
                if (h.released >= 0) {
                    HELD.remove(e);
                } else if (e.isRemoved()) {
                    HELD.remove(e);
                }
            }
        }

        // ---- new arrivals ----
        for (int i = 0; i < ZONES.size(); i++) {
            Zone z = ZONES.get(i);
            LivingEntity user = z.user;
            if (!(user.level() instanceof ServerLevel level) || !user.hasData(ModAttachments.SORCERER) || InfinityShield.isDown(user)) {
                continue;
            }
            SorcererData d = user.getData(ModAttachments.SORCERER);
            Vec3 c = LimitlessTechnique.mid(user);
            double r = z.radius;

            for (Entity e : level.getEntities((Entity) null, user.getBoundingBox().inflate(r + z.band + 6),
                    candidate -> candidate instanceof Projectile || candidate instanceof FallingBlockEntity || candidate instanceof ItemEntity)) {
                if (isHeld(e) || !holdable(e, user)) {
                    continue;
                }
                Vec3 p = e.position();
                Vec3 v = e.getDeltaMovement();
                boolean falling = e instanceof FallingBlockEntity || e instanceof ItemEntity;
                // A moving projectile or falling block is needed. Items are only considered while
                // they are falling faster than 0.05 per tick.
                if ((e instanceof ItemEntity && v.y > -0.05) || (!falling && v.lengthSqr() < 1e-4)) {
                    continue; // not going anywhere
                }
                if (falling && p.y < c.y) {
                    continue; // already below the body's middle
                }
                // A body is caught at the band's outer edge, but only if its path would then come
                // within 0.4 of the radius. A body that would just graze the band and pass by is
                // left alone.
                Vec3 stop = entry(p, v, user, r + z.band); // where it would be stopped along this tick's path
                // The path is followed for up to twice the band plus 2 blocks.
                if (stop != null && headingIn(stop, v, user, r + 0.4, z.band * 2 + 2)) { // only bodies actually heading for the user
                    capture(user, d, e, stop, true);
                }
            }
        }
    }

    @Nullable
    private static Zone zoneOf(LivingEntity user) {
        for (Zone z : ZONES) {
            if (z.user == user) {
                return z;
            }
        }
        return null;
    }

    /**
     * Walk a body's path over one tick to where it comes within gap of the body; a body already within gap is taken where it is.
     */
    @Nullable
    static Vec3 entry(Vec3 p, Vec3 v, LivingEntity user, double gap) {
        if (bodyDist(user, p) <= gap) {
            return p;
        }
        double len = v.length();
        if (len < 1e-6) {
            return null;
        }
        // The path is sampled every 0.1 block along this tick's motion, and at least once.
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        for (int i = 1; i <= steps; i++) {
            Vec3 q = p.add(v.scale((double) i / steps));
            if (bodyDist(user, q) <= gap) {
                return q;
            }
        }
        return null;
    }

    /**
     * Whether the body, continuing in its direction for up to reach blocks, would come within gap of the user's body.
     */
    static boolean headingIn(Vec3 p, Vec3 v, LivingEntity user, double gap, double reach) {
        double len = v.length();
        if (len < 1e-6) {
            return bodyDist(user, p) <= gap;
        }
        Vec3 dir = v.scale(1.0 / len);
        // The path is sampled every 0.2 block.
        for (double t = 0; t <= reach; t += 0.2) {
            if (bodyDist(user, p.add(dir.scale(t))) <= gap) {
                return true;
            }
        }
        return false;
    }

    private static void creep(Entity e, Held h, Zone z, double dist) {
        Vec3 v0 = h.vel;
        double speed = v0.length();
        // The room is how far the body still is from the field's radius. The body stops closing
        // 0.02 short of the radius, so it never touches or crosses it.
        double room = dist - z.radius;
        Vec3 at = e.position();
        if (speed > 1.0e-5 && room > 0.02) { // anything to creep with and room to close
            double f = Math.min(1.0, room / z.band);
            // The step is the body's own speed scaled by (room / band)^1.6, and never more than
            // 40% of the room. With radius 1.2 the band is 4.4. A body 3.4 from the user has room
            // 2.2 and f 0.5. At speed 1.5 it moves about 0.495 this tick, which is under the 0.88
            // cap.
            double step = Math.min(speed * Math.pow(f, EASE), room * ROOM_STEP);
            if (step > STILL) {
                Vec3 next = at.add(v0.scale(step / speed));
                // Halve the step until it stays outside the field's radius.
                for (int i = 0; i < 4 && bodyDist(h.holder, next) < z.radius + 0.02; i++) {
                    next = at.lerp(next, 0.5);
                }
                // If four halvings still leave the step inside the radius, the body stays where it
                // is this tick.
                if (bodyDist(h.holder, next) >= z.radius + 0.02) {
                    at = next;
                }
            }
        }
        h.at = at;
        freeze(e, at);
        e.needsSync = true;
    }

    // -------------------------------------------------- the held ---------

    /**
     * Whether a living body near the field is held still: it has to be hostile to the user, not an ally or friend, not too big, and not
     * protected by a sure hit, a nullifying weapon or adaptation.
     */
    private static boolean freezable(LivingEntity e, LivingEntity user, ServerLevel level) {
        // Bodies wider than 3 blocks are never held.
        if (e == user || !e.isAlive() || e.isSpectator() || e.getBbWidth() > 3) { // too big to catch
            return false;
        }
        if (e instanceof Player p && (p.isCreative() || p.isSpectator())) {
            return false;
        }
        if (Aim.isAlly(e, user) || Aim.isAlly(user, e)) {
            return false;
        }
        if (friendly(e, user)) {
            return false;
        }
        // Players follow the level's PvP rule against players; everything else must actually be hostile to us or targeted by us.
        boolean hostile = e instanceof Player
            ? (user instanceof Player ? level.isPvpAllowed() : (user instanceof Mob um && um.getTarget() == e))
            : (e instanceof Enemy || (e instanceof Mob m && m.getTarget() == user) || (user instanceof Mob um && um.getTarget() == e));
        if (!hostile) {
            return false;
        }
        if (DomainManager.sureHit(e, user)) {
            return false;
        }
        if (nullifies(e)) {
            return false;
        }
        return !(e instanceof Shikigami s && s.state.getBooleanOr("adapted", false));
    }

    /**
     * Whether a body near the field is kept from walking into it: not riders sharing a vehicle, friends, harmless bodies, the user's minions,
     * pets or spectators.
     */
    private static boolean keptOut(LivingEntity e, LivingEntity user) {
        if (e.isSpectator() || e.isPassengerOfSameVehicle(user) || e.getVehicle() == user || user.getVehicle() == e) {
            return false;
        }
        if (friendly(e, user) || nullifies(e) || harmless(e, user)) {
            return false;
        }
        if (Minions.ownerId(e) != null && Minions.ownerId(e).equals(user.getUUID())) {
            return false;
        }
        if (e instanceof InventoryCursePet pet && pet.ownerPlayer() == user) {
            return false;
        }
        return !(e instanceof Player p && p.isSpectator());
    }

    /**
     * Villagers, and sorcerer NPCs not fighting the user, are harmless.
     */
    public static boolean harmless(Entity e, LivingEntity user) {
        if (e instanceof AbstractVillager) {
            return true;
        }
        if (e instanceof SorcererNpc n) {
            return n.getTarget() != user && !(user instanceof Mob um && um.getTarget() == n);
        }
        return false;
    }

    /**
     * Whether the body wields a nullifying cursed weapon in its main hand.
     */
    public static boolean nullifies(LivingEntity e) {
        return CursedWeapons.level(e.level(), CursedWeapons.NULLIFY, e.getMainHandItem()) > 0;
    }

    /**
     * Update held living bodies, then look around each field for new ones to hold, slow down or keep out.
     */
    private static void bodies() {
        // The list is walked backwards, so removing entry i does not skip the next one.
        for (int i = FROZEN.size() - 1; i >= 0; i--) {
            Frozen f = FROZEN.get(i);
            LivingEntity e = f.e;
            LivingEntity u = f.holder;
            Zone z = zoneOf(u);
            boolean keep = z != null && e.isAlive() && !e.isRemoved() && e.level() == u.level()
                    && u.level() instanceof ServerLevel && !InfinityShield.isDown(u);
            double gap = keep ? boxGap(u.getBoundingBox(), e.getBoundingBox()) : 0.0;
            if (keep) {
                // Letting go happens at reach + 0.45, which is further out than the reach + 0.35
                // where holding starts. A body near the edge is not caught and let go on alternate
                // ticks.
                keep = gap <= reach(z.radius) + BODY_SLACK && freezable(e, u, (ServerLevel) u.level());
            }
            if (!keep) {
                Passive.trace(u, "infinity lets go of " + e.getType().toShortString());
                // The references are cleared before the entry goes to the pool, so the pool holds
                // no entities.
                f.e = null;
                f.holder = null;
                FROZEN.remove(i);
                POOL.add(f);
            } else {
                hold(f, gap, z);
            }
        }
        for (int zi = 0; zi < ZONES.size(); zi++) {
            Zone z = ZONES.get(zi);
            LivingEntity user = z.user;
            if (!(user.level() instanceof ServerLevel level) || !user.hasData(ModAttachments.SORCERER) || InfinityShield.isDown(user)) {
                continue;
            }
            double reach = reach(z.radius);
            SCAN.clear();
            level.getEntities(LIVING, user.getBoundingBox().inflate(reach + 1.2), ALIVE, SCAN);
            for (int k = 0, n = SCAN.size(); k < n; k++) {
                LivingEntity e = SCAN.get(k);
                // A body already held by any field is not taken by a second one. Each body
                // therefore has at most one entry, which isFrozenBy relies on.
                if (e == user || frozenIndex(e) >= 0) {
                    continue;
                }
                double gap = boxGap(user.getBoundingBox(), e.getBoundingBox());
                // The tests are checked in order of distance. Hostile bodies within reach + 0.35
                // are held, those within reach + 2 are slowed, and others that must be kept out
                // are pushed back within reach + 0.8.
                if (gap <= reach + 0.35 && freezable(e, user, level)) {
                    Frozen f = POOL.isEmpty() ? new Frozen() : POOL.removeLast();
                    f.e = e;
                    f.holder = user;
                    // A new hold starts at no less than 0.95, or the reach if that is smaller.
                    // With radius 1.2 the reach is 1.8, so a body caught 0.5 away is pushed back
                    // out by 0.45.
                    f.holdGap = Math.max(gap, Math.min(MIN_GAP, reach));
                    f.since = level.getGameTime();
                    FROZEN.add(f);
                    Sfx.play(level, e.position().add(0.0, e.getBbHeight() * 0.5, 0.0),
                            LimitlessTechnique.INF_STOP, 0.3f, 0.8f + user.getRandom().nextFloat() * 0.2f);
                    Passive.trace(user, String.format("infinity holds %s still %.2f from the body", e.getType().toShortString(), gap));
                    hold(f, gap, z);
                } else if (gap <= reach + 2.0 && freezable(e, user, level)) {
                    approach(e, user, gap, reach, level);
                } else if (gap <= reach + 0.8 && keptOut(e, user)) {
                    double dx = e.getX() - user.getX();
                    double dz = e.getZ() - user.getZ();
                    double h = Math.sqrt(dx * dx + dz * dz);
                    if (h < 0.001) {
                        continue;
                    }
                    double nx = dx / h;
                    double nz = dz / h;
                    // cancel motion towards the user and push the body back out to the edge
                    Vec3 v = e.getDeltaMovement();
                    // A negative value is horizontal motion towards the user. Only that part is
                    // removed, so sideways and vertical motion are kept.
                    double inward = v.x * nx + v.z * nz;
                    if (inward < 0.0) {
                        e.setDeltaMovement(v.x - nx * inward, v.y, v.z - nz * inward);
                        e.needsSync = true;
                    }
                    double edge = Math.min(MIN_GAP, reach);
                    double push = edge - gap;
                    if (push > 0.08) {
                        shove(e, nx * push, nz * push, level);
                    }
                }
            }
            SCAN.clear();
        }
    }

    /**
     * Keep a held living body in place: it may only move away from the user or fall, and is pushed back out to its holding gap.
     */
    private static void hold(Frozen f, double gap, Zone z) {
        LivingEntity e = f.e;
        LivingEntity u = f.holder;
        ServerLevel level = (ServerLevel) u.level();
        double reach = reach(z.radius);
        if (gap > f.holdGap) {
            // When the body steps further out, it is now held at the new gap, up to the reach but
            // never under the minimum.
            f.holdGap = Math.max(Math.min(MIN_GAP, reach), Math.min(gap, reach));
        }
        double dx = e.getX() - u.getX();
        double dz = e.getZ() - u.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        double nx = h < 0.001 ? 1.0 : dx / h;
        double nz = h < 0.001 ? 0.0 : dz / h;
        Vec3 v = e.getDeltaMovement();
        double out = v.x * nx + v.z * nz;
        double vx = out > 0.0 ? nx * out : 0.0;
        double vz = out > 0.0 ? nz * out : 0.0;
        // Only horizontal motion directly away from the user survives, and upward motion is
        // dropped. A held body can back off or fall, but cannot walk in or jump.
        double vy = Math.min(v.y, 0.0);
        if (vx != v.x || vz != v.z || vy != v.y) {
            e.setDeltaMovement(vx, vy, vz);
            e.needsSync = true;
        }
        // Fall distance is capped at 3, so a body held in the air takes limited fall damage when
        // it lands.
        e.fallDistance = Math.min(e.fallDistance, 3.0);
        RandomSource r = u.getRandom();
        long now = level.getGameTime();
        double push = f.holdGap - gap;
        if (e instanceof ServerPlayer) {
            // Players are moved through a teleport, so they are only pushed when more than 0.08
            // off.
            if (push > 0.08) {
                shove(e, nx * push, nz * push, level);
            }
        } else {
            // mobs get a slight jitter every other tick
            double jx = 0.0;
            double jz = 0.0;
            if ((now + e.getId()) % 2 == 0) {
                // The jitter is at most 0.025 on each axis. Mixing in the entity id spreads
                // different mobs across different ticks.
                jx = (r.nextDouble() - 0.5) * 0.05;
                jz = (r.nextDouble() - 0.5) * 0.05;
            }
            if (push > 0.005 || jx != 0.0) {
                shove(e, nx * Math.max(0.0, push) + jx, nz * Math.max(0.0, push) + jz, level);
            }
            if (e instanceof Mob m && (now + e.getId()) % 4 == 0) {
                m.setYHeadRot(m.getYHeadRot() + (r.nextFloat() - 0.5f) * 6.0f);
            }
        }
        // The ring is drawn every 8 ticks per body. It is placed halfway across the gap, at the
        // lower of the two bodies' 0.6 height.
        if ((now + e.getId()) % 8 == 0) {
            double hw = u.getBbWidth() * 0.5 + gap * 0.5;
            Vec3 at = new Vec3(u.getX() + nx * hw,
                    Math.min(u.getY() + u.getBbHeight() * 0.6, e.getY() + e.getBbHeight() * 0.6), u.getZ() + nz * hw);
            Vec3 n = new Vec3(-nx, 0.0, -nz);
            int tint = InfinityShield.strainColor(1.0f - InfinityShield.fraction(u, u.getData(ModAttachments.SORCERER)));
            LimitlessFx.ringOut(level, at, n, tint, 4091788, 0.05f, 0.3f + e.getBbWidth() * 0.35f, 10);
        }
    }

    // ---------------------------------------------------- the frontier -----

    /**
     * Last gap and game time per approaching body.
     */
    private static final Map<LivingEntity, double[]> CLOSING = new WeakHashMap<>();

    private static void approach(LivingEntity e, LivingEntity user, double gap, double reach, ServerLevel level) {
        long now = level.getGameTime();
        double[] last = CLOSING.get(e);
        // The last gap only counts if it was recorded on the previous tick or this one. Otherwise
        // the body counts as not closing, and nothing is done to it this tick.
        double prev = last != null && now - (long) last[1] <= 1 ? last[0] : gap;
        double kept = gap;
        if (gap < prev - 1.0e-3) { // actually closing: only a fraction of the step is allowed, less the closer it gets
            // The share of the step allowed is ((prev − reach) / 2)^1.2, never less than 0.15.
            // With a reach of 1.8, a previous gap of 3.8 allows the whole step, 2.3 allows about
            // 0.19 of it, and 2.0 or less allows 0.15.
            double k = Math.max(0.15, Math.pow(Math.max(0, (prev - reach) / 2.0), 1.2));
            if (e instanceof ServerPlayer) {
                // Players are slowed down rather than moved.
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, Math.min(6, (int) Math.round((1 - k) * 6)), false, false, false));
            } else {
                // Example: prev 2.3, gap 2.2 and k 0.19 give allowed 2.281, so the mob is pushed
                // back out by 0.081.
                double allowed = prev - (prev - gap) * k;
                double dx = e.getX() - user.getX(), dz = e.getZ() - user.getZ();
                double hz = Math.sqrt(dx * dx + dz * dz);
                if (hz > 1e-3 && allowed - gap > 5.0e-3) {
                    shove(e, dx / hz * (allowed - gap), dz / hz * (allowed - gap), level);
                    Vec3 v = e.getDeltaMovement(); // damp what is left of its motion towards the user
                    double in = (v.x * dx + v.z * dz) / hz;
                    if (in < 0) {
                        e.setDeltaMovement(v.x - dx / hz * in * (1 - k), v.y, v.z - dz / hz * in * (1 - k));
                    }
                    // The gap the mob was pushed back to is recorded, not the gap it reached, so
                    // the next tick measures its closing from there.
                    kept = allowed;
                }
            }
        }
        if (last == null) {
            CLOSING.put(e, new double[] {kept, now});
        } else {
            last[0] = kept;
            last[1] = now;
        }
    }

    /**
     * Cramming damage dealt when a shoved body has nowhere to go.
     */
    static final float CRAM_DAMAGE = 6;

    /**
     * How many times a pinned body took cramming damage.
     */
    public static int crammed;

    private static void shove(LivingEntity e, double dx, double dz, ServerLevel level) {
        // Try the full move, then half of it.
        for (double k = 1; k >= 0.5; k -= 0.5) {
            if (level.noCollision(e, e.getBoundingBox().move(dx * k, 0, dz * k))) {
                if (e instanceof ServerPlayer sp) { // players are moved through their connection so the client follows
                    sp.connection.teleport(e.getX() + dx * k, e.getY(), e.getZ() + dz * k, sp.getYRot(), sp.getXRot());
                } else {
                    e.setPos(e.getX() + dx * k, e.getY(), e.getZ() + dz * k);
                }
                return;
            }
        }
        // Blocked: a small push does nothing.
        if (dx * dx + dz * dz < 0.05 * 0.05) {
            return;
        }
        // A larger blocked push crams the body every ten ticks.
        if ((level.getGameTime() + e.getId()) % 10 == 0) {
            if (e.hurtServer(level, level.damageSources().cramming(), CRAM_DAMAGE)) {
                crammed++;
                Fx.spawn(level, ParticleTypes.CRIT, e.position().add(0, e.getBbHeight() * 0.5, 0), 6, 0.2, 0.05);
            }
        }
    }

    /**
     * Lets go of every held living body.
     */
    public static void releaseAll() {
        // This only lets go of living bodies. Held projectiles and falling blocks stay in HELD.
        for (Frozen f : FROZEN) {
            f.e = null;
            f.holder = null;
            POOL.add(f);
        }
        FROZEN.clear();
    }

    // --------------------------------------------------------------------
    @EventBusSubscriber(modid = "jjk")
    public static final class Events {

        private Events() {}

        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            Guard.accept("InfinityHold.onServerTick", event, e -> {
                try {
                    // An exception is logged and the rest of this tick is skipped. The next tick
                    // runs from whatever state is left.
                    tick(e.getServer());
                } catch (Exception ex) {
                    JJK.LOGGER.error("Infinity hold tick failed", ex);
                }
            });
        }

        /**
         * Cancels knockback on entities Infinity keeps unpushable.
         */
        @SubscribeEvent
        public static void onKnockBack(LivingKnockBackEvent event) {
            if (LimitlessQol.unpushable(event.getEntity())) {
                event.setCanceled(true);
            }
        }

        /**
         * A held body that joins a level while not tracked as held gets its saved no-gravity flag back from the marker.
         */
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            Entity e = event.getEntity();
            Level level = event.getLevel();
            // A body that is still held keeps its forced no-gravity. Otherwise the saved flag is
            // put back and the marker cleared, so a body that comes back without its hold does not
            // float forever.
            if (level.isClientSide() || HELD.containsKey(e)) {
                return;
            }
            CompoundTag tag = e.getPersistentData();
            if (!tag.contains(TAG)) {
                return;
            }
            e.setNoGravity(tag.getBooleanOr(TAG, false));
            tag.remove(TAG);
        }
    }

    /**
     * Clears all fields, holds and bookkeeping.
     */
    public static void reset() {
        releaseAll();
        ZONES.clear();
        HELD.clear();
        PAID.clear();
        CLOSING.clear();
    }
}
