// Stand-in for Minecraft (net.minecraft.commands.CommandSourceStack): only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with what permission. Feedback goes to the {@link CommandSource} given by
 * {@link #withSource}; without one it is printed to standard output.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
	private static final CommandSource STANDARD_OUTPUT = new CommandSource() {};

	private final CommandSource source;
	private final Entity entity;
	private final ServerLevel level;
	private final MinecraftServer server;
	private final Vec3 position;
	private final PermissionSet permissions;
	private final boolean silent;

	/** A source for an entity (or null for the console) in that level, at that position, with that operator level (0-4). */
	public CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, Vec3 position, int permissionLevel) {
		this(STANDARD_OUTPUT, entity, level, server, position, new PermissionSet(permissionLevel), false);
	}

	private CommandSourceStack(CommandSource source, Entity entity, ServerLevel level, MinecraftServer server, Vec3 position,
			PermissionSet permissions, boolean silent) {
		this.source = source;
		this.entity = entity;
		this.level = level;
		this.server = server;
		this.position = position;
		this.permissions = permissions;
		this.silent = silent;
	}

	public CommandSourceStack withSource(CommandSource source) {
		return new CommandSourceStack(source, entity, level, server, position, permissions, silent);
	}

	public CommandSourceStack withEntity(Entity entity) {
		return new CommandSourceStack(source, entity, level, server, position, permissions, silent);
	}

	public CommandSourceStack withLevel(ServerLevel level) {
		return new CommandSourceStack(source, entity, level, server, position, permissions, silent);
	}

	public CommandSourceStack withPosition(Vec3 position) {
		return new CommandSourceStack(source, entity, level, server, position, permissions, silent);
	}

	public CommandSourceStack withPermission(PermissionSet permissions) {
		return new CommandSourceStack(source, entity, level, server, position, permissions, silent);
	}

	/** The same source, but its feedback goes nowhere. */
	public CommandSourceStack withSuppressedOutput() {
		return new CommandSourceStack(source, entity, level, server, position, permissions, true);
	}

	public PermissionSet permissions() { return permissions; }
	public Entity getEntity() { return entity; }
	public ServerLevel getLevel() { return level; }
	public MinecraftServer getServer() { return server; }
	public Vec3 getPosition() { return position; }

	/** The player running the command, or null for the console and other entities. */
	public ServerPlayer getPlayer() {
		return entity instanceof ServerPlayer p ? p : null;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (entity instanceof ServerPlayer p) return p;
		throw new CommandSyntaxException("A player is required to run this command here");
	}

	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		// broadcastToAdmins is ignored here; in Minecraft, when set, online operators are told
		// too.
		if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
	}

	public void sendFailure(Component message) {
		// Minecraft colours the failure red; here it is sent unstyled.
		if (!silent && source.acceptsFailure()) source.sendSystemMessage(message);
	}
}
