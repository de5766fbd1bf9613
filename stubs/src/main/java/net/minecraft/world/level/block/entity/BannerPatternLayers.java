// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPatternLayers): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<Layer> layers) {
	public static final BannerPatternLayers EMPTY = new BannerPatternLayers(List.of());

	public record Layer(Holder<BannerPattern> pattern, DyeColor color) {
	}

	public static class Builder {
		private final List<Layer> layers = new ArrayList<>();

		public Builder addIfRegistered(Registry<BannerPattern> patterns, ResourceKey<BannerPattern> key, DyeColor color) {
			patterns.get(key).ifPresent(h -> layers.add(new Layer(h, color)));
			return this;
		}

		public BannerPatternLayers build() {
			return new BannerPatternLayers(List.copyOf(layers));
		}
	}
}
