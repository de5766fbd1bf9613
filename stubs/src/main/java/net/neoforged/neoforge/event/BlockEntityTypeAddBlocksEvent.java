// Stand-in for NeoForge (net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
	public BlockEntityTypeAddBlocksEvent() {
	}

	/**
	 * Does nothing here; NeoForge adds the blocks to the type's valid blocks.
	 */
	public void modify(BlockEntityType<?> type, Block... blocks) {
	}
}
