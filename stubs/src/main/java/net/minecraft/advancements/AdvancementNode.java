// Stand-in for Minecraft (net.minecraft.advancements.AdvancementNode): only the members this mod calls.
package net.minecraft.advancements;

public class AdvancementNode {
}
