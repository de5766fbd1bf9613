// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.predicates.LootItemCondition): only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;

public interface LootItemCondition {
	Codec<Holder<LootItemCondition>> CODEC = new Codec<>() {
	};
}
