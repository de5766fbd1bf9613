// Stand-in for Minecraft (net.minecraft.server.commands.SummonCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * {@code summon <entity> [<pos>] [<nbt>]}: makes the entity from the compound (with the type's id put in), as loading
 * a saved one does, places it at the position (absolute, {@code ~} relative or {@code ^} local to the source) and
 * adds it to the source's level. A mob summoned without a compound is finalized as a spawned one is.
 */
public final class SummonCommand {
	private SummonCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.argument("entity", new EntityId())
						.executes(c -> spawn(c.getSource(), c.getArgument("entity", Identifier.class),
								c.getSource().getPosition(), new CompoundTag(), true))
						.then(Commands.argument("pos", new Position())
								.executes(c -> spawn(c.getSource(), c.getArgument("entity", Identifier.class), pos(c),
										new CompoundTag(), true))
								.then(Commands.argument("nbt", new Compound())
										.executes(c -> spawn(c.getSource(), c.getArgument("entity", Identifier.class),
												pos(c), c.getArgument("nbt", CompoundTag.class), false))))));
	}

	private static Vec3 pos(CommandContext<CommandSourceStack> c) {
		return c.getArgument("pos", Coordinates.class).at(c.getSource());
	}

	private static int spawn(CommandSourceStack source, Identifier id, Vec3 pos, CompoundTag nbt, boolean initialize)
			throws CommandSyntaxException {
		ServerLevel level = source.getLevel();
		CompoundTag tag = nbt.copy();
		tag.putString("id", id.toString());
		Entity entity = EntityType.loadEntityRecursive(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag),
				level, EntitySpawnReason.COMMAND, e -> {
					e.snapTo(pos.x, pos.y, pos.z, e.getYRot(), e.getXRot());
					return e;
				});
		if (entity == null) throw new CommandSyntaxException("commands.summon.failed");
		if (initialize && entity instanceof Mob mob) {
			if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, EntitySpawnReason.COMMAND)).isSpawnCancelled()) {
				throw new CommandSyntaxException("commands.summon.failed");
			}
			mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), EntitySpawnReason.COMMAND, null);
		}
		if (!level.addFreshEntity(entity)) throw new CommandSyntaxException("commands.summon.failed.uuid");
		source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
		return 1;
	}

	/** A registered entity type's id; one without a namespace is the game's own. */
	private static final class EntityId implements ArgumentType<Identifier> {
		@Override
		public Identifier parse(StringReader reader) throws CommandSyntaxException {
			int start = reader.getCursor();
			while (reader.canRead() && !Character.isWhitespace(reader.peek())) reader.skip();
			String text = reader.getString().substring(start, reader.getCursor());
			Identifier id = Identifier.tryParse(text);
			if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
				reader.setCursor(start);
				throw reader.error("Can't find element '" + text + "' of type 'minecraft:entity_type'");
			}
			return id;
		}
	}

	/** Three coordinates as typed: each absolute or {@code ~} relative, or all three {@code ^} local. */
	private record Coordinates(double[] value, boolean[] relative, boolean local) {
		Vec3 at(CommandSourceStack source) {
			Vec3 from = source.getPosition();
			if (local) {
				Entity e = source.getEntity();
				double yaw = Math.toRadians(e == null ? 0 : e.getYRot());
				double pitch = Math.toRadians(e == null ? 0 : e.getXRot());
				Vec3 forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
				double up = pitch - Math.PI / 2;
				Vec3 upward = new Vec3(-Math.sin(yaw) * Math.cos(up), -Math.sin(up), Math.cos(yaw) * Math.cos(up));
				Vec3 left = upward.cross(forward);
				return from.add(left.scale(value[0])).add(upward.scale(value[1])).add(forward.scale(value[2]));
			}
			return new Vec3(relative[0] ? from.x + value[0] : value[0], relative[1] ? from.y + value[1] : value[1],
					relative[2] ? from.z + value[2] : value[2]);
		}
	}

	private static final class Position implements ArgumentType<Coordinates> {
		@Override
		public Coordinates parse(StringReader reader) throws CommandSyntaxException {
			double[] value = new double[3];
			boolean[] relative = new boolean[3];
			boolean local = reader.canRead() && reader.peek() == '^';
			for (int i = 0; i < 3; i++) {
				if (i > 0) {
					if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
					reader.skip();
				}
				int start = reader.getCursor();
				char mark = reader.canRead() ? reader.peek() : ' ';
				if ((mark == '^') != local) throw reader.error("Cannot mix world & local coordinates (everything must either use ^ or not)");
				relative[i] = mark == '~';
				if (mark == '~' || mark == '^') reader.skip();
				int numberStart = reader.getCursor();
				while (reader.canRead() && !Character.isWhitespace(reader.peek())) reader.skip();
				String number = reader.getString().substring(numberStart, reader.getCursor());
				if (number.isEmpty() && numberStart == start) throw reader.error("Incomplete (expected 3 coordinates)");
				try {
					value[i] = number.isEmpty() ? 0 : Double.parseDouble(number);
				} catch (NumberFormatException e) {
					reader.setCursor(numberStart);
					throw reader.error("Invalid double '" + number + "'");
				}
				// A whole absolute x or z stands for the middle of that block.
				if (mark != '~' && mark != '^' && i != 1 && !number.contains(".")) value[i] += 0.5;
			}
			return new Coordinates(value, relative, local);
		}
	}

	private static final class Compound implements ArgumentType<CompoundTag> {
		@Override
		public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
			return TagParser.parseCompoundAsArgument(reader);
		}
	}
}
