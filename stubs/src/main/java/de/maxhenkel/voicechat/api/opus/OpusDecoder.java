// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.opus.OpusDecoder): only the members this mod calls.
package de.maxhenkel.voicechat.api.opus;

/** Decodes Opus frames to samples. */
public interface OpusDecoder {
	short[] decode(byte[] opusData);

	void close();
}
