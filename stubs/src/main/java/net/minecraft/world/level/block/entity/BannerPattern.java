// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPattern): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.Identifier;

public class BannerPattern {
	private final Identifier assetId;
	private final String translationKey;

	public BannerPattern(Identifier assetId, String translationKey) {
		this.assetId = assetId;
		this.translationKey = translationKey;
	}
}
