// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.line.ServerSourceLineManager): only the members this mod calls.
package su.plo.voice.api.server.audio.line;

import java.util.Optional;

/** The server's source lines (proximity, ...), by name. */
public interface ServerSourceLineManager {
	Optional<ServerSourceLine> getLineByName(String name);
}
