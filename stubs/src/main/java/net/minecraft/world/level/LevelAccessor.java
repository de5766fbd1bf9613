// Stand-in for Minecraft (net.minecraft.world.level.LevelAccessor): only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends SignalGetter {
	RandomSource getRandom();

	default MinecraftServer getServer() {
		return null;
	}

	default boolean isClientSide() {
		return false;
	}

	/**
	 * Null here, where every game level returns its registries.
	 */
	default RegistryAccess registryAccess() {
		return null;
	}

	default Difficulty getDifficulty() {
		return null;
	}

	default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
		return null;
	}

	default boolean setBlock(BlockPos pos, BlockState state, int flags) {
		return false;
	}

	default boolean destroyBlock(BlockPos pos, boolean drop) {
		return destroyBlock(pos, drop, null);
	}

	default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
		// Ignores drop and breaker, so nothing drops, where the game drops the block's loot when
		// drop is true.
		return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
	}

	default Holder<Biome> getBiome(BlockPos pos) {
		return null;
	}

	default ChunkAccess getChunk(int x, int z) {
		return null;
	}

	default ChunkAccess getChunk(BlockPos pos) {
		return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
	}

	default boolean hasChunk(int x, int z) {
		// Every chunk counts as loaded.
		return true;
	}

	default boolean hasChunkAt(BlockPos pos) {
		return hasChunkAt(pos.getX(), pos.getZ());
	}

	default boolean hasChunkAt(int x, int z) {
		return hasChunk(x >> 4, z >> 4);
	}

	default boolean isLoaded(BlockPos pos) {
		return hasChunkAt(pos);
	}

	default int getHeight(Heightmap.Types type, int x, int z) {
		return getMinY();
	}

	default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
		return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
	}

	default int getSeaLevel() {
		return 63;
	}

	default boolean canSeeSky(BlockPos pos) {
		// The sky is always visible here, and both light values are always 15.
		return true;
	}

	default int getBrightness(LightLayer layer, BlockPos pos) {
		return 15;
	}

	default int getMaxLocalRawBrightness(BlockPos pos) {
		return 15;
	}

	default boolean containsAnyLiquid(AABB box) {
		return false;
	}

	default List<? extends Player> players() {
		return List.of();
	}

	default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		return List.of();
	}

	default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, e -> true);
	}

	default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
		return List.of();
	}

	default <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
		List<T> out = new java.util.ArrayList<>();
		getEntities(test, box, filter, out);
		return out;
	}

	default <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> out) {
		for (Entity e : getEntities((Entity) null, box, x -> true)) {
			T t = test.tryCast(e);
			if (t != null && filter.test(t)) out.add(t);
		}
	}

	default List<Entity> getEntities(Entity except, AABB box) {
		return getEntities(except, box, e -> true);
	}

	default boolean noCollision(AABB box) {
		return noCollision(null, box);
	}

	default boolean noCollision(Entity entity) {
		return noCollision(entity, entity.getBoundingBox());
	}

	/** No solid block's collision box overlaps the box. */
	default boolean noCollision(Entity entity, AABB box) {
		return !getBlockCollisions(entity, box).iterator().hasNext();
	}

	default boolean noBlockCollision(Entity entity, AABB box) {
		return noCollision(entity, box);
	}

	/** The collision boxes of the blocks that overlap the box, each placed where its block stands. */
	default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
		List<VoxelShape> out = new java.util.ArrayList<>();
		net.minecraft.world.phys.shapes.CollisionContext context = net.minecraft.world.phys.shapes.CollisionContext.of(entity);
		// Scans only blocks whose own cell meets the box, so a fence's raised top from the cell
		// below is missed, unlike the game; the world border and entities add no boxes.
		for (int x = (int) Math.floor(box.minX); x < box.maxX; x++)
			for (int y = (int) Math.floor(box.minY); y < box.maxY; y++)
				for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState state = getBlockState(pos);
					if (state.isAir()) continue;
					List<AABB> boxes = state.getCollisionShape(this, pos, context).toAabbs().stream()
							.map(b -> b.move(pos)).filter(b -> b.intersects(box)).toList();
					if (!boxes.isEmpty()) out.add(new VoxelShape(boxes));
				}
		return out;
	}

	default boolean addFreshEntity(Entity entity) {
		return false;
	}

	default void scheduleTick(BlockPos pos, Block block, int delay) {
	}

	default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
	}

	default void levelEvent(int type, BlockPos pos, int data) {
	}

	default void gameEvent(Entity entity, GameEvent event, BlockPos pos) {
	}

	default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	default void addParticle(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
			double dx, double dy, double dz) {
	}

	default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
		Player best = null;
		double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
		for (Player p : players()) {
			if (filter != null && !filter.test(p)) continue;
			double d = p.position().distanceToSqr(x, y, z);
			if (d < bestSq) {
				bestSq = d;
				best = p;
			}
		}
		return best;
	}

	default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeTargets) {
		// Ignores creativeTargets and filters no one, where the game always skips spectators and,
		// by the flag, creative players.
		return getNearestPlayer(x, y, z, distance, (Predicate<Entity>) null);
	}

	default Player getNearestPlayer(Entity entity, double distance) {
		return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
	}
}
