// Stand-in for Minecraft (net.minecraft.client.renderer.block.dispatch.BlockStateModelPart): only the members this mod calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
