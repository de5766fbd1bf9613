// Stand-in for Minecraft (net.minecraft.world.item.HangingSignItem): only the members this mod calls.
package net.minecraft.world.item;

public class HangingSignItem {
}
