// Stand-in for Minecraft (net.minecraft.world.level.block.Rotation): only the members this mod calls.
package net.minecraft.world.level.block;

public class Rotation {
}
