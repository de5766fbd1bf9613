// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.WallClimberNavigation): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class WallClimberNavigation {
}
