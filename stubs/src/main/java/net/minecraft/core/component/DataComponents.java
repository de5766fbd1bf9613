// Stand-in for Minecraft (net.minecraft.core.component.DataComponents): only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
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

/**
 * The game's item data kinds, each registered under its id; those with a codec are saved with a stack (the
 * others are not kept by the stand-in's saving).
 */
public final class DataComponents {
	public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", ItemAttributeModifiers.CODEC);
	/**
	 * Minecraft gives this type, and every other type given a null codec here, a persistent codec,
	 * so it is saved with a stack there but not here.
	 */
	public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns", null);
	public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", null);
	public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", null);
	public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
	public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", CustomModelData.CODEC);
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
	public static final DataComponentType<DyeColor> DYE = register("dye", null);
	public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
	public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
	public static final DataComponentType<Object> ENTITY_DATA = register("entity_data", null);
	public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", Equippable.CODEC);
	public static final DataComponentType<FoodProperties> FOOD = register("food", null);
	public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", Identifier.CODEC);
	public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
	public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore.CODEC);
	public static final DataComponentType<MapDecorations> MAP_DECORATIONS = register("map_decorations", null);
	public static final DataComponentType<MapId> MAP_ID = register("map_id", MapId.CODEC);
	public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", null);
	public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", null);
	public static final DataComponentType<Holder<TrimMaterial>> PROVIDES_TRIM_MATERIAL = register("provides_trim_material", null);
	public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
	public static final DataComponentType<Object> TOOL = register("tool", null);
	public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display", null);
	public static final DataComponentType<ArmorTrim> TRIM = register("trim", ArmorTrim.CODEC);
	public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", null);
	public static final DataComponentType<Object> WEAPON = register("weapon", null);
	public static final DataComponentType<Holder<WolfVariant>> WOLF_VARIANT = register("wolf_variant", null);

	private DataComponents() {
	}

	/**
	 * Every type gets a null stream codec here, while Minecraft's builder derives one from the
	 * codec where none is given, so each of its types can be sent over the network.
	 */
	private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
				new DataComponentType<>(codec, null));
	}
}
