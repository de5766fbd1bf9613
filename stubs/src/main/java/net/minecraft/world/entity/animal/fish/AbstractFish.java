// Stand-in for Minecraft (net.minecraft.world.entity.animal.fish.AbstractFish): only the members this mod calls.
package net.minecraft.world.entity.animal.fish;

public class AbstractFish {
}
