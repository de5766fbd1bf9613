// Stand-in for Minecraft (net.minecraft.server.commands.SayCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code say <message>}: every player is told the message under the source's name. */
public class SayCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("say").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("message", StringArgumentType.greedyString()).executes(c -> {
					CommandSourceStack source = c.getSource();
					Component name = source.getEntity() != null ? source.getEntity().getDisplayName() : Component.literal("Server");
					Component line = Component.translatable("chat.type.announcement", name, StringArgumentType.getString(c, "message"));
					// Sent as a system message, not as Minecraft's signed chat.
					for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) p.sendSystemMessage(line);
					return 1;
				})));
	}
}
