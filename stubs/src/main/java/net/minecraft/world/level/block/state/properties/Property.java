// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.Property): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
	private final String name;

	protected Property(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The value a state holds before it is set. */
	public abstract T defaultValue();

	@Override
	public String toString() {
		return name;
	}
}
