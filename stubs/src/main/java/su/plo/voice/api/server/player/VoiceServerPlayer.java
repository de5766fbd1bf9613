// Stand-in for Plasmo Voice (su.plo.voice.api.server.player.VoiceServerPlayer): only the members this mod calls.
package su.plo.voice.api.server.player;

/** A voice chat player on the server. */
public interface VoiceServerPlayer extends VoicePlayer {
	McServerPlayer getInstance();
}
