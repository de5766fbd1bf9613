// Stand-in for Brigadier (com.mojang.brigadier.StringReader): small working replacement, only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line, with the readers the argument types use. */
public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) {
		this.string = string;
	}

	public StringReader(StringReader other) {
		this.string = other.string;
		this.cursor = other.cursor;
	}

	public String getString() { return string; }
	public int getCursor() { return cursor; }
	public void setCursor(int cursor) { this.cursor = cursor; }
	public int getTotalLength() { return string.length(); }
	public String getRemaining() { return string.substring(cursor); }
	public boolean canRead(int length) { return cursor + length <= string.length(); }
	public boolean canRead() { return canRead(1); }
	public char peek() { return string.charAt(cursor); }
	public char peek(int offset) { return string.charAt(cursor + offset); }
	public char read() { return string.charAt(cursor++); }
	public void skip() { cursor++; }

	public CommandSyntaxException error(String message) {
		return new CommandSyntaxException(message, string, cursor);
	}

	public static boolean isQuote(char c) {
		return c == '"' || c == '\'';
	}

	/** Characters up to the next whitespace or quote. */
	public String readUnquotedString() {
		// Stops only at whitespace or a quote, so '#' or ':' joins the word, unlike Brigadier,
		// which takes only letters, digits and '_', '-', '.', '+'.
		int start = cursor;
		while (canRead() && !Character.isWhitespace(peek()) && !isQuote(peek())) skip();
		return string.substring(start, cursor);
	}

	/** A string in double or single quotes; a backslash escapes the quote and itself. */
	public String readQuotedString() throws CommandSyntaxException {
		if (!canRead()) return "";
		char quote = peek();
		if (!isQuote(quote)) throw error("Expected quote to start a string");
		skip();
		StringBuilder sb = new StringBuilder();
		boolean escaped = false;
		while (canRead()) {
			char c = read();
			if (escaped) {
				if (c != quote && c != '\\') {
					setCursor(cursor - 1);
					throw error("Invalid escape sequence '" + c + "' in quoted string");
				}
				sb.append(c);
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == quote) {
				return sb.toString();
			} else {
				sb.append(c);
			}
		}
		throw error("Unclosed quoted string");
	}

	/** A quoted string, or else an unquoted word. */
	public String readString() throws CommandSyntaxException {
		if (canRead() && isQuote(peek())) return readQuotedString();
		return readUnquotedString();
	}

	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		// Takes only a leading sign then digits, so "1.5" gives 1 and leaves ".5". Brigadier reads
		// "1.5" whole and fails, and takes no '+'.
		if (canRead() && (peek() == '-' || peek() == '+')) skip();
		while (canRead() && Character.isDigit(peek())) skip();
		String number = string.substring(start, cursor);
		if (number.isEmpty() || number.equals("-") || number.equals("+")) {
			cursor = start;
			throw error("Expected integer");
		}
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw error("Invalid integer '" + number + "'");
		}
	}

	/** Digits with an optional sign and decimal point. */
	public double readDouble() throws CommandSyntaxException {
		int start = cursor;
		while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == '+')) skip();
		String number = string.substring(start, cursor);
		try {
			if (number.isEmpty()) throw new NumberFormatException();
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw error(number.isEmpty() ? "Expected a number" : "Invalid number '" + number + "'");
		}
	}
}
