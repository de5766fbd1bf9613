// Stand-in for GeckoLib (com.geckolib.renderer.base.PerBoneRender): only the members this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.GeoBone;
import net.minecraft.client.renderer.SubmitNodeCollector;

/** Extra drawing done at one bone, with the pose stack at that bone. */
@FunctionalInterface
public interface PerBoneRender {
	void submitRenderTask(RenderPassInfo<?> renderPassInfo, GeoBone bone, SubmitNodeCollector collector);
}
