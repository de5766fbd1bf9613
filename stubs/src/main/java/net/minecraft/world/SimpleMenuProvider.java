// Stand-in for Minecraft (net.minecraft.world.SimpleMenuProvider): only the members this mod calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
