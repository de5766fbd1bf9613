// Stand-in for Minecraft (net.minecraft.commands.arguments.EntityArgument): only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * One or more entities or players: a selector ({@code @s @p @a @r @e}, with arguments in brackets; see
 * {@link EntitySelectorParser}) or a player's name, looked up in the server's player list.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
	private final boolean single;
	private final boolean playersOnly;

	private EntityArgument(boolean single, boolean playersOnly) {
		this.single = single;
		this.playersOnly = playersOnly;
	}

	public static EntityArgument entity() {
		return new EntityArgument(true, false);
	}

	public static EntityArgument entities() {
		return new EntityArgument(false, false);
	}

	public static EntityArgument player() {
		return new EntityArgument(true, true);
	}

	public static EntityArgument players() {
		return new EntityArgument(false, true);
	}

	public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
		if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
		// If the selector finds several entities, this stub returns the first one, whereas
		// Minecraft's getEntity throws when more than one is found.
		return found.getFirst();
	}

	/** The entities it picks; none is an error. */
	public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
		if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
		return found;
	}

	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
		if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
		// If the selector finds several players, this stub returns the first one, whereas
		// Minecraft's getPlayer throws when more than one is found.
		return found.getFirst();
	}

	public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
		if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
		return found;
	}

	@Override
	public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		EntitySelectorParser parser = new EntitySelectorParser(reader);
		EntitySelector selector = parser.parse();
		if (single && selector.getMaxResults() > 1) {
			reader.setCursor(start);
			throw reader.error(playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
					: "Only one entity is allowed, but the provided selector allows more than one");
		}
		if (playersOnly && !parser.isPlayersOnly()) {
			reader.setCursor(start);
			throw reader.error("Only players may be affected by this command, but the provided selector includes entities");
		}
		return selector;
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		List<String> candidates = new ArrayList<>(single ? List.of("@s", "@p", "@r") : List.of("@s", "@p", "@a", "@r"));
		if (!playersOnly) candidates.add("@e");
		if (context.getSource() instanceof CommandSourceStack source && source.getServer() != null)
			for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) candidates.add(p.getGameProfile().name());
		return SharedSuggestionProvider.suggest(candidates, builder);
	}
}
