// Stand-in for Minecraft (net.minecraft.world.entity.ExperienceOrb): only the members this mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
