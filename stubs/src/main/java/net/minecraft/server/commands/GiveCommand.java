// Stand-in for Minecraft (net.minecraft.server.commands.GiveCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** {@code give <targets> <item> [count]}: into each player's inventory; what doesn't fit is dropped at its feet. */
public class GiveCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("targets", EntityArgument.players())
						.then(Commands.argument("item", ItemArgument.item())
								.executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item"), EntityArgument.getPlayers(c, "targets"), 1))
								.then(Commands.argument("count", IntegerArgumentType.integer(1))
										.executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item"), EntityArgument.getPlayers(c, "targets"),
												IntegerArgumentType.getInteger(c, "count")))))));
	}

	private static int give(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> players, int count) {
		for (ServerPlayer p : players) {
			// The game's command splits the count into stacks of the item's maximum stack size and
			// refuses counts above 100 such stacks; this stub builds one stack holding the whole
			// count.
			ItemStack stack = item.createItemStack(count, source.getServer().registryAccess());
			if (!p.getInventory().add(stack)) {
				ItemEntity dropped = p.drop(stack, false, Prediction.SERVER_ONLY);
				if (dropped != null) dropped.setNoPickUpDelay();
			}
		}
		source.sendSuccess(() -> Component.translatable("commands.give.success.multiple", count, item.item().getDescriptionId(), players.size()), true);
		return players.size();
	}
}
