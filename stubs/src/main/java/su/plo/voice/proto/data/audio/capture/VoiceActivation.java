// Stand-in for Plasmo Voice (su.plo.voice.proto.data.audio.capture.VoiceActivation): only the members this mod calls.
package su.plo.voice.proto.data.audio.capture;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A way of activating the microphone. */
public final class VoiceActivation {
	/** The id of the proximity activation. */
	public static final UUID PROXIMITY_ID = UUID.nameUUIDFromBytes("proximity".getBytes(StandardCharsets.UTF_8));

	private VoiceActivation() {
	}
}
