// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.EventRegistration): only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Where a plugin registers its event listeners. */
public interface EventRegistration {
	<T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
