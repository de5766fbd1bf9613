// Stand-in for Minecraft (net.minecraft.client.resources.sounds.SoundInstance): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
	public static class Attenuation {
	}
}
