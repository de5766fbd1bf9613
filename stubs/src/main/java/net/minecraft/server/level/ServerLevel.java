// Stand-in for Minecraft (net.minecraft.server.level.ServerLevel): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerLevel extends Level implements WorldGenLevel {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final GameRules gameRules = new GameRules();
	private final ServerChunkCache chunkSource = new ServerChunkCache(this, new net.minecraft.world.level.chunk.ChunkGenerator());
	private final DimensionDataStorage dataStorage = new DimensionDataStorage();
	private final StructureManager structureManager = new StructureManager();
	private final Map<Long, LevelChunk> chunks = new HashMap<>();
	private final Ticks blockTicks = new Ticks();
	private final Ticks fluidTicks = new Ticks();
	private LevelData.RespawnData respawnData = new LevelData.RespawnData(dimension, BlockPos.ZERO);
	private final EnderDragonFight dragonFight;
	private long seed;

	/** A level of the server; the End keeps its dragon fight. */
	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
		this.dragonFight = Level.END.equals(dimension) ? new EnderDragonFight(this, BlockPos.ZERO) : null;
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	/** The server's difficulty. */
	@Override
	public Difficulty getDifficulty() {
		return server == null ? null : server.getDifficulty();
	}

	@Override
	public ServerLevel getLevel() {
		return this;
	}

	@Override
	public long getSeed() {
		return seed;
	}

	@Override
	public RegistryAccess registryAccess() {
		return server == null ? null : server.registryAccess();
	}

	@Override
	public List<ServerPlayer> players() {
		return players;
	}

	/** A player added to the level is one of its players too; the clients that see an entity added get their copy. */
	@Override
	public boolean addFreshEntity(Entity entity) {
		if (entity instanceof ServerPlayer p && !players.contains(p)) players.add(p);
		if (!super.addFreshEntity(entity)) return false;
		chunkSource.addEntity(entity);
		return true;
	}

	/**
	 * One tick of this level: its game time advances (and its time of day, while the advance_time rule is on), then each entity it held when the tick began ticks, unless
	 * removed or gone to another level meanwhile; riders tick after their vehicle; then its players' clients are sent
	 * what they see.
	 */
	public void tick(BooleanSupplier hasTimeLeft) {
		gameTime++;
		if (gameRules.get(GameRules.ADVANCE_TIME)) clockTime++;
		tickEntities();
		chunkSource.tick(hasTimeLeft, true);
	}

	/** A block set here reaches the clients of the level's players too. */
	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		boolean set = super.setBlock(pos, state, flags);
		BlockPos at = pos.immutable();
		for (ServerPlayer p : players) NetworkRegistry.sendToPlayer(p, () -> {
			ClientLevel level = Minecraft.getInstance().level;
			if (level != null && level.dimension().equals(dimension)) level.setBlock(at, state, flags);
		});
		return set;
	}

	/** Heard by the clients of the level's players within its reach (sixteen blocks a unit of volume), but {@code except}'s. */
	@Override
	public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		double reach = 16.0 * Math.max(volume, 1.0f);
		for (ServerPlayer p : players) {
			if (p == except || p.distanceToSqr(x, y, z) > reach * reach) continue;
			NetworkRegistry.sendToPlayer(p, () -> {
				ClientLevel level = Minecraft.getInstance().level;
				if (level != null && level.dimension().equals(dimension)) level.playLocalSound(x, y, z, sound, source, volume, pitch, false);
			});
		}
	}

	/** The blocks set in this level, for the client of a player arriving in it. */
	Map<BlockPos, BlockState> blocksCopy() {
		return new HashMap<>(blocks);
	}

	/**
	 * Does nothing here; Minecraft random-ticks blocks and runs weather in the chunk.
	 */
	public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
	}

	public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : players) if (filter.test(p)) out.add(p);
		return out;
	}

	public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : entities) {
			T t = test.tryCast(e);
			if (t != null && filter.test(t)) out.add(t);
		}
		return out;
	}

	public GameRules getGameRules() {
		return gameRules;
	}

	public ServerChunkCache getChunkSource() {
		return chunkSource;
	}

	public DimensionDataStorage getDataStorage() {
		return dataStorage;
	}

	public StructureManager structureManager() {
		return structureManager;
	}

	public ServerScoreboard getScoreboard() {
		// Always null here; Minecraft gives the server's scoreboard.
		return null;
	}

	public DamageSources damageSources() {
		return new DamageSources(registryAccess());
	}

	public LevelData.RespawnData getRespawnData() {
		return respawnData;
	}

	public Ticks getBlockTicks() {
		return blockTicks;
	}

	public Ticks getFluidTicks() {
		return fluidTicks;
	}

	public PoiManager getPoiManager() {
		return new PoiManager(this);
	}

	@Override
	public LevelChunk getChunk(int x, int z) {
		return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
	}

	@Override
	public LevelChunk getChunk(BlockPos pos) {
		return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
	}

	/**
	 * Forces nothing and always gives true here; Minecraft gives whether the forced state changed.
	 */
	public boolean setChunkForced(int x, int z, boolean forced) {
		return true;
	}

	public boolean areEntitiesLoaded(long chunk) {
		return true;
	}

	public boolean isPositionEntityTicking(BlockPos pos) {
		return true;
	}

	public boolean isVillage(BlockPos pos) {
		return false;
	}

	public boolean isPvpAllowed() {
		return true;
	}

	public EnderDragonFight getDragonFight() {
		return dragonFight;
	}

	public List<? extends EnderDragon> getDragons() {
		return List.of();
	}

	/**
	 * Never finds one here; Minecraft searches within the radius.
	 */
	public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
		return null;
	}

	public BlockPos findNearestMapStructure(HolderSet<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
		return null;
	}

	public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos from, int radius,
			int horizontalStep, int verticalStep) {
		return null;
	}

	/**
	 * Sends nothing here; Minecraft tells the entity's trackers it was hurt.
	 */
	public void broadcastDamageEvent(Entity entity, DamageSource source) {
	}

	/**
	 * Sends nothing and gives 0; Minecraft gives how many players were sent the particles.
	 */
	public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
			double dx, double dy, double dz, double speed) {
		return 0;
	}

	public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x,
			double y, double z, int count, double dx, double dy, double dz, double speed) {
		return 0;
	}

	public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
			boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		return false;
	}

	/** Scheduled tick count of this stand-in world. */
	public static class Ticks {
		public int count() {
			return 0;
		}
	}

	/**
	 * Points of interest of this stand-in world: each block of which a point-of-interest type names a state (a block's
	 * possible states here are only its first one).
	 */
	public static class PoiManager {
		private final ServerLevel level;

		PoiManager(ServerLevel level) {
			this.level = level;
		}

		public Optional<Holder<PoiType>> getType(BlockPos pos) {
			BlockState state = level.getBlockState(pos);
			return BuiltInRegistries.POINT_OF_INTEREST_TYPE.listElements()
					.filter(type -> type.value().matchingStates().stream().anyMatch(s -> s.getBlock() == state.getBlock())).<Holder<PoiType>>map(type -> type).findFirst();
		}
	}
}
