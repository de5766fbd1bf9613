// Stand-in for Minecraft (net.minecraft.world.entity.item.PrimedTnt): only the members this mod calls.
package net.minecraft.world.entity.item;

public class PrimedTnt {
}
