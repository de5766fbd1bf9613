// Stand-in for Plasmo Voice (su.plo.voice.api.server.event.audio.source.PlayerSpeakEvent): only the members this mod calls.
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/** A player sent an audio frame. */
public interface PlayerSpeakEvent {
	VoicePlayer getPlayer();

	PlayerAudioPacket getPacket();
}
