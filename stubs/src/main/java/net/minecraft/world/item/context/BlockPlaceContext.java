// Stand-in for Minecraft (net.minecraft.world.item.context.BlockPlaceContext): only the members this mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
