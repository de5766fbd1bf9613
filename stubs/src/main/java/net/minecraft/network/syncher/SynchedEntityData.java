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

	/** Collects the synced values an entity defines, with their starting values. */
	public static class Builder {
		private final Object owner;
		private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

		public Builder(Object owner) {
			this.owner = owner;
		}

		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			values.put(accessor, value);
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(owner, values);
		}
	}
}
