// Stand-in for Minecraft (net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader): only the members this mod calls.
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
	public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
		super(type, level);
	}
}
