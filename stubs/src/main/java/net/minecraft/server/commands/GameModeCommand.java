// Stand-in for Minecraft (net.minecraft.server.commands.GameModeCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** {@code gamemode <mode> [targets]}: the players (or the source's player) go into that game mode. */
public class GameModeCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		for (GameType mode : GameType.values()) {
			root.then(Commands.literal(mode.name().toLowerCase(Locale.ROOT))
					.executes(c -> set(c.getSource(), List.of(c.getSource().getPlayerOrException()), mode))
					.then(Commands.argument("target", EntityArgument.players())
							.executes(c -> set(c.getSource(), EntityArgument.getPlayers(c, "target"), mode))));
		}
		dispatcher.register(root);
	}

	private static int set(CommandSourceStack source, Collection<ServerPlayer> players, GameType mode) {
		int changed = 0;
		for (ServerPlayer p : players) {
			if (!p.setGameMode(mode)) continue;
			changed++;
			// The game's command sends commands.gamemode.success.self when the player is the
			// source and otherwise also tells the player of the change; this stub always sends the
			// other-player message, to the source only.
			source.sendSuccess(() -> Component.translatable("commands.gamemode.success.other", p.getDisplayName(),
					Component.translatable("gameMode." + mode.name().toLowerCase(Locale.ROOT))), true);
		}
		return changed;
	}
}
