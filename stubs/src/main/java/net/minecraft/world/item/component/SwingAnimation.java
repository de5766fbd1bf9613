// Stand-in for Minecraft (net.minecraft.world.item.component.SwingAnimation): only the members this mod calls.
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
	public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
