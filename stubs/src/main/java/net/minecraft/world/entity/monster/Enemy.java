// Stand-in for Minecraft (net.minecraft.world.entity.monster.Enemy): only the members this mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
