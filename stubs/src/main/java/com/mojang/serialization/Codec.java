// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.Codec): only the members this mod calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

/** Reads and writes values of type A (the stand-in does not encode anything). */
public interface Codec<A> {
	Codec<String> STRING = new Codec<>() {
	};
	Codec<Integer> INT = new Codec<>() {
	};
	Codec<Long> LONG = new Codec<>() {
	};
	Codec<Float> FLOAT = new Codec<>() {
	};
	Codec<Double> DOUBLE = new Codec<>() {
	};
	Codec<Boolean> BOOL = new Codec<>() {
	};
	Codec<LongStream> LONG_STREAM = new Codec<>() {
	};

	static Codec<Integer> intRange(int min, int max) {
		return INT;
	}

	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
		return new Codec<>() {
		};
	}

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
		return DataResult.error(() -> "stand-in codec: nothing is encoded");
	}

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return DataResult.error(() -> "stand-in codec: nothing is decoded");
	}

	default MapCodec<A> fieldOf(String name) {
		return new MapCodec<>();
	}

	default MapCodec<Optional<A>> optionalFieldOf(String name) {
		return new MapCodec<>();
	}

	default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
		return new MapCodec<>();
	}

	default Codec<List<A>> listOf() {
		return new Codec<>() {
		};
	}

	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return new Codec<>() {
		};
	}
}
