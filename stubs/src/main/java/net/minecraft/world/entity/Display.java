// Stand-in for Minecraft (net.minecraft.world.entity.Display): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
	public Display(EntityType<?> type, Level level) {
		super(type, level);
	}

	public static class BlockDisplay extends Display {
		public BlockDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}
	}

	public static class ItemDisplay extends Display {
		public ItemDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}
	}
}
