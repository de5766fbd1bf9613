// Stand-in for Minecraft (net.minecraft.world.item.component.CustomModelData): only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
	public static final Codec<CustomModelData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.FLOAT.listOf().optionalFieldOf("floats", List.of()).forGetter(CustomModelData::floats),
			Codec.BOOL.listOf().optionalFieldOf("flags", List.of()).forGetter(CustomModelData::flags),
			Codec.STRING.listOf().optionalFieldOf("strings", List.of()).forGetter(CustomModelData::strings),
			Codec.INT.listOf().optionalFieldOf("colors", List.of()).forGetter(CustomModelData::colors)).apply(i, CustomModelData::new));

	private static <T> T at(List<T> list, int index) { return index >= 0 && index < list.size() ? list.get(index) : null; }

	public Float getFloat(int index) { return at(floats, index); }
	public Boolean getBoolean(int index) { return at(flags, index); }
	public String getString(int index) { return at(strings, index); }
	public Integer getColor(int index) { return at(colors, index); }
}
