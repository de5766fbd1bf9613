// Stand-in for Plasmo Voice (su.plo.voice.api.server.PlasmoVoiceServer): only the members this mod calls.
package su.plo.voice.api.server;

import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.audio.codec.AudioDecoder;
import su.plo.voice.api.audio.codec.AudioEncoder;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;

/** The Plasmo Voice server. */
public interface PlasmoVoiceServer {
	AddonsLoader ADDONS_LOADER = new AddonsLoader();

	static AddonsLoader getAddonsLoader() {
		return ADDONS_LOADER;
	}

	ServerSourceLineManager getSourceLineManager();

	VoiceServerPlayerManager getPlayerManager();

	AudioDecoder createOpusDecoder(boolean stereo);

	AudioEncoder createOpusEncoder(boolean stereo);

	Encryption getDefaultEncryption();
}
