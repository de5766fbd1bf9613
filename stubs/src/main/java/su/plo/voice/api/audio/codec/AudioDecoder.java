// Stand-in for Plasmo Voice (su.plo.voice.api.audio.codec.AudioDecoder): only the members this mod calls.
package su.plo.voice.api.audio.codec;

/** Decodes audio frames to samples. */
public interface AudioDecoder {
	short[] decode(byte[] encoded);

	void reset();

	void close();
}
