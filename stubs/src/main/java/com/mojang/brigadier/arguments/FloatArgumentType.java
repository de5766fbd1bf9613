// Stand-in for Brigadier (com.mojang.brigadier.arguments.FloatArgumentType): small working replacement, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number of at least the minimum. */
public class FloatArgumentType implements ArgumentType<Float> {
	private final float minimum;

	private FloatArgumentType(float minimum) {
		this.minimum = minimum;
	}

	public static FloatArgumentType floatArg(float min) {
		return new FloatArgumentType(min);
	}

	public static float getFloat(CommandContext<?> context, String name) {
		return context.getArgument(name, Float.class);
	}

	@Override
	public Float parse(StringReader reader) throws CommandSyntaxException {
		float value = (float) reader.readDouble();
		// The cursor is left past the number here; Brigadier resets it to the start first.
		if (value < minimum) throw reader.error("Float must not be less than " + minimum + ", found " + value);
		return value;
	}
}
