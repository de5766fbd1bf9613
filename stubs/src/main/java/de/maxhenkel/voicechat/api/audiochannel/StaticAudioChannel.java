// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel): only the members this mod calls.
package de.maxhenkel.voicechat.api.audiochannel;

public class StaticAudioChannel {
}
