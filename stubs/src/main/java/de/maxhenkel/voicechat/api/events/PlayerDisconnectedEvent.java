// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent): only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

/** A player left the voice chat. */
public interface PlayerDisconnectedEvent extends Event {
	UUID getPlayerUuid();
}
