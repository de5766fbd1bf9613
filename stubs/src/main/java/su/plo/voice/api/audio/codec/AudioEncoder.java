// Stand-in for Plasmo Voice (su.plo.voice.api.audio.codec.AudioEncoder): only the members this mod calls.
package su.plo.voice.api.audio.codec;

/** Encodes samples to audio frames. */
public interface AudioEncoder {
	byte[] encode(short[] samples);

	void reset();

	void close();
}
