// Stand-in for Curios (top.theillusivec4.curios.api.CuriosApi): only the members this mod calls.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Entry point of the Curios API. */
public final class CuriosApi {
	/**
	 * Inventories live only in this in-memory map, so they are lost on restart, unlike Curios,
	 * which saves them with the entity.
	 */
	private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();

	/**
	 * The entity's curio inventory, kept from its first ask; null when Curios is not installed or the entity is not
	 * on a server. Its slot types are those the data packs' {@code curios/entities/*.json} give the entity's type,
	 * each with the size of its {@code curios/slots/<type>.json} (1 without one).
	 */
	public static synchronized ICuriosItemHandler getCuriosInventoryOrNull(LivingEntity entity) {
		if (!ModList.get().isLoaded("curios") || entity.level().getServer() == null) return null;
		return INVENTORIES.computeIfAbsent(entity, Inventory::new);
	}

	private static JsonObject json(Resource file) {
		try (Reader in = file.openAsReader()) {
			return JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** One entity's curio slots, by slot type. */
	private static final class Inventory implements ICuriosItemHandler {
		private final LivingEntity entity;
		private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

		Inventory(LivingEntity entity) {
			this.entity = entity;
			ResourceManager data = entity.level().getServer().getResourceManager();
			Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
			for (Resource file : data.listResources("curios/entities", f -> f.getPath().endsWith(".json")).values()) {
				JsonObject assigned = json(file);
				for (JsonElement e : assigned.getAsJsonArray("entities")) {
					if (!Identifier.parse(e.getAsString()).equals(type)) continue;
					for (JsonElement slot : assigned.getAsJsonArray("slots")) {
						String id = slot.getAsString();
						int size = data.listResources("curios/slots", f -> f.getPath().equals("curios/slots/" + id + ".json"))
								.values().stream().findFirst().map(f -> json(f).get("size").getAsInt()).orElse(1);
						curios.putIfAbsent(id, new Slots(size));
					}
				}
			}
		}

		@Override
		public Map<String, ICurioStacksHandler> getCurios() {
			return curios;
		}

		@Override
		public boolean isEquipped(Item item) {
			return findFirstCurio(item).isPresent();
		}

		@Override
		public Optional<SlotResult> findFirstCurio(Item item) {
			for (Map.Entry<String, ICurioStacksHandler> e : curios.entrySet()) {
				IDynamicStackHandler stacks = e.getValue().getStacks();
				for (int i = 0; i < stacks.getSlots(); i++)
					if (stacks.getStackInSlot(i).is(item))
						return Optional.of(new SlotResult(new SlotContext(e.getKey(), entity, i), stacks.getStackInSlot(i)));
			}
			return Optional.empty();
		}

		/** Puts the stack in that slot; a slot type the entity lacks, or an index past its size, takes nothing. */
		@Override
		public void setEquippedCurio(String identifier, int index, ItemStack stack) {
			if (curios.get(identifier) instanceof Slots s && index >= 0 && index < s.stacks.length) s.stacks[index] = stack;
		}
	}

	/** The slots of one slot type and the stacks they hold. */
	private static final class Slots implements ICurioStacksHandler, IDynamicStackHandler {
		private final ItemStack[] stacks;

		Slots(int size) {
			stacks = new ItemStack[size];
			Arrays.fill(stacks, ItemStack.EMPTY);
		}

		@Override
		public IDynamicStackHandler getStacks() {
			return this;
		}

		@Override
		public int getSlots() {
			return stacks.length;
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return stacks[slot];
		}
	}

	private CuriosApi() {
	}
}
