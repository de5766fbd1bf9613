// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.predicates.LootItemCondition): only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootContext;

/** A condition of a loot roll (the stand-in holds none of the game's condition types: none is read). */
public interface LootItemCondition extends Predicate<LootContext> {
	Codec<Holder<LootItemCondition>> CODEC = new Codec<>() {
	};
}
