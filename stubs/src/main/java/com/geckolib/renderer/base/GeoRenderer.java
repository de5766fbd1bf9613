// Stand-in for GeckoLib (com.geckolib.renderer.base.GeoRenderer): only the members this mod calls.
package com.geckolib.renderer.base;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * A GeckoLib renderer of animatables of type T (with a related object O) into render states R.
 */
public interface GeoRenderer<T, O, R> {
	Identifier getTextureLocation(R renderState);

	/** Submits the posed model with the render type. */
	default void submitRenderTasks(RenderPassInfo<?> renderPassInfo, OrderedSubmitNodeCollector collector, RenderType renderType) {
	}

	/** Last changes to the bones before they are drawn. */
	default void adjustModelBonesForRender(RenderPassInfo<?> renderPassInfo, BoneSnapshots snapshots) {
	}
}
