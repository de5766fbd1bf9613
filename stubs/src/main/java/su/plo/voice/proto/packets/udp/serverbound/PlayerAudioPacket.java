// Stand-in for Plasmo Voice (su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket): only the members this mod calls.
package su.plo.voice.proto.packets.udp.serverbound;

import java.util.UUID;

/** An audio frame a player sent. */
public class PlayerAudioPacket {
	private final long sequenceNumber;
	private final byte[] data;
	private final UUID activationId;
	private final short distance;

	public PlayerAudioPacket(long sequenceNumber, byte[] data, UUID activationId, short distance) {
		this.sequenceNumber = sequenceNumber;
		this.data = data;
		this.activationId = activationId;
		this.distance = distance;
	}

	public long getSequenceNumber() { return sequenceNumber; }
	public byte[] getData() { return data; }
	public UUID getActivationId() { return activationId; }
	public short getDistance() { return distance; }
}
