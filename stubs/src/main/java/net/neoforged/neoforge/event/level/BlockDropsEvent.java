// Stand-in for NeoForge (net.neoforged.neoforge.event.level.BlockDropsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The drops and experience of a block broken in a server level. */
public class BlockDropsEvent extends BlockEvent {
	private final Entity breaker;
	private final ItemStack tool;
	private int droppedExperience;

	public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, Entity breaker, ItemStack tool,
			int droppedExperience) {
		super(level, pos, state);
		this.breaker = breaker;
		this.tool = tool;
		this.droppedExperience = droppedExperience;
	}

	public Entity getBreaker() {
		return breaker;
	}

	public ItemStack getTool() {
		return tool;
	}

	public int getDroppedExperience() {
		return droppedExperience;
	}

	public void setDroppedExperience(int droppedExperience) {
		this.droppedExperience = droppedExperience;
	}
}
