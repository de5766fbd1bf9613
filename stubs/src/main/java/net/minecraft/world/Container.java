// Stand-in for Minecraft (net.minecraft.world.Container): only the members this mod calls.
package net.minecraft.world;

public interface Container {
}
