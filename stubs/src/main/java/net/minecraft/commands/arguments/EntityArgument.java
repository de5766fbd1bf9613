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
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One or more entities or players: {@code @s} (the source's entity), {@code @p} (the nearest player),
 * {@code @a} (all players), {@code @r} (a random player) or a player's name, looked up in the server's player list.
 */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
	private final boolean single;
	private final boolean playersOnly;

	private EntityArgument(boolean single, boolean playersOnly) {
		this.single = single;
		this.playersOnly = playersOnly;
	}

	public static EntityArgument entity() {
		return new EntityArgument(true, false);
	}

	public static EntityArgument player() {
		return new EntityArgument(true, true);
	}

	public static EntityArgument players() {
		return new EntityArgument(false, true);
	}

	public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<? extends Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
		if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
		return found.getFirst();
	}

	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> found = players(context.getArgument(name, Selector.class).find(context.getSource()));
		if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
		return found.getFirst();
	}

	public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		List<ServerPlayer> found = players(context.getArgument(name, Selector.class).find(context.getSource()));
		if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
		return found;
	}

	private static List<ServerPlayer> players(List<? extends Entity> entities) {
		List<ServerPlayer> out = new ArrayList<>();
		for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
		return out;
	}

	@Override
	public Selector parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			if (!reader.canRead() || Character.isWhitespace(reader.peek())) throw reader.error("Missing selector type");
			char kind = reader.read();
			if (kind != 's' && kind != 'p' && kind != 'a' && kind != 'r') {
				reader.setCursor(start);
				throw reader.error("Selector @" + kind + " is not supported here (use @s, @p, @a, @r or a player name)");
			}
			if (reader.canRead() && reader.peek() == '[') throw reader.error("Selector arguments are not supported here");
			if (single && kind == 'a') {
				reader.setCursor(start);
				throw reader.error("Only one entity is allowed, but the provided selector allows more than one");
			}
			return new Selector(kind, null);
		}
		String name = reader.readUnquotedString();
		if (name.isEmpty()) throw reader.error("Invalid name or UUID");
		return new Selector('n', name);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		List<String> candidates = new ArrayList<>(single ? List.of("@s", "@p", "@r") : List.of("@s", "@p", "@a", "@r"));
		if (context.getSource() instanceof CommandSourceStack source)
			for (ServerPlayer p : onlinePlayers(source)) candidates.add(p.getGameProfile().name());
		return SharedSuggestionProvider.suggest(candidates, builder);
	}

	/** The players on the source's server. */
	static List<ServerPlayer> onlinePlayers(CommandSourceStack source) {
		return source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
	}

	/** A parsed selector: its kind ('s', 'p', 'a', 'r', or 'n' for a name), resolved when the command runs. */
	public record Selector(char kind, String name) {
		public List<? extends Entity> find(CommandSourceStack source) {
			if (kind == 's') return source.getEntity() == null ? List.of() : List.of(source.getEntity());
			List<ServerPlayer> all = onlinePlayers(source);
			if (all.isEmpty()) return List.of();
			return switch (kind) {
				case 'a' -> List.copyOf(all);
				case 'r' -> List.of(all.get(ThreadLocalRandom.current().nextInt(all.size())));
				case 'p' -> {
					Vec3 at = source.getPosition();
					if (at == null) yield List.of(all.getFirst());
					yield List.of(all.stream().min(Comparator.comparingDouble((ServerPlayer p) -> p.position().distanceToSqr(at))).orElseThrow());
				}
				default -> all.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).limit(1).toList();
			};
		}
	}
}
