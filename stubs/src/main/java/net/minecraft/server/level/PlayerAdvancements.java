// Stand-in for Minecraft (net.minecraft.server.PlayerAdvancements, kept beside ServerPlayer, its only way in): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.advancements.AdvancementHolder;

public class PlayerAdvancements {
	public Progress getOrStartProgress(AdvancementHolder advancement) {
		return new Progress();
	}

	public boolean award(AdvancementHolder advancement, String criterion) {
		// Never awards here; Minecraft grants the criterion and gives true when newly granted.
		return false;
	}

	/** Stands in for net.minecraft.advancements.AdvancementProgress, which the mod reaches only from here. */
	public static class Progress {
		public boolean isDone() {
			return false;
		}
	}
}
