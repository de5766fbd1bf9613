// Stand-in for Brigadier (com.mojang.brigadier.context.StringRange): small working replacement, only the members this mod calls.
package com.mojang.brigadier.context;

/** A span of the command line, start inclusive, end exclusive. */
public record StringRange(int start, int end) {
	public static StringRange at(int pos) { return new StringRange(pos, pos); }
	public static StringRange between(int start, int end) { return new StringRange(start, end); }
	public int getStart() { return start; }
	public int getEnd() { return end; }
	public boolean isEmpty() { return start == end; }
	public String get(String string) { return string.substring(start, end); }
}
