// Stand-in for Combat Roll (net.combat_roll.api.event.Event): only the members this mod calls.
package net.combat_roll.api.event;

import java.util.ArrayList;
import java.util.List;

/** An event listeners can register for. */
public class Event<T> {
	private final List<T> listeners = new ArrayList<>();

	public void register(T listener) {
		// Listeners are only kept here and this stub never calls them, unlike Combat Roll, which
		// calls them when the event happens.
		listeners.add(listener);
	}
}
