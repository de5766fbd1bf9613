// Stand-in for NeoForge (net.neoforged.bus.api.IEventBus): only the members this mod calls.
package net.neoforged.bus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
	/** A listener whose event type is read back from the lambda or method reference (see EventBus). */
	@FunctionalInterface
	interface Listener<T extends Event> extends Consumer<T>, Serializable {
	}

	<T extends Event> void addListener(Listener<T> listener);

	<T extends Event> void addListener(EventPriority priority, Listener<T> listener);

	<T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Listener<T> listener);

	<T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

	<T extends Event> void addListener(EventPriority priority, Class<T> eventType, Consumer<T> listener);

	<T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener);

	void register(Object target);

	void unregister(Object target);

	<T extends Event> T post(T event);
}
