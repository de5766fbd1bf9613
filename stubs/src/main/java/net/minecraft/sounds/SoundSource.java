// Stand-in for Minecraft (net.minecraft.sounds.SoundSource): only the members this mod calls.
package net.minecraft.sounds;

public class SoundSource {
}
