// Stand-in for Minecraft (net.minecraft.nbt.NbtUtils): only the members this mod calls.
package net.minecraft.nbt;

import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
	private NbtUtils() {
	}

	public static CompoundTag writeBlockState(BlockState state) {
		// Always an empty compound in this stub, unlike Minecraft, which writes the state's name
		// and properties.
		return new CompoundTag();
	}
}
