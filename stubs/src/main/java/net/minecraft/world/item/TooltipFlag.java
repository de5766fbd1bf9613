// Stand-in for Minecraft (net.minecraft.world.item.TooltipFlag): only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
	TooltipFlag NORMAL = Default.NORMAL;

	class Default implements TooltipFlag {
		public static final Default NORMAL = new Default();
	}
}
