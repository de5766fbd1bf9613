// Stand-in for Minecraft (net.minecraft.server.commands.ExperienceCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code experience|xp add|set <targets> <amount> levels}: the players' experience levels. */
public class ExperienceCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		for (String name : new String[] {"experience", "xp"}) {
			// Unlike the game's command, which also has a query form and a points unit (the
			// default when no unit is given), this stub accepts only the levels unit, so the word
			// must be typed.
			dispatcher.register(Commands.literal(name).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
					.then(Commands.literal("add").then(Commands.argument("targets", EntityArgument.players())
							.then(Commands.argument("amount", IntegerArgumentType.integer()).then(Commands.literal("levels")
									.executes(c -> levels(c.getSource(), EntityArgument.getPlayers(c, "targets"), IntegerArgumentType.getInteger(c, "amount"), false))))))
					.then(Commands.literal("set").then(Commands.argument("targets", EntityArgument.players())
							.then(Commands.argument("amount", IntegerArgumentType.integer(0)).then(Commands.literal("levels")
									.executes(c -> levels(c.getSource(), EntityArgument.getPlayers(c, "targets"), IntegerArgumentType.getInteger(c, "amount"), true)))))));
		}
	}

	private static int levels(CommandSourceStack source, Collection<ServerPlayer> players, int amount, boolean set) {
		for (ServerPlayer p : players) {
			if (set) p.setExperienceLevels(amount);
			else p.giveExperienceLevels(amount);
		}
		source.sendSuccess(() -> Component.translatable(set ? "commands.experience.set.levels.success.multiple" : "commands.experience.add.levels.success.multiple",
				amount, players.size()), true);
		return players.size();
	}
}
