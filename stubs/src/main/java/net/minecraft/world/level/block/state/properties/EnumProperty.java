// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.EnumProperty): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final Class<T> type;

	private EnumProperty(String name, Class<T> type) {
		super(name);
		this.type = type;
	}

	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
		return new EnumProperty<>(name, type);
	}

	@Override
	public T defaultValue() {
		return type.getEnumConstants()[0];
	}
}
