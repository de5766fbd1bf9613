// Stand-in for Minecraft (net.minecraft.client.renderer.special.NoDataSpecialModelRenderer): only the members this mod calls.
package net.minecraft.client.renderer.special;

public interface NoDataSpecialModelRenderer {
	public interface Unbaked {
	}
}
