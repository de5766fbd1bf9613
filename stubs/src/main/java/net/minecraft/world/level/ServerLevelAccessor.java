// Stand-in for Minecraft (net.minecraft.world.level.ServerLevelAccessor): only the members this mod calls.
package net.minecraft.world.level;

public class ServerLevelAccessor {
}
