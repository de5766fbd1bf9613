// Stand-in for NeoForge (net.neoforged.bus.api.Event): only the members this mod calls.
package net.neoforged.bus.api;

public abstract class Event {
	private boolean canceled;

	protected Event() {
	}

	boolean canceledFlag() {
		return canceled;
	}

	void canceledFlag(boolean value) {
		canceled = value;
	}
}
