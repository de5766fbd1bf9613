// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.Codec): only the members this mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.LongStream;

/**
 * Writes values of type A into a serialized format and reads them back. A codec that a stand-in makes with no
 * body of its own (a type whose saving the stand-ins do not carry) answers an error both ways.
 */
public interface Codec<A> {
	Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
	Codec<Integer> INT = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::intValue));
	Codec<Long> LONG = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::longValue));
	Codec<Float> FLOAT = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::floatValue));
	Codec<Double> DOUBLE = primitive(DynamicOps::createNumeric, (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue));
	Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
	Codec<LongStream> LONG_STREAM = primitive(DynamicOps::createLongList,
			(ops, in) -> LONG.listOf().parse(ops, in).map(l -> l.stream().mapToLong(Long::longValue)));

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
		return DataResult.error(() -> "the stand-in does not write " + input);
	}

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return DataResult.error(() -> "the stand-in does not read " + input);
	}

	@SuppressWarnings("unchecked")
	private static <A> Codec<A> primitive(BiFunction<DynamicOps<Object>, A, Object> write,
			BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
				return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
			}

			@Override
			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return read.apply((DynamicOps<Object>) ops, input);
			}
		};
	}

	static Codec<Integer> intRange(int min, int max) {
		Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
				: DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
		return INT.flatXmap(check, check);
	}

	/** A map whose keys are written as strings. */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
				Map<String, T> fields = new LinkedHashMap<>();
				for (Map.Entry<K, V> e : input.entrySet()) {
					// Each key must encode to a string here, because the result is built as a
					// string-keyed map. In DataFixerUpper the key keeps whatever form its codec
					// writes.
					DataResult<String> key = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
					DataResult<T> value = values.encodeStart(ops, e.getValue());
					if (key.error().isPresent()) return DataResult.error(key.error()::get);
					if (value.error().isPresent()) return DataResult.error(value.error()::get);
					fields.put(key.getOrThrow(), value.getOrThrow());
				}
				return DataResult.success(ops.createMap(fields));
			}

			@Override
			public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(fields -> {
					Map<K, V> out = new LinkedHashMap<>();
					for (Map.Entry<String, T> e : fields.entrySet()) {
						DataResult<K> key = keys.parse(ops, ops.createString(e.getKey()));
						DataResult<V> value = values.parse(ops, e.getValue());
						// In this stub the first entry that fails ends the read with only its
						// error. DataFixerUpper reads on past failed entries and returns an error
						// that still carries the entries that did read as a partial result.
						if (key.error().isPresent()) return DataResult.error(key.error()::get);
						if (value.error().isPresent()) return DataResult.error(value.error()::get);
						out.put(key.getOrThrow(), value.getOrThrow());
					}
					return DataResult.success(Collections.unmodifiableMap(out));
				});
			}
		};
	}

	/** The value as the field name of a map; reading fails when the field is missing. */
	default MapCodec<A> fieldOf(String name) {
		Codec<A> self = this;
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
				T value = fields.get(name);
				return value == null ? DataResult.error(() -> "No key " + name + " in " + fields.keySet())
						: self.parse(ops, value);
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> fields) {
				return self.encodeStart(ops, value).map(t -> {
					fields.put(name, t);
					return fields;
				});
			}
		};
	}

	/** The value as an optional field name: empty when missing. */
	default MapCodec<Optional<A>> optionalFieldOf(String name) {
		MapCodec<A> field = fieldOf(name);
		return new MapCodec<>() {
			@Override
			public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> fields) {
				return fields.containsKey(name) ? field.decode(ops, fields).map(Optional::of) : DataResult.success(Optional.empty());
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> fields) {
				return value.isPresent() ? field.encode(value.get(), ops, fields) : DataResult.success(fields);
			}
		};
	}

	/** The value as an optional field name: defaultValue when missing, and not written when equal to it. */
	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
				v -> Objects.equals(v, defaultValue) ? Optional.empty() : Optional.of(v));
	}

	default Codec<List<A>> listOf() {
		Codec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
				List<T> out = new ArrayList<>();
				for (A a : input) {
					DataResult<T> r = self.encodeStart(ops, a);
					if (r.error().isPresent()) return DataResult.error(r.error()::get);
					out.add(r.getOrThrow());
				}
				return DataResult.success(ops.createList(out));
			}

			@Override
			public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
				return ops.getList(input).flatMap(items -> {
					List<A> out = new ArrayList<>();
					for (T t : items) {
						DataResult<A> r = self.parse(ops, t);
						// Here the first element that fails ends the read with only its error, and
						// the elements already read are dropped. In DataFixerUpper the error still
						// carries the elements that did read as a partial result.
						if (r.error().isPresent()) return DataResult.error(r.error()::get);
						out.add(r.getOrThrow());
					}
					return DataResult.success(Collections.unmodifiableList(out));
				});
			}
		};
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
	}

	/** Like xmap, where either way may fail. */
	default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
			Function<? super S, ? extends DataResult<? extends A>> from) {
		Codec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
				return from.apply(input).flatMap(a -> self.encodeStart(ops, a));
			}

			@Override
			public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
				return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> s));
			}
		};
	}

	/**
	 * Values of several kinds in one map: the field typeKey holds this codec's value naming the kind (type of the
	 * value), and codec of that kind reads and writes the other fields.
	 */
	@SuppressWarnings("unchecked")
	default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
			Function<? super A, ? extends MapCodec<? extends E>> codec) {
		MapCodec<A> kind = fieldOf(typeKey);
		return new MapCodec<E>() {
			@Override
			public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> fields) {
				return kind.decode(ops, fields).flatMap(a -> codec.apply(a).decode(ops, fields).map(e -> (E) e));
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(E value, DynamicOps<T> ops, Map<String, T> fields) {
				A a = type.apply(value);
				return kind.encode(a, ops, fields).flatMap(f -> ((MapCodec<E>) codec.apply(a)).encode(value, ops, f));
			}
		}.codec();
	}
}
