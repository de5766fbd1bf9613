// Stand-in for Minecraft (net.minecraft.server.commands.WeatherCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** {@code weather clear|rain|thunder}: the weather of every level. */
public class WeatherCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The game's command also takes a duration and sets the weather timers; this stub only
		// sets rain and thunder levels.
		dispatcher.register(Commands.literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("clear").executes(c -> set(c.getSource(), 0, 0, "commands.weather.set.clear")))
				.then(Commands.literal("rain").executes(c -> set(c.getSource(), 1, 0, "commands.weather.set.rain")))
				.then(Commands.literal("thunder").executes(c -> set(c.getSource(), 1, 1, "commands.weather.set.thunder"))));
	}

	private static int set(CommandSourceStack source, float rain, float thunder, String key) {
		for (ServerLevel level : source.getServer().getAllLevels()) {
			level.setRainLevel(rain);
			level.setThunderLevel(thunder);
		}
		source.sendSuccess(() -> Component.translatable(key), true);
		return 1;
	}
}
