// Stand-in for Minecraft (net.minecraft.world.level.block.entity.BlockEntityTypes): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

public class BlockEntityTypes {
	/**
	 * Both types get an empty set of valid blocks here, unlike Minecraft, which lists each type's
	 * blocks.
	 */
	public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>(SignBlockEntity::new, Set.of());
	public static final BlockEntityType<SignBlockEntity> HANGING_SIGN = new BlockEntityType<>(SignBlockEntity::new, Set.of());
	public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new, Set.of());
}
