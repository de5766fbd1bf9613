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
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.neoforged.neoforge.common.Tags;

/**
 * Each data-driven registry the mod reads is filled from {@code data/<namespace>/<registry path>/**.json} and its
 * tags from {@code data/<namespace>/tags/<registry path>/**.json}: an entry per file, under the file's id, with the
 * fields the mod reads. Ids with no file stay absent. The game's own damage types and damage-type tags come first;
 * the wolf variant registry holds the game's own variants.
 * Other data-driven registries (world generation among them) are left empty. The built-in registries take their tags
 * from here too.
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
			Registries.DAMAGE_TYPE, registry -> vanillaDamageTypes(cast(registry)),
			Registries.WOLF_VARIANT, registry -> List.of("pale", "woods", "ashen", "black", "chestnut", "rusty", "spotted", "striped",
					"snowy").forEach(id -> RegistryDataLoader.<Registry<WolfVariant>>cast(registry).register(
							Identifier.withDefaultNamespace(id), new WolfVariant())));

	/**
	 * The game's own tags the mod checks, with those of their members that are here ("#" takes in another tag);
	 * an id without a namespace is the game's.
	 */
	private static final Map<TagKey<?>, List<String>> VANILLA_TAGS = Map.ofEntries(
			Map.entry(ItemTags.SWORDS, List.of("wooden_sword", "stone_sword", "golden_sword", "iron_sword", "diamond_sword",
					"netherite_sword")),
			Map.entry(ItemTags.AXES, List.of("golden_axe", "iron_axe", "diamond_axe", "netherite_axe")),
			Map.entry(ItemTags.PICKAXES, List.of("iron_pickaxe")),
			Map.entry(ItemTags.SPEARS, List.of("iron_spear")),
			Map.entry(itemTag("head_armor"), List.of("leather_helmet", "iron_helmet", "diamond_helmet")),
			Map.entry(itemTag("chest_armor"), List.of("leather_chestplate", "chainmail_chestplate", "iron_chestplate",
					"diamond_chestplate")),
			Map.entry(itemTag("leg_armor"), List.of("chainmail_leggings", "iron_leggings", "diamond_leggings")),
			Map.entry(itemTag("foot_armor"), List.of("leather_boots", "iron_boots", "diamond_boots")),
			Map.entry(itemTag("enchantable/armor"), List.of("#head_armor", "#chest_armor", "#leg_armor", "#foot_armor")),
			Map.entry(itemTag("enchantable/sharp_weapon"), List.of("#swords", "#axes", "#spears")),
			Map.entry(itemTag("enchantable/weapon"), List.of("#enchantable/sharp_weapon", "mace")),
			Map.entry(itemTag("enchantable/mining"), List.of("#axes", "#pickaxes", "#shovels", "#hoes", "shears")),
			Map.entry(Tags.EntityTypes.BOSSES, List.of("ender_dragon")),
			Map.entry(BlockTags.BASE_STONE_OVERWORLD, List.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate")),
			Map.entry(BlockTags.CAMPFIRES, List.of("campfire", "soul_campfire")),
			Map.entry(BlockTags.CANDLES, List.of("candle")),
			Map.entry(BlockTags.CROPS, List.of("wheat", "carrots", "potatoes")),
			Map.entry(BlockTags.DIRT, List.of("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt",
					"moss_block", "pale_moss_block", "mud", "muddy_mangrove_roots")),
			Map.entry(BlockTags.FIRE, List.of("fire", "soul_fire")),
			Map.entry(BlockTags.SMALL_FLOWERS, List.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
					"white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower",
					"closed_eyeblossom", "open_eyeblossom")),
			Map.entry(BlockTags.FLOWERS, List.of("#small_flowers", "sunflower", "lilac", "peony", "rose_bush", "flowering_azalea",
					"flowering_azalea_leaves", "cherry_leaves", "pink_petals", "wildflowers")),
			Map.entry(BlockTags.FLOWER_POTS, List.of("flower_pot", "potted_azalea", "potted_white_tulip", "potted_dead_bush",
					"potted_red_tulip", "potted_fern", "potted_bamboo", "potted_cherry_sapling", "potted_azure_bluet")),
			Map.entry(BlockTags.ICE, List.of("ice", "packed_ice", "blue_ice", "frosted_ice")),
			Map.entry(BlockTags.INCORRECT_FOR_IRON_TOOL, List.of("obsidian", "crying_obsidian", "netherite_block",
					"ancient_debris")),
			Map.entry(BlockTags.LEAVES, List.of("oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "cherry_leaves",
					"azalea_leaves", "flowering_azalea_leaves", "pale_oak_leaves")),
			Map.entry(BlockTags.LOGS, List.of("oak_log", "spruce_log", "birch_log", "jungle_log", "dark_oak_log", "cherry_log",
					"stripped_oak_log", "stripped_spruce_log", "stripped_birch_log", "stripped_dark_oak_log",
					"stripped_spruce_wood", "stripped_birch_wood", "stripped_dark_oak_wood", "crimson_hyphae",
					"stripped_crimson_hyphae")),
			Map.entry(BlockTags.PLANKS, List.of("oak_planks", "spruce_planks", "birch_planks", "dark_oak_planks",
					"bamboo_planks")),
			Map.entry(BlockTags.RAILS, List.of("rail")),
			Map.entry(BlockTags.REPLACEABLE, List.of("air", "water", "lava", "short_grass", "fern", "dead_bush", "bush",
					"short_dry_grass", "seagrass", "tall_seagrass", "fire", "soul_fire", "snow", "vine", "glow_lichen", "light",
					"tall_grass", "large_fern", "structure_void", "bubble_column", "crimson_roots", "leaf_litter",
					"hanging_roots")),
			Map.entry(BlockTags.REPLACEABLE_BY_TREES, List.of("#leaves", "short_grass", "fern", "dead_bush", "bush",
					"short_dry_grass", "vine", "glow_lichen", "sunflower", "lilac", "rose_bush", "peony", "tall_grass",
					"large_fern", "hanging_roots", "water", "seagrass", "tall_seagrass", "firefly_bush", "crimson_roots",
					"leaf_litter")),
			Map.entry(BlockTags.SAND, List.of("sand", "red_sand", "suspicious_sand")),
			Map.entry(BlockTags.SAPLINGS, List.of("azalea", "flowering_azalea")),
			Map.entry(BlockTags.SNOW, List.of("snow", "snow_block", "powder_snow")),
			Map.entry(BlockTags.SOUL_SPEED_BLOCKS, List.of("soul_sand", "soul_soil")),
			Map.entry(BlockTags.STONE_BRICKS, List.of("stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks",
					"chiseled_stone_bricks")),
			Map.entry(BlockTags.WITHER_IMMUNE, List.of("barrier", "bedrock", "end_portal_frame", "light",
					"reinforced_deepslate")),
			Map.entry(BlockTags.WOODEN_FENCES, List.of("spruce_fence", "birch_fence", "dark_oak_fence", "mangrove_fence",
					"bamboo_fence")),
			Map.entry(BlockTags.WOOL, List.of("white_wool", "orange_wool", "magenta_wool", "light_blue_wool", "yellow_wool",
					"lime_wool", "pink_wool", "gray_wool", "light_gray_wool", "cyan_wool", "purple_wool", "blue_wool", "brown_wool",
					"green_wool", "red_wool", "black_wool")),
			Map.entry(Tags.Blocks.GLASS_BLOCKS, List.of("glass", "tinted_glass")),
			Map.entry(Tags.Blocks.GLASS_PANES, List.of("glass_pane")));

	private RegistryDataLoader() {
	}

	private static TagKey<Item> itemTag(String path) {
		return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
	}

	/**
	 * Gives registry its tags: the game's own tags of it, then each {@code data/<namespace>/tags/<registry path>/**.json}
	 * (its "values": entry ids, or "#" and a tag whose members it takes in). Their entries join as they are registered.
	 */
	public static <T> void defineTags(Registry<T> registry) {
		VANILLA_TAGS.forEach((tag, values) -> {
			if (tag.registry().equals(registry.key())) registry.defineTag(cast(tag), values);
		});
		files("tags/" + registry.key().identifier().getPath(), (id, json) -> {
			List<String> values = new ArrayList<>();
			// Each value must be a plain string here. The game also takes {"id", "required"}
			// objects, on which getAsString throws.
			json.getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
			registry.defineTag(TagKey.create(registry.key(), id), values);
		});
	}

	/** A new registry of that key, filled from the data files (empty for a registry the mod reads nothing of). */
	public static <T> Registry<T> load(ResourceKey<? extends Registry<T>> key) {
		Registry<T> registry = new Registry<>(key);
		Consumer<Registry<?>> vanilla = VANILLA.get(key);
		if (vanilla != null) vanilla.accept(registry);
		Function<JsonObject, ?> reader = READERS.get(key);
		if (reader == null) return registry;
		defineTags(registry);
		files(key.identifier().getPath(), (id, json) -> registry.register(id, RegistryDataLoader.<T>cast(reader.apply(json))));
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
			// Lower camel case of the path matches most of the game's message ids but not all. The
			// game gives fell_out_of_world "outOfWorld" and player_attack "player", where this
			// gives "fellOutOfWorld" and "playerAttack".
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
		// The game's is_explosion tag also holds player_explosion and fireworks, while here only
		// explosion does.
		tag.accept(DamageTypeTags.IS_EXPLOSION, List.of(DamageTypes.EXPLOSION));
		tag.accept(DamageTypeTags.IS_FALL, List.of(DamageTypes.FALL, DamageTypes.STALAGMITE));
		tag.accept(DamageTypeTags.IS_FIRE, List.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA,
				DamageTypes.HOT_FLOOR));
		tag.accept(DamageTypeTags.IS_FREEZING, List.of(DamageTypes.FREEZE));
		tag.accept(DamageTypeTags.IS_PLAYER_ATTACK, List.of(DamageTypes.PLAYER_ATTACK));
		// The game's is_projectile tag also holds fireball, wither_skull and thrown, which are
		// left out here.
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
