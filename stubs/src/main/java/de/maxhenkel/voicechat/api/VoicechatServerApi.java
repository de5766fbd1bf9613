// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.VoicechatServerApi): only the members this mod calls.
package de.maxhenkel.voicechat.api;

public class VoicechatServerApi {
}
