package com.melberel.jjk.colony;

import com.melberel.jjk.world.JPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The city overworld: a grid of roads, a river and a canal, and plots between them.
 * Everything is a pure function of world seed + position, so any chunk can ask "what is at x,z?"
 * without looking at its neighbours.
 *
 * Coordinates use (x, z) like the game; floorDiv keeps negative space on the grid.
 */
public final class ColonyCity {
	private ColonyCity() {}

	// --- city plan ------------------------------------------------------------

	/** Height of the street surface. */
	public static final int BASE = 64;
	/** Width of a grid cell. */
	public static final int CELL = 80;
	/** Half-width of the carriageway, gutter included. */
	public static final int ROAD = 7;
	/** Centreline to kerbstone. */
	public static final int KERB = 8;
	/** Centreline to the outer edge of the pavement. */
	public static final int WALK = KERB + 3;
	/** Centreline to the edge of the lot. */
	public static final int PLOT = 12;

	public static final int DOWNTOWN = 0, COMMERCIAL = 1, RESIDENTIAL = 2, GREEN = 3,
			RIVERSIDE = 4, OLD = 5, INDUSTRIAL = 6;

	/** Cell row the river runs through. */
	public static final int RIVER_ROW = 2;

	/** Cell column the canal runs through. */
	public static final int CANAL_COL = -3;
	public static final int CANAL_X = CANAL_COL * CELL + CELL / 2;

	/** Normal water surface and bed level. */
	public static final int WATER = 59;
	public static final int BED = 54;

	/** District of a cell: the river row is riverside, the rest follows the area theme. */
	public static int cellDistrict(long seed, int cx, int cz) {
		if (cz == RIVER_ROW) return RIVERSIDE;
		return switch (ColonyAreas.theme(seed, cx, cz)) {
			case 0 -> DOWNTOWN;
			case 1, 4 -> COMMERCIAL;
			case 2 -> RESIDENTIAL;
			case 3 -> INDUSTRIAL;
			case 5 -> OLD;
			default -> GREEN;
		};
	}

	public static boolean urban(long seed, int cx, int cz) { return ColonyAreas.urban(seed, cx, cz); }

	public static boolean xLine(int k) { return ColonyAreas.xLine(k); }
	public static boolean zLine(int k) { return ColonyAreas.zLine(k); }

	/** Every third line is an arterial, plus the lines ColonyAreas marks. */
	static boolean arterial(int k, boolean alongX) {
		return Math.floorMod(k, 3) == 0 || (alongX ? xLine(k) : zLine(k));
	}
	public static boolean xRoad(long seed, int k, int i) { return ColonyAreas.xRoad(seed, k, i); }
	public static boolean zRoad(long seed, int k, int j) { return ColonyAreas.zRoad(seed, k, j); }

	/** The river centreline: a slow meander. */
	public static double riverZ(double x) {
		return 200.0 + 6.0 * Math.sin(x / 97.0 + 1.3) + 2.0 * Math.sin(x / 31.0 + 0.4);
	}

	/** Distance to the river centreline, or a huge number outside its row. */
	public static double riverDist(int x, int z) {
		int k = Math.floorDiv(z, CELL);
		// Only cell row 2 (z from 160 to 239) has a river. Everywhere else the distance is 999,
		// which is far beyond BANK, so no water or bank is drawn there.
		if (k < 2 || k > 2) return 999;
		// Both coordinates are measured at the block centre (+0.5), so the meander is sampled in
		// the same place whichever side of zero the block lies on.
		return Math.abs((z + 0.5) - riverZ(x + 0.5));
	}

	/** Distance to the canal centreline (it runs along Z, so only x matters). */
	public static int canalDist(int x) { return Math.abs(x - CANAL_X); }

	public static final int FIELD = 0, PARK = 1, SHRINE = 2, RIVERPARK = 3, TOWER = 4,
			OFFICES = 5, SHOPROW = 6, DEPT = 7, APARTMENTS = 8, HOUSES = 9,
			PLAZA = 10, PARKING = 11, RAMP = 12,
			FARM = 13, WOODS = 14, SKYSCRAPER = 15, SITE = 16,
			STADIUM = 17, CLOCK = 18, TVTOWER = 19, STATION = 20, HOTEL = 21,
			MALL = 22, YARD = 23, FACTORY = 24, PAGODA = 25;

	/** The kind of plot a cell holds. */
	public static int plotKind(long seed, int cx, int cz) { return ColonyAreas.plotKind(seed, cx, cz); }

	// --- column resolution ------------------------------------------------------

	public static final int LOT = 0, ROADWAY = 1, KERBSTONE = 2, PAVEMENT = 3;

	static final class Col {
		int kind;			// LOT / ROADWAY / KERBSTONE / PAVEMENT
		boolean alongX;		// the road continues east-west
		int line, d, s, other;
		boolean crossing;
		boolean junction;
		boolean edge;		// lot column on the lot edge facing a street
	}

	/** Classify the top surface column at a position. Pure: same answer every time. */
	static void classify(long seed, int x, int z, Col c) {
		// Adding CELL/2 before floorDiv rounds to the nearest grid line, not the cell to the west.
		// With x = -30, kx = floorDiv(10, 80) = 0 and dx = -30. With x = 50, kx = 1 and dx = -30.
		int kx = Math.floorDiv(x + CELL / 2, CELL);
		int kz = Math.floorDiv(z + CELL / 2, CELL);
		int dx = x - kx * CELL, dz = z - kz * CELL;
		// i and j are the cell indices, not the nearest line. The road tests need both, because a
		// road segment is switched on per line and per cell it runs through.
		int i = Math.floorDiv(x, CELL), j = Math.floorDiv(z, CELL);
		boolean zr = Math.abs(dx) <= WALK && zRoad(seed, kx, j);
		boolean xr = Math.abs(dz) <= WALK && xRoad(seed, kz, i);
		// junction has to be reset here because the caller reuses one Col for every column.
		// alongX, line, d and the other fields are only meaningful for street columns and keep
		// stale values on lots.
		c.junction = false;
		if (!zr && !xr) {
			c.kind = LOT;
			// A lot edge is exactly PLOT (12) from a line that carries a road. That is one block
			// past the pavement, which ends at WALK = 11.
			c.edge = (Math.abs(dx) == PLOT && zRoad(seed, kx, j))
				|| (Math.abs(dz) == PLOT && xRoad(seed, kz, i));
			return;
		}
		// zw and xw mean the column is on a carriageway (|offset| <= ROAD). zr and xr also cover
		// the kerb and pavement out to WALK.
		boolean zw = zr && Math.abs(dx) <= ROAD, xw = xr && Math.abs(dz) <= ROAD;
		/* Decide which street owns the column where the two overlap. */
		boolean zGov = zr && (!xr
			|| (zw && !xw) || (!xw && Math.abs(dx) <= Math.abs(dz)));
		// Where two streets overlap, the carriageway wins over pavement. When both or neither are
		// carriageway, the line closer to the column owns it, and a tie goes to the z-road. This
		// keeps the kerb of one street from cutting through the roadway of the other.
		if (zGov) {
			c.alongX = false; c.line = kx; c.d = dx; c.s = z; c.other = dz;
			/* Near a crossing street the approach gets its zebra and stop line. */
			c.crossing = Math.abs(dz) <= 16 && (xRoad(seed, kz, kx - 1) || xRoad(seed, kz, kx));
		} else {
			c.alongX = true; c.line = kz; c.d = dz; c.s = x; c.other = dx;
			c.crossing = Math.abs(dx) <= 16 && (zRoad(seed, kx, kz - 1) || zRoad(seed, kx, kz));
		}
		if (zw || xw) {
			c.kind = ROADWAY;
			// A junction means the column is carriageway for both streets. roadway() paints those
			// columns as plain asphalt so no lane markings cross each other.
			c.junction = zw && xw;
		} else {
			// The kerbstone is the single row at exactly KERB (8). Rows 9 to 11 are pavement,
			// because ROAD is 7 and WALK is 11.
			c.kind = (zr && Math.abs(dx) == KERB) || (xr && Math.abs(dz) == KERB) ? KERBSTONE : PAVEMENT;
		}
	}

	/** Is there a carriageway at this position. */
	public static boolean isRoad(long seed, int x, int z) {
		// A new Col is made on every call so this stays usable from anywhere. Loops that run
		// classify many times reuse one instead.
		Col c = new Col();
		classify(seed, x, z, c);
		return c.kind == ROADWAY;
	}

	// --- surfaces ---------------------------------------------------------------

	static BlockState st(Block b) { return b.defaultBlockState(); }
	static BlockState slab(Block b) { return b.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM); }

	static final BlockState AIR = st(Blocks.AIR), STONE = st(Blocks.STONE),
		DIRT = st(Blocks.DIRT), GRASS = st(Blocks.GRASS_BLOCK),
		WATER_B = st(Blocks.WATER), BRIDGE = st(Blocks.STONE_BRICKS);
	static final BlockState ASPHALT = st(Blocks.CONCRETE.gray()), PATCH = st(Blocks.CONCRETE.black()),
		LINE = st(Blocks.CONCRETE.white()), YELLOW = st(Blocks.CONCRETE.yellow()),
		GUTTER = st(Blocks.CONCRETE.lightGray());
	static final BlockState KERB_B = slab(Blocks.SMOOTH_STONE_SLAB),
		TACTILE = slab(Blocks.CONCRETE_SLAB.yellow()),
		RAIL = st(Blocks.STONE_BRICK_WALL);
	static final BlockState GRAVEL = st(Blocks.GRAVEL), PATH = st(Blocks.PACKED_MUD),
		MOSS = st(Blocks.MOSS_BLOCK), COARSE = st(Blocks.COARSE_DIRT);

	static BlockState pavement(int district, int d, int s) {
		int ad = Math.abs(d);
		return switch (district) {
			case OLD -> ((s / 2 + ad) % 3) == 0 ? slab(Blocks.TUFF_BRICK_SLAB) : slab(Blocks.STONE_BRICK_SLAB);
			case INDUSTRIAL -> ad == WALK - 1 ? TACTILE : slab(Blocks.SMOOTH_STONE_SLAB);
			case DOWNTOWN -> ad == WALK - 1 ? TACTILE
				: (ad + s / 2) % 2 == 0 ? slab(Blocks.POLISHED_DIORITE_SLAB) : slab(Blocks.POLISHED_ANDESITE_SLAB);
			case RESIDENTIAL -> slab(Blocks.POLISHED_ANDESITE_SLAB);
			// Verge: grass.
			case GREEN -> GRASS;
			case COMMERCIAL -> ad == WALK - 1 ? TACTILE
				: Math.floorMod(s, 6) == 0 ? slab(Blocks.STONE_BRICK_SLAB) : slab(Blocks.BRICK_SLAB);
			default -> slab(Blocks.MUD_BRICK_SLAB);
		};
	}

	static BlockState roadway(long seed, Col c) {
		// Salts keep separate decisions at the same position independent. Here 81 and 82 pick the
		// patch chance for junctions and for ordinary roadway.
		if (c.junction) return hash(seed, c.s, c.d, 81) % 100 < 2 ? PATCH : ASPHALT;
		int ad = Math.abs(c.d), ao = Math.abs(c.other);
		// Zebra across the approach to each crossing street.
		if (c.crossing && ao >= KERB + 1 && ao <= ROAD + KERB - 2) return Math.floorMod(c.d, 2) == 0 ? LINE : ASPHALT;
		// Stop line across the inbound half of the approach.
		if (c.crossing && ao == ROAD + KERB && ad >= 1 && ad <= ROAD - 1) {
			// Only the lane moving towards the crossing gets a stop line. The sign test picks that
			// half, and it is mirrored between the two axes.
			boolean inboard = c.alongX ? (c.other < 0) == (c.d < 0) : (c.other < 0) == (c.d > 0);
			if (inboard) return LINE;
		}
		if (ad == ROAD) return GUTTER;
		if (ad == ROAD - 1) return LINE;
		// A dashed lane divider: 4 blocks painted, then 4 blocks bare, along the road.
		if (ad == 3) return Math.floorMod(c.s, 8) < 4 ? LINE : ASPHALT;
		// The centreline is solid yellow on arterials and dashed white on other roads.
		if (c.d == 0) return arterial(c.line, c.alongX) ? YELLOW : (Math.floorMod(c.s, 8) < 4 ? LINE : ASPHALT);
		return hash(seed, c.s, c.d, 82) % 100 < 2 ? PATCH : ASPHALT;
	}

	// --- generation ---------------------------------------------------------------

	/** Builds everything inside the bounding box. */
	public static void build(WorldGenLevel level, long seed, BoundingBox bb) {
		Canvas cv = new Canvas(level, seed, bb);
		Col col = new Col();
		// Pass one fills every column's base surface. Plots, street furniture, cars and trees come
		// after it and overwrite it.
		for (int x = cv.minX; x <= cv.maxX; x++) for (int z = cv.minZ; z <= cv.maxZ; z++) {
			classify(seed, x, z, col);
			column(cv, x, z, col);
		}
		// Plots of every cell the box touches.
		int cx0 = Math.floorDiv(cv.minX, CELL), cx1 = Math.floorDiv(cv.maxX, CELL);
		int cz0 = Math.floorDiv(cv.minZ, CELL), cz1 = Math.floorDiv(cv.maxZ, CELL);
		for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) plot(cv, cx, cz);
		// This order matters. Street life, cars and trees are placed over plot ground and
		// buildings, and tree() relies on setIfAir to avoid crushing what is already there.
		streetLife(cv);
		cars(cv);
		trees(cv);
	}

	private static void column(Canvas cv, int x, int z, Col col) {
		double rd = riverDist(x, z);
		int cd = canalDist(x);
		boolean street = col.kind != LOT;
		// BANK (19) takes in the sloped banks, not just the channel (RIVER_HALF 10). A street
		// crossing any of that becomes a bridge.
		boolean overRiver = rd <= BANK;
		boolean overCanal = cd <= CANAL_HALF + 1;
		if (street) {
			int district = cellDistrict(cv.seed, Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
			if (overRiver || overCanal) {
				// bridge=true caps the water and bank fill at BASE-2. The deck at BASE-1 and BASE
				// is then laid over it.
				water(cv, x, z, rd, cd, true);
				cv.set(x, BASE - 1, z, BRIDGE);
				// Bridge piers, over the river only.
				if (overRiver && Math.floorMod(col.s, 12) == 0 && Math.abs(col.d) <= ROAD + 2)
					for (int y = BED; y < BASE - 1; y++) cv.set(x, y, z, BRIDGE);
			}
			if (col.kind == ROADWAY) cv.set(x, BASE, z, roadway(cv.seed, col));
			else {
				cv.set(x, BASE, z, STONE);
				// Parapet along the outer edge where the street crosses water.
				boolean edge = (overRiver || overCanal) && Math.abs(col.d) == KERB + 3 && !col.crossing;
				cv.set(x, BASE + 1, z, edge ? RAIL : (col.kind == KERBSTONE ? KERB_B : pavement(district, col.d, col.s)));
			}
		} else {
			// Lots within CANAL_HALF+4 of the canal, or within BANK of the river, go to water().
			// That covers the channel, the canal quay and the sloped banks.
			if (!overRiver && cd > CANAL_HALF + 4) {
				cv.set(x, BASE, z, DIRT);
				cv.set(x, BASE + 1, z, GRASS);
			} else water(cv, x, z, rd, cd, false);
		}
	}

	public static final int RIVER_HALF = 10, BANK = 19, CANAL_HALF = 5;

	/** River and canal: the water channel, canal walls, and sloping river banks. */
	private static void water(Canvas cv, int x, int z, double rd, int cd, boolean bridge) {
		// Under a bridge, nothing rises past the deck.
		int cap = bridge ? BASE - 2 : BASE + 1;
		// Inside the channel the bed is clay one time in three; otherwise it is sand or gravel
		// with even odds. Water fills up to WATER and air is cleared above it to the cap.
		if (rd <= RIVER_HALF || cd <= CANAL_HALF) {
			cv.set(x, BED, z, hash(cv.seed, x, z, 3053) % 3 == 0 ? st(Blocks.CLAY)
				: (hash(cv.seed, x, z, 3054) % 2 == 0 ? st(Blocks.SAND) : GRAVEL));
			for (int y = BED + 1; y <= WATER; y++) cv.set(x, y, z, WATER_B);
			for (int y = WATER + 1; y <= Math.min(BASE, cap); y++) cv.set(x, y, z, AIR);
			return;
		}
		/* Canal side: a wall with railings at the water, paving behind it. */
		if (cd <= CANAL_HALF + 4) {
			// The canal wall is the single row just outside the channel. Under a bridge it stops
			// at the cap and gets no railing.
			if (cd == CANAL_HALF + 1) {
				for (int y = BED; y <= Math.min(BASE, cap); y++) cv.set(x, y, z, BRIDGE);
				if (!bridge) cv.set(x, BASE + 1, z, st(Blocks.IRON_BARS));
			} else if (!bridge) {
				cv.set(x, BASE, z, STONE);
				cv.set(x, BASE + 1, z, Math.floorMod(z, 2) == 0 ? st(Blocks.STONE_BRICKS) : st(Blocks.POLISHED_ANDESITE));
			}
			return;
		}
		// River banks slope down towards the water.
		int top = WATER + (int) Math.ceil((rd - RIVER_HALF) * 6.0 / (BANK - RIVER_HALF));
		top = Math.min(top, cap);
		for (int y = BED; y <= top; y++) cv.set(x, y, z, y == top ? (rd < RIVER_HALF + 2 ? st(Blocks.ANDESITE)
			: (rd > RIVER_HALF + 6.5 && !bridge ? GRAVEL : GRASS)) : (y < WATER ? STONE : DIRT));
		for (int y = top + 1; y <= Math.min(BASE + 1, cap); y++) cv.set(x, y, z, AIR);
	}

	/** Paving for built lots, with a grass strip just inside the lot edge. */
	private static BlockState lotPaving(int district, int u, int v) {
		// e is the distance inside the lot edge, which is u or v = PLOT. e == 1 gives the grass
		// strip one block in. A street-facing edge (e == 0) is repainted later by plot().
		int e = Math.min(Math.min(u - PLOT, (CELL - PLOT) - u), Math.min(v - PLOT, (CELL - PLOT) - v));
		if (e == 1) return GRASS;
		return switch (district) {
			case DOWNTOWN -> (u % 5 == 0 || v % 5 == 0) ? st(Blocks.POLISHED_ANDESITE) : st(Blocks.SMOOTH_STONE);
			case COMMERCIAL -> (u % 6 == 0 || v % 6 == 0) ? st(Blocks.POLISHED_GRANITE) : st(Blocks.SMOOTH_SANDSTONE);
			default -> (u % 4 == 0 || v % 4 == 0) ? st(Blocks.STONE_BRICKS) : st(Blocks.POLISHED_ANDESITE);
		};
	}

	/** One cell in full generality: lot surface, grade, and that kind's props and buildings. */
	static void plot(Canvas cv, int cx, int cz) {
		final long seed = cv.seed;
		final int kind = plotKind(seed, cx, cz), district = cellDistrict(seed, cx, cz);
		final int ox = cx * CELL, oz = cz * CELL;
		final boolean town = urban(seed, cx, cz);
		Col col = new Col();
		for (int x = Math.max(ox, cv.minX); x <= Math.min(ox + CELL - 1, cv.maxX); x++)
		for (int z = Math.max(oz, cv.minZ); z <= Math.min(oz + CELL - 1, cv.maxZ); z++) {
			classify(seed, x, z, col);
			// Only lot columns outside the river banks and canal quay get plot ground. Roads and
			// water have already been drawn by column().
			if (col.kind != LOT || riverDist(x, z) <= BANK || canalDist(x) <= CANAL_HALF + 4) continue;
			int u = x - ox, v = z - oz;
			BlockState g = switch (kind) {
				// Open country.
				case FIELD, FARM, WOODS -> countryGround(seed, x, z, kind == WOODS);
				case PARK -> parkGround(seed, ox, oz, u, v);
				case SHRINE -> Math.abs(u - CELL / 2) <= 1 || Math.abs(Math.hypot(u - CELL / 2, v - 46)) < 7 ? GRAVEL : GRASS;
				case RIVERPARK, RAMP -> GRASS;
				// Apartments: lawn between the blocks with a path down the middle.
				case APARTMENTS -> {
					// aptAlongX repeats the first random draw of buildings(), so the lawn and the
					// path line up with the blocks that buildings() places.
					int across = aptAlongX(seed, cx, cz) ? v : u;
					int along = aptAlongX(seed, cx, cz) ? u : v;
					yield across < 28 || across > 52 ? lotPaving(district, u, v)
						: ((along >= 18 && along <= 62 && across >= 39 && across <= 41) ? PATH : GRASS);
				}
				case HOUSES -> housesGround(u, v);
				case PLAZA, CLOCK -> plazaGround(u, v);
				case PARKING -> parkingGround(u, v);
				case SITE -> hash(seed, x, z, 20851) % 3 == 0 ? PATH : GRAVEL;
				// Yard: painted lines across the concrete.
				case YARD -> Math.floorMod(v - 37, 7) == 0 && u > PLOT + 1 && u < CELL - PLOT - 2 ? st(Blocks.CONCRETE.yellow()) : st(Blocks.CONCRETE.lightGray());
				case FACTORY -> u % 8 == 0 || v % 8 == 0 ? st(Blocks.POLISHED_ANDESITE) : st(Blocks.CONCRETE.gray());
				// Pagoda: a paved approach and a gravel court.
				case PAGODA -> Math.abs(u - CELL / 2) <= 1 && v < 34 ? st(Blocks.STONE_BRICKS)
					: Math.hypot(u - CELL / 2, v - (CELL / 2 + 4)) < 15 ? GRAVEL : GRASS;
				default -> lotPaving(district, u, v);
			};
			/* Strip along the street edge of the lot. */
			if (col.edge && kind != PARKING) g = town ? st(Blocks.POLISHED_ANDESITE) : GRASS;
			cv.set(x, BASE + 1, z, g);
			// Edge columns skip hills and flowers, so the strip along the street stays level.
			if (col.edge) continue;
			if (kind == FIELD || kind == WOODS || kind == FARM) {
				// Country ground follows the hills; a farmstead is levelled.
				int h = countryHill(seed, kind, cx, cz, x, z, u, v);
				for (int y = BASE + 1; y <= BASE + h; y++) cv.set(x, y, z, DIRT);
				// The ground block is lifted to the hilltop, with dirt filling in beneath it.
				if (h > 0) cv.set(x, BASE + 1 + h, z, g);
				int fl = hash(seed, x, z, 241) % 100;
				// Footpaths keep their surface bare: no flowers or ferns.
				if (footpath(seed, x, z)) continue;
				if (kind != WOODS && fl < 9) cv.set(x, BASE + 2 + h, z, flower(seed, x, z));
				else if (kind == WOODS && fl < 14) cv.set(x, BASE + 2 + h, z, fl < 6 ? st(Blocks.FERN) : st(Blocks.SHORT_GRASS));
			} else if ((kind == PARK || kind == RIVERPARK) && g == GRASS
					&& hash(seed, x, z, 242) % 100 < 5) cv.set(x, BASE + 2, z, flower(seed, x, z));
		}
		// Plot furniture.
		switch (kind) {
			case PARK -> parkProps(cv, ox, oz);
			case SHRINE -> shrine(cv, ox, oz);
			case PAGODA -> pagodaProps(cv, ox, oz);
			case HOUSES -> hedges(cv, ox, oz);
			case PLAZA -> plazaProps(cv, ox, oz);
			case CLOCK -> clockProps(cv, ox, oz);
			case PARKING -> parkingCars(cv, ox, oz);
			case RIVERPARK -> { if (town) riverBenches(cv, ox, oz); }
			default -> {}
		}
		// Buildings come after the ground and furniture so they overwrite them.
		for (ColonyBuildings.Bldg b : buildings(seed, cx, cz)) ColonyBuildings.draw(cv, b);
		// Towers draw last.
		ColonyTowers.draw(cv, kind, cx, cz);
	}

	/**
	 * Ground for open country: footpaths, moss patches and coarse dirt over grass.
	 */
	static BlockState countryGround(long seed, int x, int z, boolean woods) {
		if (footpath(seed, x, z)) {
			int k = hash(seed, x, z, 2471) % 100;
			return st(k < 40 ? Blocks.DIRT_PATH : k < 62 ? Blocks.COARSE_DIRT
				: k < 80 ? Blocks.PACKED_MUD : k < 92 ? Blocks.ROOTED_DIRT : Blocks.MUD);
		}
		// a is a per-seed phase so patches move between worlds. jit adds ±0.1 of per-block noise
		// that roughens the patch edges.
		double a = (seed & 63) * 0.37;
		double jit = hash(seed, x, z, 2472) % 100 / 500.0 - 0.1;
		double n = 0.5 * Math.sin(x * 0.071 + z * 0.023 + a)
			+ 0.35 * Math.sin(-x * 0.031 + z * 0.087 + 2 * a)
			+ 0.25 * Math.sin(x * 0.13 - z * 0.11 + 3 * a) + jit;
		// The moss threshold is lower in woods (0.20 against 0.50), so woods have more moss.
		if (n > (woods ? 0.20 : 0.50)) return MOSS;
		double m = 0.6 * Math.sin(x * 0.053 - z * 0.067 + 1.3 + a)
			+ 0.4 * Math.sin(x * 0.019 + z * 0.041 + 4.1) + jit;
		if (m > 0.8) return hash(seed, x, z, 2473) % 3 == 0 ? st(Blocks.PODZOL) : COARSE;
		return GRASS;
	}

	/**
	 * A desire line through open ground: sinusoids give a path that wanders without ever
	 * turning at a square. Each cell decides whether its own crossings exist at all.
	 */
	static boolean footpath(long seed, int x, int z) {
		int cx = Math.floorDiv(x, CELL), cz = Math.floorDiv(z, CELL);
		double rag = hash(seed, x, z, 2474) % 100 / 160.0;
		// The east-west path exists in 65% of cells and the north-south path in 45%. The phase of
		// each depends only on its row (or column), so a path carries on smoothly into the next
		// cell.
		if (hash(seed, cx, cz, 2475) % 100 < 65) {
			double ph = hash(seed, 0, cz, 2476) % 628 / 100.0;
			double zc = cz * CELL + CELL / 2 + 20 * Math.sin(x * 0.043 + ph) + 7 * Math.sin(x * 0.117 + 2 * ph);
			// The path is about 2 blocks wide, give or take 0.6 from the sine wobble and up to 0.6
			// from the per-block rag.
			if (Math.abs(z - zc) <= 0.9 + 0.6 * Math.sin(x * 0.21 + ph) + rag) return true;
		}
		if (hash(seed, cx, cz, 2477) % 100 < 45) {
			double ph = hash(seed, cx, 0, 2478) % 628 / 100.0;
			double xc = cx * CELL + CELL / 2 + 20 * Math.sin(z * 0.047 + ph) + 7 * Math.sin(z * 0.109 + 2 * ph);
			if (Math.abs(x - xc) <= 0.9 + 0.6 * Math.sin(z * 0.19 + ph) + rag) return true;
		}
		return false;
	}

	/** Whether a farm cell has a farmhouse. */
	static boolean farmhouse(long seed, int cx, int cz) { return hash(seed, cx, cz, 4005) % 100 < 55; }

	/**
	 * Hill height, levelled to a flat pad around a farmhouse.
	 */
	static int countryHill(long seed, int kind, int cx, int cz, int x, int z, int u, int v) {
		int h = hill(seed, x, z, u, v);
		if (kind == FARM && farmhouse(seed, cx, cz)) {
			// dd is how far outside the farmhouse pad (u and v from PLOT-2 to 30) the column lies.
			// The hill grows from zero at the pad to full height 10 blocks out.
			int dd = Math.max(Math.max(PLOT - 2 - u, u - 30), Math.max(PLOT - 2 - v, v - 30));
			// Math.clamp with double arguments needs Java 21.
			return (int) Math.round(h * Math.clamp(dd / 10.0, 0, 1));
		}
		return h;
	}

	/**
	 * Rolling country within one cell, fading to ground level towards every cell edge.
	 */
	static int hill(long seed, int x, int z, int u, int v) {
		int e = Math.min(Math.min(u, CELL - 1 - u), Math.min(v, CELL - 1 - v));
		// fade is 0 within 13 blocks of the cell edge and reaches 1 at 27 blocks in. Hills
		// therefore meet neighbouring cells, and the roads, at ground level.
		double fade = Math.max(0, Math.min(1, (e - 13) / 14.0));
		double n = Math.sin(x * 0.031 + (seed & 31)) * Math.sin(z * 0.037 + ((seed >> 5) & 31))
			+ 0.5 * Math.sin((x - z) * 0.053 + 1.7) + 0.25 * Math.sin(x * 0.11 + z * 0.07);
		// Subtracting 0.1 and clamping at 0 leaves flat gaps between the rolls. Heights top out at
		// roughly 8 blocks.
		return (int) Math.max(0, Math.round((n - 0.1) * 4.5 * fade));
	}

	static BlockState flower(long seed, int x, int z) {
		Block[] f = { Blocks.SHORT_GRASS, Blocks.SHORT_GRASS, Blocks.SHORT_GRASS,
			Blocks.DANDELION, Blocks.POPPY, Blocks.OXEYE_DAISY, Blocks.AZURE_BLUET, Blocks.CORNFLOWER };
		// Short grass fills three of the eight slots, so 3 rolls in 8 give grass rather than a
		// flower.
		return st(f[hash(seed, x, z, 243) % f.length]);
	}

	/** Park: a central pond, a ring path and four spokes. */
	private static BlockState parkGround(long seed, int ox, int oz, int u, int v) {
		double cu = CELL / 2.0, r = Math.hypot(u - cu, v - cu);
		// Pond water lies within radius 5.5, with a brick rim out to 6.5. The ring path is at
		// radius 13, and the spokes run only outside the ring.
		if (r < 6.5) return r < 5.5 ? WATER_B : st(Blocks.STONE_BRICKS);
		if (Math.abs(r - 13.0) < 1.2 || (Math.abs(u - CELL / 2) <= 1 && r > 13)
			|| (Math.abs(v - CELL / 2) <= 1 && r > 13)) return GRAVEL;
		return GRASS;
	}

	private static BlockState plazaGround(int u, int v) {
		double r = Math.hypot(u - CELL / 2.0, v - CELL / 2.0);
		if (r < 4.5) return st(Blocks.WATER);
		if (r < 5.5) return st(Blocks.POLISHED_DIORITE);
		int ring = (int) (r / 3.0);
		return ring % 3 == 0 ? st(Blocks.POLISHED_GRANITE) : (ring % 3 == 1 ? st(Blocks.SMOOTH_STONE)
			: st(Blocks.POLISHED_ANDESITE));
	}

	/**
	 * Parking lot: painted bays either side of a central aisle.
	 */
	private static BlockState parkingGround(int u, int v) {
		// A 2-block grass margin stands inside the lot edge all round. These bounds must match the
		// bays that parkingCars() fills.
		if (v <= PLOT + 1 || v >= CELL - PLOT - 2 || u <= PLOT + 1 || u >= CELL - PLOT - 2) return GRASS;
		boolean aisle = v >= CELL / 2 - 4 && v <= CELL / 2 + 3;
		// Bay lines every 4 blocks from PLOT+2, with a gap on each side of the 8-wide aisle.
		if (!aisle && Math.floorMod(u - (PLOT + 2), 4) == 0 && (v <= CELL / 2 - 7 || v >= CELL / 2 + 6)) return LINE;
		return ASPHALT;
	}

	// Houses: a lane through the middle of the lawn.
	private static BlockState housesGround(int u, int v) {
		if (v < CELL / 2 - 2 || v > CELL / 2 + 1 || u < PLOT || u > CELL - PLOT) return GRASS;
		return v != CELL / 2 - 2 && v != CELL / 2 + 1 ? ASPHALT : GUTTER;
	}

	// --- buildings ------------------------------------------------------------------

	/** Every building on a plot: deterministic for the cell. */
	public static List<ColonyBuildings.Bldg> buildings(long seed, int cx, int cz) {
		List<ColonyBuildings.Bldg> out = new ArrayList<>();
		int kind = plotKind(seed, cx, cz);
		// Every random choice for a cell flows from cellSeed, so all chunks that touch a cell
		// rebuild the same buildings. The order of r's calls is part of the layout, and aptAlongX
		// depends on the first one.
		long cs = cellSeed(seed, cx, cz);
		Random r = new Random(cs);
		int ox = cx * CELL, oz = cz * CELL, baseY = BASE + 1;
		switch (kind) {
			case SHRINE -> out.add(new ColonyBuildings.Bldg(ox + 35, oz + 50, ox + 45, oz + 58, baseY,
				1, 4, SHRINE_HALL, Direction.NORTH, 4, false, cs));
			case TOWER -> {
				// Both branches draw from r, so adding or reordering a draw here changes every
				// building placed after it for this seed.
				if (r.nextBoolean()) {
					// A tower block.
					int s = r.nextBoolean() ? 24 : 28, a = CELL / 2 - s / 2;
					boolean glass = r.nextInt(100) < 65;
					out.add(new ColonyBuildings.Bldg(ox + a, oz + a, ox + a + s, oz + a + s, baseY,
						glass ? 16 + r.nextInt(11) : 12 + r.nextInt(7), glass ? 1 : 0,
						pal(glass ? ColonyBuildings.GLASSES : ColonyBuildings.OFFICES, r), Direction.NORTH, 4, true, r.nextLong()));
				} else {
					// A glass tower on an office podium.
					var podium = new ColonyBuildings.Bldg(ox + 18, oz + 18, ox + 62, oz + 62, baseY,
						3, 5, pal(ColonyBuildings.OFFICES, r), Direction.NORTH, 4, true, r.nextLong());
					out.add(podium);
					// The glass tower sits on the podium's top, offset 26 to 30 blocks in. A
					// 24-wide tower therefore stays within the podium's 18..62 footprint.
					int s = 24, a = 26 + 2 * r.nextInt(3);
					out.add(new ColonyBuildings.Bldg(ox + a, oz + a, ox + a + s, oz + a + s, podium.top(),
						12 + r.nextInt(9), 1, pal(ColonyBuildings.GLASSES, r), Direction.NORTH, 4, false, r.nextLong()));
				}
			}
			case OFFICES -> {
				ColonyAreas.Area area = ColonyAreas.areaOf(seed, cx, cz);
				// areaOf may return null. In that case, or in any theme other than 0, the plot
				// always gets the two-block layout.
				if (area != null && area.theme == 0 && r.nextInt(100) < 40) {
					/* Sometimes one large block fills the plot. */
					boolean glass = r.nextInt(100) < 40;
					out.add(new ColonyBuildings.Bldg(ox + PLOT + 3, oz + PLOT + 10, ox + CELL - PLOT - 5,
						oz + CELL - PLOT - 10, baseY, 10 + r.nextInt(11), glass ? 1 : 0,
						pal(glass ? ColonyBuildings.GLASSES : ColonyBuildings.OFFICES, r),
						r.nextBoolean() ? Direction.NORTH : Direction.SOUTH, 4, true, r.nextLong()));
					break;
				}
				boolean alongX = r.nextBoolean();
				// Two office blocks, one at each end of the plot.
				for (int i = 0; i < 2; i++) {
					int start = PLOT + 3, len = 16 + (r.nextBoolean() ? 4 : 0), dep = 28 + 4 * r.nextInt(3);
					// The second block is mirrored to the far end, so both keep the same 3-block
					// setback from the lot edge.
					if (i == 1) start = CELL - PLOT - 3 - len;
					int offset = CELL / 2 - dep / 2;
					boolean glass = r.nextInt(100) < 25;
					int bx0 = alongX ? start : offset, bz0 = alongX ? offset : start;
					int bx1 = bx0 + (alongX ? len : dep), bz1 = bz0 + (alongX ? dep : len);
					out.add(new ColonyBuildings.Bldg(ox + bx0, oz + bz0, ox + bx1, oz + bz1, baseY,
						(glass ? 9 : 6) + r.nextInt(7), glass ? 1 : 0,
						pal(glass ? ColonyBuildings.GLASSES : ColonyBuildings.OFFICES, r), facing(bx0, bz0, bx1, bz1), 4, true, r.nextLong()));
				}
			}
			case SHOPROW -> {
				// Shop rows along both sides of the plot.
				boolean alongX = r.nextBoolean();
				for (int side = 0; side < 2; side++) {
					int len;
					// len is set at the top of each pass, before the step expression reads it.
					// Gaps between shops are 1 block, or 3 one time in four.
					for (int a = PLOT + 3; a < CELL - PLOT - 6; a += len + 1 + (r.nextInt(100) < 25 ? 2 : 0)) {
						len = r.nextBoolean() ? 6 : 9;
						int dep = 11 + r.nextInt(4);
						// A shop that would run past the setback is dropped and the row ends.
						if (a + len > CELL - PLOT - 3) break;
						int b0 = side == 0 ? PLOT + 3 : CELL - PLOT - 3 - dep;
						int bx0 = alongX ? a : b0, bz0 = alongX ? b0 : a;
						int bx1 = bx0 + (alongX ? len : dep), bz1 = bz0 + (alongX ? dep : len);
						Direction f = alongX ? (side == 0 ? Direction.NORTH : Direction.SOUTH)
							: (side == 0 ? Direction.WEST : Direction.EAST);
						// Some lots stay empty.
						if (r.nextInt(100) >= 8)
							out.add(new ColonyBuildings.Bldg(ox + bx0, oz + bz0, ox + bx1, oz + bz1, baseY,
								2 + r.nextInt(3), 3, pal(ColonyBuildings.OFFICES, r), f, 3, true, r.nextLong()));
					}
				}
			}
			case APARTMENTS -> {
				// Two long blocks facing each other across the lawn.
				boolean alongX = r.nextBoolean();
				for (int side = 0; side < 2; side++) {
					int dep = 8, len = 45 + (r.nextBoolean() ? 5 : 0), a = CELL / 2 - len / 2;
					int offset = side == 0 ? PLOT + 5 : CELL - PLOT - 5 - dep;
					int bx0 = alongX ? a : offset, bz0 = alongX ? offset : a;
					int bx1 = bx0 + (alongX ? len : dep), bz1 = bz0 + (alongX ? dep : len);
					Direction f = alongX ? (side == 0 ? Direction.NORTH : Direction.SOUTH)
						: (side == 0 ? Direction.WEST : Direction.EAST);
					out.add(new ColonyBuildings.Bldg(ox + bx0, oz + bz0, ox + bx1, oz + bz1, baseY,
						7 + r.nextInt(6), 2, pal(ColonyBuildings.APARTS, r), f, 5, false, r.nextLong()));
				}
			}
			case HOUSES -> {
				// Houses in two rows, either side of the lane.
				for (int i = 0; i < 3; i++) {
					int bx0 = PLOT + 3 + i * 18 + 2 + r.nextInt(3);
					// The middle column (i == 1) has no house on the near row, which leaves room
					// for the hedges and trees.
					if (i != 1 && r.nextInt(100) < 92) {
						Direction f = i == 0 && r.nextInt(3) == 0 ? Direction.WEST
							: (i == 2 && r.nextInt(3) == 0 ? Direction.EAST : Direction.NORTH);
						int bz0 = PLOT + 4 + r.nextInt(2);
						out.add(new ColonyBuildings.Bldg(ox + bx0, oz + bz0, ox + bx0 + 8, oz + bz0 + (r.nextBoolean() ? 8 : 10),
							baseY, 2, 4, pal(ColonyBuildings.HOUSES, r), f, 4, false, r.nextLong()));
					}
					// The row across the lane.
					if (r.nextInt(100) < 88) {
						int bz2 = CELL / 2 + 4 + r.nextInt(2);
						out.add(new ColonyBuildings.Bldg(ox + bx0, oz + bz2, ox + bx0 + 8, oz + bz2 + (r.nextBoolean() ? 8 : 10),
							baseY, 2, 4, pal(ColonyBuildings.HOUSES, r), Direction.NORTH, 4, false, r.nextLong()));
					}
				}
			}
			case DEPT -> out.add(new ColonyBuildings.Bldg(ox + PLOT + 4, oz + PLOT + 7, ox + CELL - PLOT - 4,
				oz + CELL - PLOT - 7, baseY, 5 + r.nextInt(3), 5,
				pal(ColonyBuildings.OFFICES, r), r.nextBoolean() ? Direction.NORTH : Direction.SOUTH, 6, true, r.nextLong()));
			case FARM -> {
				if (farmhouse(seed, cx, cz))
					out.add(new ColonyBuildings.Bldg(ox + PLOT + 3, oz + PLOT + 3,
						ox + PLOT + 11, oz + PLOT + 11 + (r.nextBoolean() ? 2 : 0),
						baseY, 2, 4, pal(ColonyBuildings.HOUSES, r), Direction.SOUTH, 4, false, r.nextLong()));
			}
			case STATION -> out.add(new ColonyBuildings.Bldg(ox + PLOT + 2, oz + PLOT + 2,
				ox + CELL - PLOT - 2, oz + PLOT + 18, baseY, 3, 1,
				pal(ColonyBuildings.GLASSES, r), Direction.NORTH, 4, true, r.nextLong()));
			case HOTEL -> {
				boolean alongX = r.nextBoolean();
				int floors = 14 + r.nextInt(12);
				if (alongX) {
					out.add(new ColonyBuildings.Bldg(ox + PLOT + 6, oz + PLOT + 6,
						ox + CELL - PLOT - 6, oz + PLOT + 20, baseY, floors, 0,
						pal(ColonyBuildings.OFFICES, r), Direction.NORTH, 4, true, r.nextLong()));
					out.add(new ColonyBuildings.Bldg(ox + PLOT + 4, oz + CELL / 2,
						ox + CELL - PLOT - 4, oz + CELL - PLOT - 6,
						baseY, 2, 5, pal(ColonyBuildings.OFFICES, r), Direction.SOUTH, 6, true, r.nextLong()));
				} else {
					out.add(new ColonyBuildings.Bldg(ox + PLOT + 6, oz + PLOT + 6,
						ox + PLOT + 20, oz + CELL - PLOT - 6, baseY, floors, 0,
						pal(ColonyBuildings.OFFICES, r), Direction.WEST, 4, true, r.nextLong()));
					out.add(new ColonyBuildings.Bldg(ox + CELL / 2, oz + PLOT + 4,
						ox + CELL - PLOT - 6, oz + CELL - PLOT - 4,
						baseY, 2, 5, pal(ColonyBuildings.OFFICES, r), Direction.EAST, 6, true, r.nextLong()));
				}
			}
			case MALL -> out.add(new ColonyBuildings.Bldg(ox + PLOT + 2, oz + PLOT + 4,
				ox + CELL - PLOT - 2, oz + CELL - PLOT - 4, baseY, 4 + r.nextInt(2), 5,
				pal(ColonyBuildings.OFFICES, r), r.nextBoolean() ? Direction.NORTH : Direction.SOUTH, 4, true, r.nextLong()));
			case SKYSCRAPER -> {
				var podium = ColonyTowers.podium(seed, cx, cz);
				if (podium != null) out.add(podium);
			}
			default -> {}
		}
		// Nothing is built over the canal.
		if (cx == CANAL_COL) out.removeIf(b -> b.x1() >= CANAL_X - 10 && b.x0() <= CANAL_X + 10);
		return out;
	}

	/** Whether the apartment blocks run along x: the first draw buildings() makes for the cell. */
	static boolean aptAlongX(long seed, int cx, int cz) {
		// This must match the first nextBoolean of buildings() for APARTMENTS. Both use the same
		// seeded Random.
		return new Random(cellSeed(seed, cx, cz)).nextBoolean();
	}

	// Palette for the shrine hall.
	static final ColonyBuildings.Palette SHRINE_HALL = new ColonyBuildings.Palette(
		st(Blocks.CONCRETE.white()), ColonyBuildings.Mat.of(Blocks.CONCRETE.red(),
		Blocks.CONCRETE_SLAB.red(), Blocks.CONCRETE_STAIRS.red()), ColonyBuildings.VERDIGRIS,
		st(Blocks.SPRUCE_FENCE), st(Blocks.SPRUCE_PLANKS), st(Blocks.SPRUCE_PLANKS), false);

	static ColonyBuildings.Palette pal(ColonyBuildings.Palette[] p, Random r) { return p[r.nextInt(p.length)]; }

	/** Face a building towards the nearest plot edge. */
	static Direction facing(int x0, int z0, int x1, int z1) {
		int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
		int w = cx, e = (CELL - 1) - cx, n = cz, s = (CELL - 1) - cz;
		int min = Math.min(Math.min(w, e), Math.min(n, s));
		// Ties go to north, then south, then west, then east.
		return min == n ? Direction.NORTH : min == s ? Direction.SOUTH : min == w ? Direction.WEST : Direction.EAST;
	}

	// --- plot furniture ------------------------------------------------------------

	// Park furniture: benches round the ring, lamps, and a swing.
	private static void parkProps(Canvas cv, int ox, int oz) {
		// Benches around the ring path.
		for (int i = 0; i < 8; i++) {
			double a = i * Math.PI / 4 + 0.39;
			// Benches at radius 15 fall just outside the ring path (radius 13), rotated 0.39 rad
			// off the spokes. Each faces out along its stronger axis.
			int x = ox + 40 + (int) Math.round(Math.cos(a) * 15), z = oz + 40 + (int) Math.round(Math.sin(a) * 15);
			Direction f = Math.abs(Math.cos(a)) > Math.abs(Math.sin(a))
				? (Math.cos(a) > 0 ? Direction.EAST : Direction.WEST) : (Math.sin(a) > 0 ? Direction.SOUTH : Direction.NORTH);
			cv.set(x, BASE + 2, z, st(Blocks.SPRUCE_STAIRS).setValue(StairBlock.FACING, f));
		}
		// Four lamps by the spokes.
		for (int[] p : new int[][] {{ 40, 26 }, { 40, 54 }, { 26, 40 }, { 54, 40 }}) lamp(cv, ox + p[0] + 2, BASE + 2, oz + p[1] + 2, false);
		// A swing: two posts, a top bar, and two chain seats.
		for (int y = 0; y <= 3; y++) {
			cv.set(ox + 22, BASE + 2 + y, oz + 56, y == 3 ? st(Blocks.IRON_BARS) : st(Blocks.SPRUCE_FENCE));
			cv.set(ox + 26, BASE + 2 + y, oz + 56, y == 3 ? st(Blocks.IRON_BARS) : st(Blocks.SPRUCE_FENCE));
		}
		for (int x = 23; x <= 25; x++) cv.set(ox + x, BASE + 5, oz + 56, st(Blocks.IRON_BARS));
		cv.set(ox + 23, BASE + 3, oz + 56, st(Blocks.IRON_CHAIN));
		cv.set(ox + 23, BASE + 2, oz + 56, slab(Blocks.SPRUCE_SLAB));
		cv.set(ox + 25, BASE + 3, oz + 56, st(Blocks.IRON_CHAIN));
		cv.set(ox + 25, BASE + 2, oz + 56, slab(Blocks.SPRUCE_SLAB));
	}

	// Two hedge lines across the lots, broken at the lane.
	private static void hedges(Canvas cv, int ox, int oz) {
		BlockState hedge = MOSS;
		for (int u : new int[] { CELL / 2 - 8, CELL / 2 + 10 })
			for (int v = PLOT + 2; v <= CELL - PLOT - 2; v++) {
				if (v >= CELL / 2 - 4 && v <= CELL / 2 + 3) continue;
				cv.set(ox + u, BASE + 2, oz + v, hedge);
			}
	}

	// Plaza: a fountain, four planted trees, and benches.
	private static void plazaProps(Canvas cv, int ox, int oz) {
		// Fountain head in the pool.
		cv.set(ox + CELL / 2, BASE + 1, oz + CELL / 2, st(Blocks.POLISHED_DIORITE));
		cv.set(ox + CELL / 2, BASE + 2, oz + CELL / 2, st(Blocks.DIORITE_WALL));

		// Planters: a tree on a turf island inside a slab rim.
		for (int[] t : new int[][] { { 24, 24 }, { 56, 24 }, { 24, 56 }, { 56, 56 } }) {
			for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
				if (Math.abs(dx) == 2 || Math.abs(dz) == 2) cv.set(ox + t[0] + dx, BASE + 2, oz + t[1] + dz, slab(Blocks.POLISHED_ANDESITE_SLAB));
				else cv.set(ox + t[0] + dx, BASE + 1, oz + t[1] + dz, GRASS);
			tree(cv, ox + t[0], BASE + 2, oz + t[1], 0, hash(cv.seed, ox + t[0], oz + t[1], 7));
		}
		// Benches north and south of the fountain.
		for (int i = -2; i <= 2; i++) {
			cv.set(ox + CELL / 2 + i, BASE + 2, oz + CELL / 2 - 9,
				st(Blocks.SPRUCE_STAIRS).setValue(StairBlock.FACING, Direction.NORTH));
			cv.set(ox + CELL / 2 + i, BASE + 2, oz + CELL / 2 + 9,
				st(Blocks.SPRUCE_STAIRS).setValue(StairBlock.FACING, Direction.SOUTH));
		}
	}

	// Parking lot: cars in the bays and a pay booth.
	private static void parkingCars(Canvas cv, int ox, int oz) {
		for (int bay = 0; bay < 13; bay++) for (int row = 0; row < 2; row++) {
			int h = hash(cv.seed, ox + bay, oz + row, 202);
			// Bay columns start at PLOT+3 on a 4-block step, in line with the bay lines of
			// parkingGround(). Rows at 28 and 47 fall inside the bay areas.
			if (h % 100 < 55) car(cv, ox + PLOT + 3 + bay * 4, oz + (row == 0 ? 28 : 47), false, h);
		}
		// Pay booth by the aisle.
		for (int y = 2; y <= 3; y++) {
			cv.set(ox + PLOT + 2, BASE + y, oz + CELL / 2 - 2, st(Blocks.CONCRETE.white()));
			cv.set(ox + PLOT + 2, BASE + y, oz + CELL / 2 - 1, y == 3 ? st(Blocks.GLASS) : st(Blocks.CONCRETE.white()));
		}
		cv.set(ox + PLOT + 2, BASE + 4, oz + CELL / 2 - 2, slab(Blocks.CONCRETE_SLAB.blue()));
		cv.set(ox + PLOT + 2, BASE + 4, oz + CELL / 2 - 1, slab(Blocks.CONCRETE_SLAB.blue()));
	}

	// Benches along both river banks on a riverpark lot.
	private static void riverBenches(Canvas cv, int ox, int oz) {
		for (int i = 0; i < CELL; i += 11) {
			int x = ox + i + 4, z = (int) Math.round(riverZ(x));
			// One bench on each bank, skipped where it would land on a street.
			for (int side = -1; side <= 1; side += 2) {
				// The bench sits 2 blocks beyond BANK on each side, measured from the meandering
				// centreline.
				int bz = z + side * (BANK + 2);
				Col c = new Col(); classify(cv.seed, x, bz, c);
				if (c.kind == LOT)
					cv.set(x, BASE + 2, bz, st(Blocks.SPRUCE_STAIRS).setValue(StairBlock.FACING,
						side < 0 ? Direction.NORTH : Direction.SOUTH));
			}
		}
	}

	// Shrine grounds: a torii, stone lanterns along the approach, and trees.
	private static void shrine(Canvas cv, int ox, int oz) {
		int x = ox + CELL / 2, z = oz + PLOT + 8, y = BASE + 2;
		BlockState red = st(Blocks.CONCRETE.red()), black = st(Blocks.CONCRETE.black());
		// Torii: red posts and tie beam, a black top beam with upturned ends.
		for (int h = 0; h <= 5; h++) { cv.set(x - 3, y + h, z, red); cv.set(x + 3, y + h, z, red); }
		for (int dx = -4; dx <= 4; dx++) {
			if (Math.abs(dx) <= 3) cv.set(x + dx, y + 4, z, red);
			cv.set(x + dx, y + 6, z, black);
		}
		cv.set(x - 5, y + 6, z, st(Blocks.CONCRETE_STAIRS.black()).setValue(StairBlock.FACING, Direction.EAST)
			.setValue(StairBlock.HALF, Half.TOP));
		cv.set(x + 5, y + 6, z, st(Blocks.CONCRETE_STAIRS.black()).setValue(StairBlock.FACING, Direction.WEST)
			.setValue(StairBlock.HALF, Half.TOP));
		cv.set(x, y + 5, z, st(Blocks.CONCRETE.black()));
		// Stone lanterns along the approach.
		for (int[] l : new int[][] { { -3, 34 }, { 3, 34 }, { -3, 42 }, { 3, 42 } }) {
			int lx = ox + CELL / 2 + l[0], lz = oz + l[1];
			cv.set(lx, y, lz, st(Blocks.STONE_BRICK_WALL));
			cv.set(lx, y + 1, lz, st(Blocks.CHISELED_STONE_BRICKS));
			cv.set(lx, y + 2, lz, slab(Blocks.STONE_BRICK_SLAB));
		}
		// Trees around the grounds.
		for (int[] t : new int[][] { { 24, 30 }, { 56, 30 }, { 26, 58 }, { 54, 58 }, { 30, 66 }, { 50, 66 } })
			tree(cv, ox + t[0], y, oz + t[1], 0, hash(cv.seed, t[0], t[1], 90));
	}

	// Pagoda approach: a torii and two pairs of stone lanterns.
	private static void pagodaProps(Canvas cv, int ox, int oz) {
		torii(cv, ox + CELL / 2, BASE + 2, oz + 17);
		for (int[] l : new int[][] { { -3, 23 }, { 3, 23 }, { -3, 28 }, { 3, 28 } })
			stoneLantern(cv, ox + CELL / 2 + l[0], BASE + 2, oz + l[1]);
	}

	// Benches either side of the clock, and four lamps.
	private static void clockProps(Canvas cv, int ox, int oz) {
		for (int i = -2; i <= 2; i++) {
			cv.set(ox + CELL / 2 + i, BASE + 2, oz + CELL / 2 - 14, st(Blocks.SPRUCE_STAIRS).setValue(StairBlock.FACING, Direction.NORTH));
			cv.set(ox + CELL / 2 + i, BASE + 2, oz + CELL / 2 + 14, st(Blocks.SPRUCE_STAIRS).setValue(StairBlock.FACING, Direction.SOUTH));
		}
		for (int[] p : new int[][] { { 26, 26 }, { 54, 26 }, { 26, 54 }, { 54, 54 } }) lamp(cv, ox + p[0], BASE + 2, oz + p[1], false);
	}

	// --- furniture ---------------------------------------------------------------------

	/** A torii gate centred on x. */
	static void torii(Canvas cv, int x, int y, int z) {
		BlockState red = st(Blocks.CONCRETE.red());
		BlockState black = st(Blocks.CONCRETE.black());
		for (int h = 0; h <= 5; h++) { cv.set(x - 3, y + h, z, red); cv.set(x + 3, y + h, z, red); }
		for (int dx = -4; dx <= 4; dx++) {
			if (Math.abs(dx) <= 3) cv.set(x + dx, y + 4, z, red);
			cv.set(x + dx, y + 6, z, black);
		}
		cv.set(x - 5, y + 6, z, st(Blocks.CONCRETE_STAIRS.black()).setValue(StairBlock.FACING, Direction.EAST)
			.setValue(StairBlock.HALF, Half.TOP));
		cv.set(x + 5, y + 6, z, st(Blocks.CONCRETE_STAIRS.black()).setValue(StairBlock.FACING, Direction.WEST)
			.setValue(StairBlock.HALF, Half.TOP));
		cv.set(x, y + 5, z, black);
	}

	static void stoneLantern(Canvas cv, int x, int y, int z) {
		cv.set(x, y, z, st(Blocks.STONE_BRICK_WALL));
		cv.set(x, y + 1, z, st(Blocks.CHISELED_STONE_BRICKS));
		cv.set(x, y + 2, z, slab(Blocks.STONE_BRICK_SLAB));
	}

	// --- street life ------------------------------------------------------------------

	private static void streetLife(Canvas cv) {
		Col col = new Col();
		// This scans 3 blocks past the box so that lamp arms and tree crowns rooted just outside
		// still reach in. Canvas clips every write.
		for (int x = cv.minX - 3; x <= cv.maxX + 3; x++) for (int z = cv.minZ - 3; z <= cv.maxZ + 3; z++) {
			classify(cv.seed, x, z, col);
			// No furniture within 16 of a crossing line, on zebras, or near the water.
			if (col.kind != PAVEMENT || col.crossing || Math.abs(col.other) <= 16 || riverDist(x, z) <= BANK + 1 || canalDist(x) <= CANAL_HALF + 2) continue;
			int ad = Math.abs(col.d), s = Math.floorMod(col.s, 24), district = cellDistrict(cv.seed, Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
			if (district == GREEN) {
				// Green streets get a tree every 72 blocks and a lamp every 96, both on the second
				// row in from the pavement edge.
				if (ad == WALK - 2 && s == 18 && Math.floorMod(col.s, 72) == 18)
					tree(cv, x, BASE + 2, z, hash(cv.seed, x, z, 120) % 3 == 0 ? 1 : 0, hash(cv.seed, x, z, 119));
				else if (ad == WALK - 2 && s == 0 && Math.floorMod(col.s, 96) == 0) {
					// The lamp arm reaches back towards the road centreline.
					int toward = -Integer.signum(col.d);
					streetLamp(cv, x, BASE + 2, z, col.alongX ? 0 : toward, col.alongX ? toward : 0);
				} else if (ad == WALK && cv.in(x, z) && Math.floorMod(col.s, 32) == 8) {
					// A tall pole.
					for (int y = BASE + 2; y <= BASE + 11; y++) cv.set(x, y, z, st(Blocks.ANDESITE_WALL));
					cv.set(x, BASE + 10, z, st(Blocks.CONCRETE.lightGray()));
				}
				continue;
			}
			if (ad == WALK - 2) {
				if (s != 6 && s != 18) {
					if (s == 0) {
						int toward = -Integer.signum(col.d);
						streetLamp(cv, x, BASE + 2, z, col.alongX ? 0 : toward, col.alongX ? toward : 0);
					}
				} else {
					// In other districts trees stand at offsets 6 and 18 of every 24 blocks, and
					// lamps at 0.
					tree(cv, x, BASE + 1, z, district == RIVERSIDE ? 1 : 0, hash(cv.seed, x, z, 119));
				}
			} else if (ad == WALK && cv.in(x, z)) {
				int h = hash(cv.seed, x, z, 118);
				// Vending machines downtown and in commercial streets, poles in residential ones.
				if (s == 12 && (district == DOWNTOWN || district == COMMERCIAL) && h % 100 < 40) {
					cv.set(x, BASE + 2, z, st(Blocks.CONCRETE.white()));
					cv.set(x, BASE + 3, z, st(h % 3 == 0 ? Blocks.CONCRETE.blue() : (h % 3 == 1 ? Blocks.CONCRETE.red() : Blocks.CONCRETE.lime())));
					cv.set(x, BASE + 4, z, slab(Blocks.SMOOTH_QUARTZ_SLAB));
				} else if (s == 15 && district == RESIDENTIAL && Math.floorMod(col.s, 48) == 15) {
					for (int y = BASE + 2; y <= BASE + 10; y++) cv.set(x, y, z, st(Blocks.ANDESITE_WALL));
					cv.set(x, BASE + 8, z, st(Blocks.CONCRETE.lightGray()));
				}
			}
		}
	}

	static void lamp(Canvas cv, int x, int y, int z, boolean street) {
		for (int h = 0; h <= 4; h++) cv.set(x, y + h, z, st(Blocks.ANDESITE_WALL));
		cv.set(x, y + 5, z, st(Blocks.LANTERN));
	}

	static void streetLamp(Canvas cv, int x, int y, int z, int dx, int dz) {
		for (int h = 0; h <= 5; h++) cv.set(x, y + h, z, st(Blocks.ANDESITE_WALL));
		BlockState arm = slab(Blocks.SMOOTH_STONE_SLAB).setValue(SlabBlock.TYPE, SlabType.TOP);
		cv.set(x, y + 6, z, arm);
		cv.set(x + dx, y + 6, z + dz, arm);
		cv.set(x + 2 * dx, y + 6, z + 2 * dz, arm);
		cv.set(x + 2 * dx, y + 5, z + 2 * dz, st(Blocks.LANTERN).setValue(LanternBlock.HANGING, true));
	}

	// --- traffic ---------------------------------------------------------------------------

	/**
	 * Cars parked along the roads: one roll per road segment, over every segment that can
	 * reach into the box.
	 */
	private static void cars(Canvas cv) {
		// One cell of margin on every side, because a car from a neighbouring segment may reach
		// into the box.
		int i0 = Math.floorDiv(cv.minX, CELL) - 1, i1 = Math.floorDiv(cv.maxX, CELL) + 1;
		int k0 = Math.floorDiv(cv.minZ, CELL) - 1, k1 = Math.floorDiv(cv.maxZ, CELL) + 1;
		for (int k = k0; k <= k1 + 1; k++) for (int i = i0; i <= i1; i++) {
			if (xRoad(cv.seed, k, i)) carOn(cv, true, k, i);
			if (zRoad(cv.seed, i, k)) carOn(cv, false, i, k);
		}
	}

	private static void carOn(Canvas cv, boolean alongX, int k, int i) {
		// The k*2 plus axis bit keeps x-road and z-road segments on the same indices from sharing
		// a roll.
		int h = hash(cv.seed, k * 2 + (alongX ? 0 : 1), i, 3234);
		if (h % 100 >= 35) return;									// most segments have no car
		// Each digit group of h sets one choice: h%100 the presence, h/100%34 the position,
		// h/10000 the side.
		int s = i * CELL + PLOT + 10 + h / 100 % 34;				// position along the segment
		// A car sits at d = 4 on one side or -5 on the other. Being 2 wide, it covers 4..5 or
		// -5..-4 in the outer lane.
		int d = h / 10000 % 2 == 0 ? ROAD - 3 : -(ROAD - 2);		// either side of the centreline
		int x = alongX ? s : k * CELL + d, z = alongX ? k * CELL + d : s;
		// The third test checks the far end of a 5-long car on an x-road, so it never lies across
		// the canal.
		if (riverDist(x, z) <= BANK + 3 || canalDist(x) <= CANAL_HALF + 3 || (alongX && canalDist(s + 4) <= CANAL_HALF + 3)) return;

		car(cv, x, z, alongX, h);
	}

	static void car(Canvas cv, int x, int z, boolean alongX, int h) {
		// Paint colours; white comes up twice as often.
		Block[] paint = { Blocks.CONCRETE.white(), Blocks.CONCRETE.white(),
			Blocks.CONCRETE.black(), Blocks.CONCRETE.lightGray(),
			Blocks.CONCRETE.red(), Blocks.CONCRETE.blue(), Blocks.CONCRETE.yellow(), Blocks.CONCRETE.gray() };
		// Car blocks are written one by one through the canvas, so a car across a box edge is
		// finished by the neighbouring region.
		Block body = paint[h % paint.length];
		for (int k = 0; k < 5; k++) for (int w = 0; w < 2; w++) {
			int px = alongX ? x + k : x + w, pz = alongX ? z + w : z + k;
			cv.set(px, BASE + 1, pz, k == 0 || k == 4 ? st(Blocks.CONCRETE.black()) : st(body));
			if (k >= 1 && k <= 3) cv.set(px, BASE + 2, pz, k == 2 ? st(Blocks.STAINED_GLASS.gray()) : slab(slabOf(body)));
		}
	}

	private static Block slabOf(Block concrete) {
		if (concrete == Blocks.CONCRETE.white()) return Blocks.CONCRETE_SLAB.white();
		if (concrete == Blocks.CONCRETE.black()) return Blocks.CONCRETE_SLAB.black();
		if (concrete == Blocks.CONCRETE.lightGray()) return Blocks.CONCRETE_SLAB.lightGray();
		if (concrete == Blocks.CONCRETE.red()) return Blocks.CONCRETE_SLAB.red();
		if (concrete == Blocks.CONCRETE.blue()) return Blocks.CONCRETE_SLAB.blue();
		if (concrete == Blocks.CONCRETE.yellow()) return Blocks.CONCRETE_SLAB.yellow();
		return Blocks.CONCRETE_SLAB.gray();
	}

	// --- trees -----------------------------------------------------------------------------

	private static void trees(Canvas cv) {
		Col col = new Col();
		// One candidate tree per 8x8 square; the plot kind sets the odds.
		for (int gx = Math.floorDiv(cv.minX - 4, 8); gx <= Math.floorDiv(cv.maxX + 4, 8); gx++)
		for (int gz = Math.floorDiv(cv.minZ - 4, 8); gz <= Math.floorDiv(cv.maxZ + 4, 8); gz++) {
			int h = hash(cv.seed, gx, gz, 2030);
			// The tree position varies 0..5 inside each 8x8 square, which leaves a 2-block gap
			// from the next square.
			int x = gx * 8 + h % 6, z = gz * 8 + (h >> 4) % 6;
			classify(cv.seed, x, z, col);
			if (col.kind != LOT || canalDist(x) <= CANAL_HALF + 6 || riverDist(x, z) <= BANK + 2) continue;
			int cx = Math.floorDiv(x, CELL), cz = Math.floorDiv(z, CELL);
			int u = x - cx * CELL, v = z - cz * CELL, kind = plotKind(cv.seed, cx, cz);
			int pct = switch (kind) {
				case FIELD -> (int) (40.0 + 35.0 * Math.sin(x * 0.021 + 0.7) * Math.sin(z * 0.027 + 1.9));
				// Clear of the pond, the paths and the swing.
				case PARK -> !(Math.hypot(u - CELL / 2, v - CELL / 2) < 16) && Math.abs(u - CELL / 2) > 2
					&& Math.abs(v - CELL / 2) > 2 && (u < 19 || u > 29 || v < 53 || v > 59) ? 75 : 0;
				case RIVERPARK -> 70;
				case HOUSES -> u >= 33 && u <= 47 && v >= 24 && v <= 36 ? 60 : 0;
				case APARTMENTS -> { int across = aptAlongX(cv.seed, cx, cz) ? v : u, along = aptAlongX(cv.seed, cx, cz) ? u : v; yield across < 31 || across > 49 || (across >= 37 && across <= 43) || along < 18 || along > 62 ? 0 : 60; }
				case FARM -> farmhouse(cv.seed, cx, cz) && u >= PLOT && u <= 30 && v >= PLOT && v <= 30
					? (u >= 14 && v >= 14 && u <= 25 && v <= 25 ? 0 : 70) : 18;
				case WOODS -> 82;
				case CLOCK, PAGODA -> Math.max(Math.abs(u - CELL / 2), Math.abs(v - CELL / 2 - 2)) >= 20 ? 45 : 0;
				default -> 0;
			};
			// h/100 % 100 makes the chance roll independent of the species roll below, which uses
			// h % n.
			if (h / 100 % 100 < pct) {
				// Species by plot kind.
				int species = kind == RIVERPARK ? (h % 5 == 0 ? 0 : 1)
					: kind == PARK ? h % 3 : kind == FIELD ? (h % 4 == 0 ? 2 : h % 7 == 0 ? 3 : 0)
					: kind == WOODS ? (h % 5 == 0 ? 2 : h % 3 == 0 ? 3 : 0) : (kind == PAGODA ? h % 2 == 0 ? 1 : 3 : h % 3);
				if (footpath(cv.seed, x, z)) continue;
				// Country trees stand on the hill.
				int y = BASE + 2 + (kind == FIELD || kind == FARM || kind == WOODS ? countryHill(cv.seed, kind, cx, cz, x, z, u, v) : 0);
				tree(cv, x, y, z, species, h);
			}
		}
	}

	/** A small tree: moss around the base and an azalea on top. Species 1 stays short and
	 * flowers; species 3 fills the corners. */
	static void tree(Canvas cv, int x, int y, int z, int species, int h) {
		// h % 3 == 0 gives a single-block tree. Otherwise the moss base has radius 1.
		int r = h % 3 == 0 ? 0 : 1;
		// The base block is always claimed; the rest only where there is air.
		if (cv.in(x, z)) cv.set(x, y, z, MOSS);
		for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
			if ((dx != 0 || dz != 0) && (Math.abs(dx) + Math.abs(dz) <= 1 || species == 3 || h % 5 == 0))
				cv.setIfAir(x + dx, y, z + dz, MOSS);
		boolean tall = r == 1 && species != 1;
		if (tall) cv.setIfAir(x, y + 1, z, MOSS);
		cv.setIfAir(x, y + (tall ? 2 : 1), z, st(h % 4 == 0 || species == 1 ? Blocks.FLOWERING_AZALEA : Blocks.AZALEA));
	}

	// --- chunk-safe canvas --------------------------------------------------------------

	/** Every block write is clipped to the region's bounding box; block entities are skipped,
	 * and walls and fences are joined to their neighbours. */
	static final class Canvas {
		final WorldGenLevel level;
		final long seed;
		final int minX, minZ, maxX, maxZ;
		private final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

		Canvas(WorldGenLevel level, long seed, BoundingBox bb) {
			this.level = level; this.seed = seed;
			minX = bb.minX(); minZ = bb.minZ(); maxX = bb.maxX(); maxZ = bb.maxZ();
		}

		boolean in(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }

		boolean touches(int x0, int z0, int x1, int z1) {
			return x1 >= minX && x0 <= maxX && z1 >= minZ && z0 <= maxZ;
		}

		void set(int x, int y, int z, BlockState s) {
			// Writes outside the box are dropped, so a neighbouring region can rerun the same
			// deterministic code to draw its part. States with block entities are never placed.
			if (!in(x, z) || s.hasBlockEntity()) return;
			// Flag 2 sends the change to clients without block updates.
			level.setBlock(m.set(x, y, z), s, 2);
			Block b = s.getBlock();
			// Walls and fences are joined after placement, because their connections depend on the
			// blocks next to them.
			if (b instanceof CrossCollisionBlock || b instanceof WallBlock) JPiece.join(level, m.immutable());
		}

		void setIfAir(int x, int y, int z, BlockState s) {
			if (in(x, z) && level.getBlockState(m.set(x, y, z)).isAir()) set(x, y, z, s);
		}
	}

	/** Hash (stable coordinates + world seed -> reproducible decisions). */
	public static long cellSeed(long seed, int cx, int cz) {
		// Odd 64-bit multipliers spread cx and cz over the whole word. The xor-shift-multiply
		// steps then mix the high bits back down.
		long v = seed ^ ((long) cx * 0x9E3779B97F4A7C15L) ^ ((long) cz * 0xC2B2AE3D27D4EB4FL) ^ 0xC0105E4DL;
		v ^= v >>> 31; v *= 0xBF58476D1CE4E5B9L; return v ^ (v >>> 29);
	}
	public static int hash(long seed, int a, int b, int salt) {
		// Unlike cellSeed, a and b are not cast to long first. They are still widened by the
		// multiply with a long constant.
		long v = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL) ^ ((long) salt * 0x165667B19E3779F9L);
		// The result is non-negative, so a plain % is enough everywhere it is used.
		v ^= v >>> 33; v *= 0xFF51AFD7ED558CCDL; v ^= v >>> 33; return (int)(v >>> 33) & 0x7fff_ffff;
	}
}
