// Stand-in for Minecraft (net.minecraft.commands.arguments.IdentifierArgument): only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** An id ({@code minecraft:} when no namespace is typed). */
public class IdentifierArgument implements ArgumentType<Identifier> {
	public static IdentifierArgument id() {
		return new IdentifierArgument();
	}

	public static Identifier getId(CommandContext<?> context, String name) {
		return context.getArgument(name, Identifier.class);
	}

	@Override
	public Identifier parse(StringReader reader) throws CommandSyntaxException {
		return read(reader);
	}

	/** An id's characters (lower-case letters, digits, {@code _-./:}) read as an id. */
	public static Identifier read(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
		Identifier id = start == reader.getCursor() ? null : Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
		if (id == null) {
			reader.setCursor(start);
			throw reader.error("Invalid id");
		}
		return id;
	}

	/** An id the registry holds; else the cursor goes back and the error is the message, with the id in it. */
	public static Identifier read(StringReader reader, Registry<?> registry, String unknown) throws CommandSyntaxException {
		int start = reader.getCursor();
		Identifier id = read(reader);
		if (!registry.containsKey(id)) {
			reader.setCursor(start);
			throw reader.error(unknown.formatted(id));
		}
		return id;
	}

	private static boolean isIdChar(char c) {
		return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/' || c == ':';
	}
}
