// Stand-in for Minecraft (net.minecraft.server.commands.GameRuleCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/** {@code gamerule <rule> [value]}: reads or sets a rule, the same in every level of the server. */
public class GameRuleCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
		for (GameRule<?> rule : GameRules.all()) {
			boolean isInt = rule.defaultValue() instanceof Integer;
			root.then(Commands.literal(rule.id())
					.executes(c -> query(c.getSource(), rule))
					.then(isInt
							? Commands.argument("value", IntegerArgumentType.integer()).executes(c -> set(c, rule, IntegerArgumentType.getInteger(c, "value")))
							: Commands.argument("value", BoolArgumentType.bool()).executes(c -> set(c, rule, BoolArgumentType.getBool(c, "value")))));
		}
		dispatcher.register(root);
	}

	@SuppressWarnings("unchecked")
	private static <T> int set(CommandContext<CommandSourceStack> c, GameRule<T> rule, Object value) {
		CommandSourceStack source = c.getSource();
		for (ServerLevel level : source.getServer().getAllLevels()) level.getGameRules().set(rule, (T) value, source.getServer());
		source.sendSuccess(() -> Component.translatable("commands.gamerule.set", rule.id(), String.valueOf(value)), true);
		return 1;
	}

	private static int query(CommandSourceStack source, GameRule<?> rule) {
		Object value = source.getLevel().getGameRules().get(rule);
		source.sendSuccess(() -> Component.translatable("commands.gamerule.query", rule.id(), String.valueOf(value)), false);
		return 1;
	}
}
