// Stand-in for NeoForge (net.neoforged.bus.api.ICancellableEvent): only the members this mod calls.
package net.neoforged.bus.api;

public interface ICancellableEvent {
	default void setCanceled(boolean canceled) {
		((Event) this).canceledFlag(canceled);
	}

	default boolean isCanceled() {
		return ((Event) this).canceledFlag();
	}
}
