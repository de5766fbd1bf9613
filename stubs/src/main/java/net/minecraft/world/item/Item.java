// Stand-in for Minecraft (net.minecraft.world.item.Item): only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public class Item implements ItemLike {
	public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
	public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
	/** The item of each block that has one, set by its BlockItem. */
	public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

	private final Properties properties;

	public Item(Properties properties) { this.properties = properties; }

	@Override public Item asItem() { return this; }

	public DataComponentMap components() { return new DataComponentMap(new HashMap<>(properties.components)); }

	int getDefaultMaxStackSize() { return properties.maxStackSize; }

	int getDefaultMaxDamage() { return properties.maxDamage; }

	boolean isValidRepairItem(ItemStack repairItem) { return properties.repairWith.test(repairItem); }

	/** "item.<namespace>.<path>" of its id (the one its properties were given, else its registry id). */
	public String getDescriptionId() {
		// Always with the item prefix, and never failing without an id; in Minecraft an item whose
		// properties lack an id cannot be made, and one using the block prefix gets a block key.
		Identifier id = properties.id != null ? properties.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
		return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
	}


	public ItemStack getDefaultInstance() { return new ItemStack(this); }

	public boolean canFitInsideContainerItems() { return true; }

	public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

	/**
	 * A consumable starts being used (food only by a player who may eat); an equippable is put on its slot, what
	 * was worn there going to the hand; anything else passes.
	 */
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (stack.has(DataComponents.CONSUMABLE)) {
			FoodProperties food = stack.get(DataComponents.FOOD);
			if (food != null && !food.canAlwaysEat() && !player.getAbilities().invulnerable
					&& player.getFoodData().getFoodLevel() >= 20) return InteractionResult.FAIL;
			player.startUsingItem(hand);
			return InteractionResult.CONSUME;
		}
		Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
		if (equippable == null || !stack.canEquip(equippable.slot(), player)) return InteractionResult.PASS;
		ItemStack worn = player.getItemBySlot(equippable.slot());
		if (ItemStack.isSameItemSameComponents(stack, worn)) return InteractionResult.FAIL;
		player.setItemSlot(equippable.slot(), stack.split(1));
		if (stack.isEmpty()) player.setItemInHand(hand, worn);
		else if (!worn.isEmpty()) player.getInventory().add(worn);
		return InteractionResult.SUCCESS;
	}

	public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/** A consumable is eaten: a player's food, its status effects (each by its chance), and one of the stack used up. */
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		Consumable consumable = stack.get(DataComponents.CONSUMABLE);
		if (consumable == null) return stack;
		FoodProperties food = stack.get(DataComponents.FOOD);
		if (food != null && entity instanceof Player player) {
			FoodData data = player.getFoodData();
			data.setFoodLevel(Math.min(20, data.getFoodLevel() + food.nutrition()));
			data.setSaturation(Math.min(data.getFoodLevel(), data.getSaturationLevel() + food.saturation()));
		}
		for (ConsumeEffect effect : consumable.onConsumeEffects())
			if (effect instanceof ApplyStatusEffectsConsumeEffect statuses && entity.getRandom().nextFloat() < statuses.probability())
				for (MobEffectInstance e : statuses.effects()) entity.addEffect(new MobEffectInstance(e));
		stack.consume(1, entity);
		return stack;
	}

	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {}

	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingTicks) { return false; }

	public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {}

	/** A consumable's time to consume, in ticks; else none. */
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		Consumable consumable = stack.get(DataComponents.CONSUMABLE);
		return consumable == null ? 0 : (int) (consumable.consumeSeconds() * 20.0f);
	}

	/**
	 * Always none; Minecraft's gives a consumable's own animation, eating for food.
	 */
	public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

	public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {}

	public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

	/**
	 * Always false; Minecraft's glints when the stack is enchanted.
	 */
	public boolean isFoil(ItemStack stack) { return false; }

	public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}

	public boolean canEquip(ItemStack stack, EquipmentSlot slot, LivingEntity entity) { return true; }

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> lines, TooltipFlag flag) {}

	public static class Properties {
		private final Map<DataComponentType<?>, Object> components = new HashMap<>();
		private ResourceKey<Item> id;
		private int maxStackSize = 64;
		private int maxDamage;
		private Predicate<ItemStack> repairWith = stack -> false;

		public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
		public Properties stacksTo(int max) { this.maxStackSize = max; return this; }
		public Properties durability(int max) { this.maxDamage = max; this.maxStackSize = 1; return this; }
		/**
		 * Rarity and fire resistance are ignored here; Minecraft's sets them as components of the
		 * item.
		 */
		public Properties rarity(Rarity rarity) { return this; }
		public Properties fireResistant() { return this; }
		public Properties food(FoodProperties food) { return food(food, Consumables.defaultFood().build()); }
		public Properties food(FoodProperties food, Consumable consumable) {
			return component(DataComponents.FOOD, food).component(DataComponents.CONSUMABLE, consumable);
		}
		public Properties repairable(Item item) { this.repairWith = stack -> stack.is(item); return this; }
		private Properties repairable(TagKey<Item> tag) { this.repairWith = stack -> tag != null && stack.is(tag); return this; }

		/** A weapon and tool of the material: its durability and repair items, the damage and speed in the main hand. */
		public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
			durability(material.durability()).repairable(material.repairItems());
			// The tool and weapon components are bare units here; Minecraft's gives a sword mining
			// rules and a weapon with wear per hit.
			return component(DataComponents.WEAPON, Unit.INSTANCE).component(DataComponents.TOOL, Unit.INSTANCE)
					.attributes(ItemAttributeModifiers.builder()
							.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
									attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
							.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
									attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
							.build());
		}

		/**
		 * A piece worn on the type's slot, with the material's durability for that type and repair items, and its
		 * defense, toughness and knockback resistance on that slot.
		 */
		public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
			durability(type.getDurability(material.durability())).repairable(material.repairIngredient());
			EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
			Identifier modifierId = Identifier.withDefaultNamespace("armor." + type.name().toLowerCase(java.util.Locale.ROOT));
			ItemAttributeModifiers.Builder modifiers = ItemAttributeModifiers.builder()
					.add(Attributes.ARMOR, new AttributeModifier(modifierId, material.defense().getOrDefault(type, 0),
							AttributeModifier.Operation.ADD_VALUE), group)
					.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(modifierId, material.toughness(),
							AttributeModifier.Operation.ADD_VALUE), group);
			if (material.knockbackResistance() > 0.0f) modifiers.add(Attributes.KNOCKBACK_RESISTANCE,
					new AttributeModifier(modifierId, material.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
			return attributes(modifiers.build()).component(DataComponents.EQUIPPABLE, Equippable.builder(type.getSlot())
					.setEquipSound(material.equipSound()).setAsset(material.assetId()).build());
		}
		public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }
		public Properties spawnEgg(EntityType<?> type) { return component(DataComponents.ENTITY_DATA, type); }
		/**
		 * The block prefix is ignored here, so descriptions keep the item prefix; Minecraft's
		 * switches to the block key.
		 */
		public Properties useBlockDescriptionPrefix() { return this; }
		/**
		 * The given description id is ignored here; Minecraft's uses it in place of the one made
		 * from the item id.
		 */
		public Properties overrideDescription(String id) { return this; }
		public Properties signText() { return this; }
		public Properties cookingFuel(ContextIntProvider burnTime) { return this; }
		public Properties compostable(ContextIntProvider chance) { return this; }
		public <T> Properties component(DataComponentType<T> type, T value) {
			components.put(type, value);
			return this;
		}
	}

	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {};

		/**
		 * The level is ignored and the context is always the empty one; Minecraft's gives access
		 * to the level's registries.
		 */
		static TooltipContext of(Level level) { return EMPTY; }
	}
}
