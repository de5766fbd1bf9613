// Stand-in for NeoForge (net.neoforged.neoforge.common.conditions.ICondition): only the members this mod calls.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;

public interface ICondition {
	boolean test(IContext context);

	MapCodec<? extends ICondition> codec();

	/** What a condition may look at when tested. */
	interface IContext {
	}
}
