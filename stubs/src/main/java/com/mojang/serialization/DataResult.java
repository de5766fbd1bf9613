// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.DataResult): only the members this mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value read or written by a codec, or the message saying why there is none. */
public final class DataResult<R> {
	private final R value;
	private final String message;

	private DataResult(R value, String message) {
		this.value = value;
		this.message = message;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		// Builds the message at once; DataFixerUpper builds it lazily, when read.
		return new DataResult<>(null, message.get());
	}

	public Optional<R> result() {
		return message == null ? Optional.ofNullable(value) : Optional.empty();
	}

	/** The message of a failed result. */
	public Optional<String> error() {
		return Optional.ofNullable(message);
	}

	public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
		return message == null ? success(f.apply(value)) : new DataResult<>(null, message);
	}

	public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
		return message == null ? f.apply(value) : new DataResult<>(null, message);
	}

	public R getOrThrow() {
		if (message != null) throw new IllegalStateException(message);
		return value;
	}
}
