// Stand-in for Plasmo Voice (su.plo.voice.api.encryption.Encryption): only the members this mod calls.
package su.plo.voice.api.encryption;

/** Encrypts and decrypts audio frames. */
public interface Encryption {
	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);
}
