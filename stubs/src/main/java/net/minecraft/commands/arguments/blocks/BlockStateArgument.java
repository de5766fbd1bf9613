// Stand-in for Minecraft (net.minecraft.commands.arguments.blocks.BlockStateArgument): only the members this mod calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A block by id, in its default state, with the properties given in brackets ({@code wheat[age=7]}). */
public class BlockStateArgument implements ArgumentType<BlockState> {
	public static BlockStateArgument block() {
		return new BlockStateArgument();
	}

	public static BlockState getBlock(CommandContext<?> context, String name) {
		return context.getArgument(name, BlockState.class);
	}

	@Override
	public BlockState parse(StringReader reader) throws CommandSyntaxException {
		Identifier id = IdentifierArgument.read(reader, BuiltInRegistries.BLOCK, "Unknown block type '%s'");
		BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
		if (!reader.canRead() || reader.peek() != '[') return state;
		reader.skip();
		while (reader.canRead() && reader.peek() != ']') {
			int at = reader.getCursor();
			while (reader.canRead() && reader.peek() != '=' && reader.peek() != ']' && reader.peek() != ',') reader.skip();
			String name = reader.getString().substring(at, reader.getCursor()).strip();
			// A property named twice is accepted here and the last value wins, whereas Minecraft
			// rejects a property that is set more than once.
			Property<?> property = state.getValues().keySet().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
			if (property == null) {
				reader.setCursor(at);
				throw reader.error("Block " + id + " does not accept '" + name + "' property");
			}
			if (!reader.canRead() || reader.peek() != '=') throw reader.error("Expected value for property '" + name + "' on block " + id);
			reader.skip();
			int valueAt = reader.getCursor();
			while (reader.canRead() && reader.peek() != ']' && reader.peek() != ',') reader.skip();
			String value = reader.getString().substring(valueAt, reader.getCursor()).strip();
			try {
				// Only integer and boolean properties take a value here, so an enum value such as
				// facing=north is rejected, though Minecraft accepts it.
				if (property instanceof IntegerProperty p) state = state.setValue(p, Integer.parseInt(value));
				else if (property instanceof BooleanProperty p && (value.equals("true") || value.equals("false")))
					state = state.setValue(p, Boolean.parseBoolean(value));
				else throw new NumberFormatException();
			} catch (NumberFormatException e) {
				reader.setCursor(valueAt);
				throw reader.error("Block " + id + " does not accept '" + value + "' for " + name + " property");
			}
			if (reader.canRead() && reader.peek() == ',') reader.skip();
		}
		if (!reader.canRead()) throw reader.error("Expected closing ] for block state properties");
		reader.skip();
		// A trailing {...} block-entity data part, which Minecraft reads, is left unread here.
		return state;
	}
}
