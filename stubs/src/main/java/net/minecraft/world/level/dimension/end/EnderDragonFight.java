// Stand-in for Minecraft (net.minecraft.world.level.dimension.end.EnderDragonFight): only the members this mod calls.
package net.minecraft.world.level.dimension.end;

public class EnderDragonFight {
}
