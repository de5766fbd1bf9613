// Stand-in for Minecraft (net.minecraft.network.chat.contents.TranslatableContents): only the members this mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;

public class TranslatableContents implements ComponentContents {
	private final String key;
	private final String fallback;
	private final Object[] args;

	public TranslatableContents(String key, String fallback, Object[] args) {
		this.key = key;
		this.fallback = fallback;
		this.args = args == null ? new Object[0] : args;
	}

	public String getKey() {
		return key;
	}

	public String getFallback() {
		return fallback;
	}

	public Object[] getArgs() {
		return args;
	}

	private static String argText(Object a) {
		return a instanceof Component c ? c.getString() : String.valueOf(a);
	}

	@Override
	public String text() {
		if (fallback != null) {
			StringBuilder sb = new StringBuilder();
			int next = 0;
			for (int i = 0; i < fallback.length(); i++) {
				char ch = fallback.charAt(i);
				if (ch == '%' && i + 1 < fallback.length()) {
					int j = i + 1;
					while (j < fallback.length() && Character.isDigit(fallback.charAt(j))) j++;
					int idx = next;
					if (j > i + 1 && j + 1 < fallback.length() && fallback.charAt(j) == '$') {
						idx = Integer.parseInt(fallback.substring(i + 1, j)) - 1;
						j++;
					} else {
						j = i + 1;
						next++;
					}
					if (j < fallback.length() && fallback.charAt(j) == 's') {
						sb.append(idx >= 0 && idx < args.length ? argText(args[idx]) : "");
						i = j;
						continue;
					}
					if (fallback.charAt(i + 1) == '%') {
						sb.append('%');
						i++;
						continue;
					}
				}
				sb.append(ch);
			}
			return sb.toString();
		}
		// With no fallback, the key is followed by each argument after a space, so key "a.b" with
		// args 1 and 2 gives "a.b 1 2"; Minecraft appends no arguments.
		StringBuilder sb = new StringBuilder(key);
		for (Object a : args) sb.append(' ').append(argText(a));
		return sb.toString();
	}
}
