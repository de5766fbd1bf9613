// Stand-in for Minecraft (net.minecraft.world.entity.monster.piglin.AbstractPiglin): only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
