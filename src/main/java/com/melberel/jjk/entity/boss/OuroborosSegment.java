package com.melberel.jjk.entity.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One body segment of {@link Ouroboros}. Segments carry no AI and no physics;
 * damage dealt to them is relayed to the head's shared health pool, and a
 * segment whose head is gone discards itself.
 */
public class OuroborosSegment extends LivingEntity implements GeoEntity, Enemy {
	private static final EntityDataAccessor<Integer> DATA_HEAD =
			SynchedEntityData.defineId(OuroborosSegment.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DATA_SCALE =
			SynchedEntityData.defineId(OuroborosSegment.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> DATA_TAIL =
			SynchedEntityData.defineId(OuroborosSegment.class, EntityDataSerializers.BOOLEAN);
	/** Selects the swim animation instead of idle. */
	private static final EntityDataAccessor<Boolean> DATA_SWIM =
			SynchedEntityData.defineId(OuroborosSegment.class, EntityDataSerializers.BOOLEAN);

	/** Hitbox edge length at scale 1. */
	public static final float SIZE = 5.8F;
	/** Extra hitbox factor applied to the tail segment. */
	public static final float TAIL_BOX = 1.45F;
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/** Position of this segment along the body. */
	int index;
	/**
	 * Consecutive server ticks with no live head; reset to 0 when the head is found.
	 */
	private int orphan;

	public OuroborosSegment(EntityType<? extends OuroborosSegment> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Knockback resistance 1 blocks knockback entirely.
		return LivingEntity.createLivingAttributes().add(Attributes.MAX_HEALTH, 1024).add(Attributes.KNOCKBACK_RESISTANCE, 1);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		// -1 means no head yet, so head() stays null until setup runs.
		b.define(DATA_HEAD, -1);
		b.define(DATA_SCALE, 1F);
		b.define(DATA_TAIL, false);
		// Starts in the swim animation.
		b.define(DATA_SWIM, true);
	}

	void setup(Ouroboros head, int index, float scale, boolean tail) {
		this.index = index;
		this.entityData.set(DATA_HEAD, head.getId());
		this.entityData.set(DATA_SCALE, scale);
		this.entityData.set(DATA_TAIL, tail);
		// Dimensions depend on scale and tail flag, so they must be recomputed after both are set.
		refreshDimensions();
	}

	/** Only writes the synced flag when it actually changes. */
	void setSwimAnim(boolean on) {
		if (this.entityData.get(DATA_SWIM) != on) this.entityData.set(DATA_SWIM, on);
	}

	public float scale() {
		return this.entityData.get(DATA_SCALE);
	}

	public boolean isTail() {
		return this.entityData.get(DATA_TAIL);
	}

	@Nullable
	public Ouroboros head() {
		// The head is found by its synced network id, which is valid on both sides; null when the
		// id is still -1 or names an entity that is not loaded or not an Ouroboros.
		return this.level().getEntity(this.entityData.get(DATA_HEAD)) instanceof Ouroboros o ? o : null;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Clients receive scale and tail flag after spawn, so the hitbox is rebuilt whenever
		// either changes.
		if (DATA_SCALE.equals(key) || DATA_TAIL.equals(key)) refreshDimensions();
	}

	// ---------------------------------------------------------------- size / targeting

	float boxSize() {
		// Example: scale 2 on the tail gives 5.8 * 2 * 1.45 = 16.82 blocks per edge.
		return SIZE * this.scale() * (this.isTail() ? TAIL_BOX : 1F);
	}

	protected EntityDimensions getDefaultDimensions(Pose pose) {
		float s = this.boxSize();
		return EntityDimensions.scalable(s, s);
	}

	protected InterpolationHandler createInterpolationHandler() {
		return LinearInterpolationHandler.create(this, 3);
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	public void tick() {
		// Zeroed before super so no motion ever carries over between ticks.
		this.setDeltaMovement(Vec3.ZERO);
		super.tick();
		if (this.level().isClientSide()) {
			// Client position comes only from interpolation toward server updates; the handler is
			// created with 3 steps.
			if (this.getInterpolation().hasActiveInterpolation()) this.getInterpolation().interpolate();
			return;
		}
		Ouroboros h = this.head();
		// Counts ticks without a head instead of discarding at once, so a briefly unloaded or not
		// yet synced head does not remove its body.
		if (h == null || h.isRemoved()) {
			// Discard once the head has been missing for more than 40 ticks.
			if (++this.orphan > 40) this.discard();
		} else {
			this.orphan = 0;
		}
	}

	// ---------------------------------------------------------------- one pool, one body

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Only damage with an attacking or direct entity reaches the head; this matches
		// isInvulnerableTo, and a missing head also yields false.
		if (source.getEntity() == null && source.getDirectEntity() == null) return false; // environmental damage
		Ouroboros h = this.head();
		if (h == null || h.isRemoved()) return false;
		boolean hurt = h.hurtFromSegment(level, this, source, amount);
		// The hurt effect plays on the segment that was hit, while the health loss is applied to
		// the head.
		if (hurt) level.broadcastDamageEvent(this, source);
		return hurt;
	}

	@Override
	public float getHealth() {
		// Report the head's shared health while the head is alive.
		Ouroboros h = this.head();
		// Falls back to the segment's own pool once the head is missing, removed or at zero
		// health, so a dying head never reports 0 through its segments.
		return h != null && !h.isRemoved() && h.getHealth() > 0 ? h.getHealth() : super.getHealth();
	}

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		// Damage without any entity behind it never affects a segment.
		return source.getEntity() == null && source.getDirectEntity() == null || super.isInvulnerableTo(level, source);
	}

	protected void tickDeath() {
		// No death animation: the segment is simply removed on the server.
		if (!this.level().isClientSide()) this.discard();
	}

	public boolean shouldDropExperience() {
		return false;
	}

	// ---------------------------------------------------------------- render-only physics

	public void knockback(double s, double x, double z, DamageSource source, float amount, boolean knockbackEnabled) {
		// Segments are never knocked back.
	}

	@Override
	public void knockback(double s, double x, double z, DamageSource source, float amount) {
	}

	public void travel(Vec3 input) {
		// Segments never move on their own.
	}

	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
	}

	protected void onBelowWorld() {
	}

	public boolean canBreatheUnderwater() {
		return true;
	}

	// ---------------------------------------------------------------- immunities (cosmetic body)

	public boolean canBeAffected(MobEffectInstance effect) {
		return false;
	}

	public boolean isAffectedByPotions() {
		return false;
	}

	@Override
	public HumanoidArm getMainArm() {
		return HumanoidArm.RIGHT;
	}

	/** Pickable so players can target and hit the segment. */
	@Override
	public boolean isPickable() {
		// Stays pickable even with collision and pushing disabled, so hits still land.
		return !this.isRemoved();
	}

	public boolean isAttackable() {
		return true;
	}

	@Override
	public boolean canBeCollidedWith(@Nullable Entity other) {
		return false;
	}

	public boolean isPushable() {
		return false;
	}

	protected void pushEntities() {
	}

	protected void doPush(Entity other) {
	}

	public boolean canUsePortal(boolean allowPassengers) {
		return false;
	}

	public boolean shouldRenderAtSqrDistance(double distSqr) {
		// Keep drawing up to 512 blocks away.
		return distSqr < 512 * 512;
	}

	public boolean isIgnoringBlockTriggers() {
		return true;
	}

	public boolean fireImmune() {
		return true;
	}

	public boolean is(Entity entity) {
		// Treats the head as the same entity, so checks that skip "self" also skip the whole body.
		return this == entity || this.head() == entity;
	}

	// ---------------------------------------------------------------- animation

	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Swim while the synced flag is set, otherwise idle; 8-tick transitions.
		controllers.add(new AnimationController<>("main", 8, test -> test.setAndContinue(
				((OuroborosSegment) test.animatable()).entityData.get(DATA_SWIM) ? SWIM : IDLE)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
