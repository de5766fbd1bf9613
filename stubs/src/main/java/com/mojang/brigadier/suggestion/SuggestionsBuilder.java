// Stand-in for Brigadier (com.mojang.brigadier.suggestion.SuggestionsBuilder): small working replacement, only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects the completions for the word that starts at {@code start}. */
public class SuggestionsBuilder {
	private final String input;
	private final String inputLowerCase;
	private final int start;
	private final List<Suggestion> result = new ArrayList<>();

	public SuggestionsBuilder(String input, String inputLowerCase, int start) {
		this.input = input;
		this.inputLowerCase = inputLowerCase;
		this.start = start;
	}

	public SuggestionsBuilder(String input, int start) {
		this(input, input.toLowerCase(), start);
	}

	public String getInput() { return input; }
	public int getStart() { return start; }
	/** The part of the word typed so far. */
	public String getRemaining() { return input.substring(start); }
	public String getRemainingLowerCase() { return inputLowerCase.substring(start); }

	public SuggestionsBuilder suggest(String text) {
		return suggest(text, null);
	}

	/** Adds a completion; one that equals what is already typed adds nothing. */
	public SuggestionsBuilder suggest(String text, Message tooltip) {
		if (!text.equals(getRemaining())) result.add(new Suggestion(StringRange.between(start, input.length()), text, tooltip));
		return this;
	}

	/**
	 * Brigadier adds a numeric suggestion that sorts by value; here it is plain text, so 10 sorts
	 * before 9.
	 */
	public SuggestionsBuilder suggest(int value) {
		return suggest(Integer.toString(value), null);
	}

	public SuggestionsBuilder suggest(int value, Message tooltip) {
		return suggest(Integer.toString(value), tooltip);
	}

	public SuggestionsBuilder add(SuggestionsBuilder other) {
		result.addAll(other.result);
		return this;
	}

	public SuggestionsBuilder createOffset(int start) {
		return new SuggestionsBuilder(input, inputLowerCase, start);
	}

	public SuggestionsBuilder restart() {
		return createOffset(start);
	}

	public Suggestions build() {
		return Suggestions.create(input, result);
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(build());
	}
}
