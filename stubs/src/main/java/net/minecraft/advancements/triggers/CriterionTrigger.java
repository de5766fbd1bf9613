// Stand-in for Minecraft (net.minecraft.advancements.triggers.CriterionTrigger): only the members this mod calls.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;

/** A kind of advancement criterion. */
public interface CriterionTrigger<T> {
	Codec<T> codec();
}
