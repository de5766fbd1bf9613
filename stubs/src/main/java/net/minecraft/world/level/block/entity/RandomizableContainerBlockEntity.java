// Stand-in for Minecraft (net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
	private static final Codec<Map<String, ItemStack>> SLOTS = Codec.unboundedMap(Codec.STRING, ItemStack.CODEC);
	private final NonNullList<ItemStack> items;
	protected ResourceKey<LootTable> lootTable;
	protected long lootTableSeed;

	protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
		super(type, pos, state);
		this.items = NonNullList.withSize(size, ItemStack.EMPTY);
	}

	public ResourceKey<LootTable> getLootTable() {
		return lootTable;
	}

	public void setLootTable(ResourceKey<LootTable> lootTable) {
		this.lootTable = lootTable;
	}

	public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
		this.lootTable = lootTable;
		this.lootTableSeed = seed;
	}

	public long getLootTableSeed() {
		return lootTableSeed;
	}

	public int getContainerSize() {
		return items.size();
	}

	public boolean isEmpty() {
		for (ItemStack s : items) if (!s.isEmpty()) return false;
		return true;
	}

	/**
	 * Returns the slot as stored, unlike Minecraft, which first unpacks a pending loot table into
	 * the container.
	 */
	public ItemStack getItem(int slot) {
		return items.get(slot);
	}

	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
	}

	/** Its filled slots, by slot number. */
	@Override
	protected void saveAdditional(ValueOutput output) {
		Map<String, ItemStack> filled = new LinkedHashMap<>();
		for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) filled.put(String.valueOf(i), items.get(i));
		output.store("Items", SLOTS, filled);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		input.read("Items", SLOTS).ifPresent(filled -> filled.forEach((slot, stack) -> items.set(Integer.parseInt(slot), stack)));
	}
}
