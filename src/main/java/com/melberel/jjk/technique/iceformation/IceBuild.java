package com.melberel.jjk.technique.iceformation;

import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.TempBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The ICE BUILDER — places the cells of queued {@link Plan}s a tick at a time, each cell at its own delay. A cell a
 * living entity's body occupies right now is skipped.
 *
 * <p>TWO MODES, decided per cell at place-time. INSIDE an open domain the ice is a {@link TempBlocks} edit that never
 * overwrites owned solid blocks and melts when the domain closes. OUTSIDE, when griefing is allowed it's a permanent
 * block placement limited to {@link #replaceable} cells; otherwise it's a temporary {@link TempBlocks} edit.
 *
 * <p>Placed cells get throttled particles and a layered place sound. {@link #meltClosedDomains()} expires the
 * temporaries of domains that have closed.
 */
@EventBusSubscriber(modid = "jjk")
public final class IceBuild {

	/** Cells placed per server tick across all jobs. */
	static final int BUDGET = 1600;
	/** Frame-time ceiling per tick (6 ms) — above this the remaining work waits for the next tick. */
	static final int TEMP_LIFE_PLACEHOLDER_UNUSED = 0;
	/**
	 * The 6 ms limit is checked only every 32 budget steps inside the placement loop, so a tick
	 * can run slightly past it before work stops.
	 */
	static final long TIME_NS = 6_000_000L;
	/** Base life (ticks) of OUTSIDE temporaries. */
	static final int TEMP_LIFE = 800;
	/** Cap on the cells of one plan. */
	static final int MAX_CELLS = 16_000;

	/** One cell of a plan: position, block state and the build age (ticks) at which it is placed. */
	public record Cell(BlockPos pos, BlockState state, int at) {}

	/**
	 * A blueprint for one conjuring: cell -> state with the build age (ticks) it enters the world. {@code add}
	 * is first-wins, {@code put} last-wins; both stop taking new cells at {@link #MAX_CELLS}.
	 */
	public static final class Plan {
		/**
		 * Keys are BlockPos.asLong(), so two positions at the same block collapse to one cell; the
		 * stored Cell keeps an immutable copy of the position.
		 */
		final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

		public void add(BlockPos pos, BlockState state, int at) {
			// At the cap, new positions are dropped silently; a cell already present is also left
			// unchanged here, because add is first-wins.
			if (cells.size() >= MAX_CELLS) return;
			long k = pos.asLong();
			if (!cells.containsKey(k)) cells.put(k, new Cell(pos.immutable(), state, Math.max(0, at)));
		}

		/** Last-wins overwrite of a cell. */
		public void put(BlockPos pos, BlockState state, int at) {
			// At the cap, an existing key may still be overwritten, since that does not grow the
			// map; only unseen positions are refused.
			if (cells.size() >= MAX_CELLS && !cells.containsKey(pos.asLong())) return;
			cells.put(pos.asLong(), new Cell(pos.immutable(), state, Math.max(0, at)));
		}

		public boolean has(BlockPos pos) { return cells.containsKey(pos.asLong()); }
		public int size() { return cells.size(); }
	}

	private static final class Job {
		final ServerLevel level;
		/**
		 * The sort is by delay, then by height, so cells due on the same tick go in bottom-up and
		 * a column rises from its base.
		 */
		final Cell[] cells; // sorted by at, then y
		final boolean permanent; // OUTSIDE: may we grief blocks at all
		final AABB box; // bounds of every cell (occupant check)
		final float fx;
		int cursor, age, placed, fxThisTick;
		/**
		 * This list is refreshed only on ticks where some cell is due, and it is reused by
		 * occupied() for every cell placed in that tick.
		 */
		List<LivingEntity> occupants = List.of();

		Job(ServerLevel level, Cell[] cells, boolean permanent, AABB box, float fx) {
			this.level = level; this.cells = cells; this.permanent = permanent; this.box = box; this.fx = fx;
		}
	}

	private static final List<Job> JOBS = new ArrayList<>();
	/** Temporary cells conjured inside an open domain, per Domain — for the melt-on-close sweep. */
	private static final Map<DomainManager.Domain, List<BlockPos>> IN_DOMAIN = new IdentityHashMap<>();
	/** Cells placed since startup. */
	public static long totalPlaced;

	/** Queue a conjuring. Returns the cell count accepted (0 for an empty plan). */
	public static int build(ServerLevel level, Plan plan, float fx) {
		// An empty plan queues no job, so a queued job always holds at least one cell and its AABB
		// bounds are real values, not the MAX/MIN sentinels.
		if (plan.cells.isEmpty()) return 0;
		Cell[] cells = plan.cells.values().toArray(new Cell[0]);
		Arrays.sort(cells, (a, b) -> a.at() != b.at() ? Integer.compare(a.at(), b.at())
			: Integer.compare(a.pos().getY(), b.pos().getY()));
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (Cell c : cells) {
			BlockPos p = c.pos();
			minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
			maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
		}
		// Griefing permission is read once, at queue time; every cell of the job follows that
		// choice even if the rule changes later.
		JOBS.add(new Job(level, cells, Aim.canGrief(level),
			new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1), fx));
		return cells.length;
	}

	// ====================================================================================================
	// PLACEMENT
	// ====================================================================================================

	/** Permanent outside builds may only replace air, water, foliage, plants, snow, ice and a few soft blocks —
	    never block entities, bedrock, wither-immune or unbreakable blocks. */
	public static boolean replaceable(ServerLevel level, BlockPos pos) {
		BlockState s = level.getBlockState(pos);
		if (s.isAir()) return true;
		if (s.hasBlockEntity() || s.is(Blocks.BEDROCK) || s.is(BlockTags.WITHER_IMMUNE)) return false;
		float h = s.getDestroySpeed(level, pos);
		// A negative destroy speed marks unbreakable blocks, such as barriers, which are not
		// covered by the tag checks above.
		if (h < 0f) return false; // unbreakable blocks
		FluidState f = s.getFluidState();
		// A waterlogged or fluid cell is replaceable only when the fluid is water and the block is
		// water itself, replaceable, or an underwater plant. Lava and other fluids are always
		// kept.
		if (!f.isEmpty()) // water only
			return f.is(FluidTags.WATER) && (s.is(Blocks.WATER) || s.canBeReplaced()
				|| s.is(Blocks.SEAGRASS) || s.is(Blocks.TALL_SEAGRASS) || s.is(Blocks.KELP) || s.is(Blocks.KELP_PLANT));
		if (s.canBeReplaced()) return true; // grass, ferns, snow layers, vines...
		if (s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS)
			|| s.is(BlockTags.REPLACEABLE_BY_TREES)) return true; // foliage
		// existing snow and ice
		if (s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.ICE) || s.is(Blocks.FROSTED_ICE)) return true;
		// soft plants and carpets
		return s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.BROWN_MUSHROOM)
			|| s.is(Blocks.RED_MUSHROOM) || s.is(Blocks.COBWEB) || s.is(Blocks.BAMBOO_SAPLING);
	}

	private static boolean occupied(Job j, BlockPos p) {
		if (j.occupants.isEmpty()) return false;
		AABB cell = new AABB(p);
		for (LivingEntity e : j.occupants)
			if (e.isAlive() && e.getBoundingBox().intersects(cell)) return true;
		return false;
	}

	/** @return true when the cell actually changed the world (drives the per-block effects). */
	private static boolean place(Job j, Cell c) {
		ServerLevel level = j.level;
		BlockPos p = c.pos();
		// The isLoaded test comes before getBlockState so that reading the state cannot load or
		// generate a chunk.
		if (level.isOutsideBuildHeight(p) || !level.isLoaded(p)) return false; // never force a chunk
		BlockState cur = level.getBlockState(p);
		// Uses identity comparison, which works because BlockStates are interned. A cell that
		// already holds the target state returns false, so it costs no budget and triggers no
		// effects.
		if (cur == c.state()) return false;
		if (occupied(j, p)) return false; // a body is in the cell — skip it
		DomainManager.Domain dom = DomainManager.at(level, Vec3.atCenterOf(p));
		if (dom != null) {
			// INSIDE a domain: owned solid blocks are never overwritten.
			if (DomainManager.ownsBlock(level, p) && !cur.isAir() && !cur.canBeReplaced()) return false;
			// Inside a domain the life is a fixed 3600 ticks, but these cells are normally melted
			// earlier by meltClosedDomains once the domain closes.
			if (!TempBlocks.place(level, p, c.state(), 3600)) return false;
			// The position is recorded so the melt sweep can work out a radius that covers every
			// cell of the domain.
			IN_DOMAIN.computeIfAbsent(dom, d -> new ArrayList<>()).add(p);
			return true;
		}
		// This check runs only outside a domain, and it covers owned blocks of every kind. Inside
		// a domain, owned blocks that are air or replaceable may still be covered.
		if (DomainManager.ownsBlock(level, p)) return false; // never touch an owned block
		if (!j.permanent) // outside without griefing → temporary
			return TempBlocks.place(level, p, c.state(), TEMP_LIFE + level.getRandom().nextInt(200));
		if (!replaceable(level, p)) return false;
		// Flag 2 sends the change to clients only; flag 3 also updates neighbours, so replaced
		// plants or water settle properly.
		level.setBlock(p, c.state(), cur.isAir() ? 2 : 3); // on air: no neighbor updates
		return true;
	}

	// ====================================================================================================
	// AUDIOVISUALS OF THE BUILD ITSELF
	// ====================================================================================================

	private static void placedFx(Job j, Cell c) {
		// Effects are capped per job per tick: 3 + fx*10 bursts, so 6 bursts when fx is 0.3. An fx
		// of zero or below turns effects off entirely.
		if (j.fx <= 0 || j.fxThisTick >= 3 + (int) (j.fx * 10)) return;
		RandomSource r = j.level.getRandom();
		// Each placed cell gets a 5% + fx*12% chance to show an effect, which is 11% when fx is
		// 0.5.
		if (r.nextFloat() > 0.05f + j.fx * 0.12f) return;
		j.fxThisTick++;
		Vec3 at = Vec3.atCenterOf(c.pos());
		// particles of the placed block
		Fx.spawn(j.level, Fx.block(c.state()), at, 3, 0.45, 0.08);
		// a few small fake blocks of the same state
		if (r.nextInt(3) == 0)
			Fx.fakeBlocks(j.level, at, c.state(), 1 + r.nextInt(2), 0.05f + r.nextFloat() * 0.07f, 0.25f, 24, false);
		if (r.nextInt(4) == 0) Fx.one(j.level, IceFormationTechnique.mist(0.7f, 26), at, new Vec3(0, 0.03, 0));
	}

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		Guard.accept("IceBuild.onTick", event, ev -> onTickBody(ev));
	}

	private static void onTickBody(ServerTickEvent.Post event) {
		// The melt sweep runs before the job check, so domains close cleanly even when nothing is
		// queued.
		if (!IN_DOMAIN.isEmpty()) meltClosedDomains();
		if (JOBS.isEmpty()) return;
		int budget = BUDGET;
		long start = System.nanoTime();
		Iterator<Job> it = JOBS.iterator();
		while (it.hasNext()) {
			Job j = it.next();
			// Age goes up once per tick, and cells with at <= age become due. A cell queued with
			// at 0 is therefore placed on the first tick.
			j.age++;
			j.fxThisTick = 0;
			if (j.cursor < j.cells.length && j.cells[j.cursor].at() <= j.age)
				j.occupants = j.level.getEntitiesOfClass(LivingEntity.class, j.box.inflate(1.0),
					e -> e.isAlive() && !e.isSpectator());
			int soundAt = -1;
			while (budget > 0 && j.cursor < j.cells.length && j.cells[j.cursor].at() <= j.age) {
				Cell c = j.cells[j.cursor++];
				if (place(j, c)) {
					// The budget counts only real placements; skipped cells use no budget and only
					// move the cursor forward.
					budget--;
					j.placed++;
					totalPlaced++;
					placedFx(j, c);
					if (soundAt < 0) soundAt = j.cursor - 1;
				}
				// Once the time limit is hit, the budget is zeroed so the outer loop stops too,
				// leaving the rest of the jobs for the next tick.
				if ((budget & 31) == 0 && System.nanoTime() - start > TIME_NS) { budget = 0; break; }
			}
			if (soundAt >= 0 && j.fx > 0 && j.age % 3 == 0) {
				// one layered place sound per job, every third tick
				RandomSource r = j.level.getRandom();
				Vec3 at = Vec3.atCenterOf(j.cells[soundAt].pos());
				Fx.sound(j.level, at, r.nextBoolean() ? SoundEvents.GLASS_PLACE : SoundEvents.AMETHYST_CLUSTER_PLACE,
					0.5f + j.fx * 0.6f, 0.55f + r.nextFloat() * 0.35f);
				if (r.nextInt(3) == 0) Fx.sound(j.level, at, SoundEvents.POWDER_SNOW_PLACE, 0.7f, 0.6f);
			}
			// A job is removed only when its cursor passes the last cell. Jobs left unfinished
			// keep aging, so late cells can fall due in the same tick.
			if (j.cursor >= j.cells.length) it.remove();
			if (budget <= 0) break;
		}
	}

	/** Every temporary conjured inside a domain that has since closed melts now. */
	private static void meltClosedDomains() {
		List<DomainManager.Domain> live = DomainManager.all();
		Iterator<Map.Entry<DomainManager.Domain, List<BlockPos>>> it = IN_DOMAIN.entrySet().iterator();
		while (it.hasNext()) {
			var e = it.next();
			// Matching uses the identity map, so only this exact Domain object counts as alive; an
			// equal domain created anew does not.
			if (live.contains(e.getKey())) continue;
			// Expire every temporary within the sphere around the domain center that holds all its cells.
			DomainManager.Domain d = e.getKey();
			List<BlockPos> list = e.getValue();
			if (!list.isEmpty()) {
				double r = 0;
				BlockPos c = BlockPos.containing(d.center);
				// The radius is the distance from the center to the farthest recorded cell. The +1
				// margin catches block corners that rounding to whole blocks would otherwise miss.
				for (BlockPos p : list) r = Math.max(r, Math.sqrt(p.distSqr(c)));
				// This expires every temporary within the sphere, including ones from other
				// sources, not only the positions listed here.
				TempBlocks.expireWithin(d.level, c, r + 1);
			}
			it.remove();
		}
	}

	@SubscribeEvent
	public static void onStop(ServerStoppingEvent event) {
		JOBS.clear();
		IN_DOMAIN.clear();
	}

	private IceBuild() {}

	// ====================================================================================================
	// FLOOR FINDING + THE BLOCK PALETTE
	// ====================================================================================================

	public static final BlockState ICE = Blocks.ICE.defaultBlockState();
	public static final BlockState PACKED = Blocks.PACKED_ICE.defaultBlockState();
	public static final BlockState BLUE = Blocks.BLUE_ICE.defaultBlockState();
	public static final BlockState SNOW = Blocks.SNOW_BLOCK.defaultBlockState();
	public static final BlockState POWDER = Blocks.POWDER_SNOW.defaultBlockState();

	/** A SPIKE from a ground base: radius tapers from {@code r0} over height {@code h}, leaning {@code lx/lz} per level,
	    each level delayed {@code perLevel} ticks more — it grows upward. */
	public static void spike(Plan plan, BlockPos base, int h, double r0, double lx, double lz,
		int t0, float perLevel, RandomSource r) {
		for (int k = 0; k < h; k++) {
			double f = (double) k / h;
			double rad = r0 * (1 - f) + 0.45;
			double cx = base.getX() + 0.5 + lx * k, cz = base.getZ() + 0.5 + lz * k;
			int ir = (int) Math.ceil(rad);
			int at = t0 + Math.round(k * perLevel);
			for (int dx = -ir; dx <= ir; dx++)
				for (int dz = -ir; dz <= ir; dz++) {
					double px = Math.floor(cx) + dx + 0.5, pz = Math.floor(cz) + dz + 0.5;
					double d = Math.hypot(px - cx, pz - cz);
					if (d > rad) continue;
					BlockPos p = new BlockPos((int) Math.floor(px), base.getY() + k, (int) Math.floor(pz));
					BlockState s = d < rad - 1 ? BLUE : k == h - 1 ? PACKED
						: r.nextInt(9) == 0 ? ICE : (r.nextInt(5) == 0 ? BLUE : PACKED);
					plan.add(p, s, at);
				}
		}
	}

	/** An ice casing around an entity's current body: side walls one block out, plus a roof from just above its head
	    ({@code extra} more layers on top). Cells are overwritten (last-wins) and rise layer by layer; top corners are
	    randomly left open. */
	public static void encase(Plan plan, LivingEntity e, int at, int extra) {
		AABB b = e.getBoundingBox();
		int x0 = (int) Math.floor(b.minX) - 1, x1 = (int) Math.floor(b.maxX - 1e-4) + 1;
		int z0 = (int) Math.floor(b.minZ) - 1, z1 = (int) Math.floor(b.maxZ - 1e-4) + 1;
		int y0 = (int) Math.floor(b.minY + 0.05), y1 = (int) Math.floor(b.maxY - 1e-4) + 1 + extra;
		RandomSource r = e.getRandom();
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				for (int z = z0; z <= z1; z++) {
					boolean edge = x == x0 || x == x1 || z == z0 || z == z1 || y >= (int) Math.floor(b.maxY - 1e-4) + 1;
					if (!edge) continue;
					boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
					if (corner && y == y1 && r.nextBoolean()) continue;
					BlockState s = (x + y + z) % 3 == 0 ? ICE : (r.nextInt(3) == 0 ? BLUE : PACKED);
					plan.put(new BlockPos(x, y, z), s, at + (y - y0));
				}
	}

	/** Column-scan the floor under (x, fromY, z): the cell above the first solid block below, within {@code scan}
	    steps (null if the chunk isn't loaded or nothing is found). */
	@Nullable
	public static BlockPos floor(ServerLevel level, int x, int fromY, int z, int scan) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, fromY, z);
		if (!level.hasChunkAt(p)) return null;
		// if we START inside something solid, climb out first
		for (int i = 0; i < scan && solid(level, p); i++) p.move(0, 1, 0);
		for (int i = 0; i < scan; i++) {
			p.move(0, -1, 0);
			if (solid(level, p)) return p.above().immutable();
		}
		return null;
	}

	private static boolean solid(ServerLevel level, BlockPos p) {
		BlockState s = level.getBlockState(p);
		if (s.isAir()) return false;
		if (!s.getFluidState().isEmpty()) // non-water fluids count as ground; water only as a source with air above
			return !s.getFluidState().is(FluidTags.WATER) || (s.is(Blocks.WATER)
				&& s.getFluidState().isSource() && level.getBlockState(p.above()).isAir());
		return !s.canBeReplaced() && !s.is(BlockTags.LEAVES) && !s.is(BlockTags.FLOWERS)
			&& s.isCollisionShapeFullBlock(level, p);
	}
}
