// Stand-in for NeoForge (net.neoforged.neoforge.client.event.sound.PlaySoundEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
