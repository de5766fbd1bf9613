// Stand-in for Minecraft (net.minecraft.server.commands.ItemCommands): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/** {@code item replace entity <targets> <slot> with <item>}: the item in that equipment slot of each living target. */
public class ItemCommands {
	/**
	 * Unlike the game's command, which also knows container, hotbar, inventory and other slots,
	 * takes a count and blocks as targets, and has from and modify forms, this stub knows only
	 * these six slots.
	 */
	private static final Map<String, EquipmentSlot> SLOTS = Map.of("weapon.mainhand", EquipmentSlot.MAINHAND,
			"weapon.offhand", EquipmentSlot.OFFHAND, "armor.head", EquipmentSlot.HEAD, "armor.chest", EquipmentSlot.CHEST,
			"armor.legs", EquipmentSlot.LEGS, "armor.feet", EquipmentSlot.FEET);

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> slots = Commands.literal("entity");
		var targets = Commands.argument("targets", EntityArgument.entities());
		SLOTS.forEach((name, slot) -> targets.then(Commands.literal(name).then(Commands.literal("with")
				.then(Commands.argument("item", ItemArgument.item())
						.executes(c -> replace(c.getSource(), EntityArgument.getEntities(c, "targets"), slot, ItemArgument.getItem(c, "item")))))));
		dispatcher.register(Commands.literal("item").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("replace").then(slots.then(targets))));
	}

	private static int replace(CommandSourceStack source, Collection<? extends Entity> targets, EquipmentSlot slot, ItemInput item) {
		int n = 0;
		for (Entity e : targets) {
			if (!(e instanceof LivingEntity living)) continue;
			living.setItemSlot(slot, item.createItemStack(1, source.getServer().registryAccess()));
			n++;
		}
		int count = n;
		source.sendSuccess(() -> Component.translatable("commands.item.entity.set.success.multiple", count), true);
		return n;
	}
}
