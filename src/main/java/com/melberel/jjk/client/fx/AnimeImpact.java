package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.voxel.VoxDraw;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Anime-style impact burst.
 *
 * <p>Each hit is drawn from camera-facing discs, rings, spark tongues, ink
 * shards and, for a black flash, jagged bolts. Every shape gets a dark ink
 * outline drawn slightly behind its fill. Hits live in a fixed pool of
 * {@link #MAX} slots; when it is full the oldest hit is recycled.
 */
public final class AnimeImpact {

	// - instance pool -

	/** One impact: a radial contact moment plus the burst it launches. */
	private static final class Hit {
		double x;
		double y;
		double z;
		float dx;
		float dy;
		float dz;
		float r;
		float g;
		float b;
		/** Overall size, clamped from the severity. */
		float k;
		/** {@link #RINGS}, {@link #DEBRIS} and {@link #FLASH} bits. */
		int flags;
		float life;
		long born;
		long seed;
		/** Radial spark directions, speed and burst length. */
		final float[] sx = new float[12];
		final float[] sy = new float[12];
		final float[] sz = new float[12];
		final float[] sp = new float[12];
		final float[] sl = new float[12];
		/** Ink shard directions, spin and size. */
		final float[] hx = new float[6];
		final float[] hy = new float[6];
		final float[] hz = new float[6];
		final float[] hr = new float[6];
		final float[] hs = new float[6];
		/** Black Flash bolt directions and lengths. */
		final float[] bx = new float[8];
		final float[] by = new float[8];
		final float[] bz = new float[8];
		final float[] bl = new float[8];
		int sparks;
		boolean blackFlash;
	}

	static final int MAX = 24;
	private static final Hit[] POOL = new Hit[MAX];
	private static int live;

	static {
		for (int i = 0; i < MAX; i++) {
			POOL[i] = new Hit();
		}
	}

	static final int SPARKS = 12;
	static final int SHARDS = 6;
	static final int BOLTS = 8;
	static final int BOLT_PTS = 10;

	/** Depth pull that keeps fills just in front of their ink outlines. */
	private static final float NUDGE = 0.0015f;

	// - telemetry -

	/** {@link #hit}/{@link #blackFlash} calls. */
	public static int started;

	/** Quads emitted last frame (including AnimeFlame's). */
	public static int quads;

	/** When >= 0, freezes every hit at this fraction of its life. */
	public static float debugT = -1f;

	// - render-thread state -

	private static Vec3 cam = Vec3.ZERO;
	private static long now;

	// camera-facing plane basis, written by basis()
	private static float RX, RY, RZ, UX, UY, UZ;
	// basis perpendicular to a direction, written by perp()
	private static float PX, PY, PZ, QX, QY, QZ;
	// bolt joint scratch
	private static final float[] JX = new float[BOLT_PTS];
	private static final float[] JY = new float[BOLT_PTS];
	private static final float[] JZ = new float[BOLT_PTS];

	private AnimeImpact() {}

	// - render-time spawning -

	// tag bits
	/** Expanding contact rings. */
	public static final int RINGS = 1;
	/** Comic ink shard fragments. */
	public static final int DEBRIS = 2;
	/** Instant white core with an ink rim, plus an additive glow. */
	public static final int FLASH = 4;

	/** Spawns an impact at {@code at}, bursting along {@code dir}. */
	public static void hit(Vec3 at, Vec3 dir, int tint, float severity, int tags) {
		// Life grows with severity but stops at a severity of 2: for example 0.34 + 0.06 * 2 =
		// 0.46 s at most.
		Hit h = start(at, dir, tint, severity, tags, 0.34f + 0.06f * Math.min(2f, severity));
		h.blackFlash = false;
	}

	/** The signature: a full impact with every element plus black lightning bolts. */
	public static void blackFlash(Vec3 at, Vec3 dir, float severity) {
		Hit h = start(at, dir, 0xE0102A, 0.9f * severity, FLASH | RINGS | DEBRIS, 0.6f);
		h.blackFlash = true;
		for (int b = 0; b < BOLTS; b++) {
			// Bolts lean half-way toward the hit direction plus a random unit vector; with no
			// direction they are fully random.
			Vec3 d = dir.lengthSqr() < 1e-6 ? Emit.randomDir()
					: dir.normalize().scale(0.5).add(Emit.randomDir()).normalize();
			h.bx[b] = (float) d.x;
			h.by[b] = (float) d.y;
			h.bz[b] = (float) d.z;
			// Bolt length is scaled by the raw severity, not the clamped size k, so large
			// severities give long bolts.
			h.bl[b] = (1.4f + 1.8f * Emit.R.nextFloat()) * severity;
		}
	}

	private static Hit start(Vec3 at, Vec3 dir, int tint, float k, int tags, float life) {
		started++;
		Hit h = next();
		h.x = at.x;
		h.y = at.y;
		h.z = at.z;
		// Near-zero directions become Vec3.ZERO, and the spark loop checks for that exact instance
		// to choose random directions.
		Vec3 d = dir.lengthSqr() < 1e-6 ? Vec3.ZERO : dir.normalize();
		h.dx = (float) d.x;
		h.dy = (float) d.y;
		h.dz = (float) d.z;
		h.r = ((tint >> 16) & 0xFF) / 255f;
		h.g = ((tint >> 8) & 0xFF) / 255f;
		h.b = (tint & 0xFF) / 255f;
		// Size is kept within [0.15, 3] whatever severity is passed, including zero or negative
		// values.
		h.k = Mth.clamp(k, 0.15f, 3f);
		h.flags = tags;
		h.life = life;
		h.born = System.nanoTime();
		h.seed = Emit.R.nextLong();
		// Spark count is kept within [4, SPARKS]; for k = 2, around 6 + 3 * 2 = 12 before the cap.
		h.sparks = Math.min(SPARKS, Math.max(4,
				Emit.n(6f + 3f * Math.min(2f, k))));
		for (int s = 0; s < h.sparks; s++) {
			Vec3 sd = d == Vec3.ZERO ? Emit.randomDir()
					: d.add(Emit.randomDir().scale(0.85)).normalize();
			h.sx[s] = (float) sd.x;
			h.sy[s] = (float) sd.y;
			h.sz[s] = (float) sd.z;
			h.sp[s] = h.k * (1.2f + 1.6f * Emit.R.nextFloat());
			h.sl[s] = h.k * (0.35f + 0.45f * Emit.R.nextFloat());
		}
		for (int s = 0; s < SHARDS; s++) {
			// Shards start out opposite the horizontal hit direction and lean upward (|dy| + 0.8),
			// so debris flies back toward the source.
			Vec3 sd = new Vec3(-h.dx, Math.abs(h.dy) + 0.8, -h.dz)
					.normalize().add(Emit.randomDir().scale(0.9)).normalize();
			h.hx[s] = (float) sd.x;
			h.hy[s] = (float) sd.y;
			h.hz[s] = (float) sd.z;
			// Spin rate is in the range [-9, 9] radians per second.
			h.hr[s] = (Emit.R.nextFloat() - 0.5f) * 18f;
			h.hs[s] = h.k * (0.050f + 0.060f * Emit.R.nextFloat());
		}
		return h;
	}

	/** Takes a free pool slot, or recycles the oldest hit when all are in use. */
	private static Hit next() {
		// Slots [0, live) are the active hits, so a free slot is simply the next index past them.
		if (live < MAX) return POOL[live++];
		// When full, the hit with the smallest birth time is overwritten in place; its arrays are
		// refilled by start, and blackFlash is reset by the caller.
		Hit oldest = POOL[0];
		for (int i = 1; i < MAX; i++) {
			if (POOL[i].born < oldest.born) oldest = POOL[i];
		}
		return oldest;
	}

	static void clear() {
		// Only resets the count; the Hit objects stay in POOL and are reused by later spawns.
		live = 0;
	}

	// - rendering -

	/** Drops expired hits and submits the ink and glow passes for the rest. */
	public static void submit(SubmitCustomGeometryEvent event) {
		ClientGuard.pose("AnimeImpact.submit", event.getPoseStack(), event, guarded -> {
			now = System.nanoTime();
			for (int i = 0; i < live; i++) {
				// While debugT is set, nothing expires, so a frozen frame keeps every hit on
				// screen.
				if (debugT < 0 && age(POOL[i]) >= POOL[i].life) {
					Hit d = POOL[i];
					// Swap-remove: the expired hit goes to the end of the live range and the last
					// live hit takes its slot, so the order of hits is not kept.
					POOL[i] = POOL[--live];
					POOL[live] = d;
					// Re-check this index, since it now holds the hit that was swapped in from the
					// end.
					i--;
				}
			}
			// With no live hits both passes are skipped; quads then keeps its value from the last
			// frame that drew.
			if (live == 0) return;
			cam = guarded.getLevelRenderState().cameraRenderState.pos;
			FxRender.afterTerrain(guarded.getSubmitNodeCollector(), guarded.getPoseStack(), PenStrokes.STROKE,
					AnimeImpact::render);
			FxRender.afterTerrain(guarded.getSubmitNodeCollector(), guarded.getPoseStack(), VoxDraw.GLOW,
					AnimeImpact::renderGlow);
		});
	}

	/** Age in seconds, or the debug probe scaled to the hit's life. */
	private static float age(Hit h) {
		// Wall-clock nanoseconds converted to seconds, so the animation runs at the same speed
		// whatever the frame rate.
		return debugT >= 0 ? debugT * h.life : (now - h.born) / 1_000_000_000f;
	}

	private static void render(PoseStack.Pose pose, VertexConsumer buf) {
		// Both counters are reset here, so the glow pass is not counted in quads.
		quads = 0;
		AnimeFlame.quads = 0;
		for (int n = 0; n < live; n++) {
			Hit h = POOL[n];
			float age = age(h);
			float t = Mth.clamp(age / h.life, 0f, 1f);
			float ox = (float) (h.x - cam.x);
			float oy = (float) (h.y - cam.y);
			float oz = (float) (h.z - cam.z);
			float camDist = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
			// skip hits the camera is inside of
			if (camDist < 0.3f) {
				continue;
			}
			// ink outline width grows with distance so it stays visible
			float ink = Math.max(0.006f * h.k, camDist * 0.0013f);
			boolean black = h.blackFlash;
			float R = h.r, G = h.g, B = h.b;

			// the instant core: a shrinking white disc over a slightly larger ink disc
			if ((h.flags & FLASH) != 0 && age < 0.07f) {
				// The core shrinks by 2.5 per second of age; at the 0.07 s cutoff it is 0.245 * k.
				float fr = h.k * (0.42f - 2.5f * age);
				disc(buf, pose, ox, oy, oz, fr + ink * 2f,
						black ? 0f : 0.13725491f, black ? 0f : 0.12941177f, black ? 0f : 0.16470589f, 1f);
				// The fill is drawn after its outline with a slightly smaller vertex weight, so it
				// sits just in front of it.
				disc(buf, pose, ox, oy, oz, fr, 1f, 1f, 1f, 1f - NUDGE);
			}

			// expanding rings: a camera-facing ring, plus a second ring around
			// the hit direction when there is one that is not pointed at the camera
			if ((h.flags & RINGS) != 0 && t < 0.85f) {
				// cubic ease-out expansion, thinning as it grows
				float e = 1f - (1f - t) * (1f - t) * (1f - t);
				float radius = h.k * (0.30f + 2.0f * e);
				float width = h.k * 0.075f * (float) Math.pow(1f - t, 1.4f);
				basis(ox, oy, oz);
				ring(buf, pose, ox, oy, oz, RX, RY, RZ, UX, UY, UZ, radius, width, ink,
						black ? 0.05f : 1f, black ? 0f : 1f, black ? 0.05f : 1f,
						R, G, B);
				// The second ring is only drawn for a non-zero direction that is not within about
				// 37 degrees of the view ray, where it would collapse to a line.
				if (h.dx * h.dx + h.dy * h.dy + h.dz * h.dz > 0.5f
						&& Math.abs(h.dx * ox + h.dy * oy + h.dz * oz) < 0.8f * camDist) {
					perp(h.dx, h.dy, h.dz);
					ring(buf, pose, ox, oy, oz, PX, PY, PZ, QX, QY, QZ,
							radius * 1.25f, width * 0.8f, ink, 1f, 1f, 1f,
							black ? 0.05f : R, black ? 0f : G, black ? 0.02f : B);
				}
			}

			// contact sparks flying out along their directions, stretching then shrinking
			float coreR = Mth.lerp(0.55f, R, 1f);
			float coreG = Mth.lerp(0.55f, G, 1f);
			float coreB = Mth.lerp(0.55f, B, 1f);
			for (int s = 0; s < h.sparks; s++) {
				// Sparks finish by 70% of the hit's life; st is the same for every spark, so once
				// it reaches 1 the whole loop stops.
				float st = Mth.clamp(age / (h.life * 0.7f), 0f, 1f);
				if (st >= 1f) break;
				float go = 1f - (1f - st) * (1f - st);
				// Spark length ramps up from 20% of full length over the first 12% of its run,
				// then shrinks toward zero.
				float len = h.sl[s] * (float) Math.pow(1f - st, 0.6f) * Math.min(1f, st / 0.12f + 0.2f);
				float px = ox + h.sx[s] * h.sp[s] * go * 0.6f;
				float py = oy + h.sy[s] * h.sp[s] * go * 0.6f;
				float pz = oz + h.sz[s] * h.sp[s] * go * 0.6f;
				AnimeFlame.colours(1f, 1f, 1f, coreR, coreG, coreB, R, G, B, 1f, 1f, 0.5f);
				AnimeFlame.tongue(buf, pose, px, py, pz, h.sx[s], h.sy[s], h.sz[s], len,
						h.k * 0.070f * (1f - 0.5f * st),
						0, 0, 0, 0, ink * 0.6f, 0.13725491f, 0.12941177f, 0.16470589f, 0f, 1f);
			}

			// ink shards thrown from the contact point: they fall, spin and shrink
			if ((h.flags & DEBRIS) != 0) {
				for (int s = 0; s < SHARDS; s++) {
					float ss = h.k * 2.4f;
					float px = ox + h.hx[s] * ss * age;
					// Shards fall under a constant downward pull of 6 * age squared, on top of
					// their launch velocity.
					float py = oy + h.hy[s] * ss * age - 6f * age * age;
					float pz = oz + h.hz[s] * ss * age;
					shard(buf, pose, px, py, pz, h.hs[s] * (1f - 0.4f * t),
							h.hr[s] * age + s, ink * 0.8f);
				}
			}

			// black lightning: zigzag bolts re-jittered every frame step, each
			// skipped on every third step and all gone in the last 20% of life
			if (black) {
				// Bolts are re-rolled every 45 ms step; at step f, bolt b is hidden when (f + b)
				// is divisible by 3.
				int frame = (int) (age / 0.045f);
				for (int b = 0; b < BOLTS; b++) {
					if ((frame + b) % 3 == 0 || t > 0.8f) continue;
					float len = h.bl[b] * Math.min(1f, age / 0.06f + 0.3f) * (1f - 0.4f * t);
					bolt(buf, pose, h, b, frame, ox, oy, oz, len, h.k * 0.06f * (1f - 0.5f * t), ink);
				}
			}
		}
		quads += AnimeFlame.quads;
	}

	/** Additive glow for the first contact moment of FLASH hits. */
	private static void renderGlow(PoseStack.Pose pose, VertexConsumer buf) {
		for (int n = 0; n < live; n++) {
			Hit h = POOL[n];
			float age = age(h);
			if ((h.flags & FLASH) == 0 || age > 0.14f) continue;
			float ox = (float) (h.x - cam.x);
			float oy = (float) (h.y - cam.y);
			float oz = (float) (h.z - cam.z);
			// 0.09 is 0.3 squared, matching the camera-inside cutoff used by the ink pass.
			if (ox * ox + oy * oy + oz * oz < 0.09f) continue;
			// Glow fades linearly to zero at 0.14 s and is brighter for a black flash.
			float k = (1f - age / 0.14f) * (h.blackFlash ? 0.8f : 0.6f);
			AnimeFlame.glow(buf, pose, ox, oy, oz, h.k * (1.1f + 4.0f * age),
					Mth.lerp(0.5f, h.r, 1f) * k,
					Mth.lerp(0.5f, h.g, 1f) * k,
					Mth.lerp(0.5f, h.b, 1f) * k,
					0, 0, 0, 1f);
		}
	}

	// - plane-facing helpers: disc + two orthogonal ring directions -

	/** Orthonormal (r,u) spanning the plane perpendicular to {@code v}. */
	private static void basis(float vx, float vy, float vz) {
		// Called with the camera-relative position, so the plane faces the camera; a zero vector
		// gives NaN.
		float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		vx /= vl;
		vy /= vl;
		vz /= vl;
		float rx = -vz, ry = 0, rz = vx; // cross(v, +Y)
		float rl = (float) Math.sqrt(rx * rx + rz * rz);
		// When v is almost straight up or down, any perpendicular will do, so +X is used.
		if (rl < 1e-3f) {
			rx = 1;
			ry = 0;
			rz = 0;
		} else {
			rx /= rl;
			rz /= rl;
		} // v near ±Y: any perpendicular
		RX = rx;
		RY = ry;
		RZ = rz;
		// u = cross(r, v)
		UX = ry * vz - rz * vy;
		UY = rz * vx - rx * vz;
		UZ = rx * vy - ry * vx;
	}

	/** Orthonormal (p,q) perpendicular to the direction (dx,dy,dz). */
	private static void perp(float dx, float dy, float dz) {
		// The helper axis is +Y unless the direction is almost vertical, in which case it is +X,
		// so the cross product never vanishes for a unit input.
		float ax = Math.abs(dy) < 0.9f ? 0 : 1, ay = Math.abs(dy) < 0.9f ? 1 : 0;
		float px = ay * dz, py = -ax * dz, pz = ax * dy - ay * dx;
		float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
		PX = px / pl;
		PY = py / pl;
		PZ = pz / pl;
		// Because q = d x p, it only has unit length when d does, which holds for normalised hit
		// and bolt directions.
		QX = dy * PZ - dz * PY;
		QY = dz * PX - dx * PZ;
		QZ = dx * PY - dy * PX;
	}

	/** Flat filled disc centred on (x,y,z), facing the camera. */
	private static void disc(VertexConsumer buf, PoseStack.Pose pose,
	                         float x, float y, float z, float r,
	                         float cr, float cg, float cb, float centreW) {
		if (r <= 0) return;
		basis(x, y, z);
		// four quads, each the centre plus three rim points
		for (int w = 0; w < 4; w++) {
			AnimeFlame.vertex(buf, pose, x, y, z, cr, cg, cb, 1f, centreW);
			for (int k = 0; k < 3; k++) {
				// Twelve rim points, at multiples of 45 degrees, make four fan quads that close
				// into an octagon.
				double ang = (w * 2 + k) * Math.PI / 4.0;
				float cx = (float) Math.cos(ang) * r, cy = (float) Math.sin(ang) * r;
				AnimeFlame.vertex(buf, pose, x + RX * cx + UX * cy, y + RY * cx + UY * cy, z + RZ * cx + UZ * cy, cr, cg, cb, 1f, centreW);
			}
			quads++;
		}
	}

	/** Full ring - a wider ink band behind a fill band - in the plane of vectors (ax,ay,az)/(bx,by,bz). */
	private static void ring(VertexConsumer buf, PoseStack.Pose pose,
	                         float x, float y, float z,
	                         float ax, float ay, float az, float bx, float by, float bz,
	                         float radius, float width, float ink,
	                         float fr, float fg, float fb, float br, float bg, float bb) {
		// Rings thinner than this are skipped; with the falloff (1 - t)^1.4, a ring fades out near
		// the end of its life.
		if (width <= 0.002f) return;
		final int segs = 24;
		for (int s = 0; s < segs; s++) {
			double a0 = s * Math.PI * 2.0 / segs, a1 = (s + 1) * Math.PI * 2.0 / segs;
			float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
			// The ink band reaches past the fill by ink on both sides.
			float ri = radius - ink, ro = radius + width + ink;
			// ink outline
			AnimeFlame.vertex(buf, pose, x + (ax * c0 + bx * s0) * ri, y + (ay * c0 + by * s0) * ri, z + (az * c0 + bz * s0) * ri, 0.13725491f, 0.12941177f, 0.16470589f, 1f, 1f);
			AnimeFlame.vertex(buf, pose, x + (ax * c0 + bx * s0) * ro, y + (ay * c0 + by * s0) * ro, z + (az * c0 + bz * s0) * ro, 0.13725491f, 0.12941177f, 0.16470589f, 1f, 1f);
			AnimeFlame.vertex(buf, pose, x + (ax * c1 + bx * s1) * ro, y + (ay * c1 + by * s1) * ro, z + (az * c1 + bz * s1) * ro, 0.13725491f, 0.12941177f, 0.16470589f, 1f, 1f);
			AnimeFlame.vertex(buf, pose, x + (ax * c1 + bx * s1) * ri, y + (ay * c1 + by * s1) * ri, z + (az * c1 + bz * s1) * ri, 0.13725491f, 0.12941177f, 0.16470589f, 1f, 1f);
			// fill: inner colour at the inner edge, outer colour at the outer edge
			float ri2 = radius, ro2 = radius + width;
			float peel = 1f - NUDGE;
			AnimeFlame.vertex(buf, pose, x + (ax * c0 + bx * s0) * ri2, y + (ay * c0 + by * s0) * ri2, z + (az * c0 + bz * s0) * ri2, fr, fg, fb, 1f, peel);
			AnimeFlame.vertex(buf, pose, x + (ax * c0 + bx * s0) * ro2, y + (ay * c0 + by * s0) * ro2, z + (az * c0 + bz * s0) * ro2, br, bg, bb, 1f, peel);
			AnimeFlame.vertex(buf, pose, x + (ax * c1 + bx * s1) * ro2, y + (ay * c1 + by * s1) * ro2, z + (az * c1 + bz * s1) * ro2, br, bg, bb, 1f, peel);
			AnimeFlame.vertex(buf, pose, x + (ax * c1 + bx * s1) * ri2, y + (ay * c1 + by * s1) * ri2, z + (az * c1 + bz * s1) * ri2, fr, fg, fb, 1f, peel);
			quads += 2;
		}
	}

	/** One flat, torn ink shard facing the camera, with its ink outline. */
	private static void shard(VertexConsumer buf, PoseStack.Pose pose,
	                          float x, float y, float z, float size, float rot, float ink) {
		if (size <= 0.004f) return;
		basis(x, y, z);
		for (int pass = 0; pass < 2; pass++) {
			float s = pass == 0 ? size + ink : size;
			float cw = pass == 0 ? 1f : 1f - NUDGE;
			float cr = pass == 0 ? 0.13725491f : 0.33f, cg = pass == 0 ? 0.12941177f : 0.30f, cb = pass == 0 ? 0.16470589f : 0.28f;
			for (int k = 0; k < 4; k++) {
				float ang = rot + k * 1.5708f + (k % 2 == 0 ? 0.3f : -0.2f);
				float rr = s * (k % 2 == 0 ? 1f : 0.55f);
				float vx = Mth.cos(ang) * rr, vy = Mth.sin(ang) * rr;
				float shade = k == 0 ? 1.15f : (k == 2 ? 0.7f : 0.9f);
				AnimeFlame.vertex(buf, pose, x + RX * vx + UX * vy, y + RY * vx + UY * vy, z + RZ * vx + UZ * vy,
						cr * shade, cg * shade, cb * shade, 1f, cw);
			}
			quads++;
		}
	}

	/** One black-lightning bolt: a tapering zigzag, re-jittered per frame step. */
	private static void bolt(VertexConsumer buf, PoseStack.Pose pose, Hit h, int b, int frame,
	                         float x, float y, float z, float len, float width, float ink) {
		perp(h.bx[b], h.by[b], h.bz[b]);
		// The seed is mixed with the bolt index and the frame step, so jitter stays fixed within a
		// step and changes between steps.
		long sd = h.seed * 31L + b * 977L + frame * 7919L;
		for (int j = 0; j < BOLT_PTS; j++) {
			float u = j / (float) (BOLT_PTS - 1);
			// The first joint has no jitter, so every bolt starts exactly at the contact point.
			float jit = j == 0 ? 0f : 0.9f * len / (BOLT_PTS - 1);
			float off1 = hash(sd + j * 13L) * jit, off2 = hash(sd + j * 29L) * jit;
			JX[j] = x + h.bx[b] * len * u + PX * off1 + QX * off2;
			JY[j] = y + h.by[b] * len * u + PY * off1 + QY * off2;
			JZ[j] = z + h.bz[b] * len * u + PZ * off1 + QZ * off2;
		}
		for (int pass = 0; pass < 2; pass++) {
			float w = pass == 0 ? width * 1.9f + ink : width;
			float cw = pass == 0 ? 1f : 1f - NUDGE;
			float cr = pass == 0 ? 0.88f : 0.02f, cg = pass == 0 ? 0.06f : 0f, cb = pass == 0 ? 0.16f : 0.01f;
			for (int j = 0; j < BOLT_PTS - 1; j++) {
				// The far end keeps 8% of its taper, so the bolt narrows but never reaches zero
				// width.
				float taper0 = 1f - j / (float) (BOLT_PTS - 1), taper1 = 1f - (j + 1) / (float) (BOLT_PTS - 1) * 0.92f;
				// width runs across this segment and across the view ray to its start joint
				float sdx = JX[j + 1] - JX[j], sdy = JY[j + 1] - JY[j], sdz = JZ[j + 1] - JZ[j];
				// Crossing the segment with the camera-relative joint position gives a width
				// direction that is perpendicular to the view.
				float nx = sdy * JZ[j] - sdz * JY[j], ny = sdz * JX[j] - sdx * JZ[j], nz2 = sdx * JY[j] - sdy * JX[j];
				float nl = (float) Math.sqrt(nx * nx + ny * ny + nz2 * nz2);
				// Segments that point straight along the view ray have no usable width direction
				// and are skipped.
				if (nl < 1e-6f) continue;
				nx /= nl;
				ny /= nl;
				nz2 /= nl;
				float h0 = w * 0.5f * (0.35f + 0.65f * taper0), h1 = w * 0.5f * (0.35f + 0.65f * taper1);
				AnimeFlame.vertex(buf, pose, JX[j] - nx * h0, JY[j] - ny * h0, JZ[j] - nz2 * h0, cr, cg, cb, 1f, cw);
				AnimeFlame.vertex(buf, pose, JX[j] + nx * h0, JY[j] + ny * h0, JZ[j] + nz2 * h0, cr, cg, cb, 1f, cw);
				AnimeFlame.vertex(buf, pose, JX[j + 1] + nx * h1, JY[j + 1] + ny * h1, JZ[j + 1] + nz2 * h1, cr, cg, cb, 1f, cw);
				AnimeFlame.vertex(buf, pose, JX[j + 1] - nx * h1, JY[j + 1] - ny * h1, JZ[j + 1] - nz2 * h1, cr, cg, cb, 1f, cw);
				quads++;
			}
		}
	}

	/** [-1,1] deterministic jitter from a seed, using a 64-bit finaliser mix. */
	private static float hash(long n) {
		n = (n ^ (n >>> 33)) * 0xFF51AFD7ED558CCDL;
		n = (n ^ (n >>> 33)) * 0xC4CEB9FE1A85EC55L;
		// The top 16 bits of the mix are mapped to the range [-1, 1].
		return ((n >>> 40) & 0xFFFFL) / 32767.5f - 1f;
	}

}
