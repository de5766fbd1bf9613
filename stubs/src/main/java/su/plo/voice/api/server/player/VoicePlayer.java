// Stand-in for Plasmo Voice (su.plo.voice.api.server.player.VoicePlayer): only the members this mod calls.
package su.plo.voice.api.server.player;

/** A voice chat player. */
public interface VoicePlayer {
	boolean hasVoiceChat();
}
