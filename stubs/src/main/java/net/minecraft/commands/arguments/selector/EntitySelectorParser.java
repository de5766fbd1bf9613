// Stand-in for Minecraft (net.minecraft.commands.arguments.selector.EntitySelectorParser): only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Reads a selector: {@code @s @p @a @r @e}, optionally with arguments in brackets, {@code type=} (also {@code !}
 * and {@code #tag}), {@code distance=} ({@code ..N}, {@code N..M}, {@code N..} or {@code N}), {@code tag=} (also
 * {@code !}), {@code name=} (also {@code !}), {@code nbt=} (also {@code !}: the entity's saved compound holds the
 * given one), {@code limit=} and {@code sort=nearest|furthest|random|arbitrary};
 * or else a player's name.
 */
public class EntitySelectorParser {
	private final StringReader reader;
	private int maxResults = Integer.MAX_VALUE;
	private boolean includesEntities = true;
	private boolean currentEntity;
	private Predicate<Entity> predicate = e -> true;
	private Double minDistance;
	private Double maxDistance;
	private EntitySelector.Order order = EntitySelector.Order.ARBITRARY;
	private boolean typeLimited;
	private boolean playersOnly;

	public EntitySelectorParser(StringReader reader) {
		this.reader = reader;
	}

	/** Whether the parsed selector is fit for players only: not {@code @e} (but {@code @e[type=player]}); {@code @s} is. */
	public boolean isPlayersOnly() {
		return !includesEntities || playersOnly || currentEntity;
	}

	public EntitySelector parse() throws CommandSyntaxException {
		int start = reader.getCursor();
		if (!reader.canRead() || reader.peek() != '@') {
			// Minecraft also takes an entity's UUID here and selects that entity. This stub treats
			// any word as a player's name, so a UUID finds only a player who has that exact name.
			String name = reader.readUnquotedString();
			if (name.isEmpty()) throw reader.error("Invalid name or UUID");
			includesEntities = false;
			return new EntitySelector(1, false, false, name, e -> true, null, null, EntitySelector.Order.ARBITRARY);
		}
		reader.skip();
		if (!reader.canRead() || Character.isWhitespace(reader.peek())) throw reader.error("Missing selector type");
		char kind = reader.read();
		switch (kind) {
			case 's' -> { currentEntity = true; maxResults = 1; }
			case 'p' -> { includesEntities = false; maxResults = 1; order = EntitySelector.Order.NEAREST; predicate = Entity::isAlive; }
			case 'a' -> includesEntities = false;
			case 'r' -> { includesEntities = false; maxResults = 1; order = EntitySelector.Order.RANDOM; predicate = Entity::isAlive; }
			case 'e' -> predicate = Entity::isAlive;
			// Minecraft also has @n, the nearest entity, which this stub does not handle, so it
			// fails here as an unknown type.
			default -> {
				reader.setCursor(start);
				throw reader.error("Unknown selector type '@" + kind + "'");
			}
		}
		if (reader.canRead() && reader.peek() == '[') {
			reader.skip();
			parseOptions();
		}
		return new EntitySelector(maxResults, includesEntities, currentEntity, null, predicate, minDistance, maxDistance, order);
	}

	private void parseOptions() throws CommandSyntaxException {
		skipSpaces();
		while (reader.canRead() && reader.peek() != ']') {
			int at = reader.getCursor();
			String option = readWord();
			skipSpaces();
			if (!reader.canRead() || reader.peek() != '=') {
				reader.setCursor(at);
				throw reader.error("Expected value for option '" + option + "'");
			}
			reader.skip();
			skipSpaces();
			switch (option) {
				case "type" -> parseType();
				case "distance" -> parseDistance();
				case "tag" -> {
					boolean not = readNot();
					String tag = readWord();
					add(e -> tag.isEmpty() ? e.entityTags().isEmpty() : e.entityTags().contains(tag), not);
				}
				case "name" -> {
					boolean not = readNot();
					String name = reader.canRead() && StringReader.isQuote(reader.peek()) ? reader.readQuotedString() : readWord();
					add(e -> {
						Component n = e.getName();
						return n != null && n.getString().equals(name);
					}, not);
				}
				case "nbt" -> {
					boolean not = readNot();
					CompoundTag wanted = TagParser.parseCompoundAsArgument(reader);
					add(e -> {
						TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, null);
						e.saveWithoutId(saved);
						return contains(saved.buildResult(), wanted);
					}, not);
				}
				case "limit" -> {
					int limitAt = reader.getCursor();
					int limit = reader.readInt();
					if (limit < 1) {
						reader.setCursor(limitAt);
						throw reader.error("Limit must be at least 1");
					}
					maxResults = limit;
				}
				case "sort" -> {
					int sortAt = reader.getCursor();
					String sort = readWord();
					order = switch (sort) {
						case "nearest" -> EntitySelector.Order.NEAREST;
						case "furthest" -> EntitySelector.Order.FURTHEST;
						case "random" -> EntitySelector.Order.RANDOM;
						case "arbitrary" -> EntitySelector.Order.ARBITRARY;
						default -> {
							reader.setCursor(sortAt);
							throw reader.error("Invalid or unknown sort type '" + sort + "'");
						}
					};
				}
				// Minecraft has more options than this stub, among them x, y, z, dx, dy, dz,
				// scores, team, gamemode, level and predicate. Any option not handled above fails
				// here as unknown, where Minecraft would accept it.
				default -> {
					reader.setCursor(at);
					throw reader.error("Unknown option '" + option + "'");
				}
			}
			skipSpaces();
			if (reader.canRead() && reader.peek() == ',') {
				reader.skip();
				skipSpaces();
			} else if (!reader.canRead() || reader.peek() != ']') {
				throw reader.error("Expected end of options");
			}
		}
		if (!reader.canRead()) throw reader.error("Expected end of options");
		reader.skip();
	}

	/** {@code type=[!][#]id}: of that entity type, or of a type in that tag; {@code !} keeps the others. */
	private void parseType() throws CommandSyntaxException {
		int at = reader.getCursor();
		boolean not = readNot();
		if (reader.canRead() && reader.peek() == '#') {
			reader.skip();
			TagKey<EntityType<?>> tag = TagKey.create(Registries.ENTITY_TYPE, IdentifierArgument.read(reader));
			add(e -> e.getType() != null && e.getType().is(tag), not);
		} else {
			Identifier id = IdentifierArgument.read(reader, BuiltInRegistries.ENTITY_TYPE, "Invalid or unknown entity type '%s'");
			EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
			if (!not) {
				if (typeLimited) {
					reader.setCursor(at);
					throw reader.error("Option 'type' isn't applicable here");
				}
				typeLimited = true;
				playersOnly = id.equals(Identifier.withDefaultNamespace("player"));
			}
			add(e -> e.getType() == type, not);
		}
	}

	/** {@code distance=..N}, {@code N..M}, {@code N..} or {@code N}, in blocks from the source's position. */
	private void parseDistance() throws CommandSyntaxException {
		int at = reader.getCursor();
		while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) reader.skip();
		String range = reader.getString().substring(at, reader.getCursor());
		try {
			int dots = range.indexOf("..");
			if (dots < 0) {
				minDistance = maxDistance = Double.parseDouble(range);
			} else {
				String min = range.substring(0, dots);
				String max = range.substring(dots + 2);
				if (min.isEmpty() && max.isEmpty()) throw new NumberFormatException();
				minDistance = min.isEmpty() ? null : Double.parseDouble(min);
				maxDistance = max.isEmpty() ? null : Double.parseDouble(max);
			}
		} catch (NumberFormatException e) {
			reader.setCursor(at);
			throw reader.error("Expected value or range of values");
		}
		if (minDistance != null && minDistance < 0 || maxDistance != null && maxDistance < 0) {
			reader.setCursor(at);
			throw reader.error("Distance cannot be negative");
		}
	}

	/** Whether {@code saved} holds {@code wanted}: each key of a compound, each element of a list, any other tag equal. */
	private static boolean contains(Tag saved, Tag wanted) {
		if (wanted instanceof CompoundTag w) {
			if (!(saved instanceof CompoundTag c)) return false;
			for (String key : w.keySet()) if (!contains(c.get(key), w.get(key))) return false;
			return true;
		}
		if (wanted instanceof ListTag w) {
			if (!(saved instanceof ListTag l)) return false;
			for (Tag each : w) if (l.stream().noneMatch(t -> contains(t, each))) return false;
			return true;
		}
		return wanted.equals(saved);
	}

	private void add(Predicate<Entity> test, boolean not) {
		predicate = predicate.and(not ? test.negate() : test);
	}

	private boolean readNot() {
		if (reader.canRead() && reader.peek() == '!') {
			reader.skip();
			skipSpaces();
			return true;
		}
		return false;
	}


	/** A word as an unquoted string of brigadier: letters, digits and {@code _-.+}. */
	private String readWord() {
		int start = reader.getCursor();
		while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_-.+".indexOf(reader.peek()) >= 0)) reader.skip();
		return reader.getString().substring(start, reader.getCursor());
	}

	private void skipSpaces() {
		while (reader.canRead() && Character.isWhitespace(reader.peek())) reader.skip();
	}
}
