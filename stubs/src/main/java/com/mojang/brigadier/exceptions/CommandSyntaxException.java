// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): small working replacement, only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse or a command that cannot run here; the message says why and where. */
public class CommandSyntaxException extends Exception {
	private final String message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(String message) {
		this(message, null, -1);
	}

	public CommandSyntaxException(String message, String input, int cursor) {
		// Never records a stack trace; Brigadier records one by default.
		super(message, null, false, false);
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	/** The reason, and where in the line it went wrong: {@code ... at position 8: jjk lvl<--[HERE]}. */
	@Override
	public String getMessage() {
		if (input == null || cursor < 0) return message;
		int at = Math.min(cursor, input.length());
		String before = at > 10 ? "..." + input.substring(at - 10, at) : input.substring(0, at);
		return message + " at position " + at + ": " + before + "<--[HERE]";
	}

	public String getInput() { return input; }
	public int getCursor() { return cursor; }
}
