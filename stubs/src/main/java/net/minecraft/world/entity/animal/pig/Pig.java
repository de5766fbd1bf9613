// Stand-in for Minecraft (net.minecraft.world.entity.animal.pig.Pig): only the members this mod calls.
package net.minecraft.world.entity.animal.pig;

public class Pig {
}
