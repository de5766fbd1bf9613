// Stand-in for Minecraft (net.minecraft.commands.arguments.item.ItemArgument): only the members this mod calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * An item by id, with components in brackets; of these only the enchantments one is read:
 * {@code netherite_sword[enchantments={"minecraft:sharpness":5}]}.
 */
public class ItemArgument implements ArgumentType<ItemInput> {
	/**
	 * Minecraft's item() takes a CommandBuildContext for its registry lookups, and this stub's
	 * takes no argument.
	 */
	public static ItemArgument item() {
		return new ItemArgument();
	}

	public static ItemInput getItem(CommandContext<?> context, String name) {
		return context.getArgument(name, ItemInput.class);
	}

	@Override
	public ItemInput parse(StringReader reader) throws CommandSyntaxException {
		Identifier id = IdentifierArgument.read(reader, BuiltInRegistries.ITEM, "Unknown item '%s'");
		Map<Identifier, Integer> enchantments = new LinkedHashMap<>();
		if (reader.canRead() && reader.peek() == '[') {
			reader.skip();
			while (reader.canRead() && reader.peek() != ']') {
				int at = reader.getCursor();
				Identifier component = IdentifierArgument.read(reader);
				// Minecraft's parser accepts any data component in the brackets, but this stub
				// reads only enchantments and throws on any other component.
				if (!component.equals(Identifier.withDefaultNamespace("enchantments"))) {
					reader.setCursor(at);
					throw reader.error("Unknown component '" + component + "'");
				}
				expect(reader, '=');
				expect(reader, '{');
				while (reader.canRead() && reader.peek() != '}') {
					Identifier enchantment = Identifier.tryParse(reader.readString());
					if (enchantment == null) throw reader.error("Invalid id");
					expect(reader, ':');
					enchantments.put(enchantment, reader.readInt());
					if (reader.canRead() && reader.peek() == ',') reader.skip();
				}
				expect(reader, '}');
				if (reader.canRead() && reader.peek() == ',') reader.skip();
			}
			expect(reader, ']');
		}
		return new ItemInput(BuiltInRegistries.ITEM.getValue(id), enchantments);
	}

	private static void expect(StringReader reader, char c) throws CommandSyntaxException {
		if (!reader.canRead() || reader.peek() != c) throw reader.error("Expected '" + c + "'");
		reader.skip();
	}
}
