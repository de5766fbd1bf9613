// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.packets.MicrophonePacket): only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

/** A frame of a player's microphone audio. */
public interface MicrophonePacket {
	byte[] getOpusEncodedData();
}
