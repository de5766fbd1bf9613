// Stand-in for Jade (snownee.jade.api.BlockAccessor): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block Jade is looking at. */
public interface BlockAccessor extends Accessor {
	Block getBlock();

	BlockEntity getBlockEntity();
}
