// Stand-in for Minecraft (net.minecraft.world.entity.animal.Animal): only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
