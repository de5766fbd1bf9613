// Stand-in for Minecraft (net.minecraft.client.renderer.block.dispatch.BlockStateModel): only the members this mod calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
