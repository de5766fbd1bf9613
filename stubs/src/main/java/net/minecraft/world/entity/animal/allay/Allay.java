// Stand-in for Minecraft (net.minecraft.world.entity.animal.allay.Allay): only the members this mod calls.
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
