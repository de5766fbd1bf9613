// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.Event): only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

/** A voice chat event. */
public interface Event {
}
