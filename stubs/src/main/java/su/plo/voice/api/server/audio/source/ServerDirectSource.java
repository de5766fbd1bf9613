// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.source.ServerDirectSource): only the members this mod calls.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;

/** A source heard by one player only. */
public interface ServerDirectSource extends ServerAudioSource {
	void setSender(VoiceServerPlayer sender);
}
