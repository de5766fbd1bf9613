// Stand-in for Minecraft (net.minecraft.advancements.triggers.SimpleCriterionTrigger): only the members this mod calls.
package net.minecraft.advancements.triggers;

import java.util.function.Predicate;
import net.minecraft.server.level.ServerPlayer;

/** A criterion trigger fired for a player; the stand-in has no advancement listeners, so triggering completes nothing. */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
	protected void trigger(ServerPlayer player, Predicate<T> test) {
	}

	/** A criterion's conditions. */
	public interface SimpleInstance {
	}
}
