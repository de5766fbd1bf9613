// Stand-in for Minecraft (net.minecraft.world.entity.animal.wolf.WolfSoundVariant): only the members this mod calls.
package net.minecraft.world.entity.animal.wolf;

public class WolfSoundVariant {
}
