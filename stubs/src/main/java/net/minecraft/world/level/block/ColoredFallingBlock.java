// Stand-in for Minecraft (net.minecraft.world.level.block.ColoredFallingBlock): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ColoredFallingBlock extends FallingBlock {
	private final ColorRGBA dustColor;

	public ColoredFallingBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
		super(properties);
		this.dustColor = dustColor;
	}
}
