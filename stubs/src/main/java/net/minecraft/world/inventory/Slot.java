// Stand-in for Minecraft (net.minecraft.world.inventory.Slot): only the members this mod calls.
package net.minecraft.world.inventory;

public class Slot {
}
