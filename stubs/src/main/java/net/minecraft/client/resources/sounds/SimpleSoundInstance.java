// Stand-in for Minecraft (net.minecraft.client.resources.sounds.SimpleSoundInstance): only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
