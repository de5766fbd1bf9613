// Stand-in for Minecraft (net.minecraft.world.entity.item.FallingBlockEntity): only the members this mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
