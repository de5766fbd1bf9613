// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatServerApi): only the members this mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import java.util.UUID;

/** The server side of the voice chat. */
public interface VoicechatServerApi {
	OpusDecoder createDecoder();

	OpusEncoder createEncoder();

	StaticAudioChannel createStaticAudioChannel(UUID channelId);

	double getVoiceChatDistance();

	VoicechatConnection getConnectionOf(UUID playerUuid);
}
