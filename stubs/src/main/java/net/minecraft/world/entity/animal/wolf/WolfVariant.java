// Stand-in for Minecraft (net.minecraft.world.entity.animal.wolf.WolfVariant): only the members this mod calls.
package net.minecraft.world.entity.animal.wolf;

public class WolfVariant {
}
