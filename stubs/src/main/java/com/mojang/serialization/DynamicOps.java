// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.DynamicOps): only the members this mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

/** A serialized format with values of type T: numbers, strings, booleans, lists and maps with string keys. */
public interface DynamicOps<T> {
	/** A number of the boxed value's own type (an Integer makes an int, a Float a float...). */
	T createNumeric(Number value);

	T createString(String value);

	T createBoolean(boolean value);

	T createList(List<T> values);

	T createMap(Map<String, T> fields);

	DataResult<Number> getNumberValue(T input);

	DataResult<String> getStringValue(T input);

	DataResult<Boolean> getBooleanValue(T input);

	DataResult<List<T>> getList(T input);

	DataResult<Map<String, T>> getMap(T input);

	default T createLongList(LongStream values) {
		return createList(values.mapToObj(v -> createNumeric(v)).toList());
	}

	/** The same value in the format out. */
	default <U> U convertTo(DynamicOps<U> out, T input) {
		var map = getMap(input).result();
		if (map.isPresent()) {
			Map<String, U> fields = new LinkedHashMap<>();
			map.get().forEach((k, v) -> fields.put(k, convertTo(out, v)));
			return out.createMap(fields);
		}
		var list = getList(input).result();
		if (list.isPresent()) return out.createList(list.get().stream().map(v -> convertTo(out, v)).toList());
		var string = getStringValue(input).result();
		if (string.isPresent()) return out.createString(string.get());
		var number = getNumberValue(input).result();
		if (number.isPresent()) return out.createNumeric(number.get());
		var bool = getBooleanValue(input).result();
		// Unmatched values like JSON null become an empty map here; DataFixerUpper's JsonOps gives
		// the output's empty().
		return bool.isPresent() ? out.createBoolean(bool.get()) : out.createMap(Map.of());
	}
}
