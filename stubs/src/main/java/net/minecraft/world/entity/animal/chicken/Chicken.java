// Stand-in for Minecraft (net.minecraft.world.entity.animal.chicken.Chicken): only the members this mod calls.
package net.minecraft.world.entity.animal.chicken;

public class Chicken {
}
