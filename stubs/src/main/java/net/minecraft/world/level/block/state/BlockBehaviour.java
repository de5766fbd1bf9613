// Stand-in for Minecraft (net.minecraft.world.level.block.state.BlockBehaviour): only the members this mod calls.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
	public static class BlockStateBase {
	}
	public static class Properties {
	}
}
