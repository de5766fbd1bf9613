// Stand-in for Minecraft (net.minecraft.client.model.npc.VillagerModel): only the members this mod calls.
package net.minecraft.client.model.npc;

public class VillagerModel {
}
