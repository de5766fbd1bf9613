// Stand-in for Minecraft (net.minecraft.world.entity.Entity): only the members this mod calls.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity extends AttachmentHolder {
	private final EntityType<?> type;
	private Level level;
	private static final java.util.concurrent.atomic.AtomicInteger ENTITY_COUNTER = new java.util.concurrent.atomic.AtomicInteger();
	private int id = ENTITY_COUNTER.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	private double x;
	private double y;
	private double z;
	private Vec3 deltaMovement = Vec3.ZERO;
	private float xRot;
	private float yRot;
	private boolean onGround;
	private boolean noGravity;
	private boolean invisible;
	private boolean silent;
	private boolean removed;
	private RemovalReason removalReason;
	private int remainingFireTicks;
	private int ticksFrozen;
	private int invulnerableTime;
	private Component customName;
	private final Set<String> tags = new HashSet<>();
	private final CompoundTag persistentData = new CompoundTag();
	private final List<Entity> passengers = new ArrayList<>();
	private Entity vehicle;
	private final InterpolationHandler interpolation = new InterpolationHandler();

	public double xo;
	public double yo;
	public double zo;
	public double xOld;
	public double yOld;
	public double zOld;
	public float xRotO;
	public float yRotO;
	public int tickCount;
	public boolean noPhysics;
	public double fallDistance;
	public boolean blocksBuilding;
	public boolean needsSync;
	public boolean horizontalCollision;
	public boolean verticalCollision;
	public PortalProcessor portalProcess;
	protected final SynchedEntityData entityData;
	protected final RandomSource random = RandomSource.create();

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		defineSynchedData(builder);
		this.entityData = builder.build();
	}

	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	protected void readAdditionalSaveData(ValueInput input) {
	}

	protected void addAdditionalSaveData(ValueOutput output) {
	}

	/** Saves it with its type's id, which loadEntityRecursive makes it again from. */
	public boolean save(ValueOutput output) {
		Identifier id = EntityType.getKey(getType());
		if (id != null) output.putString("id", id.toString());
		saveWithoutId(output);
		return true;
	}

	/**
	 * Writes only what the subclass adds; unlike Minecraft, the position, motion, rotation, UUID,
	 * tags, fire ticks and other base fields are not saved here.
	 */
	public void saveWithoutId(ValueOutput output) {
		addAdditionalSaveData(output);
	}

	/**
	 * Always false in this stub, so nothing is saved through it, unlike Minecraft, which saves the
	 * entity with its id and answers true when it can be saved.
	 */
	public boolean saveAsPassenger(ValueOutput output) {
		return false;
	}

	/**
	 * Always false in this stub; in Minecraft it turns true once the entity has been added to a
	 * level.
	 */
	public boolean isAddedToLevel() {
		return false;
	}

	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
	}

	public SynchedEntityData getEntityData() {
		return entityData;
	}

	/** One tick of its own: far below the level's bottom it is out of the world. */
	public void tick() {
		// Only the below-world check here; Minecraft's base tick also handles fire, freezing,
		// fluids and portals.
		if (getY() < level().getMinY() - 64) onBelowWorld();
	}

	public Level level() {
		return level;
	}

	/** Now of that level (a client's own player is moved into the client's new level so). */
	public void setLevel(Level level) {
		this.level = level;
	}

	public EntityType<?> getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public String getStringUUID() {
		return uuid.toString();
	}

	public CompoundTag getPersistentData() {
		return persistentData;
	}

	public Component getName() {
		return customName != null ? customName : type == null ? null : type.getDescription();
	}

	public Component getDisplayName() {
		return getName();
	}

	public Component getCustomName() {
		return customName;
	}

	public boolean hasCustomName() {
		return customName != null;
	}

	public void setCustomName(Component name) {
		this.customName = name;
	}

	public boolean addTag(String tag) {
		return tags.add(tag);
	}

	public Set<String> entityTags() {
		return tags;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getY(double scale) {
		return y + getBbHeight() * scale;
	}

	public double getZ() {
		return z;
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public BlockPos blockPosition() {
		return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
	}

	public Vec3 getPosition(float partialTick) {
		return position();
	}

	public Vec3 oldPosition() {
		return new Vec3(xo, yo, zo);
	}

	public ChunkPos chunkPosition() {
		return ChunkPos.containing(blockPosition());
	}

	public Direction getDirection() {
		return Direction.fromYRot(getYRot());
	}

	public RegistryAccess registryAccess() {
		return level().registryAccess();
	}

	/** The block its view meets within that distance, as the level's clip finds it. */
	public HitResult pick(double distance, float partialTick, boolean fluids) {
		Vec3 eye = getEyePosition(partialTick);
		return level().clip(new net.minecraft.world.level.ClipContext(eye, eye.add(getViewVector(partialTick).scale(distance)),
				net.minecraft.world.level.ClipContext.Block.OUTLINE,
				fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
	}

	/** Its rotation and tags from saved data (or a summon's compound), then what its kind reads. */
	public void load(ValueInput input) {
		input.read("Rotation", Codec.FLOAT.listOf()).filter(r -> r.size() == 2).ifPresent(r -> {
			setYRot(r.get(0));
			setXRot(r.get(1));
			setYHeadRot(getYRot());
			setYBodyRot(getYRot());
		});
		input.read("Tags", Codec.STRING.listOf()).ifPresent(t -> t.forEach(this::addTag));
		readAdditionalSaveData(input);
	}

	private final java.util.Map<DataComponentType<?>, Object> components = new java.util.HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) {
		return (T) components.get(type);
	}

	public <T> void setComponent(DataComponentType<T> type, T value) {
		components.put(type, value);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPos(Vec3 pos) {
		setPos(pos.x, pos.y, pos.z);
	}

	/**
	 * Unlike Minecraft, the old position (xo, yo, zo) is left as it was rather than set to the new
	 * place.
	 */
	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public void snapTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	public void snapTo(Vec3 pos) {
		setPos(pos);
	}

	public void snapTo(Vec3 pos, float yRot, float xRot) {
		snapTo(pos.x, pos.y, pos.z, yRot, xRot);
	}

	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
	}

	/**
	 * To that place in that level; into another level only if the travel event is not cancelled: out of the old
	 * level's entities, into the new one's. Rotations named in {@code relatives} are added to the current ones; its
	 * motion stops.
	 */
	public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
		if (level != this.level) {
			if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
			leaveLevel();
			this.level = level;
			level.addFreshEntity(this);
		}
		snapTo(x, y, z, relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot,
				relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot);
		setDeltaMovement(Vec3.ZERO);
		return true;
	}

	/**
	 * Does nothing in this stub; in Minecraft it turns the entity's pitch and yaw toward the
	 * target.
	 */
	public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
	}

	public InterpolationHandler getInterpolation() {
		return interpolation;
	}

	public AABB getBoundingBox() {
		float w = getBbWidth() / 2;
		return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
	}

	public EntityDimensions getDimensions(Pose pose) {
		return type != null ? type.getDimensions() : EntityDimensions.scalable(0.6f, 1.8f);
	}

	protected EntityDimensions getDefaultDimensions(Pose pose) {
		return null;
	}

	/**
	 * Empty here; Minecraft recomputes the size from the pose.
	 */
	public void refreshDimensions() {
	}

	public float getBbWidth() {
		return getDimensions(getPose()).width();
	}

	public float getBbHeight() {
		return getDimensions(getPose()).height();
	}

	public float getEyeHeight() {
		return getDimensions(getPose()).eyeHeight();
	}

	public double getEyeY() {
		return y + getEyeHeight();
	}

	public Vec3 getEyePosition() {
		return new Vec3(x, getEyeY(), z);
	}

	public Vec3 getEyePosition(float partialTick) {
		return getEyePosition();
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 motion) {
		this.deltaMovement = motion;
	}

	public void setDeltaMovement(double x, double y, double z) {
		setDeltaMovement(new Vec3(x, y, z));
	}

	public void push(double x, double y, double z) {
		setDeltaMovement(getDeltaMovement().add(x, y, z));
		needsSync = true;
	}

	public void push(Vec3 v) {
		push(v.x, v.y, v.z);
	}

	/** Two bodies that overlap push each other apart across, a twentieth of a block a tick, each if it can be pushed. */
	public void push(Entity other) {
		if (getRootVehicle() == other.getRootVehicle() || other.noPhysics || noPhysics) return;
		Vec3 apart = new Vec3(other.getX() - getX(), 0, other.getZ() - getZ());
		if (apart.lengthSqr() < 1.0E-4) return;
		apart = apart.normalize().scale(0.05);
		if (!isVehicle() && isPushable()) push(-apart.x, 0, -apart.z);
		if (!other.isVehicle() && other.isPushable()) other.push(apart.x, 0, apart.z);
	}

	/**
	 * By the motion given as far as solid blocks let it; the part of its motion a block stopped is lost. It is on
	 * the ground when a block stopped it going down; its fall ends there or adds up while it goes down; then the
	 * blocks it overlaps take it in.
	 */
	public void move(MoverType type, Vec3 motion) {
		if (noPhysics) {
			setPos(x + motion.x, y + motion.y, z + motion.z);
			return;
		}
		// No entity shapes are passed and there is no step-up over low blocks, unlike Minecraft's
		// move, which climbs blocks up to the step height.
		Vec3 allowed = collideBoundingBox(this, motion, getBoundingBox(), level(), List.of());
		setPos(x + allowed.x, y + allowed.y, z + allowed.z);
		boolean xHit = allowed.x != motion.x, zHit = allowed.z != motion.z;
		horizontalCollision = xHit || zHit;
		verticalCollision = allowed.y != motion.y;
		onGround = verticalCollision && motion.y < 0;
		BlockPos below = BlockPos.containing(x, y - 0.2, z);
		checkFallDamage(allowed.y, onGround, level().getBlockState(below), below);
		if (horizontalCollision || verticalCollision) {
			Vec3 v = getDeltaMovement();
			setDeltaMovement(xHit ? 0 : v.x, verticalCollision ? 0 : v.y, zHit ? 0 : v.z);
		}
		AABB box = getBoundingBox().deflate(1.0E-7);
		InsideBlockEffectApplier applier = new InsideBlockEffectApplier() {
		};
		for (BlockPos pos : blocksIn(box)) {
			level().getBlockState(pos).entityInside(level(), pos, this, applier, true);
			if (isRemoved()) return;
		}
	}

	/** Landing ends a fall (with its damage), going down adds to it; in water there is no fall. */
	protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
		if (isInWater()) {
			resetFallDistance();
		} else if (onGround) {
			if (fallDistance > 0) causeFallDamage(fallDistance, 1.0f, damageSources().fall());
			resetFallDistance();
		} else if (y < 0) {
			fallDistance -= y;
		}
	}

	/** The positions of the blocks the box overlaps. */
	private static List<BlockPos> blocksIn(AABB box) {
		List<BlockPos> out = new ArrayList<>();
		for (int bx = (int) Math.floor(box.minX); bx < box.maxX; bx++)
			for (int by = (int) Math.floor(box.minY); by < box.maxY; by++)
				for (int bz = (int) Math.floor(box.minZ); bz < box.maxZ; bz++) out.add(new BlockPos(bx, by, bz));
		return out;
	}

	/** The unit vector of the head's pitch and yaw (yaw 0 looks to +Z). */
	public Vec3 getLookAngle() {
		double pitch = Math.toRadians(getXRot()), yaw = Math.toRadians(-getYRot());
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public Vec3 getViewVector(float partialTick) {
		return getLookAngle();
	}

	public Vec3 getForward() {
		return getLookAngle();
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public float getXRot(float partialTick) {
		return xRot;
	}

	public float getYRot() {
		return yRot;
	}

	public float getYRot(float partialTick) {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getViewXRot(float partialTick) {
		return xRot;
	}

	public float getViewYRot(float partialTick) {
		return yRot;
	}

	public float getYHeadRot() {
		return yRot;
	}

	public void setYHeadRot(float yHeadRot) {
	}

	public void setYBodyRot(float yBodyRot) {
	}

	public float distanceTo(Entity other) {
		return (float) Math.sqrt(distanceToSqr(other));
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.getX(), other.getY(), other.getZ());
	}

	public double distanceToSqr(Vec3 pos) {
		return distanceToSqr(pos.x, pos.y, pos.z);
	}

	public double distanceToSqr(double x, double y, double z) {
		double dx = this.x - x;
		double dy = this.y - y;
		double dz = this.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public boolean onGround() {
		return onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public boolean isNoGravity() {
		return noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public double getGravity() {
		return 0.0;
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isInWater() {
		return getFluidHeight(FluidTags.WATER) > 0;
	}

	public boolean isInLava() {
		return getFluidHeight(FluidTags.LAVA) > 0;
	}

	public boolean isUnderWater() {
		return isEyeInFluid(FluidTags.WATER);
	}

	public boolean isInLiquid() {
		return isInWater() || isInLava();
	}

	/** Whether its eyes are below the surface of that fluid. */
	@SuppressWarnings("unchecked")
	public boolean isEyeInFluid(TagKey<?> fluid) {
		BlockPos pos = BlockPos.containing(getEyePosition());
		FluidState state = level().getFluidState(pos);
		return state.is((TagKey<Fluid>) fluid) && getEyeY() < pos.getY() + state.getHeight(level(), pos);
	}

	/** How deep in that fluid it stands: from its feet up to the highest surface of that fluid its box touches. */
	@SuppressWarnings("unchecked")
	public double getFluidHeight(TagKey<?> fluid) {
		AABB box = getBoundingBox().deflate(0.001);
		double height = 0.0;
		for (BlockPos pos : blocksIn(box)) {
			FluidState state = level().getFluidState(pos);
			if (state.is((TagKey<Fluid>) fluid))
				height = Math.max(height, pos.getY() + state.getHeight(level(), pos) - box.minY);
		}
		return height;
	}

	public double getFluidJumpThreshold() {
		return 0.4;
	}

	public boolean isInWaterOrRain() {
		return isInWater() || level().isRainingAt(blockPosition());
	}

	public boolean isOnFire() {
		return remainingFireTicks > 0;
	}

	public void clearFire() {
		remainingFireTicks = 0;
	}

	/**
	 * Overwrites even a longer burn; Minecraft keeps the longer of the two.
	 */
	public void igniteForSeconds(float seconds) {
		remainingFireTicks = (int) (seconds * 20);
	}

	public int getRemainingFireTicks() {
		return remainingFireTicks;
	}

	public void setRemainingFireTicks(int ticks) {
		this.remainingFireTicks = ticks;
	}

	public int getTicksFrozen() {
		return ticksFrozen;
	}

	public void setTicksFrozen(int ticks) {
		this.ticksFrozen = ticks;
	}

	public int getTicksRequiredToFreeze() {
		return 140;
	}

	public boolean canFreeze() {
		return true;
	}

	public boolean fireImmune() {
		return false;
	}

	public int getInvulnerableTime() {
		return invulnerableTime;
	}

	public void setInvulnerableTime(int ticks) {
		this.invulnerableTime = ticks;
	}

	public boolean isInvulnerable() {
		return false;
	}

	/**
	 * The flag is ignored and isInvulnerable stays false, unlike Minecraft, where it is stored and
	 * saved.
	 */
	public void setPermanentlyInvulnerable(boolean invulnerable) {
	}

	public boolean isAlive() {
		return !removed;
	}

	public boolean isRemoved() {
		return removed;
	}

	public RemovalReason getRemovalReason() {
		return removalReason;
	}

	/** Marks it removed and takes it out of its level. */
	public void remove(RemovalReason reason) {
		this.removed = true;
		this.removalReason = reason;
		leaveLevel();
	}

	/** Out of its level's entities, with the event the game posts when an entity leaves a level. */
	private void leaveLevel() {
		if (level() != null && level().getAllEntities().remove(this))
			NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level()));
	}

	public void discard() {
		remove(RemovalReason.DISCARDED);
	}

	protected void onBelowWorld() {
		discard();
	}

	public void kill(ServerLevel level) {
		remove(RemovalReason.KILLED);
	}

	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	protected boolean isInvulnerableToBase(DamageSource source) {
		return false;
	}

	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		return false;
	}

	public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
		return false;
	}

	public void resetFallDistance() {
		fallDistance = 0;
	}

	public DamageSources damageSources() {
		return new DamageSources(null);
	}

	public RandomSource getRandom() {
		return random;
	}

	private Pose pose = Pose.STANDING;

	public Pose getPose() {
		return pose;
	}

	public void setPose(Pose pose) {
		this.pose = pose;
	}

	private boolean shiftKeyDown;

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public void setShiftKeyDown(boolean sneaking) {
		this.shiftKeyDown = sneaking;
	}

	public boolean isCrouching() {
		return getPose() == Pose.CROUCHING;
	}

	/**
	 * Sprinting, swimming and glowing are fixed to false here and their setters do nothing, unlike
	 * Minecraft, which keeps them as shared flags.
	 */
	public boolean isSprinting() {
		return false;
	}

	public void setSprinting(boolean sprinting) {
	}

	public boolean isSwimming() {
		return false;
	}

	public void setSwimming(boolean swimming) {
	}

	public boolean isVisuallySwimming() {
		return false;
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isCurrentlyGlowing() {
		return false;
	}

	public void setGlowingTag(boolean glowing) {
	}

	public int getTeamColor() {
		return 0xFFFFFF;
	}

	public PlayerTeam getTeam() {
		return null;
	}

	public boolean isInvisibleTo(Player player) {
		return isInvisible();
	}

	public boolean isAlliedTo(Entity other) {
		return false;
	}

	public boolean isPickable() {
		return false;
	}

	public boolean isPushable() {
		return false;
	}

	public boolean isPushedByFluid() {
		return true;
	}

	public boolean canBeCollidedWith(Entity other) {
		return false;
	}

	public boolean isAttackable() {
		return true;
	}

	public boolean ignoreExplosion(Explosion explosion) {
		return false;
	}

	/**
	 * Null in this stub; Minecraft's base entity answers PushReaction.NORMAL.
	 */
	public PushReaction getPistonPushReaction() {
		return null;
	}

	public boolean shouldBeSaved() {
		return true;
	}

	public boolean shouldRender(double x, double y, double z) {
		return true;
	}

	public boolean shouldRenderAtSqrDistance(double distance) {
		return true;
	}

	public void setPortalCooldown() {
	}

	public boolean isOnPortalCooldown() {
		return false;
	}

	public boolean canUsePortal(boolean allowPassengers) {
		return true;
	}

	/**
	 * Both playSound overloads do nothing here; Minecraft plays the sound at the entity unless it
	 * is silent.
	 */
	public void playSound(SoundEvent sound) {
	}

	public void playSound(SoundEvent sound, float volume, float pitch) {
	}

	protected void playStepSound(BlockPos pos, BlockState state) {
	}

	public void startSeenByPlayer(ServerPlayer player) {
	}

	public void stopSeenByPlayer(ServerPlayer player) {
	}

	public void recreateFromPacket(ClientboundAddEntityPacket packet) {
	}

	public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
		return null;
	}

	public boolean isMultipartEntity() {
		return false;
	}

	public PartEntity<?>[] getParts() {
		return null;
	}

	public ItemStack getPickResult() {
		return null;
	}

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		return InteractionResult.PASS;
	}

	/**
	 * The part of the movement the box can make before the solid blocks of the level (and the shapes given) stop
	 * it: up or down first, then along the longer and the shorter of x and z. Blocks it already overlaps don't hold it.
	 */
	public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
		if (movement.lengthSqr() == 0) return movement;
		List<AABB> solid = new ArrayList<>();
		for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) solid.addAll(shape.toAabbs());
		for (VoxelShape shape : shapes) solid.addAll(shape.toAabbs());
		double dy = collide(solid, box, 1, movement.y);
		box = box.move(0, dy, 0);
		boolean xFirst = Math.abs(movement.x) >= Math.abs(movement.z);
		double dx = xFirst ? collide(solid, box, 0, movement.x) : 0;
		if (xFirst) box = box.move(dx, 0, 0);
		double dz = collide(solid, box, 2, movement.z);
		if (!xFirst) dx = collide(solid, box.move(0, 0, dz), 0, movement.x);
		return new Vec3(dx, dy, dz);
	}

	/** How far the box can go along that axis (0 x, 1 y, 2 z) before a solid box beside it on the other two axes. */
	private static double collide(List<AABB> solid, AABB box, int axis, double d) {
		double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
		for (AABB s : solid) {
			if (d == 0) break;
			double[] slo = {s.minX, s.minY, s.minZ}, shi = {s.maxX, s.maxY, s.maxZ};
			boolean beside = true;
			for (int a = 0; a < 3; a++)
				if (a != axis && (shi[a] <= lo[a] || slo[a] >= hi[a])) beside = false;
			if (!beside) continue;
			if (d > 0 && slo[axis] >= hi[axis] - 1.0E-7) d = Math.min(d, Math.max(0, slo[axis] - hi[axis]));
			else if (d < 0 && shi[axis] <= lo[axis] + 1.0E-7) d = Math.max(d, Math.min(0, shi[axis] - lo[axis]));
		}
		return d;
	}

	public boolean is(Entity other) {
		return this == other;
	}

	/**
	 * Always false here; Minecraft checks the entity's type against the tag.
	 */
	public boolean is(TagKey<EntityType<?>> tag) {
		return false;
	}

	/** The drops a dying entity gathers for its drops event; null while it isn't dying. */
	java.util.Collection<ItemEntity> capturedDrops;

	/** The stack as an item entity where this entity stands, gathered with its death drops while it dies. */
	public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
		if (stack.isEmpty()) return null;
		ItemEntity item = new ItemEntity(level, x, y, z, stack);
		item.setDefaultPickUpDelay();
		if (capturedDrops != null) capturedDrops.add(item);
		else level.addFreshEntity(item);
		return item;
	}

	public boolean isPassengerOfSameVehicle(Entity other) {
		return vehicle != null && vehicle == other.getVehicle();
	}

	public boolean isPassenger() {
		return vehicle != null;
	}

	public boolean hasPassenger(Entity entity) {
		return passengers.contains(entity);
	}

	public Entity getRootVehicle() {
		Entity root = this;
		while (root.isPassenger()) {
			root = root.getVehicle();
		}
		return root;
	}

	public boolean isVehicle() {
		return !passengers.isEmpty();
	}

	public Entity getVehicle() {
		return vehicle;
	}

	public List<Entity> getPassengers() {
		return passengers;
	}

	public Entity getFirstPassenger() {
		return passengers.isEmpty() ? null : passengers.get(0);
	}

	public boolean hasControllingPassenger() {
		return getControllingPassenger() != null;
	}

	public LivingEntity getControllingPassenger() {
		return null;
	}

	public boolean startRiding(Entity vehicle) {
		return startRiding(vehicle, false, true);
	}

	/**
	 * Ignores force and sendEvent, checks nothing, not even a vehicle it already rides, and
	 * answers true; Minecraft refuses mounts it cannot make and leaves any old vehicle first.
	 */
	public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}

	public void stopRiding() {
		if (vehicle != null) {
			vehicle.removePassenger(this);
			vehicle = null;
		}
	}

	public void ejectPassengers() {
		for (Entity passenger : new ArrayList<>(passengers)) {
			passenger.stopRiding();
		}
	}

	public void removePassenger(Entity passenger) {
		passengers.remove(passenger);
	}

	/** The rider is put at its seat: the attachment point, turned with this body. */
	protected void positionRider(Entity passenger, MoveFunction moveFunction) {
		Vec3 seat = getPassengerAttachmentPoint(passenger, getDimensions(getPose()), 1.0f).yRot((float) Math.toRadians(-getYRot()));
		moveFunction.accept(passenger, x + seat.x, y + seat.y, z + seat.z);
	}

	/** On top of this body. */
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		return new Vec3(0, dimensions.height(), 0);
	}

	public boolean shouldRiderSit() {
		return true;
	}

	@FunctionalInterface
	public interface MoveFunction {
		void accept(Entity entity, double x, double y, double z);
	}

	public enum RemovalReason {
		KILLED(true),
		DISCARDED(true),
		UNLOADED_TO_CHUNK(false);

		private final boolean destroy;

		RemovalReason(boolean destroy) {
			this.destroy = destroy;
		}

		public boolean shouldDestroy() {
			return destroy;
		}
	}
}
