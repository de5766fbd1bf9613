// Stand-in for Minecraft (net.minecraft.world.level.material.Fluid): only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluid {
	private final FluidState defaultFluidState;

	public Fluid(boolean source) {
		this.defaultFluidState = new FluidState(this, source);
	}

	public FluidState defaultFluidState() {
		return defaultFluidState;
	}
}
