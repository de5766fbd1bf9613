// Stand-in for Minecraft (net.minecraft.nbt.LongArrayTag): only the members this mod calls.
package net.minecraft.nbt;

public record LongArrayTag(long[] value) implements Tag {
	@Override
	public LongArrayTag copy() {
		return new LongArrayTag(value.clone());
	}

	public long[] getAsArray() {
		return value;
	}
}
