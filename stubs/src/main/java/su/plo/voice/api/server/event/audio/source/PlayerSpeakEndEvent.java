// Stand-in for Plasmo Voice (su.plo.voice.api.server.event.audio.source.PlayerSpeakEndEvent): only the members this mod calls.
package su.plo.voice.api.server.event.audio.source;

public class PlayerSpeakEndEvent {
}
