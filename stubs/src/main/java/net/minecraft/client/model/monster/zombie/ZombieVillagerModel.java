// Stand-in for Minecraft (net.minecraft.client.model.monster.zombie.ZombieVillagerModel): only the members this mod calls.
package net.minecraft.client.model.monster.zombie;

public class ZombieVillagerModel {
}
