// Stand-in for Minecraft (net.minecraft.world.level.block.WeatheringCopperBlocks): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

/** A copper block in its four weathering stages, waxed. */
public final class WeatheringCopperBlocks {
	private final Stages waxed;

	public WeatheringCopperBlocks(Supplier<Block> factory) {
		this.waxed = new Stages(factory.get(), factory.get(), factory.get(), factory.get());
	}

	public Stages waxed() {
		return waxed;
	}

	public record Stages(Block unaffected, Block exposed, Block weathered, Block oxidized) {
	}
}
