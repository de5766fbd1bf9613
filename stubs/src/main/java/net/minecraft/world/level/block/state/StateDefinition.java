// Stand-in for Minecraft (net.minecraft.world.level.block.state.StateDefinition): only the members this mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
	public static class Builder<T, U> {
	}
}
