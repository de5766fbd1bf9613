// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.opus.OpusEncoder): only the members this mod calls.
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
}
