// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.MapCodec): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads a value from some fields of a map and writes it into them. One that a stand-in makes with no body of its
 * own answers an error both ways.
 */
public class MapCodec<A> {
	/**
	 * DataFixerUpper's MapCodec is abstract, so every codec brings its own decode; a subclass here
	 * that omits it fails every read.
	 */
	public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
		return DataResult.error(() -> "the stand-in does not read these fields: " + fields.keySet());
	}

	/** Puts the value's fields into fields. */
	public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> fields) {
		return DataResult.error(() -> "the stand-in does not write " + value);
	}

	/** Always value, and nothing written. */
	public static <A> MapCodec<A> unit(A value) {
		return new MapCodec<>() {
			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
				return DataResult.success(value);
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(A v, DynamicOps<T> ops, Map<String, T> fields) {
				return DataResult.success(fields);
			}
		};
	}

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(getter, this);
	}

	/** The value as a map of these fields. */
	public Codec<A> codec() {
		MapCodec<A> self = this;
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
				return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
			}

			@Override
			public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
				return ops.getMap(input).flatMap(fields -> self.decode(ops, fields));
			}
		};
	}

	public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		MapCodec<A> self = this;
		return new MapCodec<>() {
			@Override
			public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> fields) {
				return self.decode(ops, fields).map(to);
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> fields) {
				return self.encode(from.apply(value), ops, fields);
			}
		};
	}
}
