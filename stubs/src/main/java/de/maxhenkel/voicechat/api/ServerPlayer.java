// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.ServerPlayer): only the members this mod calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** A player as the voice chat sees it. */
public interface ServerPlayer {
	UUID getUuid();
}
