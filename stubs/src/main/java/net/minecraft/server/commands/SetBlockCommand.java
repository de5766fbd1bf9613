// Stand-in for Minecraft (net.minecraft.server.commands.SetBlockCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** {@code setblock <pos> <block>}: the block there becomes that one. */
public class SetBlockCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Unlike the game's command, this stub takes no destroy, keep or replace mode after the
		// block.
		dispatcher.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.then(Commands.argument("block", BlockStateArgument.block())
								.executes(c -> set(c.getSource(), BlockPosArgument.getBlockPos(c, "pos"), BlockStateArgument.getBlock(c, "block"))))));
	}

	private static int set(CommandSourceStack source, BlockPos pos, BlockState state) throws CommandSyntaxException {
		if (source.getLevel().getBlockState(pos) == state) throw new CommandSyntaxException("Could not set the block");
		source.getLevel().setBlock(pos, state, 2);
		source.sendSuccess(() -> Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()), true);
		return 1;
	}
}
