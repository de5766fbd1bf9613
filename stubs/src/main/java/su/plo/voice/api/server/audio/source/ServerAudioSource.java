// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.source.ServerAudioSource): only the members this mod calls.
package su.plo.voice.api.server.audio.source;

public class ServerAudioSource {
}
