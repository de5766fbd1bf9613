package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * The Jujutsu High structure: its key, a check whether a position lies
 * inside it, and a filter that keeps wild cursed spirits from spawning there.
 */
public final class JujutsuHigh {

	/** Key of the Jujutsu High structure. */
	public static final ResourceKey<Structure> KEY =
			ResourceKey.create(Registries.STRUCTURE, JJK.id("jujutsu_high"));

	/** Registers the spawn filter on the game event bus. */
	static void init() {
		NeoForge.EVENT_BUS.addListener(JujutsuHigh::onJoin);
	}

	/** Whether a position lies within the school's bounds in a level. */
	public static boolean at(ServerLevel level, BlockPos pos) {
		// The structure is looked up on every call; if the registry holds no value for KEY, the
		// position counts as outside.
		final Structure school = level.registryAccess()
				.lookupOrThrow(Registries.STRUCTURE).getValue(KEY);
		return school != null && level.structureManager().getStructureAt(pos, school).isValid();
	}

	private static void onJoin(EntityJoinLevelEvent event) {
		// Only fresh, unowned cursed spirits; ones loaded from disk are left alone.
		if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
				|| !(event.getEntity() instanceof CursedSpirit cs) || cs.isOwned()) {
			return;
		}
		// Deliberate spawns (commands, spawn items, spawners) are allowed.
		final EntitySpawnReason why = cs.getSpawnType();
		if (why == EntitySpawnReason.COMMAND || why == EntitySpawnReason.SPAWN_ITEM_USE
				|| why == EntitySpawnReason.SPAWNER) {
			return;
		}
		// Any other spawn reason, such as natural spawns, is cancelled when the spirit's block
		// position lies within the school structure.
		if (at(level, cs.blockPosition()))
			event.setCanceled(true);
	}

	private JujutsuHigh() {}
}
