// Stand-in for Minecraft (net.minecraft.world.level.block.piston.PistonStructureResolver): only the members this mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class PistonStructureResolver {
	private final Direction pushDirection;
	private final List<BlockPos> toPush = new ArrayList<>();
	private final List<BlockPos> toDestroy = new ArrayList<>();

	public PistonStructureResolver(Direction pushDirection) {
		this.pushDirection = pushDirection;
	}

	/**
	 * Always true, with both lists left empty, unlike Minecraft, which gathers the blocks and
	 * fails on an immovable one or past its push limit.
	 */
	public boolean resolve() {
		return true;
	}

	public List<BlockPos> getToPush() {
		return toPush;
	}

	public List<BlockPos> getToDestroy() {
		return toDestroy;
	}

	public Direction getPushDirection() {
		return pushDirection;
	}
}
