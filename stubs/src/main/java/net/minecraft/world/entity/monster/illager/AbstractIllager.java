// Stand-in for Minecraft (net.minecraft.world.entity.monster.illager.AbstractIllager): only the members this mod calls.
package net.minecraft.world.entity.monster.illager;

public class AbstractIllager {
}
