// Stand-in for Minecraft (net.minecraft.world.flag.FeatureFlagSet): only the members this mod calls.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
