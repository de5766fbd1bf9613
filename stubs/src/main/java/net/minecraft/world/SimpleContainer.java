// Stand-in for Minecraft (net.minecraft.world.SimpleContainer): only the members this mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
