// Stand-in for Plasmo Voice (su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket): only the members this mod calls.
package su.plo.voice.proto.packets.udp.serverbound;

public class PlayerAudioPacket {
}
