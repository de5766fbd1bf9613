// Stand-in for Minecraft (net.minecraft.network.syncher.SynchedEntityData): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** An entity's synced values, by accessor. */
public class SynchedEntityData {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final Object owner;
	private final Map<EntityDataAccessor<?>, Object> values;

	private SynchedEntityData(Object owner, Map<EntityDataAccessor<?>, Object> values) {
		this.owner = owner;
		this.values = values;
	}

	/**
	 * Ids come from one global counter here. Minecraft numbers them per entity class tree and
	 * throws past 254.
	 */
	public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
		return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> accessor) {
		if (!values.containsKey(accessor)) throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " in " + owner);
		return (T) values.get(accessor);
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value) {
		set(accessor, value, false);
	}

	/** A new value (or any, when forced) is kept and the entity hears of it. */
	public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
		if (!values.containsKey(accessor)) throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " in " + owner);
		if (!force && java.util.Objects.equals(values.get(accessor), value)) return;
		values.put(accessor, value);
		if (owner instanceof net.minecraft.world.entity.Entity entity) entity.onSyncedDataUpdated(accessor);
	}

	/** Its values as they are now, for the copy of the entity on a client (item stacks and tags copied). */
	public Map<EntityDataAccessor<?>, Object> packAll() {
		Map<EntityDataAccessor<?>, Object> out = new HashMap<>();
		values.forEach((accessor, value) -> out.put(accessor, value instanceof net.minecraft.world.item.ItemStack stack ? stack.copy()
				: value instanceof net.minecraft.nbt.CompoundTag tag ? tag.copy() : value));
		return out;
	}

	/** The values a client's copy receives: each that changed is set and its entity told. */
	public void assignValues(Map<EntityDataAccessor<?>, Object> received) {
		received.forEach((accessor, value) -> {
			Object had = values.get(accessor);
			if (!values.containsKey(accessor) || java.util.Objects.equals(had, value) || had instanceof net.minecraft.world.item.ItemStack a
					&& value instanceof net.minecraft.world.item.ItemStack b && net.minecraft.world.item.ItemStack.matches(a, b)) return;
			values.put(accessor, value);
			if (owner instanceof net.minecraft.world.entity.Entity entity) entity.onSyncedDataUpdated(accessor);
		});
	}

	/** Collects the synced values an entity defines, with their starting values. */
	public static class Builder {
		private final Object owner;
		private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

		public Builder(Object owner) {
			this.owner = owner;
		}

		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			// Defining the same accessor twice overwrites the value here, while Minecraft's
			// builder throws.
			values.put(accessor, value);
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(owner, values);
		}
	}
}
