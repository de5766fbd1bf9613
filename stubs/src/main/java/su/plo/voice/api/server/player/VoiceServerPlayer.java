// Stand-in for Plasmo Voice (su.plo.voice.api.server.player.VoiceServerPlayer): only the members this mod calls.
package su.plo.voice.api.server.player;

public class VoiceServerPlayer {
}
