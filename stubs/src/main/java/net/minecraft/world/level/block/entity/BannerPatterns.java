// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPatterns): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only keys; Minecraft's also has a bootstrap that registers a BannerPattern for each.
 */
public class BannerPatterns {
	public static final ResourceKey<BannerPattern> BORDER = create("border");
	public static final ResourceKey<BannerPattern> CIRCLE_MIDDLE = create("circle_middle");
	public static final ResourceKey<BannerPattern> STRIPE_CENTER = create("stripe_center");
	public static final ResourceKey<BannerPattern> RHOMBUS_MIDDLE = create("rhombus_middle");
	public static final ResourceKey<BannerPattern> STRIPE_LEFT = create("stripe_left");
	public static final ResourceKey<BannerPattern> STRIPE_SMALL = create("stripe_small");
	public static final ResourceKey<BannerPattern> TRIANGLES_BOTTOM = create("triangles_bottom");
	public static final ResourceKey<BannerPattern> SKULL = create("skull");
	public static final ResourceKey<BannerPattern> FLOWER = create("flower");
	public static final ResourceKey<BannerPattern> STRIPE_TOP = create("stripe_top");
	public static final ResourceKey<BannerPattern> STRIPE_DOWNRIGHT = create("stripe_downright");
	public static final ResourceKey<BannerPattern> HALF_HORIZONTAL = create("half_horizontal");
	public static final ResourceKey<BannerPattern> TRIANGLES_TOP = create("triangles_top");
	public static final ResourceKey<BannerPattern> STRAIGHT_CROSS = create("straight_cross");
	public static final ResourceKey<BannerPattern> CROSS = create("cross");
	public static final ResourceKey<BannerPattern> STRIPE_BOTTOM = create("stripe_bottom");

	private static ResourceKey<BannerPattern> create(String name) {
		return ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(name));
	}
}
