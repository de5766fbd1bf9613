// Stand-in for Minecraft (net.minecraft.nbt.ByteArrayTag): only the members this mod calls.
package net.minecraft.nbt;

public record ByteArrayTag(byte[] value) implements Tag {
	@Override
	public ByteArrayTag copy() {
		return new ByteArrayTag(value.clone());
	}

	public byte[] getAsArray() {
		return value;
	}
}
