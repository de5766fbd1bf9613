// Stand-in for Minecraft (net.minecraft.tags.BlockTags): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
	public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
	public static final TagKey<Block> CAMPFIRES = create("campfires");
	public static final TagKey<Block> CANDLES = create("candles");
	public static final TagKey<Block> CROPS = create("crops");
	public static final TagKey<Block> DIRT = create("dirt");
	public static final TagKey<Block> FIRE = create("fire");
	public static final TagKey<Block> FLOWERS = create("flowers");
	public static final TagKey<Block> FLOWER_POTS = create("flower_pots");
	public static final TagKey<Block> ICE = create("ice");
	public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
	public static final TagKey<Block> LEAVES = create("leaves");
	public static final TagKey<Block> LOGS = create("logs");
	public static final TagKey<Block> PLANKS = create("planks");
	public static final TagKey<Block> RAILS = create("rails");
	public static final TagKey<Block> REPLACEABLE = create("replaceable");
	public static final TagKey<Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
	public static final TagKey<Block> SAND = create("sand");
	public static final TagKey<Block> SAPLINGS = create("saplings");
	public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
	public static final TagKey<Block> SNOW = create("snow");
	public static final TagKey<Block> SOUL_SPEED_BLOCKS = create("soul_speed_blocks");
	public static final TagKey<Block> STONE_BRICKS = create("stone_bricks");
	public static final TagKey<Block> SUBSTRATE_OVERWORLD = create("substrate_overworld");
	public static final TagKey<Block> TERRACOTTA = create("terracotta");
	public static final TagKey<Block> WITHER_IMMUNE = create("wither_immune");
	public static final TagKey<Block> WOODEN_FENCES = create("wooden_fences");
	public static final TagKey<Block> WOOL = create("wool");

	private BlockTags() {
	}

	private static TagKey<Block> create(String name) {
		return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
	}
}
