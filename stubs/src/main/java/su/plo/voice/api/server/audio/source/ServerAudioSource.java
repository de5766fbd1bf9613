// Stand-in for Plasmo Voice (su.plo.voice.api.server.audio.source.ServerAudioSource): only the members this mod calls.
package su.plo.voice.api.server.audio.source;

/** A source of audio sent to players. */
public interface ServerAudioSource {
	void sendAudioFrame(byte[] frame, long sequenceNumber);

	void sendAudioEnd(long sequenceNumber);

	void remove();
}
