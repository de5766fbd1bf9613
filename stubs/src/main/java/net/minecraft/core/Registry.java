// Stand-in for Minecraft (net.minecraft.core.Registry): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Entries by id: what is registered into it can be looked up again by id, key or value. */
public class Registry<T> implements Iterable<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();
	private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();
	/** What each tag's data names: entry ids, and "#"-prefixed ids of tags whose members it takes in. */
	private final Map<TagKey<T>, List<String>> tagValues = new LinkedHashMap<>();
	/** Old ids that name an entry under its current id. */
	private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	/** Registers value under id (replacing any earlier entry) and gives its holder. */
	public Holder.Reference<T> register(Identifier id, T value) {
		// Registering an id a second time rebinds that entry here. Minecraft's registry throws on
		// a duplicate id, and on any register once it is frozen.
		ResourceKey<T> k = ResourceKey.create(key, id);
		Holder.Reference<T> ref = byId.get(id);
		if (ref == null) {
			ref = new Holder.Reference<>(k, value);
			byId.put(id, ref);
		} else {
			if (ref.value() != null) byValue.remove(ref.value());
			ref.bindValue(value);
		}
		if (value != null) byValue.put(value, ref);
		tagValues.forEach((tag, values) -> {
			if (values.contains(id.toString())) bindTagAndIncluding(tag, id);
		});
		return ref;
	}

	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		registry.register(id, value);
		return value;
	}

	public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		registry.register(key.identifier(), value);
		return value;
	}

	/** From now on, from names the entry registered under to. */
	public void addAlias(Identifier from, Identifier to) {
		aliases.put(from, to);
	}

	/** The id an entry is registered under: id itself, or what an alias of that name points to. */
	private Identifier resolve(Identifier id) {
		return byId.containsKey(id) ? id : aliases.getOrDefault(id, id);
	}

	public Identifier getKey(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		return ref == null ? null : ref.key().identifier();
	}

	public T getValue(Identifier id) {
		Holder.Reference<T> ref = id == null ? null : byId.get(resolve(id));
		return ref == null ? null : ref.value();
	}

	public T getValue(ResourceKey<T> k) {
		return k == null ? null : getValue(k.identifier());
	}

	public T getValueOrThrow(ResourceKey<T> k) {
		T v = getValue(k);
		if (v == null) throw new IllegalStateException("Missing key in " + key + ": " + k);
		return v;
	}

	public Optional<T> getOptional(Identifier id) {
		return Optional.ofNullable(getValue(id));
	}

	public Optional<T> getOptional(ResourceKey<T> k) {
		return Optional.ofNullable(getValue(k));
	}

	public boolean containsKey(Identifier id) {
		return byId.containsKey(resolve(id));
	}

	public boolean containsKey(ResourceKey<T> k) {
		return containsKey(k.identifier());
	}

	public Optional<Holder.Reference<T>> get(Identifier id) {
		return Optional.ofNullable(byId.get(resolve(id)));
	}

	public Optional<Holder.Reference<T>> get(ResourceKey<T> k) {
		return get(k.identifier());
	}

	/** The entry for k; throws when nothing is registered under it. */
	public Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
		return get(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
	}

	/** Puts the entry registered under id into tag (nothing when there is no such entry). */
	public void bindTag(TagKey<T> tag, Identifier id) {
		HolderSet.Named<T> set = getOrThrow(tag);
		Holder.Reference<T> ref = byId.get(resolve(id));
		if (ref == null || set.contents().contains(ref)) return;
		set.contents().add(ref);
		ref.bindTag(tag);
	}

	/**
	 * Adds values to what tag holds: ids of entries, or "#" and the id of a tag whose members it takes in. Entries
	 * registered before or after join it.
	 */
	public void defineTag(TagKey<T> tag, List<String> values) {
		getOrThrow(tag);
		for (String value : values) {
			boolean isTag = value.startsWith("#");
			Identifier id = Identifier.parse(isTag ? value.substring(1) : value);
			tagValues.computeIfAbsent(tag, t -> new ArrayList<>()).add(isTag ? "#" + id : id.toString());
			if (!isTag) bindTagAndIncluding(tag, id);
			else for (Holder<T> member : List.copyOf(getOrThrow(TagKey.create(key, id)).contents()))
				bindTagAndIncluding(tag, ((Holder.Reference<T>) member).key().identifier());
		}
	}

	/** Puts the entry into tag and into every tag that takes in tag's members. */
	private void bindTagAndIncluding(TagKey<T> tag, Identifier id) {
		if (!containsKey(id) || getOrThrow(tag).contents().contains(byId.get(resolve(id)))) return;
		bindTag(tag, id);
		tagValues.forEach((other, values) -> {
			if (values.contains("#" + tag.location())) bindTagAndIncluding(other, id);
		});
	}

	public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
		return Optional.ofNullable(tags.get(tag));
	}

	public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
		// A tag that is not defined comes back empty here, unlike Minecraft, which throws.
		return tags.computeIfAbsent(tag, HolderSet.Named::new);
	}

	public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
		HolderSet.Named<T> set = tags.get(tag);
		return set == null ? java.util.List.of() : set;
	}

	public Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		return ref != null ? ref : Holder.direct(value);
	}

	public Stream<Holder.Reference<T>> listElements() {
		return byId.values().stream();
	}

	public Set<Identifier> keySet() {
		return java.util.Collections.unmodifiableSet(byId.keySet());
	}

	public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
		return byId.values().stream().collect(Collectors.toMap(Holder.Reference::key, Holder.Reference::value,
				(a, b) -> a, LinkedHashMap::new)).entrySet();
	}

	public Stream<T> stream() {
		return byValue.keySet().stream();
	}

	public int size() {
		return byId.size();
	}

	/** Entries by id, an alias giving the entry it names; an id of no entry, or a value not registered, fails. */
	public Codec<T> byNameCodec() {
		return Identifier.CODEC.flatXmap(id -> {
			T value = getValue(id);
			return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown registry key in " + key.identifier() + ": " + id);
		}, value -> {
			Identifier id = getKey(value);
			return id != null ? DataResult.success(id) : DataResult.error(() -> "Unknown registry element in " + key.identifier() + ": " + value);
		});
	}

	@Override
	public Iterator<T> iterator() {
		return byValue.keySet().iterator();
	}

	@Override
	public String toString() {
		return "Registry[" + key.identifier() + "]";
	}
}
