// Stand-in for Minecraft (net.minecraft.world.item.Items): only the members this mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.Blocks;

/**
 * Items are plain objects, most with bare properties, unlike Minecraft, which gives them more:
 * none of the foods here, such as APPLE or BREAD, carries food. Only the swords, block items, dyes
 * and the spawn egg get anything beyond default properties.
 */
public class Items {
	public static final Item AIR = new Item(new Item.Properties());
	public static final Item APPLE = new Item(new Item.Properties());
	public static final Item ARROW = new Item(new Item.Properties());
	public static final Item BAKED_POTATO = new Item(new Item.Properties());
	public static final Item BEEF = new Item(new Item.Properties());
	public static final Item BLAZE_POWDER = new Item(new Item.Properties());
	public static final Item BLAZE_ROD = new Item(new Item.Properties());
	public static final Item BONE_MEAL = new Item(new Item.Properties());
	public static final Item BOOK = new Item(new Item.Properties());
	/**
	 * BOW and CROSSBOW are plain Items here, not Minecraft's BowItem and CrossbowItem, so an
	 * instanceof ProjectileWeaponItem check is false for them.
	 */
	public static final Item BOW = new Item(new Item.Properties());
	public static final Item BOWL = new Item(new Item.Properties());
	public static final Item BREAD = new Item(new Item.Properties());
	public static final Item BUCKET = new Item(new Item.Properties());
	public static final Item BUNDLE = new Item(new Item.Properties());
	public static final Item CHAINMAIL_CHESTPLATE = new Item(new Item.Properties());
	public static final Item CHAINMAIL_LEGGINGS = new Item(new Item.Properties());
	public static final Item CHICKEN = new Item(new Item.Properties());
	public static final Item CHORUS_FRUIT = new Item(new Item.Properties());
	public static final Item COAL = new Item(new Item.Properties());
	public static final Item COD = new Item(new Item.Properties());
	public static final Item COMPASS = new Item(new Item.Properties());
	public static final Item COOKED_BEEF = new Item(new Item.Properties());
	public static final Item COOKED_CHICKEN = new Item(new Item.Properties());
	public static final Item COOKED_COD = new Item(new Item.Properties());
	public static final Item COOKED_MUTTON = new Item(new Item.Properties());
	public static final Item COOKED_PORKCHOP = new Item(new Item.Properties());
	public static final Item COOKED_RABBIT = new Item(new Item.Properties());
	public static final Item COOKED_SALMON = new Item(new Item.Properties());
	public static final Item COW_SPAWN_EGG = new SpawnEggItem(new Item.Properties().spawnEgg(EntityTypes.COW));
	public static final Item CROSSBOW = new Item(new Item.Properties());
	public static final Item DIAMOND = new Item(new Item.Properties());
	public static final Item DIAMOND_AXE = new Item(new Item.Properties());
	public static final Item DIAMOND_BOOTS = new Item(new Item.Properties());
	public static final Item DIAMOND_CHESTPLATE = new Item(new Item.Properties());
	public static final Item DIAMOND_HELMET = new Item(new Item.Properties());
	public static final Item DIAMOND_LEGGINGS = new Item(new Item.Properties());
	public static final Item DIAMOND_SWORD = new Item(new Item.Properties().sword(ToolMaterial.DIAMOND, 3.0f, -2.4f));
	public static final Item DIRT = new BlockItem(Blocks.DIRT, new Item.Properties());
	public static final Item DRIED_KELP = new Item(new Item.Properties());
	public static final Item ECHO_SHARD = new Item(new Item.Properties());
	public static final Item EGG = new Item(new Item.Properties());
	public static final Item EMERALD = new Item(new Item.Properties());
	public static final Item ENCHANTED_GOLDEN_APPLE = new Item(new Item.Properties());
	public static final Item ENDER_EYE = new Item(new Item.Properties());
	public static final Item FEATHER = new Item(new Item.Properties());
	public static final Item FERMENTED_SPIDER_EYE = new Item(new Item.Properties());
	/**
	 * FILLED_MAP is a plain Item here, not a MapItem as in Minecraft, though MapItem.create in
	 * these stubs returns stacks of it.
	 */
	public static final Item FILLED_MAP = new Item(new Item.Properties());
	public static final Item FLOWER_POT = new BlockItem(Blocks.FLOWER_POT, new Item.Properties());
	public static final Item GLASS_BOTTLE = new Item(new Item.Properties());
	public static final Item GLOWSTONE_DUST = new Item(new Item.Properties());
	public static final Item GOAT_HORN = new Item(new Item.Properties());
	public static final Item GOLDEN_APPLE = new Item(new Item.Properties());
	public static final Item GOLDEN_AXE = new Item(new Item.Properties());
	public static final Item GOLDEN_SWORD = new Item(new Item.Properties().sword(ToolMaterial.GOLD, 3.0f, -2.4f));
	public static final Item GOLD_BLOCK = new BlockItem(Blocks.GOLD_BLOCK, new Item.Properties());
	public static final Item GOLD_INGOT = new Item(new Item.Properties());
	public static final Item GOLD_NUGGET = new Item(new Item.Properties());
	public static final Item GUNPOWDER = new Item(new Item.Properties());
	public static final Item HONEY_BOTTLE = new Item(new Item.Properties());
	public static final Item IRON_AXE = new Item(new Item.Properties());
	public static final Item IRON_BOOTS = new Item(new Item.Properties());
	public static final Item IRON_CHESTPLATE = new Item(new Item.Properties());
	public static final Item IRON_HELMET = new Item(new Item.Properties());
	public static final Item IRON_INGOT = new Item(new Item.Properties());
	public static final Item IRON_LEGGINGS = new Item(new Item.Properties());
	public static final Item IRON_PICKAXE = new Item(new Item.Properties());
	public static final Item IRON_SPEAR = new Item(new Item.Properties());
	public static final Item IRON_SWORD = new Item(new Item.Properties().sword(ToolMaterial.IRON, 3.0f, -2.4f));
	public static final Item KELP = new BlockItem(Blocks.KELP, new Item.Properties());
	public static final Item LEATHER = new Item(new Item.Properties());
	public static final Item LEATHER_BOOTS = new Item(new Item.Properties());
	public static final Item LEATHER_CHESTPLATE = new Item(new Item.Properties());
	public static final Item LEATHER_HELMET = new Item(new Item.Properties());
	public static final Item LINGERING_POTION = new Item(new Item.Properties());
	public static final Item MACE = new Item(new Item.Properties());
	public static final Item MAP = new Item(new Item.Properties());
	public static final Item MUTTON = new Item(new Item.Properties());
	public static final Item NETHERITE_AXE = new Item(new Item.Properties());
	public static final Item NETHERITE_SCRAP = new Item(new Item.Properties());
	public static final Item NETHERITE_SWORD = new Item(new Item.Properties().sword(ToolMaterial.NETHERITE, 3.0f, -2.4f));
	public static final Item NETHER_STAR = new Item(new Item.Properties());
	public static final Item PAPER = new Item(new Item.Properties());
	public static final Item PINK_PETALS = new BlockItem(Blocks.PINK_PETALS, new Item.Properties());
	public static final Item PORKCHOP = new Item(new Item.Properties());
	public static final Item POTATO = new Item(new Item.Properties());
	/**
	 * POTION, SPLASH_POTION and LINGERING_POTION are plain Items here rather than Minecraft's
	 * potion item classes, so they get no potion behaviour from their class.
	 */
	public static final Item POTION = new Item(new Item.Properties());
	public static final Item PUFFERFISH = new Item(new Item.Properties());
	public static final Item PUMPKIN_SEEDS = new Item(new Item.Properties());
	public static final Item RABBIT = new Item(new Item.Properties());
	public static final Item REDSTONE = new Item(new Item.Properties());
	public static final Item RESIN_CLUMP = new Item(new Item.Properties());
	public static final Item SALMON = new Item(new Item.Properties());
	public static final Item SHEARS = new Item(new Item.Properties());
	public static final Item SHULKER_BOX = new Item(new Item.Properties());
	public static final Item SLIME_BALL = new Item(new Item.Properties());
	public static final Item SNOWBALL = new Item(new Item.Properties());
	public static final Item SPLASH_POTION = new Item(new Item.Properties());
	public static final Item STICK = new Item(new Item.Properties());
	public static final Item STONE_SWORD = new Item(new Item.Properties().sword(ToolMaterial.STONE, 3.0f, -2.4f));
	public static final Item STRING = new Item(new Item.Properties());
	public static final Item TORCH = new Item(new Item.Properties());
	public static final Item TRIDENT = new Item(new Item.Properties());
	public static final Item TROPICAL_FISH = new Item(new Item.Properties());
	public static final Item WATER_BUCKET = new Item(new Item.Properties());
	public static final Item WHEAT = new Item(new Item.Properties());
	public static final Item WOODEN_SWORD = new Item(new Item.Properties().sword(ToolMaterial.WOOD, 3.0f, -2.4f));
	public static final Item WRITABLE_BOOK = new Item(new Item.Properties());
	public static final ByColor DYE = new ByColor();

	/** One dye item per colour, carrying its colour. */
	public static final class ByColor {
		private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

		ByColor() {
			for (DyeColor c : DyeColor.values()) items.put(c, new DyeItem(new Item.Properties().component(DataComponents.DYE, c)));
		}

		public Item pick(DyeColor color) { return items.get(color); }
	}
}
