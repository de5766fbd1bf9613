// Stand-in for Plasmo Voice (su.plo.voice.proto.packets.udp.serverbound.PlayerAudioEndPacket): only the members this mod calls.
package su.plo.voice.proto.packets.udp.serverbound;

/** The end of a player's audio. */
public class PlayerAudioEndPacket {
	private final long sequenceNumber;

	public PlayerAudioEndPacket(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getSequenceNumber() { return sequenceNumber; }
}
