// Stand-in for Minecraft (net.minecraft.world.entity.LivingEntity): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
	private float health;
	private float absorption;
	private int airSupply = 300;
	private int arrowCount;
	private int stingerCount;
	private LivingEntity lastHurtByMob;
	private int lastHurtByMobTimestamp;
	private Entity lastHurtMob;
	private int lastHurtMobTimestamp;
	private DamageSource lastDamageSource;
	private final AttributeMap attributes;
	private final java.util.Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

	public float yBodyRot;
	public float yBodyRotO;
	public float yHeadRot;
	public float yHeadRotO;
	public int damageCooldownTime;
	public int hurtTime;
	public int hurtDuration;
	public int deathTime;
	public float xxa;
	public float yya;
	public float zza;
	public boolean swinging;
	public final WalkAnimationState walkAnimation = new WalkAnimationState();
	protected boolean dead;
	protected boolean jumping;

	/** Its attributes come from the supplier registered for its type (else each attribute's default); it starts at full health. */
	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
		setHealth(getMaxHealth());
	}

	public static AttributeSupplier.Builder createLivingAttributes() {
		return AttributeSupplier.builder();
	}

	public float getHealth() {
		return health;
	}

	public void setHealth(float health) {
		this.health = Math.clamp(health, 0.0f, getMaxHealth());
	}

	public float getMaxHealth() {
		return (float) getAttributeValue(Attributes.MAX_HEALTH);
	}

	public void heal(float amount) {
		setHealth(getHealth() + amount);
	}

	public boolean isDeadOrDying() {
		return getHealth() <= 0.0f;
	}

	@Override
	public boolean isAlive() {
		return !isRemoved() && getHealth() > 0.0f;
	}

	@Override
	public boolean isPickable() {
		return isAlive();
	}

	/** One tick: once dead or dying, its death ticks on. */
	@Override
	public void tick() {
		super.tick();
		if (isDeadOrDying()) tickDeath();
	}

	/**
	 * A hit: the incoming-damage event (cancelled, nothing lands), armour, the damage events before and after,
	 * health lowered by what is left after absorption; at no health it dies. Answers whether damage was dealt.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
		DamageContainer container = new DamageContainer(source, amount);
		if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
		if (container.getNewDamage() <= 0.0f) return false;
		container.setNewDamage(getDamageAfterArmorAbsorb(source, container.getNewDamage()));
		NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
		float damage = Math.max(0.0f, container.getNewDamage());
		float absorbed = Math.min(damage, getAbsorptionAmount());
		setAbsorptionAmount(getAbsorptionAmount() - absorbed);
		if (damage > absorbed) setHealth(getHealth() - (damage - absorbed));
		NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
		lastDamageSource = source;
		if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
		if (isDeadOrDying()) die(source);
		return true;
	}

	/** The death event (cancelled, it lives on), then it is dead: its death ticks run until it is removed. */
	public void die(DamageSource source) {
		if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
		if (isRemoved() || dead) return;
		dead = true;
	}

	/** Twenty ticks after death it is removed from its level. */
	protected void tickDeath() {
		deathTime++;
		if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
	}

	public float getAbsorptionAmount() {
		return absorption;
	}

	public void setAbsorptionAmount(float amount) {
		this.absorption = amount;
	}

	public int getArmorValue() {
		return 0;
	}

	public float getScale() {
		return 1.0f;
	}

	public AttributeMap getAttributes() {
		return attributes;
	}

	public AttributeInstance getAttribute(Holder<Attribute> attribute) {
		return attributes.getInstance(attribute);
	}

	public double getAttributeValue(Holder<Attribute> attribute) {
		return getAttribute(attribute).getValue();
	}

	public double getAttributeBaseValue(Holder<Attribute> attribute) {
		return getAttribute(attribute).getBaseValue();
	}

	/** The effects on this entity, by effect. */
	private final java.util.Map<Object, MobEffectInstance> effects = new java.util.LinkedHashMap<>();

	private static Object effectKey(Holder<MobEffect> effect) {
		MobEffect value = effect.value();
		return value != null ? value : effect;
	}

	public Collection<MobEffectInstance> getActiveEffects() {
		return new ArrayList<>(effects.values());
	}

	public boolean hasEffect(Holder<MobEffect> effect) {
		return effects.containsKey(effectKey(effect));
	}

	public MobEffectInstance getEffect(Holder<MobEffect> effect) {
		return effects.get(effectKey(effect));
	}

	public boolean addEffect(MobEffectInstance effect) {
		return addEffect(effect, null);
	}

	public boolean addEffect(MobEffectInstance effect, Entity source) {
		if (!canBeAffected(effect)) return false;
		effects.put(effectKey(effect.getEffect()), effect);
		return true;
	}

	public boolean removeEffect(Holder<MobEffect> effect) {
		return effects.remove(effectKey(effect)) != null;
	}

	public boolean removeAllEffects() {
		boolean any = !effects.isEmpty();
		effects.clear();
		return any;
	}

	public boolean canBeAffected(MobEffectInstance effect) {
		return true;
	}

	public boolean isAffectedByPotions() {
		return true;
	}

	public ItemStack getItemBySlot(EquipmentSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.EMPTY);
	}

	public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
		equipment.put(slot, stack);
	}

	public ItemStack getMainHandItem() {
		return getItemBySlot(EquipmentSlot.MAINHAND);
	}

	public ItemStack getOffhandItem() {
		return getItemBySlot(EquipmentSlot.OFFHAND);
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
	}

	public boolean isHolding(Item item) {
		return false;
	}

	public HumanoidArm getMainArm() {
		return HumanoidArm.RIGHT;
	}

	public void swing(InteractionHand hand) {
	}

	public void swing(InteractionHand hand, boolean updateSelf) {
	}

	public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
	}

	public boolean isSwinging() {
		return swinging;
	}

	public SwingDescription getCurrentSwing() {
		return null;
	}

	public float getSwingAnimation(float partialTick) {
		return 0.0f;
	}

	public boolean isUsingItem() {
		return false;
	}

	public ItemStack getUseItem() {
		return ItemStack.EMPTY;
	}

	public int getTicksUsingItem() {
		return 0;
	}

	public void startUsingItem(InteractionHand hand) {
	}

	public void stopUsingItem() {
	}

	public DamageSource getLastDamageSource() {
		return lastDamageSource;
	}

	public DamageSource getLastDamageSource(int maxAge) {
		return lastDamageSource;
	}

	public LivingEntity getLastHurtByMob() {
		return lastHurtByMob;
	}

	public int getLastHurtByMobTimestamp() {
		return lastHurtByMobTimestamp;
	}

	public void setLastHurtByMob(LivingEntity mob) {
		this.lastHurtByMob = mob;
		this.lastHurtByMobTimestamp = tickCount;
	}

	public void setLastHurtByPlayer(Player player, int memoryTime) {
		setLastHurtByMob(player);
	}

	public LivingEntity getLastHurtMob() {
		return lastHurtMob instanceof LivingEntity living ? living : null;
	}

	public int getLastHurtMobTimestamp() {
		return lastHurtMobTimestamp;
	}

	public void setLastHurtMob(Entity entity) {
		this.lastHurtMob = entity;
		this.lastHurtMobTimestamp = tickCount;
	}

	public boolean canAttack(LivingEntity target) {
		return true;
	}

	public boolean canBeSeenAsEnemy() {
		return true;
	}

	public boolean hasLineOfSight(Entity other) {
		return true;
	}

	public int getAirSupply() {
		return airSupply;
	}

	public void setAirSupply(int air) {
		this.airSupply = air;
	}

	public int getMaxAirSupply() {
		return 300;
	}

	public boolean canBreatheUnderwater() {
		return false;
	}

	public int getArrowCount() {
		return arrowCount;
	}

	public void setArrowCount(int count) {
		this.arrowCount = count;
	}

	public int getStingerCount() {
		return stingerCount;
	}

	public void setStingerCount(int count) {
		this.stingerCount = count;
	}

	public boolean isSleeping() {
		return false;
	}

	public void stopSleeping() {
	}

	public boolean isFallFlying() {
		return false;
	}

	public boolean isAutoSpinAttack() {
		return false;
	}

	public boolean onClimbable() {
		return false;
	}

	public boolean isBaby() {
		return false;
	}

	public void setSpeed(float speed) {
	}

	public boolean isJumping() {
		return jumping;
	}

	public void setJumping(boolean jumping) {
		this.jumping = jumping;
	}

	public final int getExperienceReward(ServerLevel level, Entity killer) {
		return 0;
	}

	public void setXxa(float xxa) {
		this.xxa = xxa;
	}

	public void knockback(double strength, double x, double z) {
	}

	public void knockback(double strength, double x, double z, DamageSource source, float amount) {
	}

	public void knockback(double strength, double x, double z, DamageSource source, float amount, boolean flag) {
	}

	public void travel(Vec3 input) {
	}

	protected void tickRidden(Player rider, Vec3 input) {
	}

	protected void customServerAiStep(ServerLevel level) {
	}

	protected void doPush(Entity entity) {
	}

	protected void pushEntities() {
	}

	protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
		return amount;
	}

	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
	}

	protected SoundEvent getHurtSound(DamageSource source) {
		return null;
	}

	protected SoundEvent getDeathSound() {
		return null;
	}

	protected float getSoundVolume() {
		return 1.0f;
	}

	public float getVoicePitch() {
		return 1.0f;
	}

	public boolean showVehicleHealth() {
		return true;
	}

	public record SwingDescription(InteractionHand hand) {
	}
}
