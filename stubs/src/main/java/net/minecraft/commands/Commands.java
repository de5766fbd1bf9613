// Stand-in for Minecraft (net.minecraft.commands.Commands): only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.AttributeCommand;
import net.minecraft.server.commands.ClearInventoryCommands;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.DifficultyCommand;
import net.minecraft.server.commands.EffectCommands;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.ExperienceCommand;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.ForceLoadCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.ItemCommands;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.SayCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;
import net.minecraft.server.permissions.PermissionCheck;

/** The server's command manager: one dispatcher, and running a typed line through it. */
public class Commands {
	public static final PermissionCheck LEVEL_GAMEMASTERS = new PermissionCheck(2);

	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	/** The game's own commands, in the forms the mod types. */
	public Commands() {
		// Only these commands exist here; Minecraft's dispatcher holds many more, such as list and
		// help.
		AttributeCommand.register(dispatcher);
		ClearInventoryCommands.register(dispatcher);
		DamageCommand.register(dispatcher);
		DifficultyCommand.register(dispatcher);
		EffectCommands.register(dispatcher);
		ExecuteCommand.register(dispatcher);
		ExperienceCommand.register(dispatcher);
		FillCommand.register(dispatcher);
		ForceLoadCommand.register(dispatcher);
		GameModeCommand.register(dispatcher);
		GameRuleCommand.register(dispatcher);
		GiveCommand.register(dispatcher);
		ItemCommands.register(dispatcher);
		KillCommand.register(dispatcher);
		SayCommand.register(dispatcher);
		SetBlockCommand.register(dispatcher);
		SummonCommand.register(dispatcher);
		TeleportCommand.register(dispatcher);
		TimeCommand.register(dispatcher);
		WeatherCommand.register(dispatcher);
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	/** For {@code requires(...)}: the source's permissions pass the check. */
	public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) {
		return source -> check.check(source.permissions());
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	/**
	 * Runs a line as typed in chat (a leading '/' is dropped, surrounding spaces too). A line that does not parse
	 * or cannot run here is answered with a failure message to the source; so is a command that throws.
	 */
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		String line = command.strip();
		if (line.startsWith("/")) line = line.substring(1);
		try {
			dispatcher.execute(line, source);
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getMessage()));
		} catch (RuntimeException e) {
			source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
			e.printStackTrace();
		}
	}
}
