// Stand-in for Minecraft (net.minecraft.world.item.component.CustomData): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
	public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);

	private final CompoundTag tag;

	private CustomData(CompoundTag tag) { this.tag = tag; }

	public static CustomData of(CompoundTag tag) { return new CustomData(tag); }

	/**
	 * Returns the held tag itself, not a copy as Minecraft does, so changes reach this CustomData.
	 */
	public CompoundTag copyTag() { return tag; }

	public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
		CustomData old = stack.get(type);
		CompoundTag tag = old == null ? new CompoundTag() : old.copyTag();
		updater.accept(tag);
		stack.set(type, of(tag));
	}

	@Override
	public boolean equals(Object o) { return o instanceof CustomData other && tag.equals(other.tag); }

	@Override
	public int hashCode() { return tag.hashCode(); }
}
