// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.line.ServerSourceLine): only the members this mod calls.
package su.plo.voice.api.server.audio.line;

import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.player.VoiceServerPlayer;

/** A source line: a kind of audio players hear. */
public interface ServerSourceLine {
	ServerDirectSource createDirectSource(VoiceServerPlayer player, boolean stereo);
}
