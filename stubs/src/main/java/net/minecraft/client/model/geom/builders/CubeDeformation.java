// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.CubeDeformation): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
	final float grow;

	public CubeDeformation(float grow) {
		this.grow = grow;
	}
}
