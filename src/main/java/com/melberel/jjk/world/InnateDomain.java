package com.melberel.jjk.world;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Innate domains, in {@code jjk:innate_domain}. Each domain door gets one cell, pitched
 * {@value #SPACING} blocks apart along X. Stepping through the door builds the labyrinth from
 * {@link Labyrinth} on first entry, with a lair where the cursed spirit bearing the cell waits.
 * Killing it clears the cell, opens the exit, crumbles the outer door and drops a seal.
 */
public final class InnateDomain
{
	public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, JJK.id("innate_domain"));
	
	/** Centre-to-centre offset between cells, along X. */
	static final int SPACING = 1024;
	/**
	 * Y level of every cell's origin; all cells share it and differ only in X.
	 */
	static final int FLOOR = 64;
	
	/**
	 * One door's cell. It may have a second outer door ({@link #door2}) and an exit door inside the
	 * labyrinth ({@link #exit}); its labyrinth sits at {@link #origin()}.
	 */
	static final class Cell
	{
		/** Pitch slot. */
		int index;
		/** Dimension the outer door opens into. */
		ResourceKey<Level> dim;
		/** Lower half of the outer door. */
		BlockPos door;
		/** Direction the door faces; stepping out lands on this side. */
		Direction facing;
		/** Labyrinth built once, on first entry. */
		boolean built;
		/** Leaving a blank cell is handled by {@link InnateSeals}. */
		boolean blank;
		/** The cell's spirit is dead; the door breaks free. */
		boolean cleared;
		/** The cursed spirit bearing this cell (set when the labyrinth builds). */
		@Nullable UUID bearer;
		/** Stored under {@link InnateDomain#goneKey(Cell)} rather than a door key. */
		boolean gone;
		/**
		 * Persisted and loaded as a plain flag; this class only carries it through save and load.
		 */
		boolean sweep;
		/** Lower half of a second outer door, if any. */
		@Nullable BlockPos door2;
		/** Lower half of the exit door inside the labyrinth, if any. */
		@Nullable BlockPos exit;
		/** Direction that door faces. */
		Direction exitFacing = Direction.NORTH;
		/** Exit door already opened. */
		boolean exitOpen;
		
		/** This cell's origin along the pitch, centred on its slot. */
		BlockPos origin()
		{
			return new BlockPos(index * SPACING, FLOOR, 0);
		}
		
		/**
		 * Player position on entry: bottom centre of the block Labyrinth picks as the arrival
		 * point for this origin.
		 */
		Vec3 arrival()
		{
			return Vec3.atBottomCenterOf(Labyrinth.arrival(origin()));
		}
	}
	
	/**
	 * Saved per server. One cell may sit under two keys (door and door2), so the map can hold more
	 * entries than there are cells.
	 */
	public static final class Data extends SavedData
	{
		/**
		 * Keyed by key(dim, lower door) or by goneKey for doorless cells; values may repeat.
		 */
		final Map<String, Cell> cells = new HashMap<>();
		/**
		 * Next unused pitch slot. Only ever grows, so slots are never reused even after a cell is
		 * cleared.
		 */
		int next;
		/**
		 * Packed block positions, stored and restored as a long array; never read or written
		 * elsewhere in this class.
		 */
		final Set<Long> exits = new HashSet<>();
		public static final SavedDataType<Data> TYPE = new SavedDataType<>(JJK.id("innate_domains"), Data::new, CompoundTag.CODEC.xmap(Data::load, Data::save));
		/** Slot index to cell, built lazily. */
		private @Nullable Map<Integer, Cell> idx;
		
		static Data get(MinecraftServer server)
		{
			return server.getDataStorage().computeIfAbsent(TYPE);
		}
		
		/** Cell at this pitch slot, if any. */
		@Nullable Cell byIndex(int i)
		{
			// Built on first lookup after load or changed(). If two cells share an index, the last
			// one iterated wins.
			if (this.idx == null)
			{
				this.idx = new HashMap<>();
				for (Cell c : this.cells.values())
					this.idx.put(c.index, c);
			}
			return this.idx.get(i);
		}
		
		/** Drop derived caches after mutation. Cheap; rebuilt on next query. */
		void changed()
		{
			// Any change to the cell map must go through here, or byIndex keeps answering from the
			// stale cache.
			this.idx = null;
			InnateSeals.guarded = null;
			this.setDirty();
		}
		
		/**
		 * Missing fields fall back to defaults, so older saves without door2, exit or flags still
		 * load.
		 */
		private static Data load(CompoundTag tag)
		{
			Data d = new Data();
			d.next = tag.getIntOr("next", 0);
			for (Tag t : tag.getListOrEmpty("cells"))
			{
				if (!(t instanceof CompoundTag c))
					continue;
				Cell cell = new Cell();
				cell.index = c.getIntOr("i", 0);
				// An unparsable dimension id falls back to the overworld instead of dropping the
				// cell.
				Identifier id = Identifier.tryParse(c.getStringOr("dim", "minecraft:overworld"));
				cell.dim = ResourceKey.create(Registries.DIMENSION, id == null ? Identifier.withDefaultNamespace("overworld") : id);
				cell.door = new BlockPos(c.getIntOr("x", 0), c.getIntOr("y", 0), c.getIntOr("z", 0));
				cell.facing = Direction.from2DDataValue(c.getIntOr("f", 0));
				cell.built = c.getBooleanOr("built", false);
				cell.cleared = c.getBooleanOr("cleared", false);
				// Cells saved before version 1 that were built but not cleared get a fresh slot
				// and rebuild on next entry.
				if (c.getIntOr("v", 0) < 1 && cell.built && !cell.cleared)
				{
					// Takes the slot from the "next" read above, so "next" must be loaded before
					// any cell.
					cell.index = d.next++;
					cell.built = false;
				}
				c.read("bearer", UUIDUtil.CODEC).ifPresent(u -> cell.bearer = u);
				cell.blank = c.getBooleanOr("blank", false);
				cell.gone = c.getBooleanOr("gone", false);
				cell.sweep = c.getBooleanOr("sweep", false);
				if (c.contains("x2"))
					cell.door2 = new BlockPos(c.getIntOr("x2", 0), c.getIntOr("y2", 0), c.getIntOr("z2", 0));
				if (c.contains("ex"))
					cell.exit = new BlockPos(c.getIntOr("ex", 0), c.getIntOr("ey", 0), c.getIntOr("ez", 0));
				cell.exitFacing = Direction.from2DDataValue(c.getIntOr("exf", 0));
				cell.exitOpen = c.getBooleanOr("exo", false);
				if (cell.gone) // no door, nothing to look up by
					d.cells.put(goneKey(cell), cell);
				else
				{
					// Both outer doors point to the same Cell object, so opening either one
					// reaches one shared state.
					d.cells.put(key(cell.dim, cell.door), cell);
					if (cell.door2 != null)
						d.cells.put(key(cell.dim, cell.door2), cell);
				}
			}
			for (long e : tag.getLongArray("exits").orElse(new long[0]))
				d.exits.add(e);
			return d;
		}
		
		private CompoundTag save()
		{
			CompoundTag tag = new CompoundTag();
			tag.putInt("next", this.next);
			ListTag list = new ListTag();
			// Identity set, because Cell has no equals; a cell under two keys is written only
			// once.
			Set<Cell> seen = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Cell cell : this.cells.values()) // dedupe: two keys map to one cell
				if (!seen.add(cell))
					continue;
				else
				{
					CompoundTag c = new CompoundTag();
					c.putInt("i", cell.index);
					c.putString("dim", cell.dim.identifier().toString());
					c.putInt("x", cell.door.getX());
					c.putInt("y", cell.door.getY());
					c.putInt("z", cell.door.getZ());
					c.putInt("f", cell.facing.get2DDataValue());
					c.putBoolean("built", cell.built);
					c.putBoolean("cleared", cell.cleared);
					// Marks the cell as current format so the slot reassignment in load is skipped
					// next time.
					c.putInt("v", 1);
					if (cell.bearer != null)
						c.store("bearer", UUIDUtil.CODEC, cell.bearer);
					c.putBoolean("blank", cell.blank);
					c.putBoolean("gone", cell.gone);
					c.putBoolean("sweep", cell.sweep);
					if (cell.door2 != null)
					{
						c.putInt("x2", cell.door2.getX());
						c.putInt("y2", cell.door2.getY());
						c.putInt("z2", cell.door2.getZ());
					}
					if (cell.exit != null)
					{
						c.putInt("ex", cell.exit.getX());
						c.putInt("ey", cell.exit.getY());
						c.putInt("ez", cell.exit.getZ());
						c.putInt("exf", cell.exitFacing.get2DDataValue());
						c.putBoolean("exo", cell.exitOpen);
					}
					list.add(c);
				}
			tag.put("cells", list);
			tag.putLongArray("exits", this.exits.stream().mapToLong(Long::longValue).toArray());
			return tag;
		}
	}
	
	static Data data(MinecraftServer server)
	{
		return Data.get(server);
	}
	
	static String goneKey(Cell cell)
	{
		return "gone|" + cell.index;
	}
	
	/**
	 * Example: overworld door at (10, 70, -3) gives "minecraft:overworld|10|70|-3". Always pass
	 * the lower half, or the two halves map to different cells.
	 */
	static String key(ResourceKey<Level> dim, BlockPos lowerDoor)
	{
		return dim.identifier() + "|" + lowerDoor.getX() + "|" + lowerDoor.getY() + "|" + lowerDoor.getZ();
	}
	
	static void init()
	{
		NeoForge.EVENT_BUS.addListener(InnateDomain::onDeath);
	}
	
	/**
	 * Whether the door may open. Inside the domain, a door stays sealed until its cell is cleared;
	 * outside, a cleared cell's door crumbles instead of opening.
	 */
	public static boolean mayOpen(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player)
	{
		BlockPos lower = lower(pos, state);
		Data data = data(level.getServer());
		
		if (level.dimension() == DIMENSION)
		{
			// Slot whose centre is nearest this x.
			Cell cell = data.byIndex(Math.floorDiv(lower.getX() + SPACING / 2, SPACING));
			// No cell at this slot is treated as open, so a stray door in the domain never traps a
			// player.
			if (cell == null || cleared(level, data, cell))
				return true;
			
			player.sendOverlayMessage(Component.translatable("jjk.innate_domain.sealed"));
			level.playSound(null, lower, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1F, 0.5F);
			Fx.spawn(level, ParticleTypes.SQUID_INK, Vec3.atCenterOf(lower.above()), 8, 0.3, 0.02);
			return false;
		}
		else
		{
			Cell cell = data.cells.get(key(level.dimension(), lower));
			if (cell == null || !cell.cleared)
				return true;
			
			// Cell already cleared: the door crumbles instead.
			crumble(level, lower, state);
			return false;
		}
	}
	
	public static void pass(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player)
	{
		BlockPos lower = lower(pos, state);
		MinecraftServer server = level.getServer();
		Data data = data(server);
		
		if (level.dimension() == DIMENSION)
		{
			// Slot whose centre is nearest this x.
			Cell cell = data.byIndex(Math.floorDiv(lower.getX() + SPACING / 2, SPACING));
			if (cell == null)
			{
				// No cell here: send the player to the overworld spawn.
				Vec3 home = Vec3.atBottomCenterOf(server.overworld().getRespawnData().pos());
				out(player, server.overworld(), home);
				return;
			}
			
			// Leaving a blank cell is handled by the seals.
			if (cell.blank)
			{
				InnateSeals.leave(player, cell);
				return;
			}
			
			// Doors stay shut until the cell is cleared.
			if (!cleared(level, data, cell))
				return;
			
			// Home dimension missing: fall back to the overworld.
			ServerLevel home = level.getServer().getLevel(cell.dim);
			if (home == null)
				home = level.getServer().overworld();
			
			// One block in front of the door on its facing side, so the player does not land
			// inside the door.
			Vec3 outside = Vec3.atBottomCenterOf(cell.door.relative(cell.facing));
			out(player, home, outside);
			
			// The outer door crumbles once the cell is cleared.
			if (home.getBlockState(cell.door).getBlock() instanceof DomainDoorBlock)
				crumble(home, cell.door, home.getBlockState(cell.door));
			return;
		}
		else
		{
			String k = key(level.dimension(), lower);
			Cell cell = data.cells.get(k);
			if (cell == null)
			{
				cell = new Cell();
				// The first entry through a new door claims a slot and persists it before any
				// build is attempted.
				cell.index = data.next++; // next free slot
				cell.dim = level.dimension();
				cell.door = lower.immutable();
				cell.facing = state.getValue(DoorBlock.FACING);
				data.cells.put(k, cell);
				data.changed();
			}
			
			// Cell already cleared: the door crumbles.
			if (cell.cleared)
			{
				crumble(level, lower, state);
				return;
			}
			
			ServerLevel domain = level.getServer().getLevel(DIMENSION);
			if (domain == null)
				return;
			
			if (!cell.built)
			{
				// Seeded from door position and world seed, so a given door always yields the same
				// labyrinth layout.
				build(domain, cell, RandomSource.create(lower.asLong() ^ level.getSeed()));
				// Set even when the build failed or found no spirit; build() then marks the cell
				// cleared, so it is never retried.
				cell.built = true;
				data.setDirty();
			}
			
			level.playSound(null, lower, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, 0.6F, 0.5F);
			BlockState shut = state.setValue(DoorBlock.OPEN, false);
			// The door is forced shut behind the player; both halves are set so the door stays
			// consistent.
			level.setBlock(lower, shut.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 18);
			level.setBlock(lower.above(), shut.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
			level.playSound(null, lower, SoundEvents.WOODEN_DOOR_CLOSE, SoundSource.BLOCKS, 1F, 0.6F);
			
			Vec3 at = cell.arrival();
			// Rotation is reset to 0, unlike out(), which keeps the player's rotation.
			player.teleportTo(domain, at.x, at.y, at.z, Set.of(), 0F, 0F, true);
			player.setDeltaMovement(Vec3.ZERO);
			player.resetFallDistance();
		}
	}
	
	/** Exit of the most recently built labyrinth, for debugging. */
	public static @Nullable BlockPos debugLastExit()
	{
		return Labyrinth.lastExit;
	}
	
	public static List<int[]> debugRooms()
	{
		return Labyrinth.lastRooms;
	}
	
	private static BlockPos lower(BlockPos pos, BlockState state)
	{
		// Both door halves resolve to the lower position, which all keys and cell fields use.
		return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
	}
	
	/**
	 * Whether the cell is cleared. A built cell also counts as cleared once its lair's entities are
	 * loaded and its bearer is missing. A cleared cell opens its exit.
	 */
	static boolean cleared(ServerLevel level, Data data, Cell cell)
	{
		if (cell.cleared)
			return true;
		
		BlockPos lair = Labyrinth.lair(cell.origin());
		// Only when the lair chunk's entities are loaded; otherwise an unloaded bearer would look
		// dead and clear the cell. A built cell with no bearer also counts as cleared.
		if (cell.built && level.areEntitiesLoaded(ChunkPos.pack(lair)) && (cell.bearer == null || level.getEntity(cell.bearer) == null))
		{
			cell.cleared = true;
			data.setDirty();
		}
		
		if (cell.cleared)
		{
			openExit(level, data, cell);
		}
		
		return cell.cleared;
	}
	
	private static void openExit(ServerLevel level, Data data, Cell cell)
	{
		// Runs at most once per cell, and only in the domain dimension, where the exit block
		// lives.
		if (cell.exit != null && !cell.exitOpen && level.dimension() == DIMENSION)
		{
			cell.exitOpen = true;
			data.setDirty();
			Labyrinth.openExit(level, cell.exit, cell.exitFacing);
		}
	}
	
	/**
	 * Replaces the domain door with a plain dark oak door of the same facing and hinge, with ash.
	 */
	private static void crumble(ServerLevel level, BlockPos lower, BlockState state)
	{
		// Only facing and hinge are copied; the new door takes the default open state.
		BlockState d = Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, state.getValue(DoorBlock.FACING)).setValue(DoorBlock.HINGE, state.getValue(DoorBlock.HINGE));
		level.setBlock(lower.above(), d.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
		level.setBlock(lower, d.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 18);
		Fx.spawn(level, ParticleTypes.ASH, Vec3.atCenterOf(lower.above()), 30, 0.5, 0.02);
	}
	
	/** Teleport a player, keeping their rotation. */
	static void out(ServerPlayer player, ServerLevel to, Vec3 at)
	{
		player.teleportTo(to, at.x, at.y, at.z, Set.of(), player.getYRot(), player.getXRot(), true);
		player.setDeltaMovement(Vec3.ZERO);
		player.resetFallDistance();
	}
	
	private static void onDeath(LivingDeathEvent event)
	{
		// Only spirits dying inside the domain count; deaths elsewhere never clear a cell.
		if (!(event.getEntity() instanceof CursedSpirit cs) || !(cs.level() instanceof ServerLevel level) || level.dimension() != DIMENSION)
			return;
		
		Data data = data(level.getServer());
		// Slot whose centre is nearest this x.
		Cell cell = data.byIndex(Math.floorDiv(cs.getBlockX() + SPACING / 2, SPACING));
		// Only the recorded bearer clears its cell, and only once, so exactly one seal drops per
		// cell.
		if (cell == null || cell.cleared || !cs.getUUID().equals(cell.bearer))
			return;
		
		cell.cleared = true;
		data.setDirty();
		level.addFreshEntity(new ItemEntity(level, cs.getX(), cs.getY() + 0.5, cs.getZ(), new ItemStack(WorldBlocks.INNATE_SEAL.get())));
		
		// Announce to players near this cell.
		for (ServerPlayer p : level.players())
			if (Math.abs(p.getX() - cell.origin().getX() - 50.5) <= 101)
			{
				p.sendOverlayMessage(Component.translatable("jjk.innate_domain.opened"));
				level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1F, 0.6F);
			}
		
		// Open the exit now.
		openExit(level, data, cell);
		// Without a recorded exit the particles mark the labyrinth's default door position
		// instead.
		BlockPos d = cell.exit != null ? cell.exit : Labyrinth.door(cell.origin());
		Fx.spawn(level, ParticleTypes.END_ROD, Vec3.atCenterOf(d.above()), 30, 0.6, 0.05);
		
		// Crumble the outer door if its chunk is loaded.
		ServerLevel home = level.getServer().getLevel(cell.dim);
		// If the chunk is not loaded the door is left alone here; mayOpen or pass crumbles it on
		// the next use, since the cell is now cleared.
		if (home != null && home.isLoaded(cell.door) && home.getBlockState(cell.door).getBlock() instanceof DomainDoorBlock)
			crumble(home, cell.door, home.getBlockState(cell.door));
	}
	
	// === LABYRINTH =============================================================================
	
	/**
	 * Builds the cell's labyrinth and records its bearer and exit. A build with no spirit, or one that
	 * fails, leaves the cell cleared.
	 */
	static void build(ServerLevel level, Cell cell, RandomSource r)
	{
		try
		{
			CursedSpirit fb = Labyrinth.build(level, cell.origin(), r);
			if (fb == null)
				cell.cleared = true; // nothing to fight
			else
				cell.bearer = fb.getUUID();
			// Read from Labyrinth's static fields, so this must run right after the build, before
			// any other labyrinth is built.
			cell.exit = Labyrinth.lastExit;
			cell.exitFacing = Labyrinth.lastExitFacing;
		}
		catch (RuntimeException e)
		{
			// A failed build clears the cell rather than leaving it locked.
			JJK.LOGGER.warn("Innate domain: labyrinth build failed", e);
			// The exit is not recorded on failure, so the exit fields keep their defaults.
			cell.cleared = true;
		}
	}
	
	/**
	 * Sets a block with flags 18: clients are told, neighbour shapes are not updated.
	 */
	private static void set(ServerLevel level, BlockPos p, BlockState s)
	{
		level.setBlock(p, s, 18);
	}
	
	/**
	 * Places both halves of a domain door.
	 */
	public static void placeDoor(WorldGenLevel level, BlockPos lower, Direction facing)
	{
		BlockState door = WorldBlocks.DOMAIN_DOOR.get().defaultBlockState().setValue(DoorBlock.FACING, facing);
		level.setBlock(lower, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 18);
		level.setBlock(lower.above(), door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 18);
	}
	
	private InnateDomain()
	{
	}
}
