// Stand-in for Minecraft (net.minecraft.commands.arguments.selector.EntitySelector): only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed selector or player name, resolved when the command runs: the source's entity ({@code @s}), the
 * server's players ({@code @p @a @r}) or every entity ({@code @e}), kept by its arguments' tests and by the
 * distance from the source, sorted, and cut to its limit. Without a distance, entities come from every level.
 */
public class EntitySelector {
	/** How the found entities are ordered before the limit cuts them. */
	public enum Order { ARBITRARY, NEAREST, FURTHEST, RANDOM }

	private final int maxResults;
	private final boolean includesEntities;
	private final boolean currentEntity;
	private final String playerName;
	private final Predicate<Entity> predicate;
	private final Double minDistance;
	private final Double maxDistance;
	private final Order order;

	EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, String playerName,
			Predicate<Entity> predicate, Double minDistance, Double maxDistance, Order order) {
		this.maxResults = maxResults;
		this.includesEntities = includesEntities;
		this.currentEntity = currentEntity;
		this.playerName = playerName;
		this.predicate = predicate;
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.order = order;
	}

	public int getMaxResults() { return maxResults; }

	/**
	 * No permission check here; Minecraft refuses selectors to a source without the permission for
	 * them.
	 */
	public List<? extends Entity> findEntities(CommandSourceStack source) {
		if (playerName != null) {
			for (ServerPlayer p : players(source))
				if (p.getGameProfile().name().equalsIgnoreCase(playerName)) return List.of(p);
			return List.of();
		}
		Vec3 at = source.getPosition() == null ? Vec3.ZERO : source.getPosition();
		Predicate<Entity> test = predicate;
		boolean bounded = minDistance != null || maxDistance != null;
		if (bounded) test = test.and(e -> inDistance(e.position().distanceTo(at)));
		if (currentEntity) {
			Entity self = source.getEntity();
			return self != null && test.test(self) ? List.of(self) : List.of();
		}
		List<Entity> found = new ArrayList<>();
		if (!includesEntities) {
			for (ServerPlayer p : players(source)) if (!bounded || p.level() == source.getLevel()) found.add(p);
		} else if (bounded || source.getServer() == null) {
			if (source.getLevel() != null) found.addAll(source.getLevel().getAllEntities());
		} else {
			for (ServerLevel level : source.getServer().getAllLevels()) found.addAll(level.getAllEntities());
		}
		found.removeIf(test.negate());
		switch (order) {
			case NEAREST -> found.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(at)));
			case FURTHEST -> found.sort(Comparator.comparingDouble((Entity e) -> e.position().distanceToSqr(at)).reversed());
			case RANDOM -> Collections.shuffle(found, ThreadLocalRandom.current());
			case ARBITRARY -> { }
		}
		return found.size() > maxResults ? List.copyOf(found.subList(0, maxResults)) : found;
	}

	/** The players among what it finds. */
	public List<ServerPlayer> findPlayers(CommandSourceStack source) {
		List<ServerPlayer> out = new ArrayList<>();
		for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
		return out;
	}

	private boolean inDistance(double d) {
		return (minDistance == null || d >= minDistance) && (maxDistance == null || d <= maxDistance);
	}

	private static List<ServerPlayer> players(CommandSourceStack source) {
		return source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
	}
}
