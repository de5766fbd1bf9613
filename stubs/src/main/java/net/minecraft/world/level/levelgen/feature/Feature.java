// Stand-in for Minecraft (net.minecraft.world.level.levelgen.feature.Feature): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public interface Feature {
}
