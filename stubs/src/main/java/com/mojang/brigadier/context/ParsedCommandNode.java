// Stand-in for Brigadier (com.mojang.brigadier.context.ParsedCommandNode): small working replacement, only the members this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the line passed through, and the part of the line it took. */
public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
	public CommandNode<S> getNode() { return node; }
	public StringRange getRange() { return range; }
}
