// Stand-in for Minecraft (net.minecraft.advancements.DisplayInfo): only the members this mod calls.
package net.minecraft.advancements;

public class DisplayInfo {
}
