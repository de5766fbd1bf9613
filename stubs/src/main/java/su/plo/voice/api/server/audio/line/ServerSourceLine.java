// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.line.ServerSourceLine): only the members this mod calls.
package su.plo.voice.api.server.audio.line;

public class ServerSourceLine {
}
