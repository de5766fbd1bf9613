// Stand-in for NeoForge (net.neoforged.neoforge.common.ModConfigSpec): only the members this mod calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * A config spec: its values (with default, path and check) in a night-config tree of sections, in the
 * order defined. Once registered, its values are read from its TOML file and save() writes them back.
 */
public class ModConfigSpec implements IConfigSpec {
	private final Config values;
	private final java.util.Map<List<String>, String> levelComments;
	private boolean loaded;
	private Path file;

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
		file = config.getFullPath();
	}

	/**
	 * Reads the file into the values: each takes the file's value when its check accepts it, else its default. A
	 * missing file, or one lacking a value or holding a value the check rejects, is then written corrected.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void load(Path from) {
		CommentedConfig read = Files.exists(from)
				? TomlFormat.instance().createParser().parse(from, FileNotFoundAction.THROW_ERROR) : TomlFormat.newConfig();
		boolean[] corrected = {false};
		forEachValue(values, cv -> {
			Object v = fromFile(cv.getDefault(), read.get(cv.getPath()));
			// A value the check rejects falls back to its default here, out-of-range numbers
			// included; NeoForge instead clamps a number outside its range to the nearer bound.
			boolean valid = v != null && cv.getSpec().test(v);
			corrected[0] |= !valid;
			((ConfigValue) cv).set(valid ? v : cv.getDefault());
		});
		if (corrected[0]) save();
	}

	/** Writes every value, with its comment, to the file the spec was registered with. */
	public void save() {
		if (file == null) return;
		CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
		forEachValue(values, cv -> {
			Object v = cv.getRaw();
			out.set(cv.getPath(), v instanceof Enum<?> e ? e.name() : v);
			if (cv.getSpec().getComment() != null) out.setComment(cv.getPath(), cv.getSpec().getComment());
		});
		levelComments.forEach(out::setComment);
		try {
			Files.createDirectories(file.getParent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		TomlFormat.instance().createWriter().write(out, file, WritingMode.REPLACE);
	}

	private static void forEachValue(UnmodifiableConfig section, Consumer<ConfigValue<?>> action) {
		for (UnmodifiableConfig.Entry e : section.entrySet()) {
			if (e.getValue() instanceof UnmodifiableConfig sub) forEachValue(sub, action);
			else action.accept(e.getValue());
		}
	}

	/** A value as the file holds it, in the type of the default: numbers widened or narrowed, enums by name. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object fromFile(Object fallback, Object raw) {
		if (raw instanceof Number n) {
			if (fallback instanceof Integer) return n.longValue() == n.intValue() ? n.intValue() : null;
			if (fallback instanceof Double) return n.doubleValue();
		}
		if (fallback instanceof Enum<?> e && raw instanceof String name) {
			try {
				// Enum names match case-sensitively here, so a differently cased name falls back
				// to the default; NeoForge's defineEnum reads names ignoring case by default.
				return Enum.valueOf((Class) e.getDeclaringClass(), name);
			} catch (IllegalArgumentException bad) {
				return null;
			}
		}
		if (raw instanceof List<?> list) return new ArrayList<>(list);
		return raw;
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
			return new ModConfigSpec(values, levelComments);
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

		/**
		 * Returns the held value with no check, the default until load() runs; NeoForge throws
		 * when a value is read before its config is loaded.
		 */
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
