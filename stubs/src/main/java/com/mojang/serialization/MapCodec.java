// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.MapCodec): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** A codec for the fields of a map-like value (the stand-in does not encode anything). */
public class MapCodec<A> {
	public static <A> MapCodec<A> unit(A value) {
		return new MapCodec<>();
	}

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(getter, this);
	}

	public Codec<A> codec() {
		return new Codec<>() {
		};
	}

	public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		return new MapCodec<>();
	}
}
