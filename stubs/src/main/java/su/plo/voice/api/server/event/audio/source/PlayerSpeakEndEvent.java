// Stand-in for Plasmo Voice (su.plo.voice.api.server.event.audio.source.PlayerSpeakEndEvent): only the members this mod calls.
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioEndPacket;

/** A player stopped speaking. */
public interface PlayerSpeakEndEvent {
	VoicePlayer getPlayer();

	PlayerAudioEndPacket getPacket();
}
