// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BannerPattern): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BannerPattern {
}
