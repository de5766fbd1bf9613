// Stand-in for Minecraft (net.minecraft.world.entity.npc.villager.AbstractVillager): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class AbstractVillager extends PathfinderMob {
	protected MerchantOffers offers;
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

	/** Its offers: on the server, filled by {@link #updateTrades} the first time they are asked for. */
	public MerchantOffers getOffers() {
		if (offers == null) {
			offers = new MerchantOffers();
			if (level() instanceof ServerLevel level) updateTrades(level);
		}
		return offers;
	}

	/** Adds the offers it gains (none here). */
	protected void updateTrades(ServerLevel level) {
	}
}
