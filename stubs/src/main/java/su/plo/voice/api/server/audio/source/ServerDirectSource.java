// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.source.ServerDirectSource): only the members this mod calls.
package su.plo.voice.api.server.audio.source;

public class ServerDirectSource {
}
