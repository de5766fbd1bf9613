// Stand-in for Minecraft (net.minecraft.client.renderer.block.dispatch.BlockStateModel): only the members this mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.MaterialInfo;
import net.minecraft.util.RandomSource;

public class BlockStateModel {
	private MaterialInfo particleMaterial = new MaterialInfo(null, -1);

	public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
	}

	public MaterialInfo particleMaterial() {
		return particleMaterial;
	}
}
