// Stand-in for Minecraft (net.minecraft.nbt.IntArrayTag): only the members this mod calls.
package net.minecraft.nbt;

public record IntArrayTag(int[] value) implements Tag {
	@Override
	public IntArrayTag copy() {
		return new IntArrayTag(value.clone());
	}

	public int[] getAsArray() {
		return value;
	}
}
