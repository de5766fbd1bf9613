// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatPlugin): only the members this mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/** A Simple Voice Chat plugin: its id and the events it listens to. */
public interface VoicechatPlugin {
	String getPluginId();

	default void registerEvents(EventRegistration registration) {
	}
}
