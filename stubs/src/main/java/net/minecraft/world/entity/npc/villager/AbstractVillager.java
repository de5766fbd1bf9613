// Stand-in for Minecraft (net.minecraft.world.entity.npc.villager.AbstractVillager): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class AbstractVillager extends PathfinderMob {
	private final MerchantOffers offers = new MerchantOffers();
	private int unhappyCounter;

	public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
		super(type, level);
	}

	public int getUnhappyCounter() {
		return unhappyCounter;
	}

	public void setUnhappyCounter(int unhappyCounter) {
		this.unhappyCounter = unhappyCounter;
	}

	public MerchantOffers getOffers() {
		return offers;
	}
}
