// Stand-in for Minecraft (net.minecraft.commands.SharedSuggestionProvider): only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Stream;

/** Suggestion helpers: offer the candidates that match the word typed so far. */
public interface SharedSuggestionProvider {
	/** A candidate matches when it, or a part of it after '_', '.', ':' or '/', starts with the typed text. */
	static boolean matchesSubStr(String typed, String candidate) {
		String c = candidate.toLowerCase(Locale.ROOT);
		if (c.startsWith(typed)) return true;
		for (int i = 0; i < c.length(); i++) {
			char ch = c.charAt(i);
			if ((ch == '_' || ch == '.' || ch == ':' || ch == '/') && c.startsWith(typed, i + 1)) return true;
		}
		return false;
	}

	static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemainingLowerCase();
		for (String c : candidates) if (matchesSubStr(typed, c)) builder.suggest(c);
		return builder.buildFuture();
	}

	static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
		return suggest(candidates::iterator, builder);
	}

	static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
		return suggest(Arrays.asList(candidates), builder);
	}

	/** Candidates by id, each with a tooltip. */
	static <T> CompletableFuture<Suggestions> suggest(Iterable<T> candidates, SuggestionsBuilder builder,
			Function<T, String> id, Function<T, Message> tooltip) {
		String typed = builder.getRemainingLowerCase();
		for (T t : candidates) {
			String text = id.apply(t);
			if (matchesSubStr(typed, text)) builder.suggest(text, tooltip.apply(t));
		}
		return builder.buildFuture();
	}
}
