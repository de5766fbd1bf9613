// Stand-in for Minecraft (net.minecraft.world.level.levelgen.placement.PlacedFeature): only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
