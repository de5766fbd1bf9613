// Stand-in for Minecraft (net.minecraft.world.level.material.FluidState): only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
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

	public boolean is(TagKey<Fluid> tag) {
		return false;
	}

	public int getAmount() {
		return isEmpty() ? 0 : 8;
	}

	public float getHeight(BlockGetter level, BlockPos pos) {
		return isEmpty() ? 0.0f : 0.8888889f;
	}
}
