// Stand-in for Brigadier (com.mojang.brigadier.arguments.ArgumentType): small working replacement, only the members this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

/** Reads one argument's value from the line. */
public interface ArgumentType<T> {
	T parse(StringReader reader) throws CommandSyntaxException;

	/** The type's own completions, used when the argument has no {@code suggests(...)}. */
	default <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		return Suggestions.empty();
	}
}
