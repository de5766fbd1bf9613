// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.events.MicrophonePacketEvent): only the members this mod calls.
package de.maxhenkel.voicechat.api.events;

public class MicrophonePacketEvent {
}
