// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemStackRenderState): only the members this mod calls.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

public class ItemStackRenderState {
	private final List<Object> modelIdentity = new ArrayList<>();

	public void appendModelIdentityElement(Object element) {
		modelIdentity.add(element);
	}

	public void clear() {
		modelIdentity.clear();
	}
}
