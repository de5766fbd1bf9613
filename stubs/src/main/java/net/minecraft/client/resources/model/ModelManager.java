// Stand-in for Minecraft (net.minecraft.client.resources.model.ModelManager): only the members this mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;

public class ModelManager {
	private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

	public BlockStateModelSet getBlockStateModelSet() {
		return blockStateModelSet;
	}
}
