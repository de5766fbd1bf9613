// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatConnection): only the members this mod calls.
package de.maxhenkel.voicechat.api;

public class VoicechatConnection {
}
