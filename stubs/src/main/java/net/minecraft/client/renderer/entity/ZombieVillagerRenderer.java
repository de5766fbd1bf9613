// Stand-in for Minecraft (net.minecraft.client.renderer.entity.ZombieVillagerRenderer): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ZombieVillagerRenderer {
}
