// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** The outline of the block the player looks at, about to be drawn. */
public class ExtractBlockOutlineRenderStateEvent extends Event implements ICancellableEvent {
	private final BlockState blockState;

	public ExtractBlockOutlineRenderStateEvent(BlockState blockState) {
		this.blockState = blockState;
	}

	public BlockState getBlockState() {
		return blockState;
	}
}
