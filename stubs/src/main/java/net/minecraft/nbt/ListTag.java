// Stand-in for Minecraft (net.minecraft.nbt.ListTag): only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags. */
public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();

	public ListTag() {
	}

	@Override
	public Tag get(int i) {
		return list.get(i);
	}

	@Override
	public Tag set(int i, Tag t) {
		return list.set(i, t);
	}

	@Override
	public void add(int i, Tag t) {
		list.add(i, t);
	}

	@Override
	public Tag remove(int i) {
		return list.remove(i);
	}

	@Override
	public int size() {
		return list.size();
	}

	public Optional<CompoundTag> getCompound(int i) {
		return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
	}

	public CompoundTag getCompoundOrEmpty(int i) {
		return getCompound(i).orElseGet(CompoundTag::new);
	}

	public Optional<String> getString(int i) {
		return i >= 0 && i < size() ? get(i).asString() : Optional.empty();
	}

	public String getStringOr(int i, String fallback) {
		return getString(i).orElse(fallback);
	}

	public int getIntOr(int i, int fallback) {
		return i >= 0 && i < size() ? get(i).asNumber().map(Number::intValue).orElse(fallback) : fallback;
	}

	@Override
	public ListTag copy() {
		ListTag copy = new ListTag();
		for (Tag t : list) copy.add(t.copy());
		return copy;
	}
}
