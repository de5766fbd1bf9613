// Stand-in for Minecraft (net.minecraft.client.renderer.special.NoDataSpecialModelRenderer): only the members this mod calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;

public interface NoDataSpecialModelRenderer extends SpecialModelRenderer<Void> {
	void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, boolean hasFoil, int outlineColor);

	interface Unbaked extends SpecialModelRenderer.Unbaked<Void> {
	}
}
