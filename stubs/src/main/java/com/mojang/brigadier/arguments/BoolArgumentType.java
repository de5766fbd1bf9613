// Stand-in for Brigadier (com.mojang.brigadier.arguments.BoolArgumentType): small working replacement, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** {@code true} or {@code false}. */
public class BoolArgumentType implements ArgumentType<Boolean> {
	public static BoolArgumentType bool() {
		return new BoolArgumentType();
	}

	public static boolean getBool(CommandContext<?> context, String name) {
		return context.getArgument(name, Boolean.class);
	}

	@Override
	public Boolean parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		// A quoted "true" fails here, while Brigadier also accepts a quoted string.
		String word = reader.readUnquotedString();
		if (word.equals("true")) return true;
		if (word.equals("false")) return false;
		reader.setCursor(start);
		throw reader.error(word.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + word + "'");
	}
}
