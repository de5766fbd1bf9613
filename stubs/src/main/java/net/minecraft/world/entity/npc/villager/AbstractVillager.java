// Stand-in for Minecraft (net.minecraft.world.entity.npc.villager.AbstractVillager): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager {
}
