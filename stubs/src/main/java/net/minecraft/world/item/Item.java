// Stand-in for Minecraft (net.minecraft.world.item.Item): only the members this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.food.FoodProperties;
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

	public String getDescriptionId() {
		return properties.id == null ? "item.unregistered"
				: "item." + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
	}


	public ItemStack getDefaultInstance() { return new ItemStack(this); }

	public boolean canFitInsideContainerItems() { return true; }

	public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

	public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

	public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

	public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {}

	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingTicks) { return false; }

	public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {}

	public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

	public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

	public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {}

	public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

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

		public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
		public Properties stacksTo(int max) { this.maxStackSize = max; return this; }
		public Properties durability(int max) { this.maxDamage = max; this.maxStackSize = 1; return this; }
		public Properties rarity(Rarity rarity) { return this; }
		public Properties fireResistant() { return this; }
		public Properties food(FoodProperties food) { return this; }
		public Properties food(FoodProperties food, Consumable consumable) { return this; }
		public Properties repairable(Item item) { return this; }
		public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) { return this; }
		public Properties humanoidArmor(ArmorMaterial material, ArmorType type) { return this; }
		public Properties attributes(ItemAttributeModifiers modifiers) { return this; }
		public Properties spawnEgg(EntityType<?> type) { return component(net.minecraft.core.component.DataComponents.ENTITY_DATA, type); }
		public Properties useBlockDescriptionPrefix() { return this; }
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

		static TooltipContext of(Level level) { return EMPTY; }
	}
}
