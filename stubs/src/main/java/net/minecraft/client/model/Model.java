// Stand-in for Minecraft (net.minecraft.client.model.Model): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
	protected final ModelPart root;

	protected Model(ModelPart root) {
		this.root = root;
	}

	/**
	 * Always empty, unlike Minecraft.
	 */
	public final java.util.List<ModelPart> allParts() { return java.util.List.of(); }
	public final ModelPart root() {
		return root;
	}
}
