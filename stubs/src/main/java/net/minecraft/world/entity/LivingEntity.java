// Stand-in for Minecraft (net.minecraft.world.entity.LivingEntity): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.util.Mth;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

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
	private long lastDamageStamp;
	private float lastHurt;
	private Player lastHurtByPlayer;
	private int lastHurtByPlayerMemoryTime;
	private final AttributeMap attributes;
	private final java.util.Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
	/** What each slot held when its attribute modifiers were last applied. */
	private final java.util.Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);
	private ItemStack useItem = ItemStack.EMPTY;
	private int useItemRemaining;
	private InteractionHand usedItemHand;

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
	private int swingTime;
	private int swingDuration = SwingAnimation.DEFAULT.duration();
	private SwingDescription currentSwing;
	private float attackAnim;
	private float oAttackAnim;
	public final WalkAnimationState walkAnimation = new WalkAnimationState();
	/** Where it stood when its walk was last reckoned (none yet). */
	private double walkX = Double.NaN, walkZ;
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

	/** Its health from saved data (or a summon's compound). */
	@Override
	protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
		super.readAdditionalSaveData(input);
		// Only health is read in this stub; Minecraft also reads absorption, effects, hurt and
		// death times and more.
		setHealth(input.getFloatOr("Health", getHealth()));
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

	/** The heal event first: cancelled or brought to nothing, no heal; the dead aren't healed. */
	public void heal(float amount) {
		LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
		if (!event.isCanceled() && event.getAmount() > 0.0f && getHealth() > 0.0f) setHealth(getHealth() + event.getAmount());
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

	/**
	 * One tick: an item in use counts down, its step of AI and motion, equipment changes reach its attributes, its
	 * hurt cooldown and memory of the player who hurt it run down, its death ticks on, its effects tick.
	 */
	@Override
	public void tick() {
		super.tick();
		updatingUsingItem();
		updateSwingTime();
		if (!isRemoved()) aiStep();
		calculateEntityAnimation();
		if (!level().isClientSide()) detectEquipmentUpdates();
		if (getInvulnerableTime() > 0) setInvulnerableTime(getInvulnerableTime() - 1);
		if (damageCooldownTime > 0) damageCooldownTime--;
		if (hurtTime > 0) hurtTime--;
		if (lastHurtByPlayerMemoryTime > 0) lastHurtByPlayerMemoryTime--;
		else lastHurtByPlayer = null;
		if (isDeadOrDying()) tickDeath();
		if (level() instanceof ServerLevel level) tickEffects(level);
	}

	/**
	 * Each effect's tick where the effect applies it this tick, a tick less of its time; one whose time is up (or whose
	 * tick answered false) posts the expiry event and is removed.
	 */
	private void tickEffects(ServerLevel level) {
		for (var entry : new ArrayList<>(effects.entrySet())) {
			MobEffectInstance effect = entry.getValue();
			if (effects.get(entry.getKey()) != effect || effect.tickServer(level, this)) continue;
			NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, effect));
			effects.remove(entry.getKey(), effect);
		}
	}

	/**
	 * A hit: the incoming-damage event (cancelled, nothing lands); within the hurt cooldown (more than 10 of its 20
	 * ticks left on both its timers, the invulnerable time and the damage cooldown, so a reset of either ends it) it
	 * counts only by what it has above the last hit, else it starts the cooldown on both; armour, then a fifth off
	 * for each level of Resistance (not for a kill or the void), the damage events before and after, health lowered
	 * by what is left after absorption; a hit that starts the cooldown knocks it away from where the blow came from;
	 * at no health it dies. Answers whether damage was dealt.
	 */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// No shield blocking, enchantment protection or hurt sound in this stub, unlike Minecraft.
		if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
		DamageContainer container = new DamageContainer(source, amount);
		if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
		float dealt = container.getNewDamage();
		boolean fresh = Math.min(getInvulnerableTime(), damageCooldownTime) <= 10;
		if (dealt <= 0.0f || !fresh && dealt <= lastHurt) return false;
		if (fresh) {
			setInvulnerableTime(20);
			damageCooldownTime = 20;
			hurtTime = hurtDuration = 10;
		}
		container.setNewDamage(fresh ? dealt : dealt - lastHurt);
		lastHurt = dealt;
		if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
		if (source.getEntity() instanceof Player player) setLastHurtByPlayer(player, 100);
		container.setNewDamage(getDamageAfterArmorAbsorb(source, container.getNewDamage()));
		MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
		if (resistance != null && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD))
			container.setNewDamage(Math.max(0.0f, container.getNewDamage() * (1.0f - (resistance.getAmplifier() + 1) * 0.2f)));
		NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
		float damage = Math.max(0.0f, container.getNewDamage());
		float absorbed = Math.min(damage, getAbsorptionAmount());
		setAbsorptionAmount(getAbsorptionAmount() - absorbed);
		if (damage > absorbed) setHealth(getHealth() - (damage - absorbed));
		NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
		lastDamageSource = source;
		lastDamageStamp = level.getGameTime();
		Vec3 from = source.getSourcePosition();
		if (fresh && from != null) knockback(0.4, from.x - getX(), from.z - getZ(), source, dealt, true);
		if (isDeadOrDying()) die(source);
		return true;
	}

	/**
	 * The death event (cancelled, it lives on), then it is dead: the player who hurt it lately (else the last mob
	 * that did) is credited with the kill, a player who struck the blow counts the kill of its type, and on a server
	 * it drops its loot, equipment and experience; its death ticks run until it is removed.
	 */
	public void die(DamageSource source) {
		if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
		if (isRemoved() || dead) return;
		dead = true;
		LivingEntity credit = lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob;
		if (credit instanceof Player player && !(this instanceof Player)) player.awardStat(Stats.MOB_KILLS);
		if (this instanceof Player player) player.awardStat(Stats.DEATHS);
		if (!(level() instanceof ServerLevel level)) return;
		if (source.getEntity() instanceof Player killer) killer.awardStat(Stats.ENTITY_KILLED.get(getType()));
		dropAllDeathLoot(level, source);
	}

	/**
	 * Its drops gathered (its own death loot where it drops loot, its equipment) for the drops event, which may
	 * change or cancel them; then its experience, where it drops any: a player's always, another's only if a player
	 * hurt it lately, as much as the experience drop event leaves.
	 */
	private void dropAllDeathLoot(ServerLevel level, DamageSource source) {
		boolean recentlyHit = lastHurtByPlayerMemoryTime > 0;
		capturedDrops = new ArrayList<>();
		// No loot-table drops in this stub; Minecraft rolls the type's loot table before the
		// custom loot.
		if (shouldDropLoot(level)) dropCustomDeathLoot(level, source, recentlyHit);
		dropEquipment(level);
		Collection<ItemEntity> drops = capturedDrops;
		capturedDrops = null;
		if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled())
			drops.forEach(level::addFreshEntity);
		if (!(this instanceof Player || recentlyHit) || !shouldDropExperience()) return;
		LivingExperienceDropEvent xp = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByPlayer,
				getExperienceReward(level, source.getEntity())));
		if (!xp.isCanceled()) ExperienceOrb.award(level, position(), xp.getDroppedExperience());
	}

	protected boolean shouldDropLoot(ServerLevel level) {
		// The mob-loot game rule is ignored in this stub; Minecraft drops no loot while it is off.
		return !isBaby();
	}

	public boolean shouldDropExperience() {
		return !isBaby();
	}

	protected void dropEquipment(ServerLevel level) {
	}

	/** Killed as the game kills a living entity: a generic-kill hit of the largest damage, so it dies as a hit kills it. */
	@Override
	public void kill(ServerLevel level) {
		hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
	}

	/** Twenty ticks after death the server removes it from its level (a client's copy goes when the server's does). */
	protected void tickDeath() {
		deathTime++;
		if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
	}

	public float getAbsorptionAmount() {
		return absorption;
	}

	public void setAbsorptionAmount(float amount) {
		this.absorption = amount;
	}

	public int getArmorValue() {
		return Mth.floor(getAttributeValue(Attributes.ARMOR));
	}

	/** Its box as its own default gives it (a kind may size it by its state). */
	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// Not scaled in this stub; Minecraft multiplies the default size by the scale attribute.
		return getDefaultDimensions(pose);
	}

	/** Its type's size. */
	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDimensions(pose);
	}

	public float getScale() {
		return attributes == null ? 1.0f : (float) getAttributeValue(Attributes.SCALE);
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

	/**
	 * The applicable event (a listener may refuse it) and whether it can be affected, then the added event; a new
	 * effect is put on, one it already has is merged with it (the stronger, or as strong and longer, wins).
	 */
	public boolean addEffect(MobEffectInstance effect, Entity source) {
		MobEffectEvent.Applicable applicable = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source));
		if (applicable.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY || !canBeAffected(effect)) return false;
		NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, effect, source));
		MobEffectInstance old = effects.get(effectKey(effect.getEffect()));
		if (old != null) return old.update(effect);
		effects.put(effectKey(effect.getEffect()), effect);
		return true;
	}

	public boolean removeEffect(Holder<MobEffect> effect) {
		// No removal event in this stub; NeoForge posts one that a listener may cancel.
		return effects.remove(effectKey(effect)) != null;
	}

	public boolean removeAllEffects() {
		boolean any = !effects.isEmpty();
		effects.clear();
		return any;
	}

	public boolean canBeAffected(MobEffectInstance effect) {
		// Always true in this stub; Minecraft refuses certain effects to types tagged immune to
		// them.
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
		// Always false in this stub; Minecraft checks both hands for the item.
		return false;
	}

	public HumanoidArm getMainArm() {
		return HumanoidArm.RIGHT;
	}

	public void swing(InteractionHand hand) {
		swing(hand, false);
	}

	public void swing(InteractionHand hand, boolean updateSelf) {
		swing(hand, SwingAnimation.DEFAULT, updateSelf);
	}

	/**
	 * That hand swings for the animation's ticks, unless a swing is under way and not yet half through; on a server the
	 * clients that hold a copy of it (its own player's client only where {@code updateSelf}) swing their copy.
	 */
	public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
		if (!startSwing(hand, animation) || !(level() instanceof ServerLevel level)) return;
		int id = getId();
		for (ServerPlayer p : level.players()) {
			if (p == this && !updateSelf) continue;
			NetworkRegistry.sendToPlayer(p, () -> {
				ClientLevel client = Minecraft.getInstance().level;
				if (client != null && client.dimension().equals(level.dimension()) && client.getEntity(id) instanceof LivingEntity copy)
					copy.startSwing(hand, animation);
			});
		}
	}

	private boolean startSwing(InteractionHand hand, SwingAnimation animation) {
		if (swinging && swingTime >= 0 && swingTime < swingDuration / 2) return false;
		swingTime = -1;
		swinging = true;
		swingDuration = Math.max(1, animation.duration());
		currentSwing = new SwingDescription(hand);
		return true;
	}

	/** A tick of the swing (each tick, before the AI step): at its duration it ends; how far through it is. */
	private void updateSwingTime() {
		oAttackAnim = attackAnim;
		if (swinging && ++swingTime >= swingDuration) {
			swingTime = 0;
			swinging = false;
			currentSwing = null;
		} else if (!swinging) {
			swingTime = 0;
		}
		attackAnim = (float) swingTime / swingDuration;
	}

	public boolean isSwinging() {
		return swinging;
	}

	/** The swing under way (one object for the whole swing), or null. */
	public SwingDescription getCurrentSwing() {
		return swinging ? currentSwing : null;
	}

	/** How far through its swing it is (0 to 1), between the last tick and this one. */
	public float getSwingAnimation(float partialTick) {
		float step = attackAnim - oAttackAnim;
		if (step < 0.0f) step++;
		return oAttackAnim + step * partialTick;
	}

	/**
	 * Its walk, each tick after the AI step, from how far it moved across since it was last reckoned: the speed eases
	 * toward four times that (at most 1) and the stride moves on by it; riding or dead it stands still.
	 */
	private void calculateEntityAnimation() {
		double dx = Double.isNaN(walkX) ? 0.0 : getX() - walkX, dz = Double.isNaN(walkX) ? 0.0 : getZ() - walkZ;
		walkX = getX();
		walkZ = getZ();
		if (isPassenger() || !isAlive()) walkAnimation.stop();
		else walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0f, 1.0f), 0.4f, isBaby() ? 3.0f : 1.0f);
	}

	public boolean isUsingItem() {
		return usedItemHand != null;
	}

	public ItemStack getUseItem() {
		return useItem;
	}

	public int getTicksUsingItem() {
		return isUsingItem() ? useItem.getItem().getUseDuration(useItem, this) - useItemRemaining : 0;
	}

	/** The hand's item starts being used for its use duration, unless a listener of the start event cancels it. */
	public void startUsingItem(InteractionHand hand) {
		ItemStack stack = getItemInHand(hand);
		if (stack.isEmpty() || isUsingItem()) return;
		int duration = stack.getItem().getUseDuration(stack, this);
		if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, duration)).isCanceled()) return;
		useItem = stack;
		useItemRemaining = duration;
		usedItemHand = hand;
	}

	/** While its hand holds the used item: its use tick, then the count down; at none left (on the server) it is finished. */
	private void updatingUsingItem() {
		if (!isUsingItem()) return;
		ItemStack held = getItemInHand(usedItemHand);
		if (held.isEmpty() || held.getItem() != useItem.getItem()) {
			stopUsingItem();
			return;
		}
		useItem = held;
		if (useItemRemaining > 0) useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
		if (--useItemRemaining == 0 && !level().isClientSide()) completeUsingItem();
	}

	/** The item's finish; the finish event sees the item as it was; the hand holds what the finish gives. */
	private void completeUsingItem() {
		ItemStack before = useItem.copy();
		ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
		NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before, useItemRemaining, result));
		if (result != useItem) setItemInHand(usedItemHand, result);
		stopUsingItem();
	}

	/** Letting go of the use: the item's release with the ticks left, then the use stops. */
	public void releaseUsingItem() {
		if (isUsingItem()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
		stopUsingItem();
	}

	/** The use ends, whatever the reason; the item hears of it. */
	public void stopUsingItem() {
		if (!isUsingItem()) return;
		ItemStack stack = useItem;
		usedItemHand = null;
		useItem = ItemStack.EMPTY;
		stack.getItem().onStopUsing(stack, this, useItemRemaining);
		useItemRemaining = 0;
	}

	/**
	 * Each slot whose stack changed since the last look: the equipment change event, then the old stack's attribute
	 * modifiers for that slot leave this entity's attributes, the new one's are added.
	 */
	private void detectEquipmentUpdates() {
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
			ItemStack now = getItemBySlot(slot);
			if (ItemStack.matches(last, now)) continue;
			NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, now));
			for (ItemAttributeModifiers.Entry e : last.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers())
				if (e.slot().test(slot)) getAttribute(e.attribute()).removeModifier(e.modifier().id());
			for (ItemAttributeModifiers.Entry e : now.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers())
				if (e.slot().test(slot)) getAttribute(e.attribute()).addTransientModifier(e.modifier());
			lastEquipment.put(slot, now.copy());
		}
	}

	/** What hurt it last, forgotten two seconds after that hit. */
	public DamageSource getLastDamageSource() {
		return getLastDamageSource(40);
	}

	/** What hurt it last, if that hit is no more than that many ticks old. */
	public DamageSource getLastDamageSource(int maxAge) {
		return level().getGameTime() - lastDamageStamp > maxAge ? null : lastDamageSource;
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

	/** The player it remembers as having hurt it lately, for that many ticks (a kill then is that player's). */
	public void setLastHurtByPlayer(Player player, int memoryTime) {
		this.lastHurtByPlayer = player;
		this.lastHurtByPlayerMemoryTime = memoryTime;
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

	/** In the same level, within 128 blocks, with no block's collision box between their eyes. */
	public boolean hasLineOfSight(Entity other) {
		if (other.level() != level()) return false;
		Vec3 from = getEyePosition(), to = other.getEyePosition();
		return from.distanceToSqr(to) <= 128 * 128 && level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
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
		// Always false in this stub; Minecraft answers from the position it sleeps at.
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

	/**
	 * Always false in this stub; Minecraft checks for a climbable block where it stands.
	 */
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

	/** A mob's experience reward; a player's seven points a level up to 100 unless it keeps its inventory. */
	public final int getExperienceReward(ServerLevel level, Entity killer) {
		if (this instanceof Mob mob) return mob.xpReward;
		return this instanceof Player player && !level.getGameRules().get(GameRules.KEEP_INVENTORY) ? Math.min(player.experienceLevel * 7, 100) : 0;
	}

	public void setXxa(float xxa) {
		this.xxa = xxa;
	}

	public void knockback(double strength, double x, double z) {
		knockback(strength, x, z, null, 0.0f, true);
	}

	public void knockback(double strength, double x, double z, DamageSource source, float amount) {
		knockback(strength, x, z, source, amount, true);
	}

	/**
	 * Thrown away from the direction (x, z) points to (back toward what struck it), unless a listener of the
	 * knockback event cancels it, less by its knockback resistance: half its motion is kept, and on the ground it
	 * is lifted.
	 */
	public void knockback(double strength, double x, double z, DamageSource source, float amount, boolean flag) {
		LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
		if (event.isCanceled()) return;
		strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
		if (strength <= 0.0 || x * x + z * z < 1.0E-5) return;
		Vec3 v = getDeltaMovement(), away = new Vec3(x, 0.0, z).normalize().scale(strength);
		setDeltaMovement(v.x / 2 - away.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - away.z);
		needsSync = true;
	}

	/**
	 * Its own motion for a tick: the walk it wants (strafe, up, forward: turned to where its body faces; little of
	 * it while in the air) is added, it moves, then gravity pulls it and drag slows it: most on the ground, then in
	 * fluids (where gravity pulls less), least in the air.
	 */
	public void travel(Vec3 input) {
		boolean fluid = isInWater() || isInLava();
		// Fixed scales in this stub; Minecraft scales by the movement speed attribute and the
		// friction of the block below.
		moveRelative(onGround() ? 0.5 : fluid ? 0.15 : 0.1, input);
		move(MoverType.SELF, getDeltaMovement());
		Vec3 v = getDeltaMovement();
		double gravity = getGravity();
		if (fluid) setDeltaMovement(v.x * 0.8, (v.y - gravity / 4) * 0.8, v.z * 0.8);
		else if (onGround()) setDeltaMovement(v.x * 0.55, (v.y - gravity) * 0.98, v.z * 0.55);
		else setDeltaMovement(v.x * 0.91, gravity == 0.0 ? v.y * 0.91 : (v.y - gravity) * 0.98, v.z * 0.91);
	}

	/** The walk it wants (strafe, up, forward), turned to where its body faces and scaled, added to its motion. */
	protected void moveRelative(double scale, Vec3 input) {
		double yaw = Math.toRadians(getYRot()), sin = Math.sin(yaw), cos = Math.cos(yaw);
		if (input.lengthSqr() > 0) setDeltaMovement(getDeltaMovement().add((input.x * cos - input.z * sin) * scale,
				input.y * scale, (input.z * cos + input.x * sin) * scale));
	}

	/**
	 * On the server (whose level holds the blocks; it moves the players too, as their clients would): its AI step
	 * while alive; riding, its vehicle (which moved first) seats it; else a jump it wants (from the ground, or
	 * upward through a fluid), a rider's steering, its travel by what it wants to walk, and the bodies it overlaps
	 * pushed.
	 */
	protected void aiStep() {
		if (level().isClientSide()) return;
		if (!isDeadOrDying()) serverAiStep();
		if (isPassenger()) {
			setDeltaMovement(Vec3.ZERO);
			getVehicle().positionRider(this, Entity::setPos);
			resetFallDistance();
			return;
		}
		Vec3 v = getDeltaMovement();
		double mx = Math.abs(v.x) < 0.003 ? 0 : v.x, my = Math.abs(v.y) < 0.003 ? 0 : v.y, mz = Math.abs(v.z) < 0.003 ? 0 : v.z;
		if (mx != v.x || my != v.y || mz != v.z) setDeltaMovement(mx, my, mz);
		// No jump delay or sprint boost in this stub; Minecraft waits between jumps.
		if (jumping && (isInWater() || isInLava())) push(0, 0.04, 0);
		else if (jumping && onGround()) setDeltaMovement(getDeltaMovement().x, getAttributeValue(Attributes.JUMP_STRENGTH), getDeltaMovement().z);
		xxa *= 0.98f;
		zza *= 0.98f;
		Vec3 input = new Vec3(xxa, yya, zza);
		if (getControllingPassenger() instanceof Player rider && isAlive()) tickRidden(rider, input);
		travel(input);
		pushEntities();
	}

	/** What it thinks and wants this step (a mob's goals and controls). */
	protected void serverAiStep() {
	}

	@Override
	public double getGravity() {
		return isNoGravity() ? 0.0 : getAttributeValue(Attributes.GRAVITY);
	}

	@Override
	public boolean isPushable() {
		return isAlive() && !isSpectator();
	}

	/**
	 * A fall: the fall event (cancelled, nothing happens; its listeners may lower the damage multiplier), then
	 * damage for each block fallen beyond the safe fall distance.
	 */
	@Override
	public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
		LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, damageMultiplier));
		if (event.isCanceled()) return false;
		float damage = (float) Math.ceil((event.getDistance() - getAttributeValue(Attributes.SAFE_FALL_DISTANCE))
				* event.getDamageMultiplier() * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
		return damage > 0 && level() instanceof ServerLevel level && hurtServer(level, source, damage);
	}

	/** Below the world it is hurt each tick until it dies. */
	@Override
	protected void onBelowWorld() {
		if (level() instanceof ServerLevel level) hurtServer(level, damageSources().fellOutOfWorld(), 4.0f);
	}

	protected void tickRidden(Player rider, Vec3 input) {
	}

	protected void customServerAiStep(ServerLevel level) {
	}

	protected void doPush(Entity entity) {
		entity.push(this);
	}

	/** Each pushable body it overlaps is pushed (and pushes back). */
	protected void pushEntities() {
		for (Entity other : level().getEntities(this, getBoundingBox(), Entity::isPushable)) doPush(other);
	}

	/**
	 * What a landed melee hit does besides its damage: a knockback (where any) of the target the way this one faces,
	 * which slows this one, the weapon's hurt-enemy hook, and the target as the last mob it hurt.
	 */
	protected void meleeHitLanded(Entity target, ItemStack weapon, float knockback) {
		if (knockback > 0.0f && target instanceof LivingEntity living) {
			double yaw = Math.toRadians(getYRot());
			living.knockback(knockback * 0.5, Math.sin(yaw), -Math.cos(yaw));
			setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
		}
		if (target instanceof LivingEntity living) weapon.getItem().hurtEnemy(weapon, living, this);
		setLastHurtMob(target);
	}

	protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
		// Unchanged in this stub; Minecraft lowers the damage by armour and toughness unless the
		// source bypasses armour.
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
