// Stand-in for Minecraft (net.minecraft.nbt.TagParser): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the text form of tags (SNBT): compounds, lists, typed arrays ({@code [B;..]}, {@code [I;..]},
 * {@code [L;..]}), quoted and unquoted strings, numbers with their suffix (b, s, l, f, d; none: an int, or a double
 * with a point or exponent) and true/false as bytes. A short is kept as an int, as the stand-in's NbtOps keeps it.
 */
public final class TagParser {
	private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
	private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?",
			Pattern.CASE_INSENSITIVE);

	private final StringReader reader;

	private TagParser(StringReader reader) {
		this.reader = reader;
	}

	/** One compound read from where the reader stands; the reader is left just after its closing brace. */
	public static CompoundTag parseCompoundAsArgument(StringReader reader) throws CommandSyntaxException {
		return new TagParser(reader).readCompound();
	}

	private static void skipSpaces(StringReader reader) {
		while (reader.canRead() && Character.isWhitespace(reader.peek())) reader.skip();
	}

	private void expect(char c) throws CommandSyntaxException {
		skipSpaces(reader);
		if (!reader.canRead() || reader.peek() != c) throw reader.error("Expected '" + c + "'");
		reader.skip();
	}

	/** Whether the next character (after spaces) is {@code c}; it is taken if so. */
	private boolean take(char c) {
		skipSpaces(reader);
		if (reader.canRead() && reader.peek() == c) {
			reader.skip();
			return true;
		}
		return false;
	}

	private static boolean unquotedChar(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
				|| c == '_' || c == '-' || c == '.' || c == '+';
	}

	private String readUnquoted() {
		int start = reader.getCursor();
		while (reader.canRead() && unquotedChar(reader.peek())) reader.skip();
		return reader.getString().substring(start, reader.getCursor());
	}

	private String readKey() throws CommandSyntaxException {
		skipSpaces(reader);
		if (reader.canRead() && StringReader.isQuote(reader.peek())) return reader.readQuotedString();
		String key = readUnquoted();
		if (key.isEmpty()) throw reader.error("Expected key");
		return key;
	}

	private Tag readValue() throws CommandSyntaxException {
		skipSpaces(reader);
		if (!reader.canRead()) throw reader.error("Expected value");
		char c = reader.peek();
		if (c == '{') return readCompound();
		if (c == '[') return readListOrArray();
		if (StringReader.isQuote(c)) return StringTag.valueOf(reader.readQuotedString());
		int start = reader.getCursor();
		String word = readUnquoted();
		if (word.isEmpty()) {
			reader.setCursor(start);
			throw reader.error("Expected value");
		}
		return typed(word);
	}

	/** An unquoted word: a number by its form and suffix, true/false, or else a string. */
	private static Tag typed(String word) {
		try {
			if (word.length() > 1) {
				String body = word.substring(0, word.length() - 1);
				switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
					case 'b':
						if (INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body));
						break;
					case 's':
						if (INT.matcher(body).matches()) return IntTag.valueOf(Short.parseShort(body));
						break;
					case 'l':
						if (INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body));
						break;
					case 'f':
						if (DECIMAL.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body));
						break;
					case 'd':
						if (DECIMAL.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
						break;
					default:
						break;
				}
			}
			if (INT.matcher(word).matches()) return IntTag.valueOf(Integer.parseInt(word));
			if (DECIMAL.matcher(word).matches()) return DoubleTag.valueOf(Double.parseDouble(word));
		} catch (NumberFormatException e) {
			// out of the type's range: kept as text, as a word that is no number
		}
		if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
		if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
		return StringTag.valueOf(word);
	}

	private CompoundTag readCompound() throws CommandSyntaxException {
		expect('{');
		CompoundTag tag = new CompoundTag();
		if (take('}')) return tag;
		do {
			String key = readKey();
			expect(':');
			tag.put(key, readValue());
		} while (take(','));
		expect('}');
		return tag;
	}

	private Tag readListOrArray() throws CommandSyntaxException {
		expect('[');
		if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
			char kind = reader.read();
			reader.skip();
			List<Number> values = new ArrayList<>();
			if (!take(']')) {
				do {
					int at = reader.getCursor();
					Tag v = readValue();
					if (v.asNumber().isEmpty()) {
						reader.setCursor(at);
						throw reader.error("Expected a number in the array");
					}
					values.add(v.asNumber().get());
				} while (take(','));
				expect(']');
			}
			return switch (kind) {
				case 'B' -> {
					byte[] a = new byte[values.size()];
					for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue();
					yield new ByteArrayTag(a);
				}
				case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
				default -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
			};
		}
		ListTag list = new ListTag();
		if (take(']')) return list;
		do {
			list.add(readValue());
		} while (take(','));
		expect(']');
		return list;
	}
}
