// Stand-in for Minecraft (net.minecraft.advancements.triggers.CriterionTrigger): only the members this mod calls.
package net.minecraft.advancements.triggers;

public class CriterionTrigger<T> {
}
