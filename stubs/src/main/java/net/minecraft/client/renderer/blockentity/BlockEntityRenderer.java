// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BlockEntityRenderer): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;
public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity, S extends net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> { S createRenderState(); }
