// Stand-in for Minecraft (net.minecraft.server.commands.FillCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** {@code fill <from> <to> <block>}: every block of the box between the two corners becomes the block. */
public class FillCommand {
	private static final int MAX_BLOCKS = 32768;

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Unlike the game's command, which also takes a replace, destroy, hollow, keep or outline
		// mode after the block, this stub only places the block everywhere in the box.
		dispatcher.register(Commands.literal("fill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("from", BlockPosArgument.blockPos())
						.then(Commands.argument("to", BlockPosArgument.blockPos())
								.then(Commands.argument("block", BlockStateArgument.block())
										.executes(c -> fill(c.getSource(), BlockPosArgument.getBlockPos(c, "from"),
												BlockPosArgument.getBlockPos(c, "to"), BlockStateArgument.getBlock(c, "block")))))));
	}

	private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, BlockState state) throws CommandSyntaxException {
		int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
		int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
		long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
		if (volume > MAX_BLOCKS) throw new CommandSyntaxException("Too many blocks in the specified area (maximum " + MAX_BLOCKS + ", specified " + volume + ")");
		ServerLevel level = source.getLevel();
		int changed = 0;
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				for (int z = z0; z <= z1; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					if (level.getBlockState(pos) == state) continue;
					level.setBlock(pos, state, 2);
					changed++;
				}
		if (changed == 0) throw new CommandSyntaxException("No blocks were filled");
		int count = changed;
		source.sendSuccess(() -> Component.translatable("commands.fill.success", count), true);
		return changed;
	}
}
