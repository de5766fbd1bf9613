// Stand-in for Minecraft (net.minecraft.world.entity.Mob): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
	public final GoalSelector goalSelector = new GoalSelector();
	public final GoalSelector targetSelector = new GoalSelector();
	protected LookControl lookControl;
	protected MoveControl moveControl;
	protected JumpControl jumpControl;
	protected PathNavigation navigation;
	protected int xpReward;
	private final Sensing sensing;
	private final DropChances dropChances = new DropChances();
	private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
	private LivingEntity target;
	private boolean noAi;
	private boolean persistenceRequired;
	private boolean aggressive;
	private boolean leftHanded;
	private boolean canPickUpLoot;
	private EntitySpawnReason spawnType;

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		this.lookControl = new LookControl(this);
		this.moveControl = new MoveControl(this);
		this.jumpControl = new JumpControl(this);
		this.sensing = new Sensing(this);
		this.navigation = createNavigation(level);
		registerGoals();
	}

	public static AttributeSupplier.Builder createMobAttributes() {
		return LivingEntity.createLivingAttributes();
	}

	public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// Always allows the spawn in this stub, unlike Minecraft, which requires a valid spawn
		// block below the position unless the reason is a spawner.
		return true;
	}

	protected void registerGoals() {
	}

	/** A mob without AI neither thinks nor moves. */
	@Override
	protected void aiStep() {
		if (!isNoAi()) super.aiStep();
	}

	/**
	 * Its target goals, then its other goals (each other step all of them are weighed and ticked, between them
	 * only those that ask for every tick), its navigation, its own step, then its move, look and jump controls.
	 */
	@Override
	protected void serverAiStep() {
		boolean full = (tickCount + getId()) % 2 == 0;
		targetSelector.tick(full);
		goalSelector.tick(full);
		navigation.tick();
		if (level() instanceof ServerLevel level) customServerAiStep(level);
		moveControl.tick();
		lookControl.tick();
		jumpControl.tick();
	}

	protected PathNavigation createNavigation(Level level) {
		return new GroundPathNavigation(this, level);
	}

	public PathNavigation getNavigation() {
		return navigation;
	}

	public LookControl getLookControl() {
		return lookControl;
	}

	public MoveControl getMoveControl() {
		return moveControl;
	}

	public JumpControl getJumpControl() {
		return jumpControl;
	}

	public Sensing getSensing() {
		return sensing;
	}

	public LivingEntity getTarget() {
		return target;
	}

	/** The target change event first: cancelled, the target stays; else the target is the one the event ends with. */
	public void setTarget(LivingEntity target) {
		LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
		if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
	}

	/** A melee hit: a mob attack of its attack damage; one that lands adds the knockback of its attack knockback and the weapon's hurt-enemy hook. */
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		ItemStack weapon = getMainHandItem();
		if (!target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE))) return false;
		meleeHitLanded(target, weapon, (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK));
		return true;
	}

	/** NoAI and PersistenceRequired from saved data (or a summon's compound). */
	@Override
	protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
		super.readAdditionalSaveData(input);
		setNoAi(input.getBooleanOr("NoAI", isNoAi()));
		if (input.getBooleanOr("PersistenceRequired", false)) setPersistenceRequired();
	}

	/** NoAI (when set) and PersistenceRequired, as readAdditionalSaveData reads them back. */
	@Override
	protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("PersistenceRequired", isPersistenceRequired());
		if (isNoAi()) output.putBoolean("NoAI", true);
	}

	public boolean isNoAi() {
		return noAi;
	}

	public void setNoAi(boolean noAi) {
		this.noAi = noAi;
	}

	public boolean isPersistenceRequired() {
		return persistenceRequired;
	}

	public void setPersistenceRequired() {
		this.persistenceRequired = true;
	}

	public boolean requiresCustomPersistence() {
		return false;
	}

	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return true;
	}

	/**
	 * Does nothing in this stub, unlike Minecraft, which removes a mob that may despawn when no
	 * player is near or, for some mobs, on peaceful difficulty.
	 */
	public void checkDespawn() {
	}

	public boolean isAggressive() {
		return aggressive;
	}

	public void setAggressive(boolean aggressive) {
		this.aggressive = aggressive;
	}

	public boolean isLeftHanded() {
		return leftHanded;
	}

	public boolean canPickUpLoot() {
		return canPickUpLoot;
	}

	public boolean isLeashed() {
		// Always false in this stub, unlike Minecraft, which reports whether the mob is attached
		// to a leash holder.
		return false;
	}

	public int getMaxHeadXRot() {
		return 40;
	}

	public int getAmbientSoundInterval() {
		return 80;
	}

	public void playAmbientSound() {
	}

	protected SoundEvent getAmbientSound() {
		return null;
	}

	/** A player's hand on a living mob: the mob's own answer. */
	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
	}

	protected InteractionResult mobInteract(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
		// Only records the reason in this stub, unlike Minecraft, which also adds a random
		// follow-range bonus and may make the mob left-handed.
		this.spawnType = reason;
		return data;
	}

	protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
	}

	public EntitySpawnReason getSpawnType() {
		return spawnType;
	}

	public DropChances getDropChances() {
		return dropChances;
	}

	/**
	 * Ignores its arguments in this stub, unlike Minecraft, which stores the chance that the
	 * slot's item drops on death.
	 */
	public void setDropChance(EquipmentSlot slot, float chance) {
	}

	public float getPathfindingMalus(PathType type) {
		return pathfindingMalus.getOrDefault(type, 0.0f);
	}

	public void setPathfindingMalus(PathType type, float malus) {
		pathfindingMalus.put(type, malus);
	}
}
