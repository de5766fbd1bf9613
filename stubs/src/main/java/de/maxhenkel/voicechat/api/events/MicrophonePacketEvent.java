// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.MicrophonePacketEvent): only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/** A player's microphone frame arrived at the server. */
public interface MicrophonePacketEvent extends Event {
	VoicechatConnection getSenderConnection();

	MicrophonePacket getPacket();

	VoicechatServerApi getVoicechat();
}
