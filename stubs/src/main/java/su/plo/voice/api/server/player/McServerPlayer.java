// Stand-in for Plasmo Voice (su.plo.voice.api.server.player.McServerPlayer): only the members this mod calls.
package su.plo.voice.api.server.player;

import java.util.UUID;

/** The game's player behind a voice player. */
public interface McServerPlayer {
	UUID getUuid();
}
