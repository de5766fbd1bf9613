// Stand-in for Plasmo Voice (su.plo.voice.proto.data.audio.capture.VoiceActivation): only the members this mod calls.
package su.plo.voice.proto.data.audio.capture;

public class VoiceActivation {
}
