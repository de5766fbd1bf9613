// Stand-in for Minecraft (net.minecraft.server.commands.SummonCommand): only the members this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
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
						.then(Commands.argument("pos", Vec3Argument.vec3())
								.executes(c -> spawn(c.getSource(), c.getArgument("entity", Identifier.class),
										Vec3Argument.getVec3(c, "pos"), new CompoundTag(), true))
								.then(Commands.argument("nbt", new Compound())
										.executes(c -> spawn(c.getSource(), c.getArgument("entity", Identifier.class),
												Vec3Argument.getVec3(c, "pos"), c.getArgument("nbt", CompoundTag.class), false))))));
	}

	private static int spawn(CommandSourceStack source, Identifier id, Vec3 pos, CompoundTag nbt, boolean initialize)
			throws CommandSyntaxException {
		// No check that the position is inside the world's spawnable bounds, unlike Minecraft.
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
		// Adds only the loaded entity; Minecraft adds its passengers with it.
		if (!level.addFreshEntity(entity)) throw new CommandSyntaxException("commands.summon.failed.uuid");
		source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
		return 1;
	}

	/** A registered entity type's id; one without a namespace is the game's own. */
	private static final class EntityId implements ArgumentType<Identifier> {
		@Override
		public Identifier parse(StringReader reader) throws CommandSyntaxException {
			return IdentifierArgument.read(reader, BuiltInRegistries.ENTITY_TYPE, "Can't find element '%s' of type 'minecraft:entity_type'");
		}
	}

	private static final class Compound implements ArgumentType<CompoundTag> {
		@Override
		public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
			return TagParser.parseCompoundAsArgument(reader);
		}
	}
}
