// Stand-in for Plasmo Voice (su.plo.voice.api.server.event.audio.source.PlayerSpeakEvent): only the members this mod calls.
package su.plo.voice.api.server.event.audio.source;

public class PlayerSpeakEvent {
}
