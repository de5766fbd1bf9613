// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.opus.OpusEncoder): only the members this mod calls.
package de.maxhenkel.voicechat.api.opus;

/** Encodes samples to Opus frames. */
public interface OpusEncoder {
	byte[] encode(short[] samples);

	void close();
}
