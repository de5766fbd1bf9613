// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.parameters.LootContextParams): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
	public static final ContextKey<Entity> THIS_ENTITY = new ContextKey<>(Identifier.withDefaultNamespace("this_entity"));
	public static final ContextKey<Vec3> ORIGIN = new ContextKey<>(Identifier.withDefaultNamespace("origin"));
	public static final ContextKey<Unit> ADDITIONAL_COST_COMPONENT_ALLOWED = new ContextKey<>(Identifier.withDefaultNamespace("additional_cost_component_allowed"));
}
