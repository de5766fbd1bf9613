// Stand-in for Plasmo Voice (su.plo.voice.api.audio.codec.AudioDecoder): only the members this mod calls.
package su.plo.voice.api.audio.codec;

public class AudioDecoder {
}
