// Stand-in for Brigadier (com.mojang.brigadier.context.CommandContextBuilder): small working replacement, only the members this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A command context being filled while a line is parsed. */
public class CommandContextBuilder<S> {
	private final S source;
	private final CommandNode<S> rootNode;
	private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private Command<S> command;
	private StringRange range;

	public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
		this.source = source;
		this.rootNode = rootNode;
		this.range = StringRange.at(start);
	}

	public S getSource() { return source; }
	public CommandNode<S> getRootNode() { return rootNode; }
	public Command<S> getCommand() { return command; }
	public List<ParsedCommandNode<S>> getNodes() { return nodes; }
	public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
	public StringRange getRange() { return range; }

	public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
		arguments.put(name, argument);
		return this;
	}

	public CommandContextBuilder<S> withCommand(Command<S> command) {
		this.command = command;
		return this;
	}

	public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange nodeRange) {
		nodes.add(new ParsedCommandNode<>(node, nodeRange));
		range = StringRange.between(Math.min(range.getStart(), nodeRange.getStart()), Math.max(range.getEnd(), nodeRange.getEnd()));
		return this;
	}

	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, range.getStart());
		copy.command = command;
		copy.range = range;
		copy.arguments.putAll(arguments);
		copy.nodes.addAll(nodes);
		return copy;
	}

	/**
	 * Builds a context with no child, redirect modifier or forks, unlike Brigadier, whose builder
	 * carries and builds these too.
	 */
	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, List.copyOf(nodes), range);
	}
}
