// Stand-in for Brigadier (com.mojang.brigadier.suggestion.Suggestions): small working replacement, only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The completions for one spot of a line, sorted by text, each text once. */
public class Suggestions {
	private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

	private final StringRange range;
	private final List<Suggestion> list;

	public Suggestions(StringRange range, List<Suggestion> list) {
		this.range = range;
		this.list = list;
	}

	public StringRange getRange() { return range; }
	public List<Suggestion> getList() { return list; }
	public boolean isEmpty() { return list.isEmpty(); }

	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(EMPTY);
	}

	/** All suggestions of the parts, widened to one range of the line. */
	public static Suggestions merge(String command, Collection<Suggestions> input) {
		List<Suggestion> all = new ArrayList<>();
		for (Suggestions s : input) all.addAll(s.getList());
		return create(command, all);
	}

	public static Suggestions create(String command, Collection<Suggestion> suggestions) {
		if (suggestions.isEmpty()) return EMPTY;
		int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
		for (Suggestion s : suggestions) {
			start = Math.min(start, s.getRange().getStart());
			end = Math.max(end, s.getRange().getEnd());
		}
		StringRange range = StringRange.between(start, end);
		Map<String, Suggestion> byText = new LinkedHashMap<>();
		for (Suggestion s : suggestions) {
			// Widen each to the common range, keeping the text the player would end up with.
			String text = command.substring(range.getStart(), s.getRange().getStart()) + s.getText()
					+ command.substring(Math.min(s.getRange().getEnd(), command.length()), Math.min(range.getEnd(), command.length()));
			// Dedups by text alone and keeps the first tooltip; Brigadier dedups whole
			// suggestions, so differing tooltips survive.
			byText.putIfAbsent(text, new Suggestion(range, text, s.getTooltip()));
		}
		List<Suggestion> sorted = new ArrayList<>(byText.values());
		sorted.sort(Comparator.comparing((Suggestion s) -> s.getText().toLowerCase()).thenComparing(Suggestion::getText));
		return new Suggestions(range, List.copyOf(sorted));
	}
}
