// Stand-in for Minecraft (net.minecraft.world.level.Level): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps blocks and block entities in plain maps and entities in one list, with no chunks; block
 * updates, sounds, particles and map data do nothing here.
 */
public class Level extends AttachmentHolder implements LevelAccessor {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

	public final boolean isClientSide;
	protected final ResourceKey<Level> dimension;
	protected final RandomSource random = RandomSource.create();
	protected final List<Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();
	protected final DimensionType dimensionType = new DimensionType();
	protected final WorldBorder worldBorder = new WorldBorder();
	protected long gameTime;
	/** The time of day, which the time command sets. */
	protected long clockTime;
	protected float rainLevel;
	protected float thunderLevel;
	/** The blocks set in this level; every other position is air. */
	protected final java.util.Map<BlockPos, BlockState> blocks = new java.util.HashMap<>();
	/** The block entities set in this level, by position. */
	protected final java.util.Map<BlockPos, BlockEntity> blockEntities = new java.util.HashMap<>();

	protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
		this.dimension = dimension;
		this.isClientSide = isClientSide;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	public DimensionType dimensionType() {
		return dimensionType;
	}

	@Override
	public boolean isClientSide() {
		return isClientSide;
	}

	@Override
	public RandomSource getRandom() {
		return random;
	}

	public long getGameTime() {
		return gameTime;
	}

	public long getDefaultClockTime() {
		return clockTime;
	}

	public long getOverworldClockTime() {
		return clockTime;
	}

	public void setClockTime(long time) {
		this.clockTime = time;
	}

	public WorldBorder getWorldBorder() {
		return worldBorder;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState state = blocks.get(pos);
		return state != null ? state : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
	}

	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		// Ignores the flags and returns true even outside build height, where the game returns
		// false and changes nothing.
		if (state == null || state.isAir()) blocks.remove(pos);
		else blocks.put(pos.immutable(), state);
		BlockEntity old = blockEntities.get(pos);
		if (old != null && (state == null || old.getBlockState().getBlock() != state.getBlock())) blockEntities.remove(pos);
		if (state != null && state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock block
				&& !blockEntities.containsKey(pos)) {
			BlockEntity created = block.newBlockEntity(pos.immutable(), state);
			if (created != null) setBlockEntity(created);
		}
		return true;
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return setBlock(pos, state, 3);
	}

	/** One above the column's highest set block, of any heightmap type; the bottom when the column is empty. */
	@Override
	public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
		// Ignores the heightmap type, while the game's types differ on which blocks count, such as
		// leaves or fluids.
		for (int y = getMaxY(); y >= getMinY(); y--) if (blocks.containsKey(new BlockPos(x, y, z))) return y + 1;
		return getMinY();
	}

	public void setBlockEntity(BlockEntity blockEntity) {
		blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	public void updateNeighborsAt(BlockPos pos, Block block) {
	}

	public void neighborChanged(BlockPos pos, Block block, Orientation orientation) {
	}

	public boolean mayInteract(Entity entity, BlockPos pos) {
		return true;
	}

	public boolean isInWorldBounds(BlockPos pos) {
		return !isOutsideBuildHeight(pos);
	}

	/** Plains everywhere. */
	public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
		// Builds a new holder and biome on each call, unlike the game's shared registry holders.
		return new Holder.Reference<>(net.minecraft.world.level.biome.Biomes.PLAINS, new Biome(0.8f, true));
	}

	@Override
	public Holder<Biome> getBiome(BlockPos pos) {
		return getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
	}

	public Entity getEntity(int id) {
		for (Entity e : entities) if (e.getId() == id) return e;
		return null;
	}

	public Entity getEntity(UUID id) {
		for (Entity e : entities) if (id.equals(e.getUUID())) return e;
		return null;
	}

	/** Ticks the entities the level holds as the tick begins (those removed or gone meanwhile are skipped), riders after their vehicle. */
	public void tickEntities() {
		for (Entity entity : List.copyOf(entities)) {
			if (!entity.isRemoved() && entity.level() == this && !entity.isPassenger()) tickEntity(entity);
		}
	}

	/** The entity's tick between the tick events (a cancelled pre event skips it), then its riders'. */
	private void tickEntity(Entity entity) {
		entity.xo = entity.xOld = entity.getX();
		entity.yo = entity.yOld = entity.getY();
		entity.zo = entity.zOld = entity.getZ();
		entity.xRotO = entity.getXRot();
		entity.yRotO = entity.getYRot();
		entity.tickCount++;
		if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
			entity.tick();
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
		}
		for (Entity passenger : List.copyOf(entity.getPassengers())) {
			if (!passenger.isRemoved() && passenger.level() == this && passenger.getVehicle() == entity) tickEntity(passenger);
		}
	}

	protected <T extends Entity> void guardEntityTick(java.util.function.Consumer<T> tick, T entity) {
		// Runs the tick without the game's catch that turns a failing entity tick into a crash
		// report.
		tick.accept(entity);
	}

	public List<Entity> getAllEntities() {
		return entities;
	}

	@Override
	/** Into the level's entities, unless a listener of the join event the game posts cancels it. */
	public boolean addFreshEntity(Entity entity) {
		if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
		// Adds duplicates too, where the game's server level refuses an entity whose UUID it
		// already holds.
		entities.add(entity);
		return true;
	}

	@Override
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : entities) {
			if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
		}
		return out;
	}

	@Override
	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : entities) {
			if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
		}
		return out;
	}

	public Player getPlayerByUUID(UUID id) {
		// players() is empty unless a subclass overrides it, so a player among the level's
		// entities is not found here.
		for (Player p : players()) if (p.getUUID().equals(id)) return p;
		return null;
	}

	public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
		explode(source, null, null, new Vec3(x, y, z), radius, false, interaction);
	}

	/**
	 * On a server level: the blocks within radius of at (none for NONE, never an unbreakable one) and the entities
	 * within twice the radius (not the source, nor one that ignores the explosion) go to the detonate event, whose
	 * listeners may spare some. Each entity left is hurt, where the calculator lets it be, by the explosion's damage
	 * source, more the nearer it is, and thrown away from the centre as hard; then the blocks left become air. No
	 * rays, drops, fire or sound.
	 */
	public void explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 at, float radius,
			boolean fire, ExplosionInteraction interaction) {
		if (!(this instanceof net.minecraft.server.level.ServerLevel server)) return;
		List<BlockPos> hit = new ArrayList<>();
		if (interaction != ExplosionInteraction.NONE) {
			BlockPos center = BlockPos.containing(at);
			int r = (int) Math.ceil(radius);
			for (int x = -r; x <= r; x++)
				for (int y = -r; y <= r; y++)
					for (int z = -r; z <= r; z++) {
						BlockPos p = center.offset(x, y, z);
						BlockState state = getBlockState(p);
						if (Vec3.atCenterOf(p).distanceTo(at) <= radius && !state.isAir() && state.getDestroySpeed(this, p) >= 0)
							hit.add(p);
					}
		}
		DamageSource by = damageSource != null ? damageSource : server.damageSources().explosion(source, source);
		ServerExplosion explosion = new ServerExplosion(server, by, at, radius);
		double reach = radius * 2.0;
		List<Entity> struck = getEntities(source, new AABB(at, at).inflate(reach + 1.0),
				e -> !e.ignoreExplosion(explosion) && e.position().distanceTo(at) <= reach);
		NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, hit, struck));
		ExplosionDamageCalculator rules = calculator != null ? calculator : new ExplosionDamageCalculator();
		for (Entity e : struck) {
			// Leaves out the game's exposure factor, so blocks in between shield nothing: radius 4
			// gives reach 8, and an entity 2 away gets impact 0.75 and damage 37.75.
			double impact = 1.0 - e.position().distanceTo(at) / reach;
			if (rules.shouldDamageEntity(explosion, e)) e.hurtServer(server, by, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
			Vec3 away = new Vec3(e.getX(), e.getEyeY(), e.getZ()).subtract(at).normalize();
			e.setDeltaMovement(e.getDeltaMovement().add(away.scale(impact * rules.getKnockbackMultiplier(e))));
		}
		for (BlockPos p : hit) setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
	}

	public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
	}

	public void playSound(Entity except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
		playSound(except, pos, sound.value(), source, volume, pitch);
	}

	/** Heard on the clients that hear the level (their level's own sounds play at once). */
	public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
		playSound(except, x, y, z, sound.value(), source, volume, pitch);
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
	}

	public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {
	}

	public boolean isRaining() {
		return rainLevel > 0.2f;
	}

	public boolean isThundering() {
		// Ignores the rain level, which the game multiplies into the thunder level, so here
		// thunder needs no rain.
		return thunderLevel > 0.9f;
	}

	public float getRainLevel(float partialTick) {
		return rainLevel;
	}

	public void setRainLevel(float level) {
		this.rainLevel = level;
	}

	public void setThunderLevel(float level) {
		this.thunderLevel = level;
	}

	public boolean isRainingAt(BlockPos pos) {
		// No heightmap or biome check, and canSeeSky is true by default, so any position counts
		// while it rains.
		return isRaining() && canSeeSky(pos);
	}

	public boolean isDarkOutside() {
		return false;
	}

	public boolean isBrightOutside() {
		return true;
	}

	public int getSkyDarken() {
		return 0;
	}

	public float getMoonBrightness(BlockPos pos) {
		return 1.0f;
	}

	public MapItemSavedData getMapData(MapId id) {
		return null;
	}

	public void setMapData(MapId id, MapItemSavedData data) {
	}

	public enum ExplosionInteraction {
		NONE, BLOCK, MOB, TNT, TRIGGER
	}
}
