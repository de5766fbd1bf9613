// Stand-in for Minecraft (net.minecraft.world.entity.npc.villager.VillagerData): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
	public VillagerData withProfession(Holder<VillagerProfession> profession) {
		return new VillagerData(profession, level);
	}

	public VillagerData withLevel(int level) {
		return new VillagerData(profession, level);
	}
}
