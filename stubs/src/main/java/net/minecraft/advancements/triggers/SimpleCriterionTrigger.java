// Stand-in for Minecraft (net.minecraft.advancements.triggers.SimpleCriterionTrigger): only the members this mod calls.
package net.minecraft.advancements.triggers;

public class SimpleCriterionTrigger<T> {
	public interface SimpleInstance {
	}
}
