// Stand-in for NeoForge (net.neoforged.neoforge.common.ModConfigSpec): only the members this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * A config spec: its values (with default, path and check) in a night-config tree of sections, in the
 * order defined. Values are kept in memory; nothing is read from or written to files.
 */
public class ModConfigSpec implements IConfigSpec {
	private final Config values;
	private final java.util.Map<List<String>, String> levelComments;
	private boolean loaded;

	private ModConfigSpec(Config values, java.util.Map<List<String>, String> levelComments) {
		this.values = values;
		this.levelComments = levelComments;
	}

	/** The comment given to the section at that path, or null. */
	public String getLevelComment(List<String> path) {
		return levelComments.get(path);
	}

	/** The tree of sections whose leaves are the ConfigValues. */
	public UnmodifiableConfig getValues() {
		return values;
	}

	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public void onRegistered(ModConfig config) {
		loaded = true;
	}

	public void save() {
	}

	private static Config newSection() {
		return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
	}

	public static class Builder {
		private final Config values = newSection();
		private final List<String> currentPath = new ArrayList<>();
		private final java.util.Map<List<String>, String> levelComments = new java.util.HashMap<>();
		private String comment;
		private String translationKey;

		public Builder comment(String... lines) {
			this.comment = String.join("\n", lines);
			return this;
		}

		public Builder translation(String key) {
			this.translationKey = key;
			return this;
		}

		public Builder push(String path) {
			currentPath.addAll(List.of(path.split("\\.")));
			if (comment != null) levelComments.put(List.copyOf(currentPath), comment);
			clearPending();
			return this;
		}

		public Builder pop() {
			return pop(1);
		}

		public Builder pop(int count) {
			for (int i = 0; i < count; i++) {
				currentPath.removeLast();
			}
			return this;
		}

		public BooleanValue define(String path, boolean defaultValue) {
			return add(new BooleanValue(pathOf(path), defaultValue, spec(v -> v instanceof Boolean, null)));
		}

		public <T> ConfigValue<T> define(String path, T defaultValue) {
			return add(new ConfigValue<>(pathOf(path), () -> defaultValue,
					spec(v -> v != null && defaultValue.getClass().isInstance(v), null)));
		}

		public IntValue defineInRange(String path, int defaultValue, int min, int max) {
			Range<Integer> range = new Range<>(Integer.class, min, max);
			return add(new IntValue(pathOf(path), defaultValue, spec(range::test, range)));
		}

		public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
			Range<Double> range = new Range<>(Double.class, min, max);
			return add(new DoubleValue(pathOf(path), defaultValue, spec(range::test, range)));
		}

		public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
			Class<V> type = defaultValue.getDeclaringClass();
			return add(new EnumValue<>(pathOf(path), defaultValue, spec(type::isInstance, null)));
		}

		public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path,
				Supplier<List<? extends T>> defaultSupplier, Supplier<T> newElementSupplier,
				Predicate<Object> elementValidator) {
			ListValueSpec spec = new ListValueSpec(comment, translationKey, elementValidator);
			clearPending();
			return add(new ConfigValue<>(pathOf(path), defaultSupplier, spec));
		}

		public ModConfigSpec build() {
			ModConfigSpec spec = new ModConfigSpec(values, levelComments);
			return spec;
		}

		private ValueSpec spec(Predicate<Object> validator, Range<?> range) {
			ValueSpec spec = new ValueSpec(comment, translationKey, validator, range);
			clearPending();
			return spec;
		}

		private void clearPending() {
			comment = null;
			translationKey = null;
		}

		private List<String> pathOf(String path) {
			List<String> out = new ArrayList<>(currentPath);
			out.addAll(List.of(path.split("\\.")));
			return Collections.unmodifiableList(out);
		}

		private <V extends ConfigValue<?>> V add(V value) {
			values.set(value.getPath(), value);
			return value;
		}
	}

	/** What a value allows: its default, comment, label key, check and range. */
	public static class ValueSpec {
		private final String comment;
		private final String translationKey;
		private final Predicate<Object> validator;
		private final Range<?> range;

		ValueSpec(String comment, String translationKey, Predicate<Object> validator,
				Range<?> range) {
			this.comment = comment;
			this.translationKey = translationKey;
			this.validator = validator;
			this.range = range;
		}

		public String getComment() {
			return comment;
		}

		@SuppressWarnings("unchecked")
		public <V extends Comparable<? super V>> Range<V> getRange() {
			return (Range<V>) range;
		}

		public boolean test(Object value) {
			return validator.test(value);
		}
	}

	/** A list value's spec: each element has its own check. */
	public static class ListValueSpec extends ValueSpec {
		private final Predicate<Object> elementValidator;

		ListValueSpec(String comment, String translationKey, Predicate<Object> elementValidator) {
			super(comment, translationKey, null, null);
			this.elementValidator = elementValidator;
		}

		@Override
		public boolean test(Object value) {
			if (!(value instanceof List<?> list)) {
				return false;
			}
			for (Object element : list) {
				if (!testElement(element)) {
					return false;
				}
			}
			return true;
		}

		public boolean testElement(Object value) {
			return elementValidator.test(value);
		}
	}

	public static class Range<V extends Comparable<? super V>> {
		private final Class<? extends V> clazz;
		private final V min;
		private final V max;

		Range(Class<V> clazz, V min, V max) {
			this.clazz = clazz;
			this.min = min;
			this.max = max;
		}

		public V getMin() {
			return min;
		}

		public V getMax() {
			return max;
		}

		public boolean test(Object value) {
			if (!clazz.isInstance(value)) {
				return false;
			}
			V v = clazz.cast(value);
			return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
		}
	}

	/** One value: its path, default and spec; get()/set() read and write the value held in memory. */
	public static class ConfigValue<T> implements Supplier<T> {
		private final List<String> path;
		private final Supplier<T> defaultSupplier;
		private final ValueSpec spec;
		private T value;

		ConfigValue(List<String> path, Supplier<T> defaultSupplier, ValueSpec spec) {
			this.path = path;
			this.defaultSupplier = defaultSupplier;
			this.spec = spec;
			this.value = defaultSupplier.get();
		}

		public List<String> getPath() {
			return path;
		}

		@Override
		public T get() {
			return value;
		}

		public T getRaw() {
			return value;
		}

		public T getDefault() {
			return defaultSupplier.get();
		}

		public void set(T value) {
			this.value = value;
		}

		public ValueSpec getSpec() {
			return spec;
		}
	}

	public static class BooleanValue extends ConfigValue<Boolean> {
		BooleanValue(List<String> path, boolean defaultValue, ValueSpec spec) {
			super(path, () -> defaultValue, spec);
		}
	}

	public static class IntValue extends ConfigValue<Integer> {
		IntValue(List<String> path, int defaultValue, ValueSpec spec) {
			super(path, () -> defaultValue, spec);
		}
	}

	public static class DoubleValue extends ConfigValue<Double> {
		DoubleValue(List<String> path, double defaultValue, ValueSpec spec) {
			super(path, () -> defaultValue, spec);
		}
	}

	public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
		EnumValue(List<String> path, T defaultValue, ValueSpec spec) {
			super(path, () -> defaultValue, spec);
		}
	}
}
