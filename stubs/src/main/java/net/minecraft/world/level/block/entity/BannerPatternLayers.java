// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPatternLayers): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BannerPatternLayers {
	public static class Builder {
	}
}
