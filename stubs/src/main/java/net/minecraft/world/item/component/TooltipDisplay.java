// Stand-in for Minecraft (net.minecraft.world.item.component.TooltipDisplay): only the members this mod calls.
package net.minecraft.world.item.component;

public class TooltipDisplay {
	public static final TooltipDisplay DEFAULT = new TooltipDisplay();
}
