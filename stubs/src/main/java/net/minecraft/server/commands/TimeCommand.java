// Stand-in for Minecraft (net.minecraft.server.commands.TimeCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** {@code time set day|noon|midnight|<ticks>}: the time of day of every level. */
public class TimeCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The game's command also has night, add, query and time units such as days; this stub
		// sets plain ticks only.
		dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("set")
						.then(Commands.literal("day").executes(c -> set(c.getSource(), 1000)))
						.then(Commands.literal("noon").executes(c -> set(c.getSource(), 6000)))
						.then(Commands.literal("midnight").executes(c -> set(c.getSource(), 18000)))
						.then(Commands.argument("time", IntegerArgumentType.integer(0))
								.executes(c -> set(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
	}

	private static int set(CommandSourceStack source, int time) {
		for (ServerLevel level : source.getServer().getAllLevels()) level.setClockTime(time);
		source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
		return time;
	}
}
