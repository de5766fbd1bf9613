// Stand-in for Minecraft (net.minecraft.world.level.levelgen.feature.TreeFeature): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public class TreeFeature {
}
