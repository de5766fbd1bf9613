// Stand-in for Minecraft (net.minecraft.nbt.NbtOps): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	protected NbtOps() {
	}
}
