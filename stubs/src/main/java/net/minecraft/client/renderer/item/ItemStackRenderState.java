// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemStackRenderState): only the members this mod calls.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.joml.Vector3fc;

public class ItemStackRenderState {
	private final List<Object> modelIdentity = new ArrayList<>();

	public void appendModelIdentityElement(Object element) {
		modelIdentity.add(element);
	}

	public void visitExtents(Consumer<Vector3fc> output) {
	}

	public void clear() {
		modelIdentity.clear();
	}
}
