package com.melberel.jjk.entity;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.limitless.InfinityHold;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.veil.VeilManager;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Generic, client-synced technique projectile. The visual type, colour, size, style and roll are synced so
 * every client can draw it; the {@link Behavior} drives impact effects and the optional per-tick behaviour.
 */
public class TechniqueProjectile extends Projectile {

    /**
     * How the projectile is rendered.
     */
    public enum Visual {
        ORB, SLASH, ARROW, PLANE, NONE
    }

    /**
     * Impact / per-tick behaviour hooks.
     */
    public interface Behavior {
        /** Once per tick before movement. */
        default void onTick(TechniqueProjectile p, ServerLevel level) {
        }

        /** When it strikes a (non-ally) living entity. Return true to consume the projectile. */
        default boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
            return true;
        }

        /** When it strikes a block. Return true to consume the projectile. */
        default boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
            return true;
        }

        /** When it dissipates or connects. */
        default void onExpire(TechniqueProjectile p, ServerLevel level) {
        }
    }

    private static final EntityDataAccessor<Integer> VISUAL = SynchedEntityData.defineId(TechniqueProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(TechniqueProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(TechniqueProjectile.class, EntityDataSerializers.FLOAT);
    /** Variation the renderer selects by. */
    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.defineId(TechniqueProjectile.class, EntityDataSerializers.INT);
    /** A fixed roll offset (degrees) applied to the whole render, spinning the form about the flight axis. */
    private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.defineId(TechniqueProjectile.class, EntityDataSerializers.FLOAT);
    /**
     * The renderer reads these through style(); any other int is still synced unchanged.
     */
    public static final int STYLE_PLAIN = 0, STYLE_BLUE = 1, STYLE_RED = 2, STYLE_PURPLE = 3;
    /** Style value for a nail. */
    public static final int STYLE_NAIL = 40;

    /**
     * The default behaviour does nothing per tick and is consumed by any entity or block hit.
     */
    private Behavior behavior = new Behavior() {
    };
    private int lifetime = 60;
    private boolean hitsBlocks = true;
    private boolean ended;
    /** Entities this projectile has already struck. */
    public final Set<Integer> hitIds = new HashSet<>();
    /** Base damage for the behaviour to use. */
    public float damage;
    /** Optional follow point; null when unused. */
    public @Nullable
    Vec3 anchor;
    /**
     * The owner's eye position at launch, kept only for close shots so the first tick can catch a target or
     * wall between the caster and the spawn point.
     */
    private @Nullable
    Vec3 launchEye;
    private boolean launchChecked; // close-range hit tested this flight yet?
    // Chunk ticket bookkeeping: the chunk last refreshed and the ticks since.
    private long ticketChunk = Long.MIN_VALUE;
    private int ticketAge;
    private int waitTicks; // ticks spent waiting at the edge of unloaded terrain
    /** Where it launched — a {@link #reach set range} measures from here. */
    private @Nullable Vec3 origin;
    /** Max flight distance before it dissipates; 0 = no cap. */
    private double reach;
    private boolean timedOut;
    /** True once wedged in place by {@link #stick}; it stops moving but keeps ticking. */
    private boolean stuck;
    /** When set, an impact moves the projectile to the contact point before it ends. */
    private boolean impactAtContact;

    public TechniqueProjectile(EntityType<? extends TechniqueProjectile> type, Level level) {
        super(type, level);
        this.noPhysics = true; // we scan collisions ourselves for an exact impact point
    }

    public static TechniqueProjectile spawn(Entity owner, Visual visual, int color, float size, Vec3 start, Vec3 velocity, int lifetime, Behavior behavior) {
        TechniqueProjectile p = new TechniqueProjectile(ModEntities.TECHNIQUE_PROJECTILE.get(), owner.level());
        p.setOwner(owner);
        p.entityData.set(VISUAL, visual.ordinal());
        p.entityData.set(COLOR, color);
        p.entityData.set(SIZE, size);
        p.lifetime = lifetime;
        p.behavior = behavior;
        p.setPos(start.x, start.y, start.z);
        p.origin = start;
        p.setDeltaMovement(velocity);
        p.faceVelocity(); // set the facing now so the very first (client) frame renders correctly
        Vec3 eye = owner.getEyePosition();
        // 25.0 is 5 blocks squared. Only spawns within 5 blocks of the eye get the one-time
        // eye-to-spawn check in pointBlank.
        if (eye.distanceToSqr(start) <= 25.0) p.launchEye = eye; // close shot: keep the point-blank check armed
        // Same 48-block threshold as keepChunkLoaded. A shot spawned farther out gets its chunk
        // pinned before its first tick, when the owner's area may not cover it.
        if (owner.level() instanceof ServerLevel sl && eye.distanceToSqr(start) > 2304.0)
            keepLoaded(sl, start); // fired well out of sight: pin the chunk from the first tick
        owner.level().addFreshEntity(p);
        return p;
    }

    /** Sets the per-style variation the renderer picks by. */
    public TechniqueProjectile style(int style) {
        this.entityData.set(STYLE, style);
        return this;
    }

    /** Rolls the whole render about its flight axis by a fixed angle (degrees, e.g. 90 for an upright blade). */
    public TechniqueProjectile roll(float degrees) {
        this.entityData.set(ROLL, degrees);
        return this;
    }

    /** Marks the projectile as ignoring blocks (only entities stop it). */
    public TechniqueProjectile ghost() {
        this.hitsBlocks = false;
        return this;
    }

    /** Caps how far it travels before it dissipates (0 = uncapped). */
    public TechniqueProjectile reach(double blocks) {
        this.reach = blocks;
        return this;
    }

    /** On impact, moves the projectile to the contact point (entity box or block face) before it ends. */
    public TechniqueProjectile impactAtContact() {
        this.impactAtContact = true;
        return this;
    }

    /** Wedges it in place and stops it. */
    public void stick(Vec3 at) {
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        this.stuck = true;
        this.needsSync = true; // push the resting position to clients
    }

    public boolean stuck() {
        return stuck;
    }

    /** Resets the lifetime so it ends the given number of ticks from now. */
    public void expireIn(int ticks) {
        // A negative count is treated as 0, which ends it on the next tick, since the check is
        // tickCount > lifetime.
        this.lifetime = this.tickCount + Math.max(0, ticks);
    }

    /** True when it ended without striking anything (lifetime, reach, unloaded terrain or a veil curtain). */
    public boolean timedOut() {
        return timedOut;
    }

    /** Where it launched from (the set-range measure); null if it was not created through {@link #spawn}. */
    public @Nullable Vec3 origin() {
        return origin;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(VISUAL, Visual.ORB.ordinal());
        builder.define(COLOR, 0xFFFFFF);
        builder.define(SIZE, 1.0F);
        builder.define(STYLE, STYLE_PLAIN);
        builder.define(ROLL, 0.0F);
    }

    public Visual visual() {
        Visual[] v = Visual.values();
        // The synced ordinal is clamped so an out-of-range value maps to a valid visual instead of
        // throwing.
        return v[Mth.clamp(entityData.get(VISUAL), 0, v.length - 1)];
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public float size() {
        return entityData.get(SIZE);
    }

    public void setSize(float size) {
        this.entityData.set(SIZE, size);
    }

    public int style() {
        return entityData.get(STYLE);
    }

    public float rollAngle() {
        return entityData.get(ROLL);
    }

    public int lifetime() {
        return lifetime;
    }

    /** The owner, when it is a living entity. */
    @Nullable
    public LivingEntity ownerLiving() {
        return getOwner() instanceof LivingEntity le ? le : null;
    }

    /** Orient the model to the flight vector. */
    private void faceVelocity() {
        Vec3 v = getDeltaMovement();
        // A near-zero velocity has no usable direction, so the previous facing is kept.
        if (v.lengthSqr() < 1.0e-6) return;
        double h = v.horizontalDistance();
        setYRot((float) (Mth.atan2(v.x, v.z) * 180.0 / Math.PI));
        setXRot((float) (Mth.atan2(v.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 262144.0; // 512b
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();

        if (level().isClientSide()) {
            clientTrail();
            // Dead-reckon between server syncs from the last-known velocity, keeping the facing in step.
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            faceVelocity();
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // A held projectile is suspended in place; its lifetime is pushed back each tick so it doesn't run out.
        if (InfinityHold.isHeld(this)) {
            // tickCount still advances while held, so moving the deadline forward by one each tick
            // keeps the remaining lifetime unchanged until release.
            lifetime = lifetime + 1;
            return;
        }

        // A missing owner also ends the flight, but only running past the lifetime counts as timed
        // out; an ownerless end still reports a strike-free end as false.
        if (tickCount > lifetime || getOwner() == null) {
            timedOut = tickCount > lifetime;
            end(level);
            return;
        }

        // Cumulative cast range.
        if (reach > 0 && origin != null && position().distanceToSqr(origin) > reach * reach) {
            timedOut = true;
            end(level);
            return;
        }

        // Keep the chunk ahead loaded before any test runs.
        keepChunkLoaded(level);

        // Point-blank check, once, on the first server tick.
        if (!launchChecked) {
            launchChecked = true;
            // Once pointBlank reports the projectile spent, nothing else runs this tick.
            if (pointBlank(level)) return;
        }

        behavior.onTick(this, level);
        // onTick may discard the projectile or stick it in place; either way no movement or
        // collision runs afterwards.
        if (isRemoved() || stuck) return;

        // Only step into loaded terrain; give up after 60 ticks of waiting.
        v = getDeltaMovement();
        // The chunk tested is the one holding the next position. Waiting does not move the
        // projectile, and the count resets as soon as that chunk is loaded.
        if (v.lengthSqr() > 1.0e-6 && !level.hasChunkAt(Mth.floor(getX() + v.x), Mth.floor(getZ() + v.z))) {
            if (++waitTicks > 60) { timedOut = true; end(level); }
            return;
        }
        waitTicks = 0;

        // A veil curtain stops the projectile just short of it.
        if (v.lengthSqr() > 1.0e-6) {
            Vec3 wall = VeilManager.curtainHit(level, position(), position().add(v));
            if (wall != null) {
                // Backs off 0.3 blocks along the flight direction so the resting point lies on the
                // near side of the curtain.
                Vec3 stop = wall.subtract(v.normalize().scale(0.3));
                setPos(stop.x, stop.y, stop.z);
                Fx.spawn(level, ParticleTypes.SQUID_INK, stop, 10, 0.3, 0.05);
                timedOut = true;
                end(level);
                return;
            }
        }

        // Swept entity/block test along this tick's movement.
        if (v.lengthSqr() > 1.0e-6) {
            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit instanceof EntityHitResult eh && eh.getEntity() instanceof LivingEntity target) {
                // add returns false for an entity already struck, so each target is handled at
                // most once. If onHitEntity returns false, the projectile flies on past it.
                if (hitIds.add(target.getId())) {
                    // A true result from the impact event cancels the hit; the target is still
                    // recorded in hitIds, so it won't be tested again.
                    if (!EventHooks.onProjectileImpact(this, hit) && behavior.onHitEntity(this, level, target)) {
                        if (impactAtContact) toContact(target, v);
                        end(level);
                        return;
                    }
                }
            } else if (hit instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK && hitsBlocks && behavior.onHitBlock(this, level, bh)) {
                if (impactAtContact) {
                    // Backs off 0.25 blocks so the resting point sits in front of the block face
                    // rather than inside it.
                    Vec3 stop = bh.getLocation().subtract(v.normalize().scale(0.25));
                    setPos(stop.x, stop.y, stop.z);
                }
                end(level);
                return;
            }
            // This also covers an entity hit that did not consume the projectile but whose handler
            // removed or planted it.
            if (isRemoved() || stuck) return; // a hit handler removed it or planted it in place

            // Velocity is re-read because a hit handler may have changed it.
            v = getDeltaMovement();
            setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            faceVelocity();
        }
    }

    /** Moves the projectile to where its path enters the target's box, widened by the projectile's half-width. */
    private void toContact(LivingEntity target, Vec3 v) {
        Vec3 from = position();
        AABB bb = target.getBoundingBox().inflate(getBbWidth() * 0.5);
        // Already inside the widened box, it stays put. If this tick's path misses the box, it
        // falls back to the box centre.
        Vec3 at = bb.contains(from) ? from
                : bb.clip(from, from.add(v)).orElseGet(bb::getCenter);
        setPos(at.x, at.y, at.z);
    }

    /**
     * Catches a living target or a wall between the caster's eye and the spawn point, which the swept flight
     * test can't see. Returns true when the projectile is spent.
     */
    private boolean pointBlank(ServerLevel level) {
        if (launchEye == null) return false;
        Vec3 from = launchEye;
        Vec3 to = position();
        // The widening is at least 0.3 blocks and grows with size; size 2 gives 0.5.
        double inflate = Math.max(0.3, size() * 0.25);
        Vec3 blockStop = null; // a block on the eye→spawn segment cuts the search short
        BlockHitResult wall = null;
        if (from.distanceToSqr(to) > 1e-4) {
            BlockHitResult b = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (b.getType() == HitResult.Type.BLOCK) {
                wall = b;
                blockStop = b.getLocation();
            }
        }
        Vec3 end = blockStop != null ? blockStop : to;

        // The search box covers the eye-to-stop segment with a further 1.5-block margin, merged
        // with the projectile's own widened box so overlapping targets are found too.
        AABB search = new AABB(from, end).inflate(inflate + 1.5).minmax(getBoundingBox().inflate(inflate));
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level.getEntities(this, search, this::canHitEntity)) {
            if (!(e instanceof LivingEntity le) || !le.isAlive()) continue;
            AABB bb = e.getBoundingBox().inflate(inflate);
            double d;
            // Overlapping targets score distance 0, so they win over anything merely crossed by
            // the segment.
            if (bb.contains(from) || bb.intersects(getBoundingBox())) {
                d = 0.0; // already overlapping
            } else {
                Optional<Vec3> c = bb.clip(from, end);
                if (c.isEmpty()) continue;
                // Distances are compared squared; only the ordering matters.
                d = from.distanceToSqr(c.get());
            }
            if (d < bestD) {
                bestD = d;
                best = le;
            }
        }

        if (best != null) {
            Vec3 tp = best.position().add(0, best.getBbHeight() * 0.5, 0);
            EntityHitResult eh = new EntityHitResult(best, tp);
            if (hitIds.add(best.getId()) && !EventHooks.onProjectileImpact(this, eh)) {
                if (Boolean.getBoolean("jjk.autotest")) {
                    JJK.LOGGER.info("[Range] point-blank hit {} at {} blocks",
                            best.getName().getString(), String.format("%.2f", Math.sqrt(best.distanceToSqr(from))));
                }
                if (behavior.onHitEntity(this, level, best)) {
                    setPos(tp.x, tp.y, tp.z); // draw the mesh to where it struck
                    end(level);
                    return true;
                }
            }
        }
        // A handler that stuck the projectile leaves it in play; only removal counts as spent.
        if (stuck || isRemoved()) return isRemoved();
        if (wall != null && hitsBlocks) { // stop at the wall in front of the caster
            // Backs off 0.10 blocks from the wall toward the caster, using the launch velocity's
            // direction.
            Vec3 stop = wall.getLocation().subtract(getDeltaMovement().normalize().scale(0.10));
            setPos(stop.x, stop.y, stop.z);
            if (behavior.onHitBlock(this, level, wall)) {
                end(level);
                return true;
            }
        }
        return false;
    }

    /** Once the projectile is out of its owner's range, refreshes chunk tickets at and ahead of it (every 20
     *  ticks while it stays in the same chunk). */
    private void keepChunkLoaded(ServerLevel level) {
        Entity owner = getOwner();
        // 2304 is 48 squared: within 48 blocks of its owner the projectile relies on the owner's
        // own loaded area and places no tickets.
        if (owner != null && owner.distanceToSqr(this) < 2304) return;
        long here = ChunkPos.pack(BlockPos.containing(position()));
        // While it stays in one chunk the tickets are renewed only every 20th tick; entering a new
        // chunk renews them at once.
        if (here == ticketChunk && ++ticketAge < 20) return;
        ticketChunk = here;
        ticketAge = 0;
        keepLoaded(level, position());
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() > 1.0e-6) { // tickets along the path ahead
            // Tickets reach at least 32 blocks ahead, or 30 ticks of flight if that is farther. At
            // speed 2 that is 60 blocks, sampled every 4 blocks, with one ticket per newly entered
            // chunk.
            double ahead = Math.max(32.0, v.length() * 30.0);
            Vec3 dir = v.normalize();
            long last = here;
            for (double d = 4.0; d <= ahead; d += 4.0) {
                Vec3 at = position().add(dir.scale(d));
                long c = ChunkPos.pack(BlockPos.containing(at));
                if (c != last) {
                    keepLoaded(level, at);
                    last = c;
                }
            }
        }
    }

    /** A 2-chunk-radius ender-pearl ticket at {@code at}. */
    public static void keepLoaded(ServerLevel level, Vec3 at) {
        // Radius 2 means the tickets also keep the surrounding chunks loaded, not only the one
        // containing the point.
        level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                ChunkPos.containing(BlockPos.containing(at)), 2);
    }

    /**
     * Runs when the projectile dissipates or connects: calls the expire hook once and removes it.
     */
    public void end(ServerLevel level) {
        // Both hits and timeouts route through here; the flag makes onExpire run exactly once even
        // if end is called again.
        if (ended) return;
        ended = true;
        behavior.onExpire(this, level);
        discard();
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // Excludes the owner, non-living entities, allies of the owner and anything already
        // struck. The same filter serves both the swept test and pointBlank.
        return super.canHitEntity(target)
                && target != getOwner()
                && target instanceof LivingEntity
                && !Aim.isAlly(target, getOwner())
                && !hitIds.contains(target.getId());
    }

    /**
     * Collisions are resolved in tick, so the base projectile's hit handling is left empty.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
    }

    /** Client-side trail hook, run every client tick. */
    public static Consumer<TechniqueProjectile> clientTrail = p -> {};

    private void clientTrail() {
        clientTrail.accept(this);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }
}
