// Stand-in for Minecraft (net.minecraft.server.commands.KillCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** {@code kill <targets>}: each target is killed as the game kills it. */
public class KillCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The game's command also runs with no argument and kills the source's own entity; this
		// stub requires targets.
		dispatcher.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("targets", EntityArgument.entities())
						.executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
	}

	private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) {
		for (Entity e : targets) e.kill((ServerLevel) e.level());
		source.sendSuccess(() -> targets.size() == 1
				? Component.translatable("commands.kill.success.single", targets.iterator().next().getDisplayName())
				: Component.translatable("commands.kill.success.multiple", targets.size()), true);
		return targets.size();
	}
}
