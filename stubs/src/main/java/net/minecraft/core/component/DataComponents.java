// Stand-in for Minecraft (net.minecraft.core.component.DataComponents): only the members this mod calls.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The game's item data kinds. */
public final class DataComponents {
	public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>(null, null);
	public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = new DataComponentType<>(null, null);
	public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>(null, null);
	public static final DataComponentType<Consumable> CONSUMABLE = new DataComponentType<>(null, null);
	public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>(null, null);
	public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>(null, null);
	public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>(null, null);
	public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>(null, null);
	public static final DataComponentType<DyeColor> DYE = new DataComponentType<>(null, null);
	public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>(null, null);
	public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>(null, null);
	public static final DataComponentType<Object> ENTITY_DATA = new DataComponentType<>(null, null);
	public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>(null, null);
	public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>(null, null);
	public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>(null, null);
	public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>(null, null);
	public static final DataComponentType<ItemLore> LORE = new DataComponentType<>(null, null);
	public static final DataComponentType<MapDecorations> MAP_DECORATIONS = new DataComponentType<>(null, null);
	public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>(null, null);
	public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>(null, null);
	public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>(null, null);
	public static final DataComponentType<Holder<TrimMaterial>> PROVIDES_TRIM_MATERIAL = new DataComponentType<>(null, null);
	public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>(null, null);
	public static final DataComponentType<Object> TOOL = new DataComponentType<>(null, null);
	public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = new DataComponentType<>(null, null);
	public static final DataComponentType<ArmorTrim> TRIM = new DataComponentType<>(null, null);
	public static final DataComponentType<Unit> UNBREAKABLE = new DataComponentType<>(null, null);
	public static final DataComponentType<Object> WEAPON = new DataComponentType<>(null, null);
	public static final DataComponentType<Holder<WolfVariant>> WOLF_VARIANT = new DataComponentType<>(null, null);

	private DataComponents() {
	}
}
