// Stand-in for Plasmo Voice (su.plo.voice.api.encryption.Encryption): only the members this mod calls.
package su.plo.voice.api.encryption;

public class Encryption {
}
