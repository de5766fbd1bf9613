// Stand-in for Minecraft (net.minecraft.world.entity.npc.villager.Villager): only the members this mod calls.
package net.minecraft.world.entity.npc.villager;

import com.google.common.collect.ImmutableSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A villager starts with no profession; without one, it takes the profession of a free job-site block beside it. Its
 * offers come from the trade set its profession names for its level.
 */
public class Villager extends AbstractVillager {
	/** The profession of a villager without a job. */
	private static final Holder<VillagerProfession> NONE = BuiltInRegistries.VILLAGER_PROFESSION.register(
			Identifier.withDefaultNamespace("none"), new VillagerProfession(Component.translatable("entity.minecraft.villager.none"),
					poi -> false, poi -> false, ImmutableSet.of(), ImmutableSet.of(), null, new Int2ObjectOpenHashMap<>()));
	private VillagerData villagerData = new VillagerData(NONE, 1);
	private BlockPos jobSite;

	public Villager(EntityType<? extends Villager> type, Level level) {
		super(type, level);
	}

	public VillagerData getVillagerData() {
		return villagerData;
	}

	public void setVillagerData(VillagerData villagerData) {
		this.villagerData = villagerData;
	}

	/**
	 * Always PASS here; Minecraft opens trading.
	 */
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/** Once a second, a villager without a profession looks for a job site beside it. */
	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		if (villagerData.profession().is(NONE) && tickCount % 20 == 0) findJob(level);
	}

	/**
	 * The first block within two blocks that is a point of interest some profession acquires its job at, and that no
	 * other villager works at, becomes its job site; it takes that profession.
	 */
	private void findJob(ServerLevel level) {
		// Only blocks right beside it are searched here; Minecraft claims job sites through the
		// POI manager and walks to them.
		for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-2, -1, -2), blockPosition().offset(2, 1, 2))) {
			Optional<Holder<PoiType>> poi = level.getPoiManager().getType(pos);
			if (poi.isEmpty() || !level.getEntitiesOfClass(Villager.class, getBoundingBox().inflate(48),
					v -> v != this && pos.equals(v.jobSite)).isEmpty()) continue;
			Optional<? extends Holder<VillagerProfession>> profession = BuiltInRegistries.VILLAGER_PROFESSION.listElements()
					.filter(p -> p.value().acquirableJobSite().test(poi.get())).findFirst();
			if (profession.isEmpty()) continue;
			jobSite = pos.immutable();
			setVillagerData(villagerData.withProfession(profession.get()));
			return;
		}
	}

	/** Adds the offers of the trade set its profession names for its level: as many of its trades, picked at random, as the set says. */
	@Override
	protected void updateTrades(ServerLevel level) {
		ResourceKey<?> key = villagerData.profession().value().tradeSetsByLevel().get(villagerData.level());
		if (!(key != null && level.registryAccess().lookupOrThrow(Registries.TRADE_SET).getValue(key.identifier()) instanceof TradeSet set)) return;
		List<ResourceKey<VillagerTrade>> trades = new ArrayList<>(set.trades());
		LootContext context = new LootContext.Builder(new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, position())
				.withParameter(LootContextParams.THIS_ENTITY, this).create(LootContextParamSets.VILLAGER_TRADE)).create(Optional.empty());
		if (offers == null) offers = new MerchantOffers();
		for (int n = 0; n < set.amount() && !trades.isEmpty(); n++) {
			VillagerTrade trade = level.registryAccess().lookupOrThrow(Registries.VILLAGER_TRADE)
					.getValue(trades.remove(random.nextInt(trades.size())));
			MerchantOffer offer = trade == null ? null : trade.getOffer(context);
			if (offer != null) offers.add(offer);
		}
	}
}
