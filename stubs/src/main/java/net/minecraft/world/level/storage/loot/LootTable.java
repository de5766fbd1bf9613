// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootTable): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.loot.LootModifierManager;

/** A loot table by its id; the stand-in holds no table's entries, so a roll is only what the global loot modifiers add. */
public class LootTable {
	public static final LootTable EMPTY = new LootTable(Identifier.withDefaultNamespace("empty"));

	private final Identifier id;

	public LootTable(Identifier id) {
		this.id = id;
	}

	/** The table's items (none), then each global loot modifier run on them, as NeoForge runs them. */
	public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
		LootContext context = new LootContext.Builder(params).create(Optional.empty());
		context.setQueriedLootTableId(id);
		return LootModifierManager.apply(params.getLevel().getServer().getResourceManager(), new ObjectArrayList<>(), context);
	}
}
