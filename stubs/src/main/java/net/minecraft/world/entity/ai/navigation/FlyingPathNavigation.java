// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.FlyingPathNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
