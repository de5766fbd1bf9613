// Stand-in for NeoForge (net.neoforged.neoforge.event.level.ExplosionEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
	private final Level level;
	private final ServerExplosion explosion;

	protected ExplosionEvent(Level level, ServerExplosion explosion) {
		this.level = level;
		this.explosion = explosion;
	}

	public Level getLevel() {
		return level;
	}

	public ServerExplosion getExplosion() {
		return explosion;
	}

	public static class Detonate extends ExplosionEvent {
		private final List<BlockPos> affectedBlocks;
		private final List<Entity> affectedEntities;

		public Detonate(Level level, ServerExplosion explosion, List<BlockPos> affectedBlocks, List<Entity> affectedEntities) {
			super(level, explosion);
			this.affectedBlocks = affectedBlocks;
			this.affectedEntities = affectedEntities;
		}

		public List<BlockPos> getAffectedBlocks() {
			return affectedBlocks;
		}

		public List<Entity> getAffectedEntities() {
			return affectedEntities;
		}
	}
}
