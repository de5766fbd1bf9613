// Stand-in for Minecraft (net.minecraft.world.inventory.ResultContainer): only the members this mod calls.
package net.minecraft.world.inventory;

public class ResultContainer {
}
