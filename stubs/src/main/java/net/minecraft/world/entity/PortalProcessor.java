// Stand-in for Minecraft (net.minecraft.world.entity.PortalProcessor): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Portal;

public class PortalProcessor {
	private final Portal portal;
	private final BlockPos entryPosition;

	public PortalProcessor(Portal portal, BlockPos entryPosition) {
		this.portal = portal;
		this.entryPosition = entryPosition;
	}
}
