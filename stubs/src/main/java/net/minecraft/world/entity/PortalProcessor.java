// Stand-in for Minecraft (net.minecraft.world.entity.PortalProcessor): only the members this mod calls.
package net.minecraft.world.entity;

public class PortalProcessor {
}
