package com.melberel.jjk.client.fx.voxel;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.FxBudget;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.TechVis;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Voxel renderings of technique effects, rebuilt from cubes every frame:
 * <ul>
 * <li>construction (liquid metal, spike bloom, true sphere, insect armour): style category METAL</li>
 * <li>steam sorcery: style category SMOKE</li>
 * <li>cursed cockroaches: style category SWARMS</li>
 * <li>everything else: style category TECHNIQUES</li>
 * </ul>
 *
 * <p>A piece is left to the anime style when its category is switched on there.
 */
public final class VoxTech {

	private VoxTech() {
	}

	public static boolean on() {
		return Vox.on();
	}

	/** Which style category gates a technique pattern. */
	static AnimeStyle.Category category(int pattern) {
		return switch (pattern) {
			case 316, 317, 318, 361 -> AnimeStyle.Category.METAL;
			case 367 -> AnimeStyle.Category.SMOKE;
			case 368, 369 -> AnimeStyle.Category.SWARMS;
			default -> AnimeStyle.Category.TECHNIQUES;
		};
	}

	/** Patterns this file animates at all. */
	private static boolean ours(int pattern) {
		return TechVis.is(pattern)
			|| pattern == 316
			|| pattern == 317
			|| pattern == 318
			|| pattern == 319
			|| pattern == 320
			|| pattern == 321;
	}

	// ─── receive ──────────────────────────────────────────

	private static final class P {

		int kind;
		int id;
		Vec3 origin;
		Vec3 target;
		float size;
		int life;
		float speed; // roaches and steam: mode; bands: 1 = released
		int c1;
		int c2;
		long start;
		long seed;
		long lastTick; // for once-per-tick emitters
		/** Bitmask for one-shot events. */
		int fired;
	}

	private static final List<P> PIECES = new ArrayList<>();
	/** Entity id → game tick a held roach swarm began. */
	private static final Map<Integer, Long> HELD = new HashMap<>();
	/** Entity id → last game tick its per-entity emitters ran. */
	private static final Map<Integer, Long> EMIT = new HashMap<>();
	private static long seq;

	public static boolean take(FxPayload p) {
		// Returning false leaves the payload to the caller; it is declined when voxels are off,
		// the pattern isn't animated here, or the anime style owns its category.
		if (!on() || !ours(p.pattern()) || AnimeStyle.on(category(p.pattern()))) {
			return false;
		}
		var mc = Minecraft.getInstance();
		// With no level the payload is still claimed (true), so it is dropped rather than passed
		// on to another renderer.
		if (mc.level == null) {
			return true;
		}
		// Without FxOptions the colours default to white and the life to 20 ticks.
		var o = p.particle() instanceof FxOptions fo ? fo : null;
		int c1 = o == null ? 0xFFFFFF : o.color();
		int c2 = o == null ? 0xFFFFFF : o.color2();
		var q = new P();
		q.kind = p.pattern();
		q.origin = p.a();
		q.target = p.b();
		q.size = p.size();
		// The payload's count field carries an entity id here; 0 means no entity and no
		// replacement of earlier pieces.
		q.id = p.count();
		q.speed = p.speed();
		q.life = o == null ? 20 : o.life();
		q.c1 = c1;
		q.c2 = c2;
		q.start = mc.level.getGameTime();
		// Seed mixes a running counter with the pattern so two pieces spawned in the same tick
		// still differ; hash() turns it into per-piece randomness that stays stable across frames.
		q.seed = (++seq) * 7919L + p.pattern();
		// One tick before start, so the first frame counts as a new game tick and once-per-tick
		// emitters fire at once.
		q.lastTick = q.start - 1;
		// One-shot techniques spawn their particles now and are not kept.
		switch (q.kind) {
			case 362 -> {
				rawBurst(q);
				return true;
			}
			case 365 -> {
				// For claws the payload's b is the look direction and speed is the tilt in
				// degrees.
				rawClaw(q.origin, q.target, q.size, q.speed);
				return true;
			}
			case 367 -> {
				steam(q);
				return true;
			}
		}
		// A new piece replaces a live one of the same kind and id.
		if (q.id != 0) {
			PIECES.removeIf(x -> x.kind == q.kind && x.id == q.id);
		}
		// Cap: above 96 live pieces the oldest is dropped before the new one is added, so the list
		// holds at most 98.
		if (PIECES.size() > 96) {
			PIECES.removeFirst();
		}
		PIECES.add(q);
		// A devour swarm (mode 1) records when holding began; putIfAbsent keeps the first time, so
		// a refreshed piece with the same id does not restart the coverage ramp.
		if (q.kind == 368 && q.speed == 1f) {
			HELD.putIfAbsent(q.id, q.start);
		}
		return true;
	}

	/** Live pieces of a kind. */
	public static int active(int kind) {
		int n = 0;
		for (var p : PIECES) {
			if (p.kind == kind) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Drops every live piece and all per-entity state, including trail paths.
	 */
	static void clear() {
		PIECES.clear();
		HELD.clear();
		EMIT.clear();
		TRAILS.clear();
	}

	// ─── render ───────────────────────────────────────────

	private static float time;
	private static float pt;
	private static long gameTime;
	private static Vec3 cam = Vec3.ZERO;

	/** Roaches drawn this frame. */
	public static int roachesDrawn;
	/** Sphere cells drawn this frame. */
	public static int sphereCells;
	/** Where the true sphere was last drawn. */
	public static Vec3 sphereDrawnAt = null;

	/**
	 * Runs once per render frame: draws and ages every piece, then draws per-entity toggled and
	 * charging effects within 80 blocks.
	 */
	static void frame(Minecraft mc, ClientLevel level) {
		// Per-frame counters, reset so they report this frame only.
		roachesDrawn = 0;
		sphereCells = 0;
		pt = Vox.pt;
		time = Vox.time;
		gameTime = level.getGameTime();
		cam = Vox.camera();

		for (Iterator<P> it = PIECES.iterator(); it.hasNext();) {
			var p = it.next();
			// Age in ticks including partial tick; with start 100, game time 104 and pt 0.5 the
			// age is 4.5.
			float age = gameTime - p.start + pt;
			// Expires one tick after its life; a start more than 40 ticks in the future (e.g.
			// after the world clock jumps back) is dropped as stale.
			if (age > p.life + 1 || age < -40) {
				it.remove();
				continue;
			}
			// Normalised progress 0..1; max(1, life) guards a zero life from dividing by zero.
			float t = Mth.clamp(age / Math.max(1, p.life), 0f, 1f);
			// True on the first frame of each new game tick for this piece, so emitters spawn once
			// per tick regardless of frame rate.
			boolean tick = gameTime > p.lastTick;
			p.lastTick = gameTime;
			switch (p.kind) {
				case 316 -> liquidMetal(mc, p, age, tick);
				case 317 -> spikeBloom(p, age, t);
				case 318 -> trueSphere(mc, p, age);
				case 319 -> photoFrame(p, age, t);
				case 320 -> shikiTrail(mc, p);
				case 321 -> slingshot(mc, p, t);
				case 361 -> armourGrow(mc, p, age);
				case 363 -> rawOrb(mc, p, age, tick);
				case 364 -> rawSpear(mc, p, tick);
				case 366 -> rawWall(p, age, t);
				case 368 -> roaches(mc, p, age, t);
				case 369 -> sacBug(mc, p);
				case 370 -> rawBand(mc, p, age);
				case 371 -> rawBandShot(mc, p, tick);
				case 372 -> rawHold(mc, p);
				default -> {
				}
			}
		}
		// Drop held marks whose swarm pieces are gone.
		HELD.keySet().removeIf(id -> PIECES.stream().noneMatch(q -> q.kind == 368 && q.id == id));

		boolean metal = !AnimeStyle.on(AnimeStyle.Category.METAL);
		boolean steam = !AnimeStyle.on(AnimeStyle.Category.SMOKE);
		boolean swarm = !AnimeStyle.on(AnimeStyle.Category.SWARMS);
		// When the anime style owns all three categories, the per-entity pass is skipped entirely.
		if (!metal && !steam && !swarm) {
			return;
		}
		var camE = mc.getCameraEntity();
		boolean fp = mc.options.getCameraType().isFirstPerson();
		for (var e : level.entitiesForRendering()) {
			// Only living, visible entities within 80 blocks of the camera (compared squared).
			if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible() || le.distanceToSqr(cam) > 80 * 80) {
				continue;
			}
			SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
			if (d == null) {
				continue;
			}
			// True for the viewing player in first person; used to hide effects that would sit in
			// front of the camera.
			boolean own = le == camE && fp;
			// Called for each entity before any use so the tick slot is claimed once per game tick
			// even if no emitter uses it.
			boolean tick = emitTick(le.getId());
			if (metal) {
				// Toggled insect armour.
				if (d.toggled("construction/insect_armour") && !own) {
					wings(le);
				}
			}
			if (steam && d.toggled("steam_sorcery/boiler") && !own) {
				boiler(le, 1f, tick);
			}
			if (swarm && d.toggled("cursed_cockroaches/roach_twister")) {
				twister(mc, le, own);
			}
			// Charge previews from the synced sorcerer data.
			String ch = d.charging();
			if (!ch.isEmpty()) {
				switch (ch) {
					case "construction/true_sphere" -> {
						if (metal) {
							sphereCharge(le, d.chargeProgress());
						}
					}
					case "construction/spike_bloom" -> {
						if (metal) {
							spikeCharge(mc, le, d.chargeProgress());
						}
					}
					case "steam_sorcery/pressure_release" -> {
						if (steam && !own) {
							pressureCharge(le, d.chargeProgress(), tick);
						}
					}
					default -> {
					}
				}
			}
		}
		// Forgets entities not seen for over 40 ticks so the map doesn't grow with every entity
		// ever passed.
		EMIT.keySet().removeIf(id -> gameTime - EMIT.get(id) > 40);
	}

	/** At most one emission burst per entity per game tick. */
	private static boolean emitTick(int id) {
		Long last = EMIT.get(id);
		if (last != null && last >= gameTime) {
			return false;
		}
		EMIT.put(id, gameTime);
		return true;
	}

	// ─── shared helpers ───────────────────────────────────

	/** Stable hash →[0,1). */
	static double hash(long seed, int i) {
		// Integer mixing of seed and index; the same pair always gives the same value, so
		// per-piece layouts don't flicker between frames.
		long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
		h ^= h >>> 31;
		h *= 0x94D049BB133111EBL;
		h ^= h >>> 29;
		// The top 53 bits scaled by 2^-53 give a double in [0, 1).
		return (h >>> 11) * 0x1.0p-53;
	}

	/**
	 * Smoothstep on t clamped to 0..1: 0 → 0, 0.5 → 0.5, 1 → 1 with flat ends.
	 */
	static float ease(double t) {
		float f = (float) Mth.clamp(t, 0, 1);
		return f * f * (3 - 2 * f);
	}

	/** Overshoot > 1 that settles at 1 — "spring into place". */
	static double springOut(double t) {
		// Back-ease-out with overshoot 2.2: 0 at t=0, peaks above 1 around t≈0.7, exactly 1 at
		// t=1.
		t = Mth.clamp(t, 0, 1);
		double s = 2.2;
		double u = t - 1;
		return 1 + u * u * ((s + 1) * u + s);
	}

	/**
	 * Fractional part, always in [0, 1) even for negative v.
	 */
	static double frac(double v) {
		return v - Math.floor(v);
	}

	/** A unit vector perpendicular to dir (stable by up). */
	static Vec3 side(Vec3 n) {
		// Crosses with X instead of UP when n is nearly vertical, since crossing two near-parallel
		// vectors would give a near-zero, unstable result.
		return n.cross(Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : UP).normalize();
	}

	private static final Vec3 UP = new Vec3(0, 1, 0);

	/** Quadratic bezier. */
	static Vec3 bez(Vec3 a, Vec3 c, Vec3 b, double u) {
		double v = 1 - u;
		return a.scale(v * v).add(c.scale(2 * u * v)).add(b.scale(u * u));
	}

	static int mix(int a, int b, double t) {
		return VoxShapes.mix(a, b, (float) Mth.clamp(t, 0, 1));
	}

	static final int INK = 0x23212A;

	/**
	 * Draw chained rod links through ordered points with per-point radius —
	 * tendrils, spears, needles, segmented chains.
	 */
	static void chain(Vec3[] pts, double[] hs, int[] col, int tile, boolean ink, int light, float flat, float a) {
		// hs and col must be at least as long as pts; each consecutive pair becomes one rod.
		for (int i = 0; i < pts.length - 1; i++) {
			Vec3 p = pts[i], q = pts[i + 1];
			// Coincident points are skipped so no zero-length rod is drawn.
			if (p.distanceToSqr(q) < 1.0e-8) {
				continue;
			}
			// Rod width is the mean radius of its two ends, never below 0.008.
			float w = (float) Math.max(0.008, (hs[i] + hs[i + 1]) * 0.5);
			Vox.rod(p, q, w, col[i], a, ink, tile, light, flat);
			// Joint cubes where segments meet.
			if (i > 0 && hs[i] > 0.02) {
				Vox.cube(p.x, p.y, p.z, (float) hs[i] * 0.92f, col[i], a, ink, tile, light, flat);
			}
		}
	}

	static interface CellShade {

		int at(double nx, double ny, double nz);
	}

	/**
	 * Cube-approximated sphere shell: grid cells within about one and a half
	 * cells of the radius, shaded from their direction out of the centre.
	 */
	static void ball(Vec3 c, double r, double cell, CellShade shade, int tile, boolean ink, int light, float flat) {
		// Grid half-extent in cells; e.g. r = 1, cell = 0.3 gives n = 4, a 9×9×9 scan.
		int n = (int) Math.ceil(r / cell);
		double h = cell * 0.5;
		for (int i = -n; i <= n; i++) {
			for (int j = -n; j <= n; j++) {
				for (int k = -n; k <= n; k++) {
					double x = i * cell, y = j * cell, z = k * cell;
					double d = Math.sqrt(x * x + y * y + z * z);
					// Keeps only a shell about 1.5 cells thick just inside r.
					if (d > r || d < r - cell * 1.5) {
						continue;
					}
					// Skip cells on the far side of the shell from the camera.
					if (d > 1e-6) {
						double dx = cam.x - c.x - x, dy = cam.y - c.y - y, dz = cam.z - c.z - z;
						// Dot of the cell offset with the cell-to-camera vector; strongly negative
						// means the cell faces away from the camera, so it is culled.
						if (x * dx + y * dy + z * dz < -d * cell) {
							continue; // hidden behind the near side
						}
					}
					sphereCells++;
					// The centre cell (d ≈ 0) is shaded with a zero normal.
					double inv = d < 1e-6 ? 0 : 1 / d;
					Vox.cube(c.x + x, c.y + y, c.z + z, (float) h, shade.at(x * inv, y * inv, z * inv), 1f, ink, tile, light, flat);
				}
			}
		}
	}

	/** Three-tone chrome shade from a surface direction. */
	static int chrome(double nx, double ny, double nz, long seed) {
		// Light from a fixed up-and-side direction mapped to 0..1, then cut into three tones.
		double l = 0.5 + 0.5 * (ny * 0.8 + nx * 0.35 + nz * 0.45);
		return l > 0.8 ? M_LIGHT : l > 0.45 ? M_MID : M_DARK;
	}

	// ─── liquid metal ─────────────────────────────────────

	static final int M_LIGHT = 0xE6ECF2;
	static final int M_MID = 0xB8C2CC;
	static final int M_DARK = 0x75808C;
	static final int M_BLACK = 0x15171C;

	/**
	 * A tendril of liquid metal that springs out from the hand to the target,
	 * holds, then draws back. In first person it starts in front of the face.
	 */
	private static void liquidMetal(Minecraft mc, P p, float age, boolean tick) {
		Vec3 from = p.origin;
		// With an owner entity the strand starts at its interpolated hand rather than the payload
		// origin.
		var e = p.id != 0 ? mc.level.getEntity(p.id) : null;
		if (e instanceof LivingEntity le) {
			// Aim.hand works from the tick position; adding the render offset (interpolated minus
			// tick position) keeps the strand attached between ticks.
			from = Aim.hand(le, true).add(le.getPosition(pt).subtract(le.position()));
		}
		Vec3 to = p.target;
		Vec3 d = to.subtract(from);
		double len = d.length();
		// Too short a strand to orient; also avoids dividing by zero below.
		if (len < 0.1) {
			return;
		}
		Vec3 dir = d.scale(1 / len);
		Vec3 sd = side(dir);
		Vec3 up = sd.cross(dir).normalize();
		boolean fp = e != null && e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		if (fp) {
			// First person: start from a point in front of the face.
			from = from.add(dir.scale(Math.min(1.4, len * 0.3))).add(0, -0.25, 0);
			d = to.subtract(from);
			len = d.length();
			if (len < 0.1) {
				return;
			}
		}
		// Parity of the seed picks which side the curve bows to.
		double flip = (p.seed % 2 == 0) ? 1 : -1;
		Vec3 ctrl = from.add(d.scale(0.4)).add(up.scale(len * 0.32)).add(sd.scale(len * 0.22 * flip));

		// Life below 10 is treated as 10 so the retract phase (L - 7) never divides by zero or a
		// negative.
		double L = Math.max(10, p.life);
		// Extend → strike → retract/vanish.
		double reach = age < 4 ? springOut(age / 4.0)
			: age < 7 ? 1.0
			: 1f - ease((age - 7f) / (L - 7));
		if (reach <= 0.02) {
			return;
		}
		int light = Vox.light(from.lerp(to, 0.5));
		int n = 16;
		Vec3[] pts = new Vec3[n];
		double[] hs = new double[n];
		int[] col = new int[n];
		double w0 = Math.max(0.1, p.size * 0.6) * (fp ? 0.55 : 1);
		// Waviness dies out over the first 12 ticks.
		double calm = Math.max(0, 1 - age / 12.0);
		for (int i = 0; i < n; i++) {
			double u = reach * i / (n - 1);
			double f = (double) i / (n - 1);
			double wave = Math.sin(u * 11 - age * 1.6) * 0.22 * calm * Math.sin(Math.PI * Math.min(1, u * 1.1));
			pts[i] = bez(from, ctrl, to, u).add(up.scale(wave)).add(sd.scale(wave * 0.4 * flip));
			hs[i] = w0 * (1 - 0.55 * f) * (1 + 0.18 * Math.sin(f * 14 - age * 1.3)); // tapering, bead-like swell
			// Colour bands move along the strand with age; floorMod keeps the index 0..2 for
			// negative values.
			int band = Math.floorMod((int) Math.floor(i - age * 0.6), 3);
			col[i] = band == 0 ? M_LIGHT : band == 1 ? M_MID : 0xCBD4DD;
		}
		chain(pts, hs, col, 6, true, light, 0.15f, 1f);

		// The needle head.
		Vec3 tip = pts[n - 1];
		double r = hs[n - 1] * 1.6;
		for (int k = 0; k < 4; k++) {
			double a = k * Math.PI / 2 + age * 0.2;
			Vec3 q = tip.add(sd.scale(Math.cos(a) * r * 0.5)).add(up.scale(Math.sin(a) * r * 0.5));
			Vox.cube(q.x, q.y, q.z, (float) (r * 0.65), k % 2 == 0 ? M_LIGHT : M_MID, 1f, true, 6, light, 0.15f);
		}
		// Particles below spawn only on the first frame of a game tick.
		if (!tick) {
			return;
		}
		// Slivers flicking off the strand, once per early tick.
		int ti = (int) age;
		// Bits 2..8 of fired mark which early ticks have already shed a sliver, so each fires
		// once.
		if (ti >= 2 && ti <= 8 && (p.fired & (1 << ti)) == 0) {
			p.fired |= 1 << ti;
			Vec3 o = bez(from, ctrl, to, (0.35 + 0.6 * hash(p.seed, ti)) * Math.max(0.4, reach));
			Vox.at(o)
				.vel(up.scale(0.1 + 0.1 * hash(p.seed, ti + 20)).add(sd.scale((hash(p.seed, ti + 40) - 0.5) * 0.3)).add(dir.scale(0.06)))
				.size(0.045f, 0.03f)
				.col(M_LIGHT, M_MID, M_DARK)
				.tile(6)
				.grav(0.7f)
				.drag(0.98f)
				.life(22)
				.alpha(1f, 0.8f)
				.collide()
				.lit()
				.ink()
				.tumble(0.3f)
				.spawn();
		}
		// Impact sliver splash at the target, once the strand is fully out.
		if (age > 3 && (p.fired & (1 << 20)) == 0 && reach > 0.9) {
			p.fired |= 1 << 20;
			for (int k = 0; k < 9; k++) {
				double a = Math.PI * 2 * k / 9 + hash(p.seed, k + 80);
				Vec3 out = sd.scale(Math.cos(a)).add(up.scale(Math.sin(a) * 0.7 + 0.4));
				Vox.at(to)
					.vel(out.scale(0.12 + 0.08 * hash(p.seed, k + 90)))
					.size(0.05f, 0.025f)
					.col(M_LIGHT, M_MID, M_DARK)
					.tile(6)
					.grav(0.8f)
					.drag(0.97f)
					.life(18)
					.collide()
					.lit()
					.ink()
					.tumble(0.4f)
					.spawn();
			}
		}
	}

	/**
	 * A rippling metal pool: a grid of flat boxes inside a wobbling round edge.
	 * Used by the spike bloom and its charge preview.
	 */
	private static void puddle(Vec3 c, double R, double age, long seed, int light) {
		// Pools under 0.1 blocks are not drawn.
		if (R < 0.1) {
			return;
		}
		// Cells at least 0.22 wide so a large pool stays near a 15×15 grid.
		double cell = Math.max(0.22, R / 7.0);
		int n = (int) Math.ceil(R / cell);
		double p1 = hash(seed, 1) * 6, p2 = hash(seed, 2) * 6;
		double y = c.y + 0.03;
		for (int i = -n; i <= n; i++) {
			for (int k = -n; k <= n; k++) {
				double x = i * cell, z = k * cell;
				double rr = Math.sqrt(x * x + z * z);
				double a = Math.atan2(z, x);
				double edge =
					R * (0.9 + 0.07 * Math.sin(3 * a + p1) + 0.04 * Math.sin(7 * a + p2 + age * 0.15));
				if (rr > edge) {
					continue;
				}
				// Moving ripple bands; the rim stays dark.
				double ripple = Math.sin(rr * 5.5 - age * 0.55);
				boolean rim = rr > edge - cell;
				int col = rim ? M_DARK : ripple > 0.55 ? M_LIGHT : ripple > -0.3 ? M_MID : 0x9AA5B0;
				double hh = rim ? 0.025 : 0.035 + 0.012 * ripple;
				Vox.box(c.x + x, y + hh, c.z + z,
					new Vec3(cell * 0.5, 0, 0), new Vec3(0, hh, 0), new Vec3(0, 0, cell * 0.5),
					col, 1f, false, 6, light, 0.1f);
			}
		}
	}

	/** A tapering spike along a curve from its base through bend to the tip. */
	private static void spike(Vec3 base, Vec3 bend, Vec3 tip, double r, int light) {
		int n = 5;
		Vec3[] pts = new Vec3[n];
		double[] hs = new double[n];
		int[] col = new int[n];
		for (int i = 0; i < n; i++) {
			double u = (double) i / (n - 1);
			pts[i] = bez(base, bend, tip, u);
			// Radius shrinks to 8% at the tip, with a 0.012 floor so the point still draws.
			hs[i] = Math.max(0.012, r * Math.pow(1 - 0.92 * u, 1.3)); // thick root, sharp point
			col[i] = u > 0.7 ? M_LIGHT : i % 2 == 0 ? M_MID : 0xCAD2DB;
		}
		chain(pts, hs, col, 6, true, light, 0.15f, 1f);
	}

	/**
	 * Spike bloom: a metal pool spreads on the ground, then spikes spring up in a
	 * wave outward from the centre, leaning away from it, and melt back at the end.
	 */
	private static void spikeBloom(P p, float age, float t) {
		Vec3 c = p.origin.add(0, 0.02, 0);
		double R = p.size;

		// Pool grows in; it melts back down at the very end.
		double poolK = ease(age / 5.0) * (t > 0.86f ? 1f - (t - 0.86f) / 0.14f : 1f);
		if (poolK <= 0) {
			return;
		}
		int light = Vox.light(c.add(0, 0.5, 0));

		puddle(c, R * 1.05 * poolK, age, p.seed, light);

		// Ring and debris once, as the spikes break out.
		if (age >= 6 && (p.fired & 1) == 0) {
			p.fired |= 1;
			VoxShapes.ring(c.add(0, 0.15, 0), UP, (float) R * 0.4f, (float) R * 1.15f,
				M_LIGHT, M_DARK, 12, false, false, false, true);
			VoxShapes.debris(c.add(0, 0.2, 0), UP, M_MID, 6, 12, 0.35f, 0.045f, true);
		}

		// Spike count scales with radius and the particle cap.
		int count = (int) ((10 + R * 7) * Math.max(0.6, Vox.cap() / 5000f));
		// Spikes shrink away between 70% and 88% of life.
		double melt = t > 0.7f ? 1f - ease((t - 0.7f) / 0.18) : 1;
		for (int i = 0; i < count; i++) {
			double ang = hash(p.seed, i) * Math.PI * 2;
			// Square root of a uniform value spreads bases evenly over the disc area.
			double rr = Math.sqrt(hash(p.seed, i + 100)) * R * 0.92;
			// Rising starts at tick 5 at the centre and about four ticks later at the rim.
			double g = age - 5f - rr / R * 4.0; // near the centre rises first
			if (g <= 0) {
				continue;
			}
			double rise = springOut(g / 3.0) * melt;
			if (rise <= 0.02) {
				continue;
			}
			Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
			Vec3 base = c.add(out.scale(rr));
			// Taller near the centre.
			double h = (1.3 + hash(p.seed, i + 200) * 2.1) * (1.2 - rr / R * 0.5) * rise;
			double br = 0.11 + hash(p.seed, i + 300) * 0.10;
			Vec3 lean = out.scale(0.10 + rr / R * 0.42).add(side(out).scale((hash(p.seed, i + 400) - 0.5) * 0.25));
			Vec3 tip = base.add(lean.scale(h)).add(0, h, 0);
			Vec3 bend = base.add(0, h * 0.55, 0).add(lean.scale(h * 0.2));
			// Thick at the ground tapering to the point.
			double r = br * (0.4 + 0.6 * Math.min(1, rise));
			spike(base, bend, tip, r, light);
		}
	}

	// ─── true sphere / armour ─────────────────────────────

	/**
	 * The true sphere: a dark shell around its entity, with specks drawn inward,
	 * a ring facing the camera and a shadow on the ground below.
	 */
	private static void trueSphere(Minecraft mc, P p, float age) {
		Entity e = mc.level.getEntity(p.id);
		if (e == null || !e.isAlive()) {
			return;
		}
		Vec3 c = e.getPosition(pt);
		// The shell springs to its full size over six ticks.
		double r = p.size * springOut(Math.min(1, age / 6.0));
		if (r < 0.05) {
			return;
		}
		int light = Vox.light(c);
		// Recorded every frame it draws so other code can read the latest position.
		sphereDrawnAt = c;
		double cell = Math.max(0.12, r / 3.6);
		ball(c, r, cell, (nx, ny, nz) -> {
			double l = ny * 0.75 + nx * 0.3 + nz * 0.4;
			return l > 0.86 ? 0xF4F7FA : l > 0.55 ? 0x4A525C : l > 0.1 ? 0x22262C : M_BLACK;
		}, 6, true, 0xF000F0, 0.2f);
		// Specks spiralling in towards the shell.
		for (int i = 0; i < 20; i++) {
			double ph = frac(time * 0.035 + hash(p.seed, i));
			double dist = r * (3.4 - 2.3 * ph);
			double th = hash(p.seed, i + 50) * Math.PI * 2 + ph * 5;
			double el = (hash(p.seed, i + 90) - 0.5) * 1.6;
			Vec3 q = c.add(Math.cos(th) * Math.cos(el) * dist, Math.sin(el) * dist,
				Math.sin(th) * Math.cos(el) * dist);
			Vox.cube(q.x, q.y, q.z, (float) (0.03 + 0.03 * (1 - ph)), i % 3 == 0 ? 0x6A5E52 : 0x3A322A, 1f, false,
				3, light, 0f);
		}
		// Ring facing the camera.
		Vec3 view = cam.subtract(c).normalize();
		Vec3 u = side(view);
		Vec3 w = view.cross(u);
		double rk = r * (1.3 + 0.06 * Math.sin(time * 0.45));
		for (int k = 0; k < 28; k++) {
			double a = Math.PI * 2 * k / 28 + time * 0.02;
			Vec3 q = c.add(u.scale(Math.cos(a) * rk)).add(w.scale(Math.sin(a) * rk));
			Vox.cube(q.x, q.y, q.z, (float) (cell * 0.22), 0x0C0D10, 0.75f, false, 9, 0xF000F0, 1f);
		}
		// Shadow rings on the ground, fainter the higher the sphere floats.
		BlockHitResult hit = mc.level.clip(new ClipContext(c, c.add(0, -10, 0), ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, CollisionContext.empty()));
		if (hit.getType() == HitResult.Type.BLOCK) {
			Vec3 g = hit.getLocation();
			// Ground shadow fades linearly with height: fully opaque on the ground, gone at 10
			// blocks up.
			double k = 1 - (c.y - g.y) / 10;
			double R = r * (0.8 + 0.6 * k);
			int gl = Vox.light(g.add(0, 0.5, 0));
			for (int i = 0; i < 16; i++) {
				double a = Math.PI * 2 * i / 16;
				for (int ring = 0; ring < 2; ring++) {
					double rr = R * (0.55 + 0.4 * ring);
					Vox.box(g.x + Math.cos(a) * rr, g.y + 0.02, g.z + Math.sin(a) * rr, new Vec3(0.14, 0, 0),
						new Vec3(0, 0.02, 0), new Vec3(0, 0, 0.14), 0x16161A,
						(float) (0.6 * k * (1 - 0.35 * ring)), false, 3, gl, 0f);
				}
			}
		}
	}

	/** True sphere charge: a metal strand from the hand feeding a growing, darkening ball overhead. */
	private static void sphereCharge(LivingEntity le, float prog) {
		// Render offset from the tick position to the partial-tick position.
		Vec3 off = le.getPosition(pt).subtract(le.position());
		Vec3 look = le.getViewVector(pt);
		Vec3 spot = le.getPosition(pt).add(0, le.getBbHeight() + 0.9, 0).add(look.scale(0.4));
		Vec3 hand = Aim.hand(le, true).add(off);
		int light = Vox.light(spot);
		// Ball radius grows from 0.12 to 0.72 as charge goes 0→1.
		double rc = 0.12 + 0.6 * prog;
		int n = 8;
		Vec3[] pts = new Vec3[n];
		double[] hs = new double[n];
		int[] col = new int[n];
		for (int i = 0; i < n; i++) {
			double u = (double) i / (n - 1);
			pts[i] = hand.lerp(spot, u)
				.add(Math.sin(u * 6 + time * 0.8) * 0.05, 0, Math.cos(u * 6 + time * 0.8) * 0.05);
			hs[i] = 0.035 + 0.015 * Math.sin(u * 9 - time * 1.1);
			col[i] = i % 2 == 0 ? M_LIGHT : M_MID;
		}
		chain(pts, hs, col, 6, true, light, 0.15f, 1f);
		// Metal bits spiralling into the ball.
		for (int k = 0; k < 7; k++) {
			double ph = frac(time * 0.05 + k / 7.0);
			double dist = rc + 1.0 * (1 - ph);
			double th = k * 0.9 + ph * 5;
			Vec3 q = spot.add(Math.cos(th) * dist, (0.5 - ph) * 0.6, Math.sin(th) * dist);
			Vox.cube(q.x, q.y, q.z, (float) (0.04 + 0.05 * (1 - ph)), M_LIGHT, 1f, true, 6, light, 0.15f);
		}
		double dark = prog;
		// Colour darkens from chrome toward black as charge rises.
		ball(spot, rc, Math.max(0.08, rc / 2.6),
			(nx, ny, nz) -> mix(chrome(nx, ny, nz, 0), ny > 0.6 ? 0x4A525C : M_BLACK, dark), 6, true, light, 0.15f);
	}

	/** Spike bloom charge: a growing pool where the caster aims, snapped to a target near the crosshair. */
	private static void spikeCharge(Minecraft mc, LivingEntity le, float prog) {
		Vec3 eye = le.getEyePosition(pt);
		Vec3 look = le.getViewVector(pt);
		BlockHitResult hit = mc.level.clip(new ClipContext(eye, eye.add(look.scale(20)), ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, le));
		Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : eye.add(look.scale(20));
		LivingEntity best = null;
		// Snap only to entities within about 10° of the look direction (cos 0.985) and 20 blocks.
		double bestDot = 0.985;
		for (LivingEntity o : mc.level.getEntitiesOfClass(LivingEntity.class, le.getBoundingBox().inflate(20),
			other -> other != le && other.isAlive())) {
			Vec3 to = o.getPosition(pt).add(0, o.getBbHeight() / 2f, 0).subtract(eye);
			double dd = to.normalize().dot(look);
			if (dd > bestDot && to.lengthSqr() < 400) {
				bestDot = dd;
				best = o;
			}
		}
		if (best != null) {
			at = best.getPosition(pt);
		}
		double R = (1.6 + 2.6 * prog) * 0.75;
		puddle(at.add(0, 0.02, 0), R * (0.3 + 0.7 * prog), time, le.getId() * 31L, Vox.light(at.add(0, 0.5, 0)));
	}

	/** Armour growing up the body in bands of plates, bottom first. */
	private static void armourGrow(Minecraft mc, P p, float age) {
		if (!(mc.level.getEntity(p.id) instanceof LivingEntity le)) {
			return;
		}
		Vec3 feet = le.getPosition(pt);
		double h = le.getBbHeight();
		double r = le.getBbWidth() * 0.62;
		int light = Vox.light(feet.add(0, 1, 0));
		int bands = 9;
		for (int k = 0; k < bands; k++) {
			// Each band starts 1.1 ticks after the one below and lasts six ticks.
			double a = age - k * 1.1;
			if (a < 0 || a > 6) {
				continue;
			}
			double y = h * (k + 0.5) / bands;
			// Springs out over two ticks, holds, shrinks to nothing between ticks 4 and 6.
			double grow = springOut(Math.min(1, a / 2)) * (a > 4 ? 1 - (a - 4) / 2 : 1);
			if (grow <= 0.02) {
				continue;
			}
			double rr = r * (1.25 - 0.25 * grow) + 0.03;
			double hh = h / bands * 0.55 * grow;
			int plates = 8;
			for (int j = 0; j < plates; j++) {
				double ang = Math.PI * 2 * j / plates + k * 0.4;
				Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
				Vec3 tan = new Vec3(-out.z, 0, out.x);
				Vec3 q = feet.add(out.scale(rr)).add(0, y, 0);
				Vox.box(q.x, q.y, q.z, tan.scale(rr * Math.PI / plates * 0.82),
					new Vec3(0, hh, 0), out.scale(0.035), j % 2 == 0 ? 0xEDE5D0 : 0xD8CDB2, 1f,
					true, 14, light, 0f);
			}
		}
		// Bit 0: one debris burst in the first ticks only.
		if (age < 1.5 && (p.fired & 1) == 0) {
			p.fired |= 1;
			VoxShapes.debris(feet.add(0, 0.3, 0), UP, 0xE8DFC6, 14, 10, 0.25f, 0.04f, true);
		}
	}

	/** Two pairs of insect wings on the back: folded on the ground, flapping in the air. */
	private static void wings(LivingEntity le) {
		// Body yaw interpolated and turned into radians; fwd and right follow the game's yaw
		// convention.
		float yaw = Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) * ((float) Math.PI / 180f);
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		double h = le.getBbHeight();
		Vec3 root = le.getPosition(pt).add(0, h * 0.74, 0).subtract(fwd.scale(0.2));
		boolean fly = !le.onGround();
		int light = Vox.light(root);
		for (int pair = 0; pair < 2; pair++) {
			double L = pair == 0 ? 1.25 : 1.0;
			double W = pair == 0 ? 0.36 : 0.3;
			Vec3 r0 = root.add(0, -0.12 * pair, 0);
			for (int s = -1; s <= 1; s += 2) {
				Vec3 out = right.scale(s);
				Vec3 base = r0.add(right.scale(s * 0.1));
				if (!fly) {
					// Folded down the back.
					Vec3 dir = fwd.scale(-0.8).add(UP.scale(-0.55 - 0.1 * pair))
						.add(right.scale(s * (0.14 + 0.06 * pair))).normalize();
					// The wing's width axis is the outward vector with its component along dir
					// removed, so it lies across the wing.
					wing(base, dir, out.subtract(dir.scale(out.dot(dir))).normalize(), L, W, 0.7f, light);
				} else {
					// Flapping, with a fainter trailing copy for motion blur.
					double amp = 0.9;
					double mid = 0.15 - 0.25 * pair;
					Vec3 sweep = fwd.scale(-0.35 - 0.1 * pair);
					for (int k = 0; k < 2; k++) {
						double flap = mid + Math.sin(time * 2.6 + k * 0.5 + pair * 1.3) * amp;
						Vec3 dir = out.scale(Math.cos(flap)).add(UP.scale(Math.sin(flap))).add(sweep).normalize();
						wing(base, dir, fwd.subtract(dir.scale(fwd.dot(dir))).normalize(), L, W, k == 0 ? 0.7f : 0.3f,
							light);
					}
				}
			}
		}
	}

	/** One translucent wing of thin boxes along dir, with darker veins. */
	private static void wing(Vec3 root, Vec3 dir, Vec3 wv, double L, double W, float a, int light) {
		Vec3 nrm = dir.cross(wv).normalize();
		int n = 9;
		double cl = L / n;
		for (int i = 0; i < n; i++) {
			double u = (i + 0.5) / n;
			double w = W * Math.sin(Math.PI * Math.pow(u, 0.75)) * (1 - 0.15 * u);
			// At least one row of cells, roughly one per third of the full width.
			int rows = Math.max(1, (int) Math.round(w / (W / 3)));
			double cw = w / rows;
			for (int j = 0; j < rows; j++) {
				boolean vein = j == 0 || i == 0 || i % 3 == 0 && j == rows - 1;
				Vec3 q = root.add(dir.scale(L * u)).add(wv.scale(w * 0.25 - cw * (j + 0.5)));
				Vox.box(q.x, q.y, q.z, dir.scale(cl * 0.5), wv.scale(cw * 0.5), nrm.scale(0.01),
					vein ? 0x4A3826 : 0xF4EBD2, vein ? Math.min(1f, a * 1.3f) : a * 0.6f, false, 9, light, 0.3f);
			}
		}
	}

	// ─── raw energy ───────────────────────────────────────

	static final int RAW = 0xF2C230;
	static final int RAW_HOT = 0xFFE88A;
	static final int RAW_DEEP = 0xB27414;
	static final int RAW_CORE = 0xFFF6D2;

	/** Shifting three-tone energy colour per seed and index. */
	static int mottle(long seed, int i) {
		// Two sines with seed-based phases drift through three colour bands over time.
		double m = Math.sin(hash(seed, i) * 20 + time * 0.09) + 0.6 * Math.sin(hash(seed, i + 7) * 31 - time * 0.13);
		return m > 0.85 ? RAW_HOT : m > -0.2 ? RAW : RAW_DEEP;
	}

	/** A bright core with wobbling lumps and a halo; optionally trails flames against vel. */
	private static void energyMass(Vec3 c, double r, Vec3 vel, long seed, boolean emit) {
		Vox.cube(c.x, c.y, c.z, (float) (r * 0.38), RAW_CORE, 1f, true, 4, 0xF000F0, 1f);
		int lumps = 12;
		for (int k = 0; k < lumps; k++) {
			Vec3 d = new Vec3(hash(seed, k) - 0.5, hash(seed, k + 10) - 0.5, hash(seed, k + 20) - 0.5);
			if (d.lengthSqr() < 1e-4) {
				continue;
			}
			d = d.normalize();
			double wob = Math.sin(time * 0.8 + k * 1.7);
			Vec3 q = c.add(d.scale(r * (0.52 + 0.1 * wob)));
			Vox.cube(q.x, q.y, q.z, (float) (r * (0.3 + 0.06 * Math.sin(time * 1.1 + k * 2.3))), mottle(seed, k),
				1f, true, 0, 0xF000F0, 0.5f);
		}
		Vox.halo(c.x, c.y, c.z, (float) r * 2.2f, RAW, 0.32f);
		if (!emit) {
			return;
		}
		// Flames trail opposite the motion; with no motion they go up.
		Vec3 back = vel.lengthSqr() < 1e-6 ? UP : vel.normalize().reverse();
		for (int k = 0; k < 2; k++) {
			Vec3 o = VoxShapes.rnd().scale(r * 0.5);
			VoxShapes.tongue(c.x + o.x, c.y + o.y, c.z + o.z, back.x * 0.06, back.y * 0.06 + 0.02, back.z * 0.06,
				(float) r * 0.32f, RAW_CORE, RAW, RAW_DEEP, 9, true, -0.02f, 0.9f);
		}
	}

	private static void rawOrb(Minecraft mc, P p, float age, boolean tick) {
		Entity e = mc.level.getEntity(p.id);
		if (e == null || !e.isAlive()) {
			return;
		}
		Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() / 2f, 0);
		// Grows from 40% to full size over three ticks; flames only once per tick.
		energyMass(c, Math.max(0.3, p.size) * Math.min(1, 0.4 + age / 3.0), e.getDeltaMovement(), p.seed, tick);
	}

	/** An energy spear along the projectile's motion, brightest at the point. */
	private static void rawSpear(Minecraft mc, P p, boolean tick) {
		Entity e = mc.level.getEntity(p.id);
		if (e == null || !e.isAlive()) {
			return;
		}
		Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() / 2f, 0);
		Vec3 v = e.getDeltaMovement();
		// A still projectile has no direction to draw the spear along.
		if (v.lengthSqr() < 1e-6) {
			return;
		}
		Vec3 dir = v.normalize();
		double L = Math.max(2f, p.size);
		int n = 10;
		Vec3[] pts = new Vec3[n];
		double[] hs = new double[n];
		int[] col = new int[n];
		for (int i = 0; i < n; i++) {
			double u = (double) i / (n - 1);
			pts[i] = c.add(dir.scale(-L * 0.8 + L * u));
			// Shaft widens to a head, then tapers to the point.
			double prof = u < 0.78 ? 0.05 + 0.1 * u / 0.78 : 0.15 * (1 - (u - 0.78) / 0.22) + 0.02;
			hs[i] = prof * (1 + 0.2 * Math.sin(u * 23 - time * 2.6));
			col[i] = u > 0.72 ? u > 0.9 ? RAW_CORE : RAW_HOT : mottle(p.seed, i);
		}
		chain(pts, hs, col, 0, true, 0xF000F0, 0.5f, 1f);
		Vox.halo(pts[n - 2].x, pts[n - 2].y, pts[n - 2].z, 0.5f, RAW, 0.35f);
		if (tick) {
			for (int k = 0; k < 2; k++) {
				Vec3 a = c.add(dir.scale(-L * 0.8 + L * (0.15 + 0.6 * VoxShapes.R.nextFloat())));
				VoxShapes.tongue(a.x, a.y, a.z, -dir.x * 0.05, 0.015, -dir.z * 0.05, 0.06f, RAW_HOT, RAW,
					RAW_DEEP, 8, true, -0.02f, 0.9f);
			}
		}
	}

	/** One-shot energy burst: a flash, flying shards, a ring and embers. */
	private static void rawBurst(P p) {
		Vec3 c = p.origin;
		float s = Math.max(0.4f, p.size);
		for (int k = 0; k < 5; k++) {
			Vec3 o = VoxShapes.rnd().scale(0.15 * s);
			Vox.at(c.add(o)).vel(o.scale(0.05)).size(0.22f * s, 0.04f).col(RAW_CORE, RAW_HOT, RAW).tile(4)
				.drag(0.8f).life(6).glow(0.9f).flat(1).ink().spawn();
		}
		for (int k = 0; k < 16; k++) {
			Vec3 d = new Vec3(hash(p.seed, k) - 0.5, hash(p.seed, k + 10) - 0.3, hash(p.seed, k + 20) - 0.5);
			if (d.lengthSqr() < 1e-4) {
				continue;
			}
			d = d.normalize();
			float h = s * (0.09f + 0.07f * (float) hash(p.seed, k + 30));
			Vox.at(c).vel(d.scale(0.18 * s + 0.1)).size(h, h * 0.2f).col(RAW_HOT, RAW, RAW_DEEP).mid(0.35f)
				.tile(0).grav(0.15f).drag(0.84f).life(12f + 6f * (float) hash(p.seed, k + 40))
				.alpha(1f, 0.6f).glow(0.4f).ink().tumble(0.3f).spawn();
		}
		VoxShapes.ring(c, cam.subtract(c).normalize(), 0.2f * s, 1.6f * s, RAW_HOT, RAW_DEEP, 9, false, false, false,
			true);
		for (int k = 0; k < 8; k++) {
			VoxShapes.ember(c, VoxShapes.rnd().add(0, 0.5, 0).normalize().scale(0.25), RAW, 0.025f, 20f,
				0.4f, true);
		}
	}

	/** Three parallel claw streaks across the view direction, tilted by tiltDeg. */
	private static void rawClaw(Vec3 at, Vec3 look, float size, float tiltDeg) {
		Vec3 f = look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : look.normalize();
		Vec3 s = side(f);
		Vec3 u = s.cross(f).normalize();
		double tilt = Math.toRadians(tiltDeg);
		Vec3 ax = s.scale(Math.cos(tilt)).add(u.scale(Math.sin(tilt)));
		Vec3 ay = u.scale(Math.cos(tilt)).subtract(s.scale(Math.sin(tilt)));
		double half = Math.max(0.8f, size) * 0.55;
		for (int k = -1; k <= 1; k++) {
			int n = 13;
			for (int i = 0; i <= n; i++) {
				// v runs -1..1 along the streak; the bow peaks in the middle.
				double v = (double) i / n * 2 - 1;
				double bow = (1 - v * v) * 0.18;
				Vec3 q = at.add(ax.scale(v * half + k * 0.12)).add(ay.scale(k * 0.24 + bow)).subtract(f.scale(0.35));
				float h = (float) ((0.045 - Math.abs(k) * 0.01) * (0.4 + 0.6 * (1 - v * v)) + 0.012);
				// Delay sweeps the streak from one end to the other.
				Vox.at(q).delay((float) ((v + 1) * 0.9)).vel(f.scale(0.03).add(0, -0.01, 0)).size(h, h * 0.4f)
					.col(0xFFFFFF, RAW_HOT, RAW_DEEP).mid(0.25f).tile(0).grav(0.25f).drag(0.9f).life(9)
					.alpha(1f, 0.55f).glow(0.4f).ink().spawn();
			}
		}
	}

	/** An energy wall that pushes forward, then breaks into flying shards. */
	private static void rawWall(P p, float age, float t) {
		// Direction flattened to horizontal; zero target falls back to +Z.
		Vec3 dir = p.target.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.target.multiply(1, 0, 1).normalize();
		Vec3 s = side(dir);
		double go = ease(Math.min(1, age / 6.0));
		Vec3 c = p.origin.add(dir.scale(p.size * go));
		double W = 1.9;
		double H = 1.5;
		// Wall stays for 6.5 ticks, then bursts once (bit 0).
		if (age < 6.5) {
			int cols = 14;
			int rows = 9;
			double cw = W * 2 / cols;
			double rh = H * 2 / rows;
			for (int i = 0; i < cols; i++) {
				double u = (i + 0.5) / cols * 2 - 1;
				double bow = (1 - u * u) * 0.45 * (0.4 + go);
				double top = H * (1 - 0.25 * u * u);
				Vec3 col = c.add(s.scale(u * W)).add(dir.scale(bow));
				for (int j = 0; j < rows; j++) {
					double y = -H + (j + 0.5) * rh;
					// Top edge is lower at the sides; cells above it are cut.
					if (y > top) {
						break;
					}
					double f = (y + H) / (top + H);
					int rgb = f > 0.82 ? RAW_HOT : mottle(p.seed, i * 17 + j);
					float a = (float) (0.25 + 0.75 * f);
					double jit = Math.sin(time * 1.3 + i * 2.1 + j) * 0.03;
					Vox.cube(col.x, col.y + y + jit, col.z, (float) (Math.min(cw, rh) * 0.52), rgb, a, f > 0.4, 0,
						0xF000F0, 0.5f);
				}
				// Flame tongues along the top edge.
				double tongue = Math.max(0, Math.sin(u * 11 + time * 1.9)) * 0.35 + 0.12;
				for (int k = 0; k < 3; k++) {
					double y = top + (k + 0.6) * tongue * 0.45;
					Vox.cube(col.x, col.y + y, col.z, (float) (cw * 0.42 * (1 - k * 0.28)),
						k == 0 ? RAW_HOT : k == 1 ? RAW : RAW_DEEP, 1f, true, 1, 0xF000F0, 0.7f);
				}
			}
			Vox.halo(c.x, c.y, c.z, (float) W * 1.3f, RAW, 0.2f);
		} else if ((p.fired & 1) == 0) {
			p.fired |= 1;
			for (int k = 0; k < 30; k++) {
				double u = hash(p.seed, k) * 2 - 1;
				double v = hash(p.seed, k + 20) * 2 - 1;
				Vec3 o = c.add(s.scale(u * W)).add(0, v * H, 0);
				Vec3 fly = dir.scale(0.25 + 0.2 * hash(p.seed, k + 40)).add(s.scale(u * 0.15))
					.add(0, v * 0.1 + 0.05, 0);
				float h = (float) (0.1 + 0.1 * hash(p.seed, k + 60));
				Vox.at(o).vel(fly).size(h, h * 0.2f).col(k % 3 == 0 ? RAW_HOT : RAW, RAW, RAW_DEEP).tile(0)
					.grav(0.5f).drag(0.95f).life(14).alpha(1f, 0.55f).ink().flatten().tumble(0.4f).spawn();
			}
		}
	}

	/** Thumb end and pulling-hand end of a held band; c is how far it is drawn back. */
	private static Vec3[] bandEnds(Minecraft mc, LivingEntity le, double c) {
		boolean own = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		if (own) {
			Vec3 eye = cam;
			Vec3 look = le.getViewVector(pt);
			Vec3 right = look.cross(UP).normalize();
			Vec3 down = right.cross(look).normalize().reverse();
			// In first person both ends are placed relative to the camera so the band sits in
			// view.
			return new Vec3[] {eye.add(look.scale(0.8)).add(right.scale(-0.26)).add(down.scale(0.24)),
				eye.add(look.scale(0.66 - 0.1 * c)).add(right.scale(0.3 + 0.04 * c)).add(down.scale(0.24))};
		}
		float yaw = Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot);
		Vec3 f = Vec3.directionFromRotation(0f, yaw);
		Vec3 r = new Vec3(-f.z, 0, f.x);
		Vec3 base = le.getPosition(pt);
		// Scales offsets by height relative to a standard 1.8-block body.
		double k = le.getBbHeight() / 1.8;
		double h = le.getBbHeight();
		return new Vec3[] {base.add(0, h * 0.78, 0).add(f.scale(0.7 * k)).add(r.scale(-0.12 * k)),
			base.add(0, h * 0.8, 0).add(f.scale((0.62 - 0.8 * c) * k)).add(r.scale((0.2 + 0.1 * c) * k))};
	}

	/** An energy band between two points that thins and wobbles as it stretches. */
	private static void band(Vec3 a, Vec3 b, double thick, double stretch, long seed) {
		int n = 10;
		Vec3[] pts = new Vec3[n];
		double[] hs = new double[n];
		int[] col = new int[n];
		Vec3 up = side(b.subtract(a).normalize()).cross(b.subtract(a).normalize()).normalize();
		for (int i = 0; i < n; i++) {
			double u = (double) i / (n - 1);
			double bell = Math.sin(Math.PI * u);
			pts[i] = a.lerp(b, u).add(up.scale(bell * 0.04 * stretch * Math.sin(time * 2.7 + seed)));
			hs[i] = thick * (0.6 + 0.4 * bell) * (1 - 0.35 * stretch);
			col[i] = mottle(seed, i);
		}
		chain(pts, hs, col, 0, true, 0xF000F0, 0.5f, 1f);
	}

	/** A band held between thumb and hand; once released the hand end snaps past the thumb. */
	private static void rawBand(Minecraft mc, P p, float age) {
		if (!(mc.level.getEntity(p.id) instanceof LivingEntity le) || !le.isAlive()) {
			return;
		}
		boolean own = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		double k = own ? 0.4 : le.getBbHeight() / 1.8;
		// Released bands draw fully pulled back; otherwise size is the pull amount.
		Vec3[] e = bandEnds(mc, le, p.speed >= 1f ? 1.0 : p.size);
		Vec3 thumb = e[0];
		Vec3 hand = e[1];
		if (p.speed >= 1f) {
			// On release the hand end snaps 0.6k past the thumb over three ticks, then the band is
			// gone after 3.2.
			hand = hand.lerp(thumb.add(thumb.subtract(hand).normalize().scale(0.6 * k)), ease(age / 3.0));
			if (age > 3.2) {
				return;
			}
		}
		band(hand, thumb, 0.07 * k, p.speed >= 1f ? 0.2 : p.size, p.id * 31L);
		// Small ring around the thumb.
		for (int i = 0; i < 6; i++) {
			double a = Math.PI * 2 * i / 6;
			Vec3 q = thumb.add(Math.cos(a) * 0.05 * k, Math.sin(a) * 0.05 * k, 0);
			Vox.cube(q.x, q.y, q.z, (float) (0.018 * k), RAW, 1f, true, 0, 0xF000F0, 0.5f);
		}
	}

	/** A flying band: a pulsing loop of cubes along its motion. */
	private static void rawBandShot(Minecraft mc, P p, boolean tick) {
		Entity e = mc.level.getEntity(p.id);
		if (e == null || !e.isAlive()) {
			return;
		}
		Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() / 2f, 0);
		Vec3 v = e.getDeltaMovement();
		// Direction from motion, else from target, else +Z.
		Vec3 dir = v.lengthSqr() < 1e-6 ? p.target.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.target.normalize()
			: v.normalize();
		Vec3 s1 = side(dir);
		Vec3 s2 = dir.cross(s1).normalize();
		double sz = Math.max(0.5, p.size);
		double L = sz;
		double W = 0.3 * sz * (1 + 0.35 * Math.sin(time * 1.6));
		int n = 18;
		for (int i = 0; i < n; i++) {
			double a = Math.PI * 2 * i / n;
			Vec3 q = c.add(dir.scale(Math.cos(a) * L * 0.5)).add(s1.scale(Math.sin(a) * W * 0.5))
				.add(s2.scale(Math.sin(2 * a + time * 1.3) * 0.06 * sz));
			Vox.cube(q.x, q.y, q.z, (float) (0.055 * sz), mottle(p.seed, i), 1f, true, 0, 0xF000F0, 0.5f);
		}
		Vox.halo(c.x, c.y, c.z, (float) L, RAW, 0.3f);
		if (tick) {
			VoxShapes.tongue(c.x - dir.x * L * 0.45, c.y, c.z - dir.z * L * 0.45, -dir.x * 0.05, 0.01,
				-dir.z * 0.05, 0.05f * (float) sz, RAW_HOT, RAW, RAW_DEEP, 8, true, -0.02f, 0.9f);
		}
	}

	/** An energy mass held in front of the hand (or the camera in first person). */
	private static void rawHold(Minecraft mc, P p) {
		if (!(mc.level.getEntity(p.id) instanceof LivingEntity le) || !le.isAlive()) {
			return;
		}
		Vec3 at;
		if (le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
			Vec3 look = le.getViewVector(pt);
			Vec3 right = look.cross(UP).normalize();
			at = cam.add(look.scale(1.0)).add(right.scale(0.3)).add(0, -0.22, 0);
		} else {
			at = Aim.hand(le, true).add(le.getPosition(pt).subtract(le.position()))
				.add(le.getViewVector(pt).scale(0.35 + p.size));
		}
		energyMass(at, Math.max(0.15, p.size), Vec3.ZERO, p.id * 31L, false);
	}

	/** Two bands from posts either side to the hands; once snapped they whip forward and vanish. */
	private static void slingshot(Minecraft mc, P p, float t) {
		if (!(mc.level.getEntity(p.id) instanceof LivingEntity le)) {
			return;
		}
		Vec3 posts = p.origin;
		Vec3 anchor = p.target;
		Vec3 fwd = posts.subtract(anchor.add(0, 1, 0));
		if (fwd.lengthSqr() < 1e-4) {
			return;
		}
		Vec3 sd = side(fwd.normalize()).scale(1.3);
		boolean snapped = p.speed >= 1f;
		Vec3 off = le.getPosition(pt).subtract(le.position());
		for (int s = -1; s <= 1; s += 2) {
			Vec3 post = posts.add(sd.scale(s));
			Vec3 hand = Aim.hand(le, s > 0).add(off);
			if (snapped) {
				// Snapped bands whip forward over the first half of life, then stop drawing.
				if (t > 0.5f) {
					continue;
				}
				hand = hand.lerp(post.add(fwd.normalize().scale(1.5)), ease(t * 2f));
			}
			double stretch = hand.distanceTo(post);
			// Thinner as it stretches, clamped 0.04..0.2, scaled by size.
			double w = Mth.clamp(0.22 / Math.max(1, stretch * 0.6), 0.04, 0.2) * (0.6 + p.size);
			band(post, hand, w, Math.min(1, stretch / 6), p.seed + s);
			for (int k = 0; k < 2; k++) {
				Vox.cube(post.x, post.y - 0.18 + k * 0.24, post.z, 0.12f, k == 0 ? RAW_DEEP : RAW, 1f, true,
					0, 0xF000F0, 0.4f);
			}
		}
	}

	/** Glowing chest core, plus steam from the vents on alternating ticks. */
	private static void boiler(LivingEntity le, float power, boolean tick) {
		float yaw = Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) * ((float) Math.PI / 180f);
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		Vec3 base = le.getPosition(pt);
		double h = le.getBbHeight();
		// Pulsing core on the chest.
		Vec3 chest = base.add(0, h * 0.62, 0).add(fwd.scale(0.2));
		float pulse = 0.85f + 0.15f * Mth.sin(time * 0.55f) + 0.08f * Mth.sin(time * 1.7f);
		Vox.cube(chest.x, chest.y, chest.z, 0.07f * power, VoxShapes.mix(0xFF8A3A, 0xFFE0B0, pulse - 0.7f), 1f, true, 4, 0xF000F0, 1f);
		Vox.halo(chest.x, chest.y, chest.z, 0.45f * power, 0xFF8A3A, 0.45f * pulse * power);
		if (!tick) {
			return;
		}
		// Game-tick parity alternates shoulder vents (even) and back vent (odd).
		int k = (int) (gameTime % 2);
		for (int s = -1; s <= 1; s += 2) {
			if (k == 0) {
				// Shoulder vents, up and outward.
				steamCube(base.add(0, h * 0.84, 0).add(right.scale(s * 0.3)),
					right.scale(s * 0.03).subtract(fwd.scale(0.02)).add(0, 0.05, 0), 0.06f, 0.26f, 18, 0, 0.85f);
			}
		}
		if (k == 1) {
			// Back vent.
			steamCube(base.add(0, h * 0.70, 0).subtract(fwd.scale(0.22)),
				fwd.scale(-0.05).add(0, 0.04, 0), 0.07f, 0.32f, 20, 0, 0.85f);
		}
	}

	private static void pressureCharge(LivingEntity le, float prog, boolean tick) {
		// Mounting pressure = hotter core and leaking joints.
		boiler(le, 0.6f + 0.9f * prog, tick);
		if (!tick) {
			return;
		}
		float yaw = Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot) * ((float) Math.PI / 180f);
		Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
		Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		Vec3 base = le.getPosition(pt);
		double h = le.getBbHeight();
		// Leaking white steam from the body's joints.
		double[][] joints = {{0.84, 0.32}, {0.60, 0.42}, {0.30, 0.16}};
		for (double[] j : joints) {
			for (int s = -1; s <= 1; s += 2) {
				// Each joint leaks with probability 0.3 + 0.6·prog per tick.
				if (VoxShapes.R.nextFloat() > 0.3f + 0.6f * prog) {
					continue;
				}
				Vec3 src = base.add(0, h * j[0], 0).add(right.scale(s * j[1]));
				steamCube(src,
					right.scale(s * (0.05 + 0.10 * prog)).add(0, 0.03, 0).subtract(fwd.scale(0.02)),
					0.04f, 0.10f + 0.15f * prog, 12, 0, 0.8f);
			}
		}
	}

	// ─── cubic steam material (puffs + lingering clouds) ──

	static final int STEAM_HOT = 0xFFE6C4;
	static final int STEAM_WHITE = 0xF6F8FA;
	static final int STEAM_GREY = 0xC4CCD6;
	static final int STEAM_END = 0x9AA4B0;

	/**
	 * One steam puff cube: it swells, rises on a wobble and fades. {@code delay}
	 * staggers the start so a burst builds up rather than appearing at once.
	 */
	private static void steamCube(Vec3 o, Vec3 v, float r0, float r1, float life, float delay, float a) {
		Vox.at(o)
			.delay(delay)
			.vel(v)
			.size(r0 * 0.75f, r1 * 0.68f)
			.col(0xFFFFFF, VoxShapes.vary(0xEEF2F6, 0.03f), 0xCDD4DC)
			.mid(0.4f)
			.tile(2) // smooth volumetric blob
			// Negative gravity: steam rises.
			.grav(-0.07f)
			.drag(0.78f)
			.life(life)
			.alpha(Math.min(0.88f, a), 0.45f)
			.wobble()
			.flat(0.6f)
			.spawn();
	}

	/**
	 * A one-shot steam burst by mode (from speed):
	 *
	 * <ul>
	 *
	 * <li>1: radial release around the origin, with a ground ring
	 *
	 * <li>2: steam drawn inward to the origin, dropping droplets
	 *
	 * <li>3: narrow, small burst
	 *
	 * <li>(other): cone along the velocity
	 *
	 * </ul>
	 *
	 * Counts scale with the particle cap.
	 */
	private static void steam(P p) {
		int mode = Math.round(p.speed);
		Vec3 o = p.origin;
		double s = Math.max(0.3, p.size);
		float q = Math.max(0.6f, Math.min(1f, Vox.cap() / 5000f));
		// Base counts per mode scaled by the cap factor (0.6..1) and, outside mode 1, by size up
		// to 2×.
		int n = (int) ((mode == 3 ? 9 : mode == 1 ? 64 : mode == 2 ? 34 : 26) * q * (mode == 1 ? 1.0 : Math.min(2.0, s)));

		Vec3 v0 = p.target;
		// Speed at least 0.05 even when target velocity is zero.
		double spd = Math.max(0.05, v0.length());
		Vec3 dir = v0.lengthSqr() < 1e-6 ? UP : v0.normalize();
		Vec3 s1 = side(dir), s2 = dir.cross(s1);

		for (int i = 0; i < n; i++) {
			double h0 = hash(p.seed, i), h1 = hash(p.seed, i + 100), h2 = hash(p.seed, i + 200), h3 = hash(p.seed, i + 300);
			float delay = (float) (h0 * (mode == 3 ? 2 : 4));
			float life = (float) (12 + 10 * h1); // lingering dissipation
			if (mode == 2) {
				// Steam from a ring around the origin is drawn into it.
				double ang = h2 * Math.PI * 2;
				Vec3 st = o.add(
					Math.cos(ang) * s * (0.45 + 0.35 * h3),
					(h1 - 0.3) * 1.6,
					Math.sin(ang) * s * (0.45 + 0.35 * h3)
				);
				Vox.at(st)
					.delay(delay)
					.attract(o.x, o.y, o.z)
					.size((float) (0.16 + 0.10 * h3), 0.04f)
					.col(STEAM_WHITE, 0xE4E9EF, 0xBFD4E6)
					.tile(2)
					.life(11)
					.alpha(0.55f, 0.7f)
					.flat(0.3f)
					.spawn();
				// Droplets falling from the centre once the steam has gathered.
				if (i % 3 == 0) {
					// Droplets start 11 ticks later, when the gathered steam has arrived.
					Vox.at(o.add(Math.cos(ang) * 0.4 * h3, 0, Math.sin(ang) * 0.4 * h3))
						.delay(delay + 11)
						.size(0.035f, 0.03f)
						.col(0xD8ECFF, 0x9CC4E4, 0x7FA6C8)
						.tile(10)
						.grav(0.8f)
						.drag(0.98f)
						.life(20)
						.collide()
						.lit()
						.ink()
						.spawn();
				}
				continue;
			}
			Vec3 v;
			if (mode == 1) {
				// Radial in the horizontal plane, mostly rising.
				double ang = h2 * Math.PI * 2;
				v = new Vec3(Math.cos(ang), -0.10 + 0.6 * h3, Math.sin(ang)).normalize().scale(spd * (0.6 + 0.7 * h1));
			} else {
				double sp = mode == 3 ? 0.50 : 0.30;
				double ang = h2 * Math.PI * 2, rad = Math.sqrt(h3) * sp;
				v = dir.add(s1.scale(Math.cos(ang) * rad)).add(s2.scale(Math.sin(ang) * rad)).normalize().scale(spd * (0.7 + 0.6 * h1));
			}
			double k = mode == 1 ? Math.min(1.1, 0.7 + s * 0.06) : s;
			// Size varies per puff so the cloud is irregular.
			float r0 = (float) ((mode == 3 ? 0.06 : 0.09) * k);
			float r1 = (float) ((mode == 3 ? 0.24 : mode == 1 ? 0.42 : 0.40) * k * (0.75 + 0.5 * h3));
			steamCube(o, v, r0, r1, life, delay, 0.9f);
		}

		if (mode != 2) {
			// Short hot flash at the centre.
			for (int k = 0; k < 3; k++) {
				Vox.at(o.add(VoxShapes.rnd().scale(0.08)))
					.vel(dir.scale(0.05))
					.size((float) (mode == 1 ? 0.25 : 0.12 * s), 0.02f)
					.col(0xFFFFFF, STEAM_HOT, STEAM_WHITE)
					.tile(4)
					.drag(0.8f)
					.life(4)
					.glow(0.8f)
					.flat(1)
					.spawn();
			}
		}
		if (mode == 1) {
			Vec3 g = o.add(0, -0.58, 0);
			VoxShapes.ring(g, UP, 0.3f, (float) s, 0xFFFFFF, STEAM_GREY, 9, false, false, false, true);
		}
	}

	// ─── roach swarms ─────────────────────────────────────

	static final int SHELL = 0x6E4527;
	static final int SHELL_GLOSS = 0x9C6C44;
	static final int HEAD = 0x2A1A0E;
	static final int LEG = 0x150C06;

	/**
	 * One cockroach: a box body, a head, then wings when flying or three leg
	 * pairs otherwise, and two antennae. Far roaches draw only the body and
	 * mid-range ones add the head.
	 */
	private static void roach(Vec3 at, Vec3 f, Vec3 u, double len, double phase, int light, boolean fly) {
		if (len < 0.02) {
			return;
		}
		Vec3 r = f.cross(u);
		// A heading parallel to up gives no side axis, so nothing is drawn.
		if (r.lengthSqr() < 1e-9) {
			return;
		}
		r = r.normalize();
		roachesDrawn++;
		double d2 = at.distanceToSqr(cam);
		// Detail levels: body only beyond 30 blocks, head within 30, legs or wings and antennae
		// within 14.
		boolean near = d2 < 14 * 14;
		boolean mid = d2 < 30 * 30;

		// Body, with an occasional glossier shell.
		Vec3 body = at.add(u.scale(len * 0.12));
		Vox.box(
			body.x, body.y, body.z,
			f.scale(len * 0.40), r.scale(len * 0.25), u.scale(len * 0.11),
			((int) (phase * 7) % 5 == 0) ? SHELL_GLOSS : SHELL,
			1f, mid, 7, light, 0.1f
		);
		// Far ones end here.
		if (!mid) {
			return;
		}
		Vec3 head = at.add(f.scale(len * 0.50)).add(u.scale(len * 0.08));
		Vox.box(
			head.x, head.y, head.z,
			f.scale(len * 0.10), r.scale(len * 0.13), u.scale(len * 0.07),
			HEAD, 1f, near, 9, light, 0f
		);
		if (!near) {
			return;
		}

		if (fly) {
			// Two flapping wings.
			for (int s = -1; s <= 1; s += 2) {
				double flap = Math.sin(phase * 3.0) * 0.8;
				Vec3 wd = r.scale(s * Math.cos(flap))
					.add(u.scale(Math.sin(flap) * 0.8))
					.subtract(f.scale(0.3))
					.normalize();
				Vec3 wc = body.add(u.scale(len * 0.10)).add(wd.scale(len * 0.38));
				Vox.box(
					wc.x, wc.y, wc.z,
					wd.scale(len * 0.36), f.scale(len * 0.20),
					wd.cross(f).normalize().scale(0.004),
					0xD9C7A8, 0.4f, false, 9, light, 0.3f
				);
			}
		} else {
			// Three leg pairs across the body, swinging alternately.
			for (int k = 0; k < 3; k++) {
				double sw = 0.18 * Math.sin(phase + k * Math.PI);
				Vec3 lc = at.add(f.scale((0.22 - 0.22 * k + sw) * len)).add(u.scale(len * 0.03));
				Vox.box(
					lc.x, lc.y, lc.z,
					r.scale(len * 0.42), f.scale(len * 0.025), u.scale(len * 0.025),
					LEG, 1f, false, 9, light, 0f
				);
			}
		}
		// One antenna pair, wiggling.
		for (int s = -1; s <= 1; s += 2) {
			double wig = Math.sin(phase * 0.7 + s) * 0.10;
			Vec3 a0 = head.add(f.scale(len * 0.08));
			Vec3 a1 = a0.add(f.scale(len * 0.55)).add(r.scale(s * len * (0.30 + wig))).add(u.scale(len * 0.06));
			Vox.rod(a0, a1, (float) (len * 0.018), LEG, 1f, false, 9, light, 0f);
		}
	}

	/** Ground height at (x, z), or y itself when the top block is far from it. */
	private static double ground(Minecraft mc, double x, double y, double z) {
		int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
		// Under a roof, keep the given height rather than snapping to the roof.
		return Math.abs(top - y) < 2.5 ? top : y;
	}

	private static double roachLen(long seed, int i) {
		return 0.24 + 0.13 * hash(seed, i + 900);
	}

	/**
	 * Roach swarm, with the behaviour picked by {@code speed}:
	 *
	 * <ul>
	 *
	 * <li>1: DEVOUR — {@code id} is a held target the roaches climb.
	 *
	 * <li>2: TIDE — a fan of roaches running along the ground; {@code size} is
	 * reach, {@code target} is direction.
	 *
	 * <li>other: MARCH — a column runs from {@code origin} to the target (entity
	 * {@code id}, or the {@code target} point) and climbs it.
	 *
	 * </ul>
	 *
	 * Counts scale with {@link #quality()}.
	 */
	private static void roaches(Minecraft mc, P p, float age, float t) {
		int mode = Math.round(p.speed);
		if (mode == 1) {
			var held = mc.level.getEntity(p.id);
			if (held instanceof LivingEntity le && le.isAlive()) {
				// Held time counts from the first hold mark, falling back to this piece's start.
				long since = HELD.getOrDefault(p.id, p.start);
				// Fades over the last 20% of life, but only for lives above 14 ticks.
				devour(mc, le, gameTime - since + pt, t > 0.8f && p.life > 14 ? (1f - t) / 0.2f : 1f);
			}
			return;
		}
		if (mode == 2) {
			tide(mc, p, age, t);
			return;
		}

		Entity tgt = p.id != 0 ? mc.level.getEntity(p.id) : null;
		Vec3 to = tgt != null ? tgt.getPosition(pt) : p.target;
		Vec3 from = p.origin;
		Vec3 d = to.subtract(from).multiply(1, 0, 1);
		double L = d.length();
		if (L < 0.2) {
			return;
		}
		Vec3 dir = d.scale(1 / L);
		Vec3 sd = new Vec3(-dir.z, 0, dir.x);
		int light = Vox.light(from.lerp(to, 0.5).add(0, 0.5, 0));

		int n = (int) (110 * quality());
		// Shrink away over the last part of the life.
		double shrink = t > 0.78f ? 1 - (t - 0.78) / 0.22 : 1;
		double H = tgt != null ? tgt.getBbHeight() : 1.8;
		double rw = tgt != null ? tgt.getBbWidth() * 0.55 + 0.03 : 0.35;

		for (int i = 0; i < n; i++) {
			double delay = hash(p.seed, i) * 12;
			double spd = 0.30 + 0.22 * hash(p.seed, i + 1);
			// Distance along the road; each roach starts up to 12 ticks late.
			double s = (age - delay) * spd;
			if (s <= 0) {
				continue;
			}
			double len = roachLen(p.seed, i) * shrink;
			double across = hash(p.seed, i + 2) - 0.5;
			double ph = age * (2.2 + hash(p.seed, i + 3)) + i;

			if (s < L) {
				// On the road: a column that fans out, then narrows near the target.
				double spread = across * 1.8 * Math.min(1, s / 1.5) * (1 - 0.65 * s / L) + Math.sin(s * 2.6 + i) * 0.10;
				double x = from.x + dir.x * s + sd.x * spread;
				double z = from.z + dir.z * s + sd.z * spread;
				double y = ground(mc, x, Mth.lerp(s / L, from.y, to.y), z) + 0.01;
				roach(new Vec3(x, y, z), dir.add(sd.scale(Math.cos(s * 2.6 + i) * 0.25)).normalize(), UP, len, ph, light, false);
			} else {
				// Arrived: roaches climb the target's sides.
				double c = s - L;
				double th = Math.atan2(-dir.z, -dir.x) + across * 2.2 + c * 0.5 * (hash(p.seed, i + 4) - 0.5);
				// Climb is capped at 55–95% of the target's height.
				double y = Math.min(c * 0.7, H * (0.55 + 0.40 * hash(p.seed, i + 5)));
				Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
				// Heading mostly up, with some sideways drift.
				Vec3 f = UP.add(radial.cross(UP).scale((hash(p.seed, i + 6) - 0.5) * 1.2)).normalize();
				roach(to.add(radial.scale(rw)).add(0, y, 0), f, radial, len, ph, light, false);
			}
		}
	}

	/** Swarm count scaler from the effects budget. */
	static float quality() {
		// Budget factor clamped to 0.35..1.
		return Math.max(0.35f, Math.min(1f, FxBudget.factor()));
	}

	/**
	 * Mode 1: roaches crawl up the held target's body and circle on the ground
	 * around it. Coverage grows with {@code held}.
	 */
	private static void devour(Minecraft mc, LivingEntity le, double held, float fade) {
		Vec3 feet = le.getPosition(pt);
		double H = le.getBbHeight();
		double rw = le.getBbWidth() * 0.55 + 0.03;
		int light = Vox.light(feet.add(0, 1.0, 0));

		// Ramp up so it doesn't pop in all at once.
		double cover = Math.min(1, 0.25 + held / 24.0);
		long sd = le.getId() * 977L;

		int nBody = (int) (85 * cover * quality() * fade);
		int ng = (int) (45 * quality() * fade);
		for (int i = 0; i < nBody; i++) {
			double th0 = hash(sd, i) * Math.PI * 2;
			double h0 = hash(sd, i + 1);
			// Crawling up the body and recycling from the feet.
			double vth = (hash(sd, i + 2) - 0.5) * 0.12;
			double vh = 0.012 + 0.02 * hash(sd, i + 3);
			// Height fraction wraps 0..1, so roaches reaching the top restart at the feet.
			double h = frac(h0 + vh * time);
			double th = th0 + vth * time;
			// Roaches shrink to nothing at both ends of the climb.
			double len = roachLen(sd, i) * Math.min(1, Math.sin(Math.PI * h) * 3);

			Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
			Vec3 q = feet.add(radial.scale(rw * (1 + 0.15 * Math.sin(h * 9 + i))))
				.add(0, h * H * 1.02, 0);
			// Heading along the crawl direction.
			Vec3 f = UP.scale(vh * H * 20).add(radial.cross(UP).scale(-vth * rw * 20)).normalize();
			roach(q, f, radial, len, time * 2.4 + i, light, false);
		}
		// Some crawl the ground around the host, spiralling inward.
		for (int i = 0; i < ng; i++) {
			double th0 = hash(sd, i + 500) * Math.PI * 2;
			double rr = 0.3 + 1.5 * frac(hash(sd, i + 501) - 0.03 * time);
			double th = th0 + 0.06 * time * (i % 2 == 0 ? 1 : -1);
			double x = feet.x + Math.cos(th) * (rw + rr);
			double z = feet.z + Math.sin(th) * (rw + rr);
			Vec3 q = new Vec3(x, ground(mc, x, feet.y, z) + 0.01, z);
			// Heading toward the host, angled to circle.
			Vec3 in = feet.subtract(q).multiply(1, 0, 1).normalize();
			roach(q, in.add(in.cross(UP).scale(0.6 * (i % 2 == 0 ? 1 : -1))).normalize(), UP,
				roachLen(sd, i + 500) * Math.min(1, rr * 2), time * 2.2 + i, light, false);
		}
	}

	/**
	 * Mode 2: a fan of roaches running along the ground in the target direction,
	 * slowing to a crawl past the end of their reach.
	 */
	private static void tide(Minecraft mc, P p, float age, float t) {
		Vec3 o = p.origin;
		Vec3 dir = p.target.multiply(1, 0, 1);
		if (dir.lengthSqr() < 1e-6) {
			return;
		}
		dir = dir.normalize();
		double reach = Math.max(4, p.size);
		int light = Vox.light(o.add(dir.scale(reach * 0.5)).add(0, 0.5, 0));

		int n = (int) (300 * quality());
		double end = t > 0.72f ? 1 - (t - 0.72) / 0.28 : 1;
		for (int i = 0; i < n; i++) {
			double lane = hash(p.seed, i) * 2 - 1; // -1..1 across the fan
			double delay = hash(p.seed, i + 1) * 10;
			double spd = 0.42 + 0.20 * hash(p.seed, i + 2);
			double s = (age - delay) * spd;
			if (s <= 0) {
				continue;
			}
			double smax = reach * (0.80 + 0.20 * hash(p.seed, i + 3));
			// Past its reach a roach keeps creeping at 12% speed.
			double se = s < smax ? s : smax + (s - smax) * 0.12;

			// Each roach runs along its own ray of the fan.
			double ang = lane * 0.6;
			Vec3 ray = new Vec3(dir.x * Math.cos(ang) - dir.z * Math.sin(ang), 0,
				dir.x * Math.sin(ang) + dir.z * Math.cos(ang));
			Vec3 perp = new Vec3(-ray.z, 0, ray.x);
			double wob = Math.sin(se * 3 + i) * 0.16;
			double x = o.x + ray.x * se + perp.x * wob;
			double z = o.z + ray.z * se + perp.z * wob;
			double y = ground(mc, x, o.y, z) + 0.01 + (s < smax ? 0 : 0.04 * (i % 3));
			// Shrink out at the end.
			roach(
				new Vec3(x, y, z),
				ray.add(perp.scale(Math.cos(se * 3 + i) * 0.45)).normalize(),
				UP, roachLen(p.seed, i) * end,
				age * (2.4 + hash(p.seed, i + 4)) + i,
				light, false
			);
		}
	}

	/**
	 * A funnel of flying roaches around the body, plus a scatter running on the
	 * ground. In first person none are drawn right at the eyes.
	 */
	private static void twister(Minecraft mc, LivingEntity le, boolean own) {
		Vec3 feet = le.getPosition(pt);
		Vec3 eye = le.getEyePosition(pt);
		double H = le.getBbHeight() + 1.6;
		int light = Vox.light(feet.add(0, 1.0, 0));
		long sd = le.getId() * 613L;
		int n = (int) (130 * quality());
		for (int i = 0; i < n; i++) {
			// Each bug rises through the funnel and orbits at its own rate.
			double ph = frac(hash(sd, i) + 0.02 * time * (0.7 + 0.6 * hash(sd, i + 1)));
			double y = -0.4 + ph * H;
			// Wider higher up.
			double rr = 0.5 + 1.1 * ph + 0.12 * Math.sin(time * 0.2 + i);
			double w = 0.3 + 0.25 * (1 - ph);
			double th = hash(sd, i + 2) * Math.PI * 2 + time * w;
			Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
			Vec3 q = feet.add(radial.scale(rr)).add(0, y, 0);
			// In first person, roaches within 1.4 blocks of the eyes are skipped.
			if (own && q.distanceToSqr(eye) < 1.4 * 1.4) {
				continue; // never in front of your face
			}
			Vec3 tang = new Vec3(-Math.sin(th), 0.15, Math.cos(th)).normalize();
			Vec3 upn = radial.scale(-0.4).add(UP).normalize(); // tilted inward
			roach(q, tang, upn, roachLen(sd, i) * Math.min(1, Math.sin(Math.PI * ph) * 2.5),
				time * 3 + i, light, true);
		}
		// A scatter running loose on the ground around it.
		for (int i = 0; i < 30 * quality(); i++) {
			double th = hash(sd, i + 400) * Math.PI * 2 + time * 0.12;
			double rr = 0.6 + 0.8 * hash(sd, i + 401);
			double x = feet.x + Math.cos(th) * rr;
			double z = feet.z + Math.sin(th) * rr;
			roach(new Vec3(x, ground(mc, x, feet.y, z) + 0.01, z), new Vec3(-Math.sin(th), 0, Math.cos(th)), UP,
				roachLen(sd, i + 400), time * 2.5 + i, light, false);
		}
	}

	/** A flying roach with a swollen sac under it, following its projectile entity. */
	private static void sacBug(Minecraft mc, P p) {
		var e = mc.level.getEntity(p.id);
		if (e == null || !e.isAlive()) {
			return;
		}
		Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() / 2, 0);
		Vec3 v = e.getDeltaMovement();
		Vec3 f = v.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : v.normalize();
		Vec3 r = side(f);
		// Keep the roach on top of the sac.
		Vec3 u = r.cross(f).normalize();
		if (u.y < 0) {
			u = u.reverse();
		}
		int light = Vox.light(c);

		roach(c.add(u.scale(0.12)), f, u, 0.42, time * 4, light, true);
		// The pulsing sac below it.
		Vec3 sac = c.subtract(u.scale(0.14));
		double rr = 0.20 + 0.015 * Math.sin(time * 1.3);
		ball(sac, rr, rr / 1.7, (nx, ny, nz) -> ny > 0.3 ? 0xD8E67A : nx + nz > 0.6 ? 0xB8C85A : 0x93A23C, 9, true, light, 0.1f);
	}

	// ─── photo frame ──────────────────────────────────────

	/**
	 * Camera-frame corner brackets and a crosshair facing the viewer at
	 * {@code target}; they shrink into place, flash once and fade at the end.
	 */
	private static void photoFrame(P p, float age, float t) {
		Vec3 c = p.origin;
		Vec3 view = p.target.subtract(c).normalize();
		Vec3 up = UP.subtract(view.scale(view.y));
		if (up.lengthSqr() < 1e-4) {
			return;
		}
		up = up.normalize();
		Vec3 sd = view.cross(up).normalize();
		double h = Math.max(0.8, p.size) * 0.65;
		double w = h * 0.78;
		// Shrinks in from oversized over the first three ticks.
		double k = 1 + 0.6 * (1 - ease(Math.min(1, age / 3)));
		h *= k;
		w *= k;
		float a = t > 0.7f ? 1 - (t - 0.7f) / 0.3f : 1;
		double arm = Math.min(w, h) * 0.35;
		double cell = 0.06;
		Vec3 front = c.add(view.scale(0.6));

		// Corner brackets.
		for (int sx = -1; sx <= 1; sx += 2) {
			for (int sy = -1; sy <= 1; sy += 2) {
				Vec3 corner = front.add(sd.scale(sx * w)).add(up.scale(sy * h));
				int cells = Math.max(2, (int) (arm / (cell * 2)));
				for (int i = 0; i <= cells; i++) {
					Vec3 q1 = corner.subtract(sd.scale(sx * i * cell * 2));
					Vec3 q2 = corner.subtract(up.scale(sy * i * cell * 2));
					Vox.cube(q1.x, q1.y, q1.z, (float) cell, p.c1, a, true, 9, 0xF000F0, 0.6f);
					if (i > 0) {
						Vox.cube(q2.x, q2.y, q2.z, (float) cell, p.c1, a, true, 9, 0xF000F0, 0.6f);
					}
				}
			}
		}
		// Centre crosshair.
		for (int i = -2; i <= 2; i++) {
			Vec3 q1 = front.add(sd.scale(i * 0.05));
			Vec3 q2 = front.add(up.scale(i * 0.05));
			Vox.cube(q1.x, q1.y, q1.z, 0.025f, p.c1, a * 0.85f, false, 9, 0xF000F0, 0.8f);
			if (i != 0) {
				Vox.cube(q2.x, q2.y, q2.z, 0.025f, p.c1, a * 0.85f, false, 9, 0xF000F0, 0.8f);
			}
		}

		// The shutter moment: one flash, one spray of sparks.
		if (age < 3) {
			Vox.halo(front.x, front.y, front.z, (float) h * 1.5f, 0xFFFFFF, 0.9f * (1 - age / 3));
			if ((p.fired & 1) == 0) {
				p.fired |= 1;
				for (int i = 0; i < 14; i++) {
					Vec3 d = sd.scale(VoxShapes.rf(-1f, 1f)).add(up.scale(VoxShapes.rf(-1f, 1f))).normalize();
					Vox.at(front).vel(d.scale(VoxShapes.rf(0.08f, 0.2f))).size(0.03f, 0.01f)
						.col(0xFFFFFF).tile(15).drag(0.85f).life(8).glow(0.8f).spawn();
				}
			}
		}
	}

	// ─── Shiki trail ──────────────────────────────────────

	private static final Map<Integer, ArrayDeque<double[]>> TRAILS = new HashMap<>();

	/**
	 * A cube trail sampled from the entity's path that fades out with age; the
	 * lifetime comes from {@code speed} (at least 20).
	 */
	private static void shikiTrail(Minecraft mc, P p) {
		var path = TRAILS.computeIfAbsent(p.id, k -> new ArrayDeque<>());
		var e = mc.level.getEntity(p.id);
		if (e != null && e.isAlive()) {
			Vec3 q = e.getPosition(pt).add(0, 0.2, 0);
			double[] last = path.peekLast();
			// A new sample only after moving 0.3 blocks (0.09 squared).
			if (last == null || q.distanceToSqr(last[0], last[1], last[2]) > 0.09) {
				path.add(new double[] {q.x, q.y, q.z, time});
			}
			// At most 400 samples per trail.
			while (path.size() > 400) {
				path.pollFirst();
			}
		}
		// Samples older than the life are dropped.
		double life = Math.max(20, p.speed);
		// Samples older than the life are dropped from the front.
		while (!path.isEmpty() && time - path.peekFirst()[3] > life) {
			path.pollFirst();
		}
		if (path.isEmpty()) {
			// The path map entry is removed only once the trail is empty and the entity is gone.
			if (e == null || !e.isAlive()) {
				TRAILS.remove(p.id);
			}
			return;
		}
		float hs = Math.max(0.05f, p.size * 0.55f);
		int i = 0;
		for (double[] q : path) {
			// Fully opaque until the last 20 ticks of a sample's life.
			float a = (float) Mth.clamp((life - (time - q[3])) / 20, 0, 1);
			int rgb = mix(VoxShapes.mix(p.c1, 0, 0.45f), p.c1, a); // darkens as it fades
			Vox.cube(q[0], q[1], q[2], hs * (0.55f + 0.45f * a), rgb, 1f, true, 0, 0xF000F0, 0.6f);
			if ((i++ % 3) == 0) {
				Vox.halo(q[0], q[1], q[2], hs * 3.5f, p.c1, 0.3f * a);
			}
		}
	}
}
