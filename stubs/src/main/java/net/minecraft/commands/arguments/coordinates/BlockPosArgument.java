// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.BlockPosArgument): only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** A block's position: three coordinates. */
public class BlockPosArgument implements ArgumentType<WorldCoordinates> {
	public static BlockPosArgument blockPos() {
		return new BlockPosArgument();
	}

	public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
		return context.getArgument(name, WorldCoordinates.class).getBlockPos(context.getSource());
	}

	@Override
	public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException {
		// Absolute decimals such as 1.5 are accepted here and floored later, whereas Minecraft's
		// block positions reject them.
		return WorldCoordinates.parse(reader, false);
	}
}
