// Stand-in for Plasmo Voice (su.plo.voice.api.server.PlasmoVoiceServer): only the members this mod calls.
package su.plo.voice.api.server;

public class PlasmoVoiceServer {
}
