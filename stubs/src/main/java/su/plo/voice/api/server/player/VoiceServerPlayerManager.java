// Stand-in for Plasmo Voice (su.plo.voice.api.server.player.VoiceServerPlayerManager): only the members this mod calls.
package su.plo.voice.api.server.player;

import java.util.Optional;
import java.util.UUID;

/** The voice chat players, by id. */
public interface VoiceServerPlayerManager {
	Optional<VoiceServerPlayer> getPlayerById(UUID playerId);
}
