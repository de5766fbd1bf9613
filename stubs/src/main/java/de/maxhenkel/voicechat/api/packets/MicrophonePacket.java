// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.packets.MicrophonePacket): only the members this mod calls.
package de.maxhenkel.voicechat.api.packets;

public class MicrophonePacket {
}
