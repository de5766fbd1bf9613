// Stand-in for Minecraft (net.minecraft.advancements.AdvancementHolder): only the members this mod calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
