// Stand-in for Minecraft (net.minecraft.world.level.block.grower.TreeGrower): only the members this mod calls.
package net.minecraft.world.level.block.grower;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.levelgen.feature.Feature;

public class TreeGrower {
	private final String name;
	private final WeightedList<ResourceKey<Feature>> megaTrees;
	private final WeightedList<ResourceKey<Feature>> trees;
	private final WeightedList<ResourceKey<Feature>> flowers;
	private final ResourceKey<Feature> secondaryTree;

	public TreeGrower(String name, WeightedList<ResourceKey<Feature>> trees, WeightedList<ResourceKey<Feature>> megaTrees,
			WeightedList<ResourceKey<Feature>> flowers, ResourceKey<Feature> secondaryTree) {
		this.name = name;
		this.trees = trees;
		this.megaTrees = megaTrees;
		this.flowers = flowers;
		this.secondaryTree = secondaryTree;
	}
}
