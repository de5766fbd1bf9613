// Stand-in for Minecraft (net.minecraft.world.level.block.NetherPortalBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NetherPortalBlock extends Block implements Portal {

	public NetherPortalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}
}
