// Stand-in for Brigadier (com.mojang.brigadier.arguments.StringArgumentType): small working replacement, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** Text: one word, one word or a quoted phrase, or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
	public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

	private final StringType type;

	private StringArgumentType(StringType type) {
		this.type = type;
	}

	public static StringArgumentType word() {
		return new StringArgumentType(StringType.SINGLE_WORD);
	}

	public static StringArgumentType string() {
		return new StringArgumentType(StringType.QUOTABLE_PHRASE);
	}

	public static StringArgumentType greedyString() {
		return new StringArgumentType(StringType.GREEDY_PHRASE);
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	@Override
	public String parse(StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		return switch (type) {
			case GREEDY_PHRASE -> {
				String rest = reader.getRemaining();
				reader.setCursor(reader.getTotalLength());
				yield rest;
			}
			case SINGLE_WORD -> {
				String word = reader.readUnquotedString();
				// An empty word throws here, while Brigadier's single word returns an empty
				// string.
				if (word.isEmpty()) throw reader.error("Expected a word");
				yield word;
			}
			case QUOTABLE_PHRASE -> {
				if (reader.canRead() && StringReader.isQuote(reader.peek())) yield reader.readQuotedString();
				String word = reader.readUnquotedString();
				// Brigadier returns an empty string here rather than throwing.
				if (word.isEmpty()) throw reader.error("Expected a string");
				yield word;
			}
		};
	}

	@Override
	public String toString() {
		return "string(" + type + ")";
	}
}
