// Stand-in for Brigadier (com.mojang.brigadier.arguments.DoubleArgumentType): small working replacement, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A number within [minimum, maximum]. */
public class DoubleArgumentType implements ArgumentType<Double> {
	private final double minimum;
	private final double maximum;

	private DoubleArgumentType(double minimum, double maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static DoubleArgumentType doubleArg() {
		return new DoubleArgumentType(-Double.MAX_VALUE, Double.MAX_VALUE);
	}

	public static double getDouble(CommandContext<?> context, String name) {
		return context.getArgument(name, Double.class);
	}

	@Override
	public Double parse(StringReader reader) throws CommandSyntaxException {
		double value = readNumber(reader);
		if (value < minimum || value > maximum) throw reader.error("Double must be within " + minimum + " and " + maximum + ", found " + value);
		return value;
	}

	/** Digits with an optional sign and decimal point. */
	static double readNumber(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-' || reader.peek() == '+')) reader.skip();
		String number = reader.getString().substring(start, reader.getCursor());
		try {
			if (number.isEmpty()) throw new NumberFormatException();
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			reader.setCursor(start);
			throw reader.error(number.isEmpty() ? "Expected a number" : "Invalid number '" + number + "'");
		}
	}
}
