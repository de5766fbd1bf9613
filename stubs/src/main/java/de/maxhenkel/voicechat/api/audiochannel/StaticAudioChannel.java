// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel): only the members this mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** An audio channel heard by its target connections wherever they are. */
public interface StaticAudioChannel {
	void addTarget(VoicechatConnection connection);

	void clearTargets();

	void send(byte[] opusData);
}
