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

	public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
		if (!values.containsKey(accessor)) throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " in " + owner);
		values.put(accessor, value);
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
