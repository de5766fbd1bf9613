// Stand-in for Minecraft (net.minecraft.core.particles.ItemParticleOption): only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemParticleOption implements ParticleOptions {
	private final ParticleType<ItemParticleOption> type;
	private final Object item;

	public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemLike item) {
		this.type = type;
		this.item = item;
	}

	public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
		this.type = type;
		// No empty-stack check; Minecraft throws on an empty stack.
		this.item = stack;
	}

	@Override
	public ParticleType<ItemParticleOption> getType() {
		return type;
	}
}
