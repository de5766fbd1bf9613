// Stand-in for Minecraft (net.minecraft.client.renderer.rendertype.RenderType): only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/**
 * Here blending and outline are always false and topology is always quads, while Minecraft takes
 * them from the setup.
 */
public class RenderType {
	private final String name;
	private final RenderSetup setup;
	private boolean hasBlending;
	private boolean outline;

	protected RenderType(String name, RenderSetup setup) {
		this.name = name;
		this.setup = setup;
	}

	public static RenderType create(String name, RenderSetup setup) {
		return new RenderType(name, setup);
	}

	public boolean hasBlending() {
		return hasBlending;
	}

	public boolean isOutline() {
		return outline;
	}

	public PrimitiveTopology primitiveTopology() {
		return PrimitiveTopology.QUADS;
	}

	@Override
	public String toString() {
		return name;
	}
}
