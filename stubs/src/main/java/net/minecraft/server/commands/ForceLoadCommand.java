// Stand-in for Minecraft (net.minecraft.server.commands.ForceLoadCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code forceload add|remove <fromX> <fromZ> [<toX> <toZ>]} (the chunks of those block columns are kept loaded, or
 * no longer) and {@code forceload remove all}, in the source's level. Every chunk of the stand-in's levels is loaded,
 * so these only answer.
 */
public class ForceLoadCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("forceload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("add").then(columns(true)))
				.then(Commands.literal("remove").then(columns(false))
						.then(Commands.literal("all").executes(c -> removeAll(c.getSource())))));
	}

	private static RequiredArgumentBuilder<CommandSourceStack, Integer> columns(boolean add) {
		return Commands.argument("fromX", IntegerArgumentType.integer()).then(Commands.argument("fromZ", IntegerArgumentType.integer())
				.executes(c -> change(c, "from", add))
				.then(Commands.argument("toX", IntegerArgumentType.integer()).then(Commands.argument("toZ", IntegerArgumentType.integer())
						.executes(c -> change(c, "to", add)))));
	}

	private static int change(CommandContext<CommandSourceStack> c, String to, boolean add) {
		int x0 = IntegerArgumentType.getInteger(c, "fromX") >> 4, z0 = IntegerArgumentType.getInteger(c, "fromZ") >> 4;
		int x1 = IntegerArgumentType.getInteger(c, to + "X") >> 4, z1 = IntegerArgumentType.getInteger(c, to + "Z") >> 4;
		ServerLevel level = c.getSource().getLevel();
		int n = 0;
		for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
			for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
				if (level.setChunkForced(x, z, add)) n++;
		// No error when nothing changed and no 256-chunk limit, unlike Minecraft.
		int count = n;
		c.getSource().sendSuccess(() -> Component.translatable(add ? "commands.forceload.added.multiple" : "commands.forceload.removed.multiple", count), true);
		return n;
	}

	private static int removeAll(CommandSourceStack source) {
		// Releases nothing, where Minecraft unforces every forced chunk of the level.
		source.sendSuccess(() -> Component.translatable("commands.forceload.removed.all"), true);
		return 0;
	}
}
