// Stand-in for Minecraft (net.minecraft.advancements.AdvancementNode): only the members this mod calls.
package net.minecraft.advancements;

/** An advancement in the tree. */
public record AdvancementNode(AdvancementHolder holder) {
}
