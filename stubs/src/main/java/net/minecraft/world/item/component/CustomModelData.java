// Stand-in for Minecraft (net.minecraft.world.item.component.CustomModelData): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
	private static <T> T at(List<T> list, int index) { return index >= 0 && index < list.size() ? list.get(index) : null; }

	public Float getFloat(int index) { return at(floats, index); }
	public Boolean getBoolean(int index) { return at(flags, index); }
	public String getString(int index) { return at(strings, index); }
	public Integer getColor(int index) { return at(colors, index); }
}
