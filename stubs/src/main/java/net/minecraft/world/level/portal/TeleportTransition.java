// Stand-in for Minecraft (net.minecraft.world.level.portal.TeleportTransition): only the members this mod calls.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
