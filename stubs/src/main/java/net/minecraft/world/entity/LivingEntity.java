// Stand-in for Minecraft (net.minecraft.world.entity.LivingEntity): only the members this mod calls.
package net.minecraft.world.entity;

public class LivingEntity {
	public static class SwingDescription {
	}
}
