// Stand-in for Minecraft (net.minecraft.world.entity.monster.cubemob.AbstractCubeMob): only the members this mod calls.
package net.minecraft.world.entity.monster.cubemob;

public class AbstractCubeMob {
}
