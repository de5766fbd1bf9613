// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.VillagerDataHolderRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;
public interface VillagerDataHolderRenderState { net.minecraft.world.entity.npc.villager.VillagerData getVillagerData(); }
