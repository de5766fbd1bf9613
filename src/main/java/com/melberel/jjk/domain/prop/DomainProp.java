package com.melberel.jjk.domain.prop;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.domain.DomainManager;

import java.util.function.BiConsumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// A domain prop: one generic animated entity class whose size and flags come from its PropKind.
// Motion is driven server-side via setPos (noPhysics): ORBIT circles a center and faces along the
// path, GLIDE tweens the position with an easing curve. A prop may carry a timed lifetime and may be
// bound to a domain id, in which case it is discarded once that domain is no longer alive.
public class DomainProp extends Entity implements GeoEntity {

    /** How a GLIDE eases. */
    public enum Ease {
        /**
         * Each curve maps t in [0,1] to 0 at t=0 and 1 at t=1; only OUT_BACK leaves that range in
         * between, peaking a little above 1 before settling.
         */
        IN_OUT,  // cubic S-curve — the default
        IN,      // cubic ease-in
        OUT,     // cubic ease-out
        OUT_BACK,// overshoot then settle
        LINEAR;  // constant speed

        public float apply(final float t) {
            return switch (this) {
                // Two cubic halves meeting at t=0.5 with value 0.5: 4*0.125 = 0.5 on the left, 1 -
                // 1/2 = 0.5 on the right.
                case IN_OUT -> t < 0.5F ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
                case IN -> t * t * t;
                case OUT -> 1 - (float) Math.pow(1 - t, 3);
                case OUT_BACK -> {
                    // With c1 = 1.70158, c3 = 2.70158; at t=1 both power terms vanish, giving
                    // exactly 1, and at t=0 the sum is 1 - 2.70158 + 1.70158 = 0.
                    final float c1 = 1.70158F, c3 = c1 + 1;
                    yield 1 + c3 * (float) Math.pow(t - 1, 3) + c1 * (float) Math.pow(t - 1, 2);
                }
                case LINEAR -> t;
            };
        }
    }

    /**
     * Scale drives both the render size and the bounding box, so a change must reach the client
     * through synced data rather than a local field.
     */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(DomainProp.class, EntityDataSerializers.FLOAT);
    // Authored rest tilt in degrees; synced so the client can render it.
    private static final EntityDataAccessor<Float> TILT =
            SynchedEntityData.defineId(DomainProp.class, EntityDataSerializers.FLOAT);
    // ACTIVE = the main controller loops the special animation instead of idle.
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.defineId(DomainProp.class, EntityDataSerializers.BOOLEAN);
    // Synced model variant index and discrete visual state (0 = default for both).
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(DomainProp.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STATE =
            SynchedEntityData.defineId(DomainProp.class, EntityDataSerializers.INT);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    // Looped on the main controller while the prop is active.
    private static final RawAnimation SPECIAL_LOOP = RawAnimation.begin().thenLoop("special");
    // Played once on the "action" controller when triggered.
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");

    /** The kind's catalog entry. */
    public final PropKind kind;
    /**
     * Per-entity GeckoLib animation state, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // ── Bound lifetime ──
    // -1 (the default) = unbound. >=0 = the prop is discarded as soon as DomainManager no longer
    // considers this domain id alive. Not synced.
    int domainId = -1;

    // ── Server-driven motion ──
    private int life = -1; // -1 = no timed cap; >=0 = ticks left before the prop is discarded
    // ORBIT: circle a center, facing along the path, bobbing sinusoidally
    private @Nullable Vec3 orbitCenter;
    /**
     * orbitPhase is in radians and advances by orbitSpeed each server tick, so speed is radians
     * per tick.
     */
    private double orbitRadius, orbitSpeed, orbitBob, orbitPhase;
    // GLIDE: tween from..to over glideTicks, eased per `ease` (the server tick advances glideAge)
    private @Nullable Vec3 glideFrom, glideTo;
    /**
     * glideTicks is at least 1 once a glide starts, so the age/ticks division in tick never
     * divides by zero.
     */
    private int glideAge, glideTicks;
    private Ease ease = Ease.IN_OUT;
    // Orbit plane tilt in radians: 0 = the level XZ plane. Not synced.
    private double orbitTilt;
    // Called when a hittable prop is struck. Null = hits are ignored.
    private @Nullable BiConsumer<DamageSource, Float> onHit;

    // Client-interpolated render scale (prev, now).
    private float scaleO = -1, scaleNow = -1;

    public DomainProp(final EntityType<? extends DomainProp> type, final Level level) {
        super(type, level);
        // Falls back to HAND when the type is not one registered by DomainProps.
        this.kind = DomainProps.kindOf(type);
        // With noPhysics the entity ignores block collision, so setPos in tick fully owns its
        // position.
        this.noPhysics = true;   // driven by setPos
        this.setNoGravity(true);
    }

    /** The render scale. */
    public float scale() { return this.entityData.get(SCALE); }

    /** Sets the render scale (at least 0.05); the bounding box follows on sync. */
    public DomainProp setScale(final float scale) {
        // A floor of 0.05 keeps the bounding box from collapsing to zero or going negative.
        this.entityData.set(SCALE, Math.max(0.05F, scale));
        return this;
    }

    /** The authored tilt in degrees — 0 when upright. */
    public float tilt() { return this.entityData.get(TILT); }

    /** Sets the authored tilt in degrees. */
    public DomainProp setTilt(final float degrees) {
        this.entityData.set(TILT, degrees);
        return this;
    }

    /** Triggers the one-shot special animation on the "action" controller. */
    public void special() { this.triggerAnim("action", "special"); }

    /** Starts/stops the looping special animation (idle plays while off). Returns this for chaining. */
    public DomainProp setActive(final boolean active) {
        this.entityData.set(ACTIVE, active);
        return this;
    }

    /** Whether the prop loops its special animation instead of idling. */
    public boolean active() { return this.entityData.get(ACTIVE); }

    /** Selects a model variant (0 = default). Synced. */
    public DomainProp setVariant(final int variant) {
        this.entityData.set(VARIANT, variant);
        return this;
    }

    /** The active variant index (0 = default). */
    public int variant() { return this.entityData.get(VARIANT); }

    /** Sets the discrete visual state (0 = default). Synced. */
    public DomainProp setState(final int state) {
        this.entityData.set(STATE, state);
        return this;
    }

    /** The discrete visual state (0 = default). */
    public int state() { return this.entityData.get(STATE); }

    /** Registers an attack hook: {@code hook.accept(source, amount)} runs when this (hittable) prop is struck. */
    public DomainProp onHit(final BiConsumer<DamageSource, Float> hook) {
        this.onHit = hook;
        return this;
    }

    /** Sets a lifetime in ticks (<0 = no timed cap). */
    public DomainProp lifetime(final int ticks) {
        this.life = ticks;
        return this;
    }

    /** Orbits {@code center} along the level XZ plane, starting from the prop's current angle around it. */
    public DomainProp orbit(final Vec3 center, final double radius, final double speed, final double bob) {
        this.orbitCenter = center;
        this.orbitRadius = radius;
        this.orbitSpeed = speed;
        this.orbitBob = bob;
        // atan2(z, x) matches tick's cos/sin layout, so the first tick places the prop one speed
        // step past where it already is instead of jumping.
        final Vec3 d = this.position().subtract(center); // phase from the prop's current offset so the motion is continuous
        this.orbitPhase = Math.atan2(d.z, d.x);
        // Resets any tilt left from a previous tilted orbit; the six-argument overload sets it
        // again afterwards.
        this.orbitTilt = 0;
        // Orbit and glide are exclusive: tick checks the orbit first and returns, so a leftover
        // glide would otherwise sit idle.
        this.glideTo = null;
        return this;
    }

    /** Orbits {@code center} on a plane tilted {@code tiltDeg} degrees from the level XZ plane, starting
     *  at {@code phase} (radians). Same drift as {@link #orbit} otherwise. */
    public DomainProp orbit(final Vec3 center, final double radius, final double speed, final double bob,
            final double tiltDeg, final double phase) {
        // Runs the plain orbit first, then overrides the tilt and the computed phase; this order
        // matters because the plain call resets both.
        orbit(center, radius, speed, bob);
        this.orbitTilt = Math.toRadians(tiltDeg);
        this.orbitPhase = phase;
        return this;
    }

    /** Glides to {@code target} over {@code ticks} (eased in-out, advanced by the server tick). */
    public DomainProp glideTo(final Vec3 target, final int ticks) {
        return glideTo(target, ticks, Ease.IN_OUT);
    }

    /** Glides to {@code target} over {@code ticks}, eased per {@code ease}. Replaces any orbit. */
    public DomainProp glideTo(final Vec3 target, final int ticks, final Ease ease) {
        this.ease = ease;
        // The glide starts from wherever the prop is now, so retargeting mid-glide continues
        // smoothly from the current point.
        this.glideFrom = this.position();
        this.glideTo = target;
        this.glideAge = 0;
        this.glideTicks = Math.max(1, ticks);
        // Clearing the orbit is required, because in tick an active orbit takes precedence and
        // would block the glide.
        this.orbitCenter = null;
        return this;
    }

    /** Stops all autonomous motion. */
    public void stopMoving() {
        this.orbitCenter = null;
        this.glideTo = null;
    }

    public int domainId() { return this.domainId; }

    public void bind(final int domainId) { this.domainId = domainId; }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(SCALE, 1F);
        builder.define(TILT, 0F);
        builder.define(ACTIVE, false);
        builder.define(VARIANT, 0);
        builder.define(STATE, 0);
    }

    @Override
    public void onSyncedDataUpdated(final EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Keeps the bounding box in step with a new scale on both sides; getDimensions reads
        // SCALE.
        if (SCALE.equals(key)) this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(final Pose pose) {
        // Reached from the Entity constructor before kind and the synced data exist;
        // fall back to the vanilla path there. Afterwards the catalog size is scaled.
        if (kind == null || entityData == null) return super.getDimensions(pose);
        final float s = this.scale();
        // For example, a SHRINE (10 x 12) at scale 0.5 gets a 5 x 6 box.
        return EntityDimensions.scalable(kind.width * s, kind.height * s);
    }

    /** The render scale, interpolated between the last two client ticks. */
    public float renderScale(final float partialTick) {
        // Before the first client tick the interpolation fields are still -1, so the synced value
        // is returned directly.
        if (this.scaleNow < 0) return this.scale();
        return Mth.lerp(partialTick, this.scaleO, this.scaleNow);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel)) {
            // client smoothing of the (server-driven) scale
            final float s = this.scale();
            // On the first tick the previous value equals the current one, so no lerp runs from
            // -1.
            this.scaleO = this.scaleNow < 0 ? s : this.scaleNow;
            this.scaleNow = s;
            return;
        }
        // lifetime (a timed cap, or a bound prop's domain ended)
        if (this.life >= 0 && --this.life < 0) { this.discard(); return; }
        // This check runs every server tick, so a bound prop is discarded within one tick after
        // its domain stops being alive.
        if (this.domainId >= 0 && !DomainManager.propAlive(this.domainId)) { this.discard(); return; }
        // orbit
        if (this.orbitCenter != null) {
            this.orbitPhase += this.orbitSpeed;
            // The bob uses a frequency of 2.3 times the orbit rate, so the vertical wobble does
            // not repeat once per revolution.
            final double b = this.orbitBob * Math.sin(this.orbitPhase * 2.3);
            final double ox = Math.cos(this.orbitPhase) * this.orbitRadius;
            final double oz = Math.sin(this.orbitPhase) * this.orbitRadius;
            // The z offset is rotated about the X axis by the tilt: at tilt 0 the circle lies flat
            // in XZ, and at 90 degrees it stands in the XY plane.
            final Vec3 p = this.orbitCenter.add(ox, b + oz * Math.sin(this.orbitTilt), oz * Math.cos(this.orbitTilt));
            final Vec3 v = p.subtract(this.position());
            this.setPos(p);
            // Yaw follows the motion direction; the -90 converts atan2's angle from +X into
            // Minecraft's yaw convention. Near-zero steps are skipped so a stalled prop keeps its
            // heading.
            if (v.horizontalDistanceSqr() > 1.0E-6) this.setYRot((float) (Mth.atan2(v.z, v.x) * (float) (180 / Math.PI)) - 90);
            // Pitch the prop along the vertical component of its path; untilted orbits keep their pitch.
            if (this.orbitTilt != 0 && v.lengthSqr() > 1.0E-6) {
                this.setXRot((float) -(Mth.atan2(v.y, v.horizontalDistance()) * (float) (180 / Math.PI)));
            }
            return;
        }
        // glide
        if (this.glideTo != null && this.glideFrom != null) {
            this.glideAge++;
            // For example, after 5 of 20 ticks t = 0.25; IN_OUT then gives 4 * 0.015625 = 0.0625
            // of the way.
            final float t = Math.min(1, (float) this.glideAge / this.glideTicks);
            final float e = this.ease.apply(t);
            this.setPos(this.glideFrom.lerp(this.glideTo, e));
            // The glide ends at t = 1 with the prop exactly at the target, since every ease
            // returns 1 there.
            if (t >= 1) this.glideTo = null;
        }
    }

    /** A hittable prop with a hook reports the damage to it; anything else ignores the hit. */
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Returning true only for handled hits lets other props report that they took no damage.
        if (this.kind != null && this.kind.hittable && this.onHit != null) {
            this.onHit.accept(source, amount);
            return true;
        }
        return false;
    }

    /** Only hittable props are pickable. */
    @Override
    public boolean isPickable() {
        return this.kind != null && this.kind.hittable;
    }

    /** Never pushed by other entities. */
    @Override
    public boolean isPushable() { return false; }

    /** No entity collision. */
    @Override
    public boolean canBeCollidedWith(@Nullable final Entity other) { return false; }

    /** Attackable only when {@code hittable}. */
    @Override
    public boolean isAttackable() {
        return this.kind != null && this.kind.hittable;
    }

    /** Immune to explosions. */
    @Override
    public boolean ignoreExplosion(final Explosion explosion) { return true; }

    /** Immune to fire. */
    @Override
    public boolean fireImmune() { return true; }

    /** Immune to piston pushes. */
    @Override
    public PushReaction getPistonPushReaction() { return PushReaction.IGNORE_ENTITY; }

    /** Never persisted. */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean shouldRender(final double worldX, final double worldY, final double worldZ) {
        return true; // rendered regardless of distance
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) { }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) { }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // "main" loops the special while active and idle otherwise; "action" plays the one-shot
        // special only when triggered via special().
        controllers.add(new AnimationController<>("main", 6,
                test -> test.setAndContinue(this.active() ? SPECIAL_LOOP : IDLE)));
        // Returns STOP when idle so this controller does nothing until triggerAnim("action",
        // "special") fires.
        controllers.add(new AnimationController<>("action", 3, test -> PlayState.STOP)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
