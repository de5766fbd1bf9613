// Stand-in for Minecraft (net.minecraft.resources.RegistryDataLoader): fills the data-driven registries the mod reads from the data files on the classpath.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;

/**
 * Each data-driven registry the mod reads is filled from {@code data/<namespace>/<registry path>/**.json} and its
 * tags from {@code data/<namespace>/tags/<registry path>/**.json}: an entry per file, under the file's id, with the
 * fields the mod reads. Ids with no file stay absent. The game's own damage types and damage-type tags come first.
 * Other data-driven registries (world generation among them) are left empty.
 */
public final class RegistryDataLoader {
	/** What a data file of each registry becomes. */
	private static final Map<ResourceKey<? extends Registry<?>>, Function<JsonObject, ?>> READERS = Map.of(
			Registries.ENCHANTMENT, RegistryDataLoader::enchantment,
			Registries.DAMAGE_TYPE, json -> new DamageType(json.get("message_id").getAsString()),
			Registries.TRIM_MATERIAL, json -> new TrimMaterial(Identifier.parse(json.get("asset_name").getAsString())),
			Registries.TRIM_PATTERN, json -> new TrimPattern(Identifier.parse(json.get("asset_id").getAsString()),
					json.has("decal") && json.get("decal").getAsBoolean()),
			Registries.TRADE_SET, RegistryDataLoader::tradeSet,
			Registries.VILLAGER_TRADE, RegistryDataLoader::villagerTrade);

	/** What the game's own data pack puts in a registry before the mod's files. */
	private static final Map<ResourceKey<? extends Registry<?>>, Consumer<Registry<?>>> VANILLA = Map.of(
			Registries.DAMAGE_TYPE, registry -> vanillaDamageTypes(cast(registry)));

	private RegistryDataLoader() {
	}

	/** A new registry of that key, filled from the data files (empty for a registry the mod reads nothing of). */
	public static <T> Registry<T> load(ResourceKey<? extends Registry<T>> key) {
		Registry<T> registry = new Registry<>(key);
		Function<JsonObject, ?> reader = READERS.get(key);
		if (reader == null) return registry;
		Consumer<Registry<?>> vanilla = VANILLA.get(key);
		if (vanilla != null) vanilla.accept(registry);
		String path = key.identifier().getPath();
		files(path, (id, json) -> registry.register(id, RegistryDataLoader.<T>cast(reader.apply(json))));
		files("tags/" + path, (id, json) -> {
			TagKey<T> tag = TagKey.create(key, id);
			registry.getOrThrow(tag);
			for (JsonElement value : json.getAsJsonArray("values")) {
				String entry = value.getAsString();
				if (!entry.startsWith("#")) registry.bindTag(tag, Identifier.parse(entry));
			}
		});
		return registry;
	}

	private static Enchantment enchantment(JsonObject json) {
		String items = json.get("supported_items").getAsString();
		List<String> slots = new ArrayList<>();
		json.getAsJsonArray("slots").forEach(s -> slots.add(s.getAsString()));
		return new Enchantment(component(json.get("description")), json.get("max_level").getAsInt(),
				items.startsWith("#") ? TagKey.create(Registries.ITEM, Identifier.parse(items.substring(1))) : null,
				slots);
	}

	/** A trade set: the keys of its trades, and how many of them a villager offers (all when not given). */
	private static TradeSet tradeSet(JsonObject json) {
		List<ResourceKey<VillagerTrade>> trades = new ArrayList<>();
		json.getAsJsonArray("trades").forEach(t -> trades.add(
				ResourceKey.create(Registries.VILLAGER_TRADE, Identifier.parse(t.getAsString()))));
		return new TradeSet(trades, json.has("amount") ? json.get("amount").getAsInt() : trades.size());
	}

	/** A trade: the items wanted and given, and its uses. */
	private static VillagerTrade villagerTrade(JsonObject json) {
		return new VillagerTrade(stack(json.getAsJsonObject("wants")),
				json.has("additional_wants") ? stack(json.getAsJsonObject("additional_wants")) : ItemStack.EMPTY,
				stack(json.getAsJsonObject("gives")), json.has("max_uses") ? json.get("max_uses").getAsInt() : 1);
	}

	/** An item stack: the item of that id, that many (one when not given). */
	private static ItemStack stack(JsonObject json) {
		return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("id").getAsString())),
				json.has("count") ? json.get("count").getAsInt() : 1);
	}

	/** A text component: a plain string, or an object with "translate" or "text". */
	private static Component component(JsonElement json) {
		if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
		JsonObject o = json.getAsJsonObject();
		return o.has("translate") ? Component.translatable(o.get("translate").getAsString())
				: Component.literal(o.has("text") ? o.get("text").getAsString() : "");
	}

	/**
	 * Every damage type DamageTypes names, its message id the path in lower camel case, and the damage-type tags
	 * the mod checks holding those of them the game's tags hold.
	 */
	@SuppressWarnings("unchecked")
	private static void vanillaDamageTypes(Registry<DamageType> registry) {
		for (Field f : DamageTypes.class.getFields()) {
			ResourceKey<DamageType> key;
			try {
				key = (ResourceKey<DamageType>) f.get(null);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			StringBuilder msgId = new StringBuilder();
			for (String word : key.identifier().getPath().split("_"))
				msgId.append(msgId.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
			registry.register(key.identifier(), new DamageType(msgId.toString()));
		}
		BiConsumer<TagKey<DamageType>, List<ResourceKey<DamageType>>> tag = (t, keys) -> {
			registry.getOrThrow(t);
			keys.forEach(k -> registry.bindTag(t, k.identifier()));
		};
		tag.accept(DamageTypeTags.BYPASSES_ARMOR, List.of(DamageTypes.ON_FIRE, DamageTypes.IN_WALL,
				DamageTypes.CRAMMING, DamageTypes.DROWN, DamageTypes.FLY_INTO_WALL, DamageTypes.GENERIC,
				DamageTypes.WITHER, DamageTypes.DRAGON_BREATH, DamageTypes.STARVE, DamageTypes.FALL,
				DamageTypes.FREEZE, DamageTypes.STALAGMITE, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC,
				DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL, DamageTypes.OUTSIDE_BORDER));
		tag.accept(DamageTypeTags.BYPASSES_INVULNERABILITY, List.of(DamageTypes.FELL_OUT_OF_WORLD,
				DamageTypes.GENERIC_KILL));
		tag.accept(DamageTypeTags.IS_DROWNING, List.of(DamageTypes.DROWN));
		tag.accept(DamageTypeTags.IS_EXPLOSION, List.of(DamageTypes.EXPLOSION));
		tag.accept(DamageTypeTags.IS_FALL, List.of(DamageTypes.FALL, DamageTypes.STALAGMITE));
		tag.accept(DamageTypeTags.IS_FIRE, List.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA,
				DamageTypes.HOT_FLOOR));
		tag.accept(DamageTypeTags.IS_FREEZING, List.of(DamageTypes.FREEZE));
		tag.accept(DamageTypeTags.IS_PLAYER_ATTACK, List.of(DamageTypes.PLAYER_ATTACK));
		tag.accept(DamageTypeTags.IS_PROJECTILE, List.of(DamageTypes.ARROW, DamageTypes.TRIDENT,
				DamageTypes.MOB_PROJECTILE));
	}

	/** Calls action with the id and contents of each {@code data/<namespace>/<dir>/**.json} on the classpath. */
	private static void files(String dir, BiConsumer<Identifier, JsonObject> action) {
		var found = new MultiPackResourceManager(PackType.SERVER_DATA).listResources(dir, id -> id.getPath().endsWith(".json"));
		found.forEach((file, resource) -> {
			String path = file.getPath();
			try (Reader in = resource.openAsReader()) {
				action.accept(Identifier.fromNamespaceAndPath(file.getNamespace(),
						path.substring(dir.length() + 1, path.length() - ".json".length())),
						JsonParser.parseReader(in).getAsJsonObject());
			} catch (IOException e) {
				throw new IllegalStateException("reading " + file, e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object value) {
		return (T) value;
	}
}
