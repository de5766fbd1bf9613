// Stand-in for Minecraft (net.minecraft.world.item.SpawnEggItem): only the members this mod calls.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnEggItem extends Item {
	public SpawnEggItem(Properties properties) { super(properties); }

	/** The entity type the egg's entity data names. */
	public static EntityType<?> getType(ItemStack stack) {
		return stack.get(DataComponents.ENTITY_DATA) instanceof EntityType<?> type ? type : null;
	}

	/**
	 * Used on a block, on the server: one of its type spawns in that block when it has no collision, else against the
	 * clicked face; a spawn uses one egg.
	 */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
		ItemStack stack = context.getItemInHand();
		EntityType<?> type = getType(stack);
		if (type == null) return InteractionResult.PASS;
		// Unlike Minecraft, a clicked spawner is not given the egg's type; an entity spawns
		// instead.
		BlockPos clicked = context.getClickedPos();
		Direction face = context.getClickedFace();
		BlockState state = level.getBlockState(clicked);
		BlockPos at = state.getCollisionShape(level, clicked).isEmpty() ? clicked : clicked.relative(face);
		if (type.spawn(level, stack, context.getPlayer(), at, EntitySpawnReason.SPAWN_ITEM_USE, true,
				!Objects.equals(clicked, at) && face == Direction.UP) != null) stack.consume(1, context.getPlayer());
		return InteractionResult.SUCCESS;
	}
}
