// Stand-in for NeoForge (net.neoforged.neoforge.common.loot.LootModifierManager): loads the global loot modifiers and runs them on each loot roll.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.conditions.ICondition;
import org.slf4j.Logger;

/**
 * The modifiers named by {@code neoforge:loot_modifiers/global_loot_modifiers.json} (each pack's list adds to the
 * lower ones' unless it says "replace"), each read from {@code <ns>:loot_modifiers/<path>.json} through the codec
 * its "type" names, when every one of its "neoforge:conditions" holds. They are read once per resource manager.
 */
public final class LootModifierManager {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Identifier LIST = Identifier.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json");
	private static final Map<ResourceManager, List<IGlobalLootModifier>> LOADED = Collections.synchronizedMap(new WeakHashMap<>());

	private LootModifierManager() {
	}

	/** Runs each loaded modifier on the loot in the listed order. */
	public static ObjectArrayList<ItemStack> apply(ResourceManager resources, ObjectArrayList<ItemStack> loot, LootContext context) {
		// Loads the files on the first loot roll for each resource manager, whereas NeoForge loads
		// them on data reload.
		for (IGlobalLootModifier modifier : LOADED.computeIfAbsent(resources, LootModifierManager::load))
			loot = modifier.apply(loot, context);
		return loot;
	}

	private static List<IGlobalLootModifier> load(ResourceManager resources) {
		Set<Identifier> names = new LinkedHashSet<>();
		List<Resource> lists = new ArrayList<>(resources.getResourceStack(LIST));
		Collections.reverse(lists); // the lowest pack first
		for (Resource list : lists) {
			JsonObject json = read(list).getAsJsonObject();
			if (json.has("replace") && json.get("replace").getAsBoolean()) names.clear();
			json.getAsJsonArray("entries").forEach(e -> names.add(Identifier.parse(e.getAsString())));
		}
		List<IGlobalLootModifier> out = new ArrayList<>();
		for (Identifier name : names) {
			Identifier file = name.withPath("loot_modifiers/" + name.getPath() + ".json");
			try {
				JsonElement json = read(resources.getResource(file).orElseThrow(() -> new IOException("no file " + file)));
				if (conditionsHold(json)) out.add(IGlobalLootModifier.DIRECT_CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
			} catch (IOException | RuntimeException e) {
				LOGGER.error("Couldn't read loot modifier {}: {}", name, e.getMessage());
			}
		}
		return out;
	}

	private static boolean conditionsHold(JsonElement json) {
		JsonElement conditions = json.getAsJsonObject().get("neoforge:conditions");
		if (conditions == null) return true;
		for (ICondition c : ICondition.CODEC.listOf().parse(JsonOps.INSTANCE, conditions).getOrThrow())
			if (!c.test(ICondition.IContext.EMPTY)) return false;
		return true;
	}

	private static JsonElement read(Resource resource) {
		try (Reader reader = resource.openAsReader()) {
			return JsonParser.parseReader(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
