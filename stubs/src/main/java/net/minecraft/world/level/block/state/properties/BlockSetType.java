// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BlockSetType): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
}
