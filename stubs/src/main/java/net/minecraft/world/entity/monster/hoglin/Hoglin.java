// Stand-in for Minecraft (net.minecraft.world.entity.monster.hoglin.Hoglin): only the members this mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
