// Stand-in for Minecraft (net.minecraft.world.level.block.state.StateDefinition): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
	private final O owner;
	private final List<Property<?>> properties;
	private final S any;

	private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, List<Property<?>>, S> factory) {
		this.owner = owner;
		this.properties = Collections.unmodifiableList(properties);
		this.any = factory.apply(owner, this.properties);
	}

	public S any() {
		return any;
	}

	/**
	 * Only the one base state, unlike Minecraft, which lists a state for every combination of
	 * property values.
	 */
	public List<S> getPossibleStates() {
		return List.of(any);
	}

	public O getOwner() {
		return owner;
	}

	public static class Builder<O, S> {
		private final O owner;
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder(O owner) {
			this.owner = owner;
		}

		public Builder<O, S> add(Property<?>... props) {
			Collections.addAll(properties, props);
			return this;
		}

		public StateDefinition<O, S> create(BiFunction<O, List<Property<?>>, S> factory) {
			return new StateDefinition<>(owner, properties, factory);
		}
	}
}
