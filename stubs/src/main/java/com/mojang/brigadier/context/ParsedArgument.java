// Stand-in for Brigadier (com.mojang.brigadier.context.ParsedArgument): small working replacement, only the members this mod calls.
package com.mojang.brigadier.context;

/** The value an argument node read, and where. */
public record ParsedArgument<S, T>(StringRange range, T result) {
	public StringRange getRange() { return range; }
	public T getResult() { return result; }
}
