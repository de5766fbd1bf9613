// Stand-in for Minecraft (net.minecraft.world.level.material.FluidState): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
	private final Fluid type;
	private final boolean source;

	public FluidState(Fluid type, boolean source) {
		this.type = type;
		this.source = source;
	}

	public Fluid getType() {
		return type;
	}

	public boolean isEmpty() {
		return type == Fluids.EMPTY;
	}

	public boolean isSource() {
		return source;
	}

	public boolean isSourceOfType(Fluid fluid) {
		return source && type == fluid;
	}

	public boolean is(Fluid fluid) {
		return type == fluid;
	}

	/** The game's water tag holds still and flowing water, its lava tag still and flowing lava. */
	public boolean is(TagKey<Fluid> tag) {
		if (tag.equals(FluidTags.WATER)) return type == Fluids.WATER || type == Fluids.FLOWING_WATER;
		return tag.equals(FluidTags.LAVA) && (type == Fluids.LAVA || type == Fluids.FLOWING_LAVA);
	}

	public int getAmount() {
		// Every fluid is full here, unlike the game, which sets amount and height by flow level
		// and by fluid above.
		return isEmpty() ? 0 : 8;
	}

	public float getHeight(BlockGetter level, BlockPos pos) {
		return isEmpty() ? 0.0f : 0.8888889f;
	}
}
