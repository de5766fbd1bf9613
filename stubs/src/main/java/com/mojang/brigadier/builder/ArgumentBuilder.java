// Stand-in for Brigadier (com.mojang.brigadier.builder.ArgumentBuilder): small working replacement, only the members this mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.function.Predicate;

/** Builds a command node: its children, what it runs and who may use it. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final RootCommandNode<S> arguments = new RootCommandNode<>();
	private Command<S> command;
	private Predicate<S> requirement = s -> true;

	protected abstract T getThis();

	/** Adds a child (built now); children of the same name merge. */
	public T then(ArgumentBuilder<S, ?> argument) {
		arguments.addChild(argument.build());
		return getThis();
	}

	public T then(CommandNode<S> argument) {
		arguments.addChild(argument);
		return getThis();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
	public Command<S> getCommand() { return command; }
	public Predicate<S> getRequirement() { return requirement; }

	public abstract CommandNode<S> build();
}
