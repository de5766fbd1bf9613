// Stand-in for Minecraft (net.minecraft.server.commands.TeleportCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.coordinates.WorldCoordinates;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

/**
 * {@code tp <targets> <location> [rotation]} (into the source's level; a target keeps its turn unless one is given,
 * a {@code ~} turn adds to its own) and {@code tp <targets> <destination>} (to that entity, in its level and turn).
 */
public class TeleportCommand {
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The game registers this as teleport with tp as an alias, and also accepts a lone
		// location or destination that moves the source itself, plus a facing form; this stub has
		// only tp with the targets first.
		dispatcher.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("targets", EntityArgument.entities())
						.then(Commands.argument("location", Vec3Argument.vec3())
								.executes(c -> toPosition(c.getSource(), EntityArgument.getEntities(c, "targets"),
										Vec3Argument.getVec3(c, "location"), null))
								.then(Commands.argument("rotation", RotationArgument.rotation())
										.executes(c -> toPosition(c.getSource(), EntityArgument.getEntities(c, "targets"),
												Vec3Argument.getVec3(c, "location"), c.getArgument("rotation", WorldCoordinates.class)))))
						.then(Commands.argument("destination", EntityArgument.entity())
								.executes(c -> toEntity(c.getSource(), EntityArgument.getEntities(c, "targets"),
										EntityArgument.getEntity(c, "destination"))))));
	}

	private static int toPosition(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 at, WorldCoordinates rotation) {
		Set<Relative> relatives = EnumSet.noneOf(Relative.class);
		if (rotation == null || rotation.isXRelative()) relatives.add(Relative.Y_ROT);
		if (rotation == null || rotation.isYRelative()) relatives.add(Relative.X_ROT);
		float yRot = rotation == null ? 0 : rotation.getRotation(0, 0).x;
		float xRot = rotation == null ? 0 : rotation.getRotation(0, 0).y;
		for (Entity e : targets) e.teleportTo(source.getLevel(), at.x, at.y, at.z, relatives, yRot, xRot, true);
		source.sendSuccess(() -> Component.translatable("commands.teleport.success.location.multiple", targets.size(), at.x, at.y, at.z), true);
		return targets.size();
	}

	private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
		for (Entity e : targets)
			e.teleportTo((ServerLevel) destination.level(), destination.getX(), destination.getY(), destination.getZ(),
					Set.of(), destination.getYRot(), destination.getXRot(), true);
		source.sendSuccess(() -> Component.translatable("commands.teleport.success.entity.multiple", targets.size(), destination.getDisplayName()), true);
		return targets.size();
	}
}
