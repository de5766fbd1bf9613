// Stand-in for Minecraft (net.minecraft.world.entity.animal.cow.Cow): only the members this mod calls.
package net.minecraft.world.entity.animal.cow;

public class Cow {
}
