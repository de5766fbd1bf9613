// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BarrelBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BarrelBlockEntity {
}
