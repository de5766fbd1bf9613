package com.melberel.jjk.colony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Districts laid over the road grid.
 *
 * <p>
 * The world is split into <b>areas</b>, one per (I,J) slot. Each area is a disk of whole blocks with a theme,
 * a few landmark plots and the roads linking it to its east and south neighbours. Blocks outside every disk
 * are countryside.
 */
public final class ColonyAreas {

	/** Block size. */
	public static final int CELL = 80;
	/** Distance between area slots. */
	static final int SPAN = 340;/** Outward shift of the areas on the axes. */
	static final int SHIFT = 90;
	static final int JITTER = 36;
	static final int DSHIFT = 30;
	/** Gap kept between neighbouring areas. */
	static final double GAP = 120.0;
	/** The middle area's radius. */
	public static final double MIDDLE_R = 175.0;
	/** Room left for an outer neighbour. */
	static final double HUB = 57.0;
	// themes
	public static final int COUNTRY = -1, DOWNTOWN = 0, SHOPPING = 1, RESIDENTIAL = 2, PORT = 3, STADIUM = 4, OLDTOWN = 5;
	public static final String[] THEMES = { "downtown", "shopping district", "residential town", "industrial port",
			"stadium district", "old town" };
	// kinds
	public static final int FIELD = 0, PARK = 1, SHRINE = 2, RIVERPARK = 3, TOWER = 4, OFFICES = 5,
			SHOPROW = 6, DEPT = 7, APARTMENTS = 8, HOUSES = 9, PLAZA = 10, PARKING = 11, RAMP = 12,
			FARM = 13, WOODS = 14,
			SKYSCRAPER = 15, SITE = 16, STADIUM_PLOT = 17, CLOCK = 18, TVTOWER = 19, STATION = 20, HOTEL = 21,
			MALL = 22, YARD = 23, FACTORY = 24, PAGODA = 25, KINDS = 26;
	public static final String[] KIND_NAMES = { "field", "park", "shrine", "riverpark", "tower", "offices", "shoprow",
			"dept", "apartments", "houses", "plaza", "parking", "ramp", "farm", "woods",
			"skyscraper", "site", "stadium", "clock", "tvtower", "station", "hotel", "mall", "yard",
			"factory", "pagoda" };
	/** Row z=2 holds the riverside plots. */
	public static final int RIVER_ROW = 2;
	/** Column kept free of landmarks and ramps. */
	public static final int CANAL_COL = -3;

	// helpers

	private ColonyAreas() {}

	public static boolean xLine(int k) {
		return Math.floorMod(k, 4) == 1;
	}

	public static boolean zLine(int k) {
		return Math.floorMod(k, 5) == 2;
	}

	/** Seeded coin toss that turns a plot on an x-line into a ramp. */
	static boolean rampCoin(long seed, int cx, int cz) {
		// Ramps never fall on the river row, the canal column, or a column where a z-line runs.
		return xLine(cz) && !zLine(cx + 1) && cz != RIVER_ROW && cx != CANAL_COL
				&& hash(seed, cx, cz, 82) % 100 < 24;
	}

	/** One area with its disk. The disk is shrunk to keep a gap to every neighbour; its blocks form the town. */
	public static final class Area {
		public final int I, J, theme;                         // slot and theme
		public final double x, z, R;            // disk origin and nominal radius
		double r;                                       // disk radius after the gap shrink
		public final int hubI, hubJ;                          // the block holding the origin
		public final int nodeX, nodeZ;                        // nearest corner node on the road grid
		final Map<Long, Integer> landmarks = new HashMap<>();
		public int stadiumI = Integer.MIN_VALUE, stadiumJ = Integer.MIN_VALUE;
		final List<int[]> roads = new ArrayList<>();          // road segments: {axis, line, from, to}
		final List<Long> cells = new ArrayList<>();
		Area(int I, int J, double x, double z, double R, int theme) {
			this.I = I;
			this.J = J;
			this.x = x;
			this.z = z;
			this.R = R;
			this.theme = theme;
			// floorDiv keeps negative coordinates in the block below, for example -1 goes to block
			// -1 rather than 0.
			hubI = Math.floorDiv((int) Math.floor(x), CELL);
			hubJ = Math.floorDiv((int) Math.floor(z), CELL);
			nodeX = (int) Math.round(x / CELL);
			nodeZ = (int) Math.round(z / CELL);
		}
		public double r() {
			return r;
		}
		public boolean middle() {
			return I == 0 && J == 0;
		}
		public boolean has(int i, int j) {
			// The hub block always counts, so an area whose radius shrank to 0 still owns one
			// block.
			if (i == hubI && j == hubJ)
				return true;
			return Math.hypot(i * CELL + CELL * 0.5 - x, j * CELL + CELL * 0.5 - z) <= r;
		}
		/**
		 * 0 at the disk's origin, 1 on the disk's edge and beyond.
		 */
		public double rel(int i, int j) {
			// Math.max(1.0, r) avoids dividing by zero when the shrunk radius is 0.
			return Math.min(1.0, Math.hypot(i * CELL + CELL * 0.5 - x, j * CELL + CELL * 0.5 - z) / Math.max(1.0, r));
		}
		/** The blocks this town owns. */
		public List<Long> cells() {
			return cells;
		}
		public String themeName() {
			return THEMES[theme];
		}
	}

	private static volatile long cachedSeed = Long.MIN_VALUE;
	private static final Map<Long, Area> AREAS = new ConcurrentHashMap<>();
	private static final Map<Long, Cell> CELLS = new ConcurrentHashMap<>();

	/** Clears the caches when the seed changes or they grow too large. */
	private static void seedCheck(long seed) {
		// The check is repeated inside the lock so that only one thread clears. A reader may still
		// fetch entries just before the clear; they are rebuilt on the next miss.
		if (seed != cachedSeed || AREAS.size() > 4096 || CELLS.size() > 60000)
			synchronized (ColonyAreas.class) {
				if (seed != cachedSeed || AREAS.size() > 4096 || CELLS.size() > 60000) {
					AREAS.clear();
					CELLS.clear();
					cachedSeed = seed;
				}
			}
	}

	static long key(int a, int b) {
		// Packs a into the high 32 bits and b into the low 32 bits. Callers unpack it with (int)
		// (c >> 32) and (int) c, which restores negative values as well.
		return (((long) a) << 32) ^ (b & 0xFFFFFFFFL);
	}
	static int ring(int I, int J) {
		return Math.max(Math.abs(I), Math.abs(J));
	}

	/** Area placed from hashes alone, before its radius is shrunk against the neighbours: shifted outwards
	 * (less on the diagonals) and jittered along both axes. */
	static Area raw(long seed, int I, int J) {
		if (I == 0 && J == 0)
			return new Area(0, 0, 0.5, 0.5, MIDDLE_R, DOWNTOWN);
		int h = hash(seed, I, J, 42218);
		int shift = (I != 0 && J != 0) ? DSHIFT : SHIFT;
		// h % 73 - 36 gives a jitter in -36..36. For example, I = 1, J = 0 puts x at 340 + 90 +
		// jitter, so x lies in 394..466.
		double x = I * SPAN + Integer.signum(I) * shift + (h % (2 * JITTER + 1) - JITTER);
		double z = J * SPAN + Integer.signum(J) * shift + ((h >>> 9) % (2 * JITTER + 1) - JITTER);
		// The nominal radius lies in 115..190.
		double R = 115 + hash(seed, I, J, 42219) % 76;
		return new Area(I, J, x, z, R, areaTheme(seed, I, J));
	}

	/**
	 * The first ring takes its themes from a fixed loop rotated by the seed; further areas roll a weighted theme.
	 */
	static int areaTheme(long seed, int I, int J) {
		if (Math.abs(I) <= 1 && Math.abs(J) <= 1) {
			int[][] ring = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 } };
			// The themes are indexed in step with ring. Rotating by a seeded 0..7 keeps the
			// neighbour order fixed and only moves the starting point.
			int[] themes = { SHOPPING, STADIUM, PORT, RESIDENTIAL, OLDTOWN, DOWNTOWN, RESIDENTIAL, SHOPPING };
			int rot = hash(seed, 7, 7, 32318) % 8;
			for (int n = 0; n < 8; n++)
				if (ring[n][0] == I && ring[n][1] == J)
					return themes[(n + rot) % 8];
		}
		int h = hash(seed, I, J, 32319) % 100;
		// The thresholds give downtown 15%, shopping 20%, residential 28%, port 10%, stadium 8%
		// and old town 19%.
		return h < 15 ? DOWNTOWN : h < 35 ? SHOPPING : h < 63 ? RESIDENTIAL : h < 73 ? PORT : h < 81 ? STADIUM : OLDTOWN;
	}

	public static Area area(long seed, int I, int J) {
		seedCheck(seed);
		long k = key(I, J);
		Area a = AREAS.get(k);
		if (a != null)
			return a;
		// build() recurses into area() for inner neighbours, so this uses get and putIfAbsent
		// instead of computeIfAbsent, which may not be re-entered on the same map. Two threads may
		// both build the same area; the first stored one wins and both callers get it.
		a = build(seed, I, J);
		Area prev = AREAS.putIfAbsent(k, a);
		return prev != null ? prev : a;
	}

	private static Area build(long seed, int I, int J) {
		Area a = raw(seed, I, J);
		double r = a.R;
		if (!a.middle())
			for (int dI = -1; dI <= 1; dI++)
				for (int dJ = -1; dJ <= 1; dJ++) {
					if (dI == 0 && dJ == 0)
						continue;
					Area b = raw(seed, I + dI, J + dJ);
					double d = Math.hypot(a.x - b.x, a.z - b.z) - GAP;
					int ra = ring(I, J), rb = ring(I + dI, J + dJ);
					// An inner neighbour sits on a strictly lower ring, so the recursive area()
					// call always moves toward the middle and ends there; the middle is never
					// shrunk. Only then can an inner neighbour's final r be known before this
					// area's.
					r = Math.min(r, rb < ra // an inner neighbour keeps its final radius
							? d - area(seed, I + dI, J + dJ).r
							: rb > ra ? d - HUB // an outer neighbour only gets a fixed margin
									: d * a.R / (a.R + b.R)); // same ring: split the distance by nominal radii
				}
		// Clamped at 0 because crowded neighbours can leave a negative distance.
		a.r = Math.max(0, r);
		// One extra block of margin beyond the radius, so that every block whose centre falls in
		// the disk is scanned.
		int span = (int) Math.ceil(a.r / CELL) + 1;
		for (int i = a.hubI - span; i <= a.hubI + span; i++)
			for (int j = a.hubJ - span; j <= a.hubJ + span; j++)
				if (a.has(i, j))
					a.cells.add(key(i, j));
		a.roads.addAll(roads(seed, I, J));
		landmarks(seed, a);
		return a;
	}

	// each area owns the roads to its east and south neighbours
	static List<int[]> roads(long seed, int I, int J) {
		List<int[]> out = new ArrayList<>();
		Area a = raw(seed, I, J);
		connect(seed, a, raw(seed, I + 1, J), true, out);
		connect(seed, a, raw(seed, I, J + 1), false, out);
		return out;
	}

	/** Links the nodes of two neighbouring areas with a jogged road: along the main axis to a seeded midpoint,
	 * across, then along the main axis again. */
	private static void connect(long seed, Area a, Area b, boolean east, List<int[]> out) {
		int baseAlpha = east ? a.nodeX : a.nodeZ, b0 = east ? b.nodeX : b.nodeZ;// positions along the main axis
		int tipAlpha = east ? a.nodeZ : a.nodeX, b1 = east ? b.nodeZ : b.nodeX;// positions across
		int lo = Math.min(baseAlpha, b0), hi = Math.max(baseAlpha, b0);
		// For example, lo = 2 and hi = 6 give 4 + {-1, 0, 1}, so the jog lands in 3..5. With fewer
		// than two steps between the nodes, m = b0, and the last segment has from == to and covers
		// nothing.
		int m = (hi - lo >= 2) // the jog stays strictly between the two nodes
				? Math.max(lo + 1, Math.min(hi - 1, (lo + hi) / 2 + hash(seed, a.I * 2 + (east ? 1 : 0), a.J, 0xC0E) % 3 - 1))
				: b0;
		int main = east ? 1 : 0, cross = east ? 0 : 1;
		// Segments are {axis, line, from, to}, and longRoad reads them as half-open [from, to).
		out.add(new int[] { main, tipAlpha, Math.min(baseAlpha, m), Math.max(baseAlpha, m) });
		out.add(new int[] { cross, m, Math.min(tipAlpha, b1), Math.max(tipAlpha, b1) }); // the jog
		out.add(new int[] { main, b1, Math.min(m, b0), Math.max(m, b0) });
	}

	/**
	 * Picks the theme's landmark plots from the area's free cells, ordered by distance from the origin.
	 */
	private static void landmarks(long seed, Area a) {
		List<Long> free = new ArrayList<>();
		for (long c : a.cells) {
			int i = (int) (c >> 32), j = (int) c;
			// Cells that could become ramps are left out, because a ramp in computeKind takes
			// precedence over a landmark.
			if (j != RIVER_ROW && i != CANAL_COL && !rampCoin(seed, i, j))
				free.add(c);
		}
		// With dir = -1 the buckets sort in reverse, so downtown's landmarks go to the outer
		// blocks first.
		int dir = (a.theme == DOWNTOWN) ? -1 : 1; // downtown fills from the fringe, the others from the core
		free.sort((p, q) -> {
			double dp = a.rel((int) (p >> 32), (int) p.longValue());
			double dq = a.rel((int) (q >> 32), (int) q.longValue());
			// Math.round(rel * 4) gives buckets 0..4. Within a bucket the order comes from the
			// hash, so the same seed always gives the same picks.
			int c = dir * Double.compare(Math.round(dp * 4), Math.round(dq * 4)); // quartiles of distance
			return c != 0 ? c
					: Integer.compare(hash(seed, (int) (p.longValue() >> 32), (int) p.longValue(), 26), // seeded ties
							hash(seed, (int) (q.longValue() >> 32), (int) q.longValue(), 26));
		});
		if (a.theme == STADIUM)
			stadiumBlock(seed, a, free);
		int[] kinds;
		switch (a.theme) {
		case DOWNTOWN -> kinds = (a.middle() ? new int[] { TVTOWER, STATION, SITE }
				: (hash(seed, a.I, a.J, 27) % 2 == 0)
						? new int[] { SITE, TVTOWER } : new int[] { SITE, CLOCK });
		case SHOPPING -> kinds = new int[] { MALL, SKYSCRAPER, HOTEL, DEPT, SITE };
		case RESIDENTIAL -> kinds = new int[] { SHRINE, SITE, PARK };
		case PORT -> kinds = new int[] { YARD, FACTORY, YARD, SITE };
		case STADIUM -> kinds = new int[] { HOTEL, SKYSCRAPER, PARKING };
		default -> kinds = new int[] { CLOCK, PAGODA, SHRINE };
		}
		// Stops early when the area has fewer free cells than landmarks.
		for (int n = 0; n < kinds.length && n < free.size(); n++)
			a.landmarks.put(free.get(n), kinds[n]);
	}

	private static void stadiumBlock(long seed, Area a, List<Long> free) {
		// Iterates over a copy because a successful match removes cells from free.
		for (long c : List.copyOf(free)) {
			int i = (int) (c >> 32), j = (int) c;
			// Each cell is tried as any of the four corners of a 2x2 block.
			for (int[] o : new int[][] { { 0, 0 }, { -1, 0 }, { 0, -1 }, { -1, -1 } }) {
				int i0 = i + o[0], j0 = j + o[1];
				if (xLine(j0 + 1) || zLine(i0 + 1))
					continue; // the 2x2 must not straddle a main line
				boolean ok = true;
				for (int di = 0; di <= 1 && ok; di++)
					for (int dj = 0; dj <= 1 && ok; dj++)
						ok = free.contains(key(i0 + di, j0 + dj));
				if (ok) {
					a.stadiumI = i0;
					a.stadiumJ = j0;
					for (int di = 0; di <= 1; di++)
						for (int dj = 0; dj <= 1; dj++) {
							free.remove(key(i0 + di, j0 + dj));
							a.landmarks.put(key(i0 + di, j0 + dj), STADIUM_PLOT);
						}
					return;
				}
			}
		}
		// When no 2x2 block fits, a single free cell becomes the stadium.
		if (!free.isEmpty())
			a.landmarks.put(free.removeFirst(), STADIUM_PLOT);
	}

	// plot contents

	static int square(double v) {
		// Maps a world coordinate to the nearest slot index, with slot centres at multiples of
		// SPAN. For example, v = 169 gives 0 and v = 170 gives 1.
		return Math.floorDiv((int) Math.floor(v) + SPAN / 2, SPAN);
	}

	/** Everything a cell needs, computed lazily: owning area, its north and west road edges and its plot kind. */
	public static final class Cell {
		public final Area area;
		boolean north, west;
		int kind = -1;
		Cell(Area area) {
			this.area = area;
		}
	}

	public static Cell cell(long seed, int i, int j) {
		seedCheck(seed);
		long k = key(i, j);
		Cell c = CELLS.get(k);
		if (c != null)
			return c;
		// computeZ on the river row calls zRoad, which re-enters cell() for the rows above and
		// below. So this also avoids computeIfAbsent. Those rows are never the river row, so the
		// recursion stops after one level.
		c = new Cell(findArea(seed, i, j));
		c.north = computeX(seed, j, i);
		c.west = computeZ(seed, i, j);
		c.kind = computeKind(seed, i, j, c);
		Cell prev = CELLS.putIfAbsent(k, c);
		return prev != null ? prev : c;
	}

	/** The area whose disk owns a cell, or null for countryside. */
	private static Area findArea(long seed, int i, int j) {
		// Uses the block's centre, and tries the 3x3 slots around it because jitter and shift can
		// move a disk off its nominal slot.
		int I0 = square(i * CELL + CELL * 0.5), J0 = square(j * CELL + CELL * 0.5);
		for (int dI = -1; dI <= 1; dI++)
			for (int dJ = -1; dJ <= 1; dJ++) {
				Area a = area(seed, I0 + dI, J0 + dJ);
				if (a.has(i, j))
					return a;
			}
		return null;
	}

	public static Area areaOf(long seed, int i, int j) {
		return cell(seed, i, j).area;
	}

	public static boolean urban(long seed, int i, int j) {
		return cell(seed, i, j).area != null;
	}

	public static int theme(long seed, int i, int j) {
		Area a = cell(seed, i, j).area;
		return a == null ? COUNTRY : a.theme;
	}

	/** Road on the north edge of cell (i, k). */
	public static boolean xRoad(long seed, int k, int i) {
		return cell(seed, i, k).north;
	}

	/** Road on the west edge of cell (k, j). */
	public static boolean zRoad(long seed, int k, int j) {
		return cell(seed, k, j).west;
	}

	/** Whether an edge runs through the inside of the area's 2x2 stadium. */
	private static boolean stadiumInside(Area a, int i, int j, boolean alongX) {
		// Integer.MIN_VALUE marks an area that has no stadium.
		if (a == null || a.stadiumI == Integer.MIN_VALUE)
			return false;
		int i0 = a.stadiumI, j0 = a.stadiumJ;
		// Along x, the inner edge is the north edge of row j0 + 1. Across, it is the west edge of
		// column i0 + 1.
		return alongX ? (j == j0 + 1 && (i == i0 || i == i0 + 1))
				: ((i == i0 + 1) && (j == j0 || j == j0 + 1));
	}

	private static boolean computeX(long seed, int k, int i) {
		Area above = findArea(seed, i, k - 1);
		Area below = findArea(seed, i, k);
		if (stadiumInside(below, i, k, true))
			return false;
		// Inside or bordering a town every edge is a road; in the countryside only the long roads
		// run.
		if (above == null && below == null)
			return longRoad(seed, true, k, i);
		return true;
	}

	private static boolean computeZ(long seed, int k, int j) {
		if (j == RIVER_ROW) {
			// the river row only continues roads from the rows above and below
			if (!longRoad(seed, false, k, j) && !zLine(k))
				return Math.floorMod(k, 2) == 0 && zRoad(seed, k, j - 1) && zRoad(seed, k, j + 1);
			return (zRoad(seed, k, j - 1) && zRoad(seed, k, j + 1)) || longRoad(seed, false, k, j);
		}
		Area left = findArea(seed, k - 1, j);
		Area right = findArea(seed, k, j);
		if (stadiumInside(right, k, j, false))
			return false;
		if (left == null && right == null)
			return longRoad(seed, false, k, j);
		return true;
	}

	/**
	 * Whether one of the roads linking the nearby areas covers this edge.
	 */
	static boolean longRoad(long seed, boolean alongX, int line, int s) {
		int I0 = square(alongX ? s * CELL + CELL * 0.5 : line * CELL), J0 = square(alongX ? line * CELL : s * CELL + CELL * 0.5);
		int want = alongX ? 1 : 0;
		// The range reaches two slots back but only one forward. A road belongs to the western or
		// northern area of its pair, so its owner can sit one slot further back.
		for (int I = I0 - 2; I <= I0 + 1; I++)
			for (int J = J0 - 2; J <= J0 + 1; J++)
				for (int[] r : area(seed, I, J).roads)
					if (r[0] == want && r[1] == line && s >= r[2] && s < r[3])
						return true;
		return false;
	}

	public static int plotKind(long seed, int i, int j) {
		return cell(seed, i, j).kind;
	}

	private static int computeKind(long seed, int i, int j, Cell c) {
		Area a = c.area;
		int r = hash(seed, i, j, 37127) % 100;
		if (a == null) {
			if (j == RIVER_ROW)
				return RIVERPARK;
			// Halving the coordinates with floorDiv makes each 2x2 patch share one roll, negative
			// coordinates included.
			int f = hash(seed, Math.floorDiv(i, 2), Math.floorDiv(j, 2), 61921) % 100; // countryside comes in 2x2 patches
			return f < 42 ? FIELD : f < 74 ? FARM : WOODS;
		}
		// A ramp needs a road on its west edge; otherwise the cell falls through to its landmark
		// or theme.
		if (rampCoin(seed, i, j) && c.west)
			return RAMP;
		Integer lm = a.landmarks.get(key(i, j));
		if (lm != null)
			return lm;
		if (j == RIVER_ROW)
			return RIVERPARK;
		double rel = a.rel(i, j);
		boolean core = rel < 0.55;
		return switch (a.theme) {
		case DOWNTOWN -> core
				? (r < 82 ? SKYSCRAPER : r < 88 ? TOWER : r < 94 ? OFFICES : PLAZA)
				: (r < 52 ? SKYSCRAPER : r < 64 ? OFFICES : r < 72 ? HOTEL : r < 80 ? DEPT : r < 86 ? TOWER : r < 90 ? SHOPROW : r < 95 ? PLAZA : PARK);
		case SHOPPING -> r < 28 ? SHOPROW : r < 42 ? DEPT : r < 50 ? MALL : r < 62 ? OFFICES
				: r < 68 ? HOTEL : r < 76 ? PLAZA : r < 84 ? PARKING : r < 92 ? SKYSCRAPER : PARK;
		case RESIDENTIAL -> r < 34 ? APARTMENTS : r < 70 ? HOUSES : r < 78 ? SHOPROW
				: r < 88 ? PARK : r < 93 ? SHRINE : PARKING;
		case PORT -> r < 30 ? YARD : r < 62 ? FACTORY : r < 72 ? OFFICES
				: r < 82 ? PARKING : r < 90 ? SHOPROW : SITE;
		case STADIUM -> r < 22 ? PARKING : r < 42 ? SHOPROW : r < 54 ? OFFICES
				: r < 64 ? HOTEL : r < 74 ? PLAZA : r < 84 ? PARK : r < 92 ? DEPT : APARTMENTS;
		default -> r < 40 ? HOUSES : r < 62 ? SHOPROW : r < 72 ? PARK
				: r < 80 ? SHRINE : r < 88 ? PLAZA : APARTMENTS;
		};
	}

	// hashes: deterministic for the same (seed, a, b, salt)

	public static int hash(long seed, int a, int b, int salt) {
		long v = seed ^ (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL) ^ (salt * 1609587929392839161L);
		v ^= v >>> 33;
		v *= 0xFF51AFD7ED558CCDL;
		v ^= v >>> 33;
		// The top bit is masked off, so the result is never negative and hash % n always lies in
		// 0..n-1.
		return (int) (v >>> 33) & 0x7FFFFFFF;
	}

	/** Prints an ASCII map of the areas around the origin, followed by a summary of each area. */
	public static void main(String[] args) {
		long seed = args.length > 0 ? Long.parseLong(args[0]) : 12345;
		int n = args.length > 1 ? Integer.parseInt(args[1]) : 10;
		String letters = "DSRPTO"; // downtown shopping residential port stadium oldtown
		StringBuilder sb = new StringBuilder();
		for (int j = -n; j < n; j++) {
			StringBuilder top = new StringBuilder();
			StringBuilder mid = new StringBuilder();
			for (int i = -n; i < n; i++) {
				top.append((xRoad(seed, j, i) || xRoad(seed, j, i - 1)
						|| zRoad(seed, i, j - 1) || zRoad(seed, i, j)) ? '+' : ' ');
				top.append(xRoad(seed, j, i) ? (xLine(j) ? "==" : "--") : (xLine(j) ? "::" : "  "));
				mid.append(zRoad(seed, i, j) ? (zLine(i) ? '#' : '|') : (zLine(i) ? ':' : ' '));
				Area a = areaOf(seed, i, j);
				int k = plotKind(seed, i, j);
				char ch;
				if (a == null) {
					ch = j == RIVER_ROW ? '~' : i == CANAL_COL ? '!' : k == FARM ? ',' : k == WOODS ? '^' : '.';
				} else {
					ch = letters.charAt(a.theme);
				}
				// landmarks in capitals, other kinds as their first letter
				String kk = KIND_NAMES[k].substring(0, 1);
				if (a != null && a.landmarks.containsKey(key(i, j)))
					kk = KIND_NAMES[k].substring(0, 1).toUpperCase();
				if (i == 0 && j == 0)
					kk = "@";
				// Countryside prints its symbol twice, except on the river row.
				mid.append(ch).append(a == null ? (j == RIVER_ROW ? '~' : ch) : kk.charAt(0));
			}
			sb.append(top).append('\n').append(mid).append('\n');
		}
		System.out.print(sb);
		// per-area summary
		for (int I = -2; I <= 2; I++) {
			for (int J = -2; J <= 2; J++) {
				Area a = area(seed, I, J);
				System.out.printf("area %2d,%2d %-18s at %5.0f,%5.0f R %3.0f r %3.0f cells %2d landmarks %s stadium %s%n",
						I, J, a.themeName(), a.x, a.z, a.R, a.r(), a.cells.size(),
						a.landmarks.values().stream().map(v -> KIND_NAMES[v]).toList(),
						a.stadiumI == Integer.MIN_VALUE ? "-" : (a.stadiumI + "," + a.stadiumJ));
			}
		}
		// count cells of different areas that touch (8-neighbourhood)
		int bad = 0;
		// This counts pairs of blocks from different areas that touch, including diagonally. Each
		// pair is counted once from each side.
		for (int I = -2; I <= 2; I++)
			for (int J = -2; J <= 2; J++)
				for (int I2 = -2; I2 <= 2; I2++)
					for (int J2 = -2; J2 <= 2; J2++) {
						if (I == I2 && J == J2)
							continue;
						for (long c : area(seed, I, J).cells)
							for (long d : area(seed, I2, J2).cells)
								if (Math.max(Math.abs((int) (c >> 32) - (int) (d >> 32)),
										Math.abs((int) c - (int) d)) <= 1)
									bad++;
					}
		System.out.println("touching cells between areas: " + bad);
	}
}
