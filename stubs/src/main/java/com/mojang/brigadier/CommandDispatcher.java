// Stand-in for Brigadier (com.mojang.brigadier.CommandDispatcher): small working replacement, only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The command tree: registers literal trees (a literal registered twice merges its children), parses a line
 * word by word against the tree and runs the command at the node where the line ends.
 */
public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public RootCommandNode<S> getRoot() {
		return root;
	}

	/** Adds the tree under the root, merging with a tree of the same literal; returns the (merged) node. */
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> built = command.build();
		root.addChild(built);
		return (LiteralCommandNode<S>) root.getChild(built.getName());
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	/** Runs a parsed line; a line that did not parse to the end, or ends at a node without a command, throws. */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		StringReader reader = parse.getReader();
		if (reader.canRead()) {
			// Throws the first stored error even when several branches failed; Brigadier does so
			// only when exactly one failed, otherwise reporting an unknown command or argument.
			if (!parse.getExceptions().isEmpty()) throw parse.getExceptions().values().iterator().next();
			if (parse.getContext().getRange().isEmpty()) throw reader.error("Unknown command");
			throw reader.error("Unknown or incorrect argument");
		}
		CommandContext<S> context = parse.getContext().build(reader.getString());
		if (context.getCommand() == null) throw reader.error("Unknown or incomplete command");
		return context.getCommand().run(context);
	}

	public ParseResults<S> parse(String command, S source) {
		return parse(new StringReader(command), source);
	}

	public ParseResults<S> parse(StringReader command, S source) {
		return parseNodes(root, command, new CommandContextBuilder<>(source, root, command.getCursor()));
	}

	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		List<ParseResults<S>> potentials = new ArrayList<>();
		for (CommandNode<S> child : node.getRelevantNodes(original)) {
			if (!child.canUse(source)) {
				// A node the source may not use is recorded as an error here; Brigadier skips it
				// silently.
				errors.put(child, original.error("You do not have permission to use '" + child.getName() + "'"));
				continue;
			}
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(original);
			try {
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ' ')
					throw reader.error("Expected whitespace to end one argument, but found trailing data");
			} catch (CommandSyntaxException e) {
				errors.put(child, e);
				continue;
			}
			context.withCommand(child.getCommand());
			if (reader.canRead(2)) {
				reader.skip();
				potentials.add(parseNodes(child, reader, context));
			} else {
				potentials.add(new ParseResults<>(context, reader, Map.of()));
			}
		}
		if (!potentials.isEmpty()) {
			// Best: the line read to its end, then without errors; ties keep registration order.
			potentials.sort(Comparator.comparing((ParseResults<S> p) -> p.getReader().canRead())
					.thenComparing(p -> !p.getExceptions().isEmpty()));
			return potentials.getFirst();
		}
		return new ParseResults<>(contextSoFar, original, errors);
	}

	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
	}

	/** Completions at the cursor: what the children of the last node before it offer for the word being typed. */
	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
		CommandContextBuilder<S> context = parse.getContext();
		CommandNode<S> parent = context.getRootNode();
		int start = context.getRange().getStart();
		for (ParsedCommandNode<S> n : context.getNodes()) {
			if (n.getRange().getEnd() < cursor) {
				parent = n.getNode();
				start = n.getRange().getEnd() + 1;
			} else {
				start = n.getRange().getStart();
				break;
			}
		}
		String full = parse.getReader().getString();
		String truncated = full.substring(0, cursor);
		start = Math.min(start, cursor);
		CommandContext<S> built = context.build(truncated);
		List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
		for (CommandNode<S> child : parent.getChildren()) {
			if (!child.canUse(context.getSource())) continue;
			try {
				futures.add(child.listSuggestions(built, new SuggestionsBuilder(truncated, truncated.toLowerCase(), start)));
			} catch (CommandSyntaxException ignored) {
				// an argument that cannot suggest here adds nothing
			}
		}
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
				.thenApply(v -> Suggestions.merge(full, futures.stream().map(CompletableFuture::join).toList()));
	}
}
