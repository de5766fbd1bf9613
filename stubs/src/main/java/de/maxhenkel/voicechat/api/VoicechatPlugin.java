// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatPlugin): only the members this mod calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
}
