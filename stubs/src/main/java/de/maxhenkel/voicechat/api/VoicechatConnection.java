// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatConnection): only the members this mod calls.
package de.maxhenkel.voicechat.api;

/** A player's voice chat connection. */
public interface VoicechatConnection {
	boolean isConnected();

	boolean isDisabled();

	ServerPlayer getPlayer();
}
