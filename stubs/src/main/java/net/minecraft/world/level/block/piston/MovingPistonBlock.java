// Stand-in for Minecraft (net.minecraft.world.level.block.piston.MovingPistonBlock): only the members this mod calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}
