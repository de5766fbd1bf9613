// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredBlock): only the members this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
	protected DeferredBlock(ResourceKey<Block> key) {
		super(key);
	}

	public static <T extends Block> DeferredBlock<T> createBlock(Identifier id) {
		return new DeferredBlock<>(ResourceKey.create(Registries.BLOCK, id));
	}
}
