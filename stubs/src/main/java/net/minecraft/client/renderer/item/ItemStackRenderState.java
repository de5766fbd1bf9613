// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemStackRenderState): only the members this mod calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3fc;

/**
 * The submit and visitExtents methods do nothing here, while Minecraft's state draws and measures
 * its item layers.
 */
public class ItemStackRenderState {
	private final List<Object> modelIdentity = new ArrayList<>();
	ItemDisplayContext displayContext;

	public void appendModelIdentityElement(Object element) {
		modelIdentity.add(element);
	}

	public void visitExtents(Consumer<Vector3fc> output) {
	}

	public void clear() {
		modelIdentity.clear();
	}

	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
	}
}
