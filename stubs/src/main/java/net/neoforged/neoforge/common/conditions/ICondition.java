// Stand-in for NeoForge (net.neoforged.neoforge.common.conditions.ICondition): only the members this mod calls.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A condition a data file is loaded under ("neoforge:conditions"), by its registered "type". */
public interface ICondition {
	Codec<ICondition> CODEC = NeoForgeRegistries.CONDITION_SERIALIZERS.byNameCodec().dispatch("type", ICondition::codec,
			Function.identity());

	boolean test(IContext context);

	MapCodec<? extends ICondition> codec();

	/** What a condition may look at when tested. */
	interface IContext {
		IContext EMPTY = new IContext() {
		};
	}
}
