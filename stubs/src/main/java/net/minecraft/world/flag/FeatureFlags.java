// Stand-in for Minecraft (net.minecraft.world.flag.FeatureFlags): only the members this mod calls.
package net.minecraft.world.flag;

public class FeatureFlags {
	public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet();
}
