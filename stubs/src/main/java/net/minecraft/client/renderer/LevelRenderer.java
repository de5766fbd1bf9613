// Stand-in for Minecraft (net.minecraft.client.renderer.LevelRenderer): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
	private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();

	public boolean hasRenderedAllSections() {
		return true;
	}

	public boolean isSectionCompiledAndVisible(BlockPos pos, int margin) {
		return true;
	}
}
