// Stand-in for Minecraft (net.minecraft.client.renderer.entity.state.VillagerRenderState): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class VillagerRenderState extends LivingEntityRenderState implements VillagerDataHolderRenderState {
	public net.minecraft.world.entity.npc.villager.VillagerData villagerData;
	public net.minecraft.world.entity.npc.villager.VillagerData getVillagerData() { return villagerData; }
}
