package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

public final class AnimeFire3D {

	// Fixed fire identity: crust, outline ink and the smoke an explosion cools into.
	static final int CRUST = 0x4A2A22, CRUST_D = 0x1E100C, FIRE_INK = 0x2A0A04, SMOKE = 0x948C90, SMOKE_D = 0x4E4850;

	public static int jets, meteors, explosions;

	// Fire jet. `from` = exit point, `look` = unit direction.
	public static void jet(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 from, Vec3 look,
			float range, int color, float time) {
		Vec3 fc = from.subtract(cam);
		float ax = (float) fc.x, ay = (float) fc.y, az = (float) fc.z;
		float dx = (float) look.x, dy = (float) look.y, dz = (float) look.z;
		// The column is drawn at least 2 long, even for short or zero range.
		float len = Math.max(2f, range * 1.05f);
		int body = color == 0 ? 0xFF6A12 : Toon3D.mix(color, 0xFF6A12, 0.5f);
		jets++;
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			long t0 = System.nanoTime();
			Toon3D.begin(pose);
			AnimeTech3D.perp(dx, dy, dz);
			float ux = AnimeTech3D.P[0], uy = AnimeTech3D.P[1], uz = AnimeTech3D.P[2];
			// v = look × u, which with u perpendicular to look gives a frame across the jet. This
			// assumes `look` is unit length.
			float vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
			// Pass 0 paints the fill. Pass 1 redraws the same geometry with ink set, to make the
			// outline. The per-shape colors are set only on pass 0, so the geometry calls must be
			// the same in both passes.
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 1) Toon3D.ink(Toon3D.inkWidth(ax, ay, az, 1.3f), FIRE_INK);
				// the mouth: a small hot sphere at the exit point
				if (pass == 0) {
					Toon3D.paint(0xFFF6D0, 0xFFC83A, 0xFFF6D0, -1);
					Toon3D.bands(-0.4f, 2f, 2f);
				}
				Toon3D.sphere(buf, pose, ax, ay, az, 0.13f, false, 8, 12);
				// the jet column: a wavering rope that thickens away from its mouth and closes at the end
				if (pass == 0) {
					Toon3D.paint(0xFFC83A, 0xFF6A12, 0xFFF6D0, 0xFFF6D0);
					Toon3D.bands(-0.25f, 2f, 0.72f);
				}
				Toon3D.wobble(0.07f, 4.5f, time * 1.4f, 3);
				final int S = 10;
				for (int i = 0; i < S; i++) {
					float f = i / (S - 1f);
					float d = len * 0.38f * f;
					float sway = Mth.sin(time * 0.7f - f * 5f) * 0.10f * f; // writhing, growing out to length
					AnimeTech3D.XS[i] = ax + dx * d + vx * sway;
					AnimeTech3D.YS[i] = ay + dy * d + vy * sway + f * f * 0.15f; // rising toward the end
					AnimeTech3D.ZS[i] = az + dz * d + vz * sway;
					// The last ring has radius 0 so the column ends in a point.
					AnimeTech3D.RS[i] = i == S - 1 ? 0 : 0.08f + len * 0.045f * (float) Math.pow(f, 0.5) * (1 - 0.5f * f * f);
				}
				Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, S, 10, 1f, 0f);
				// Resets the wobble so later shapes are not deformed.
				Toon3D.wobble(0, 1, 0, 0);
				// the lick-tongues: each a flame of its own that leaps, peaks, and guts out
				for (int i = 0; i < 22; i++) {
					// Tongues cycle along the jet over time; starting at 0.04 keeps them off the
					// mouth.
					float f = 0.04f + 0.96f * AnimeTechFx.fract(i / 22f + time * 0.11f);
					float d = len * 0.85f * f;
					float w = 0.08f + len * 0.07f * f;
					float s1 = (AnimeTechFx.hash(i * 7) - 0.5f) * w * 1.4f, s2 = (AnimeTechFx.hash(i * 11) - 0.5f) * w * 1.4f;
					float px = ax + dx * d + ux * s1 + vx * s2;
					float py = ay + dy * d + uy * s1 + vy * s2 + f * f * len * 0.04f;
					float pz = az + dz * d + uz * s1 + vz * s2;
					float curl = 0.10f + 0.8f * f * f; // upward curl grows toward the tip
					float tx = dx, ty = dy + curl, tz = dz;
					float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
					// Fades in over the first 10% of travel and out over the last 20%.
					float fade = f > 0.8f ? 1f - (f - 0.8f) / 0.2f : Math.min(1f, f * 10f);
					float r = (0.09f + len * 0.04f * f) * fade * (0.75f + 0.5f * AnimeTechFx.hash(i + 30));
					// Tongues too small to show are skipped; this also skips the zero-radius
					// tongues at the ends of the fade.
					if (r < 0.025f) continue;
					if (pass == 0) {
						Toon3D.paint(Toon3D.mix(0xFFA428, body, Math.min(1f, f * 1.4f)), Toon3D.mix(0xFF6A12, 0xC81E08, 0.3f + 0.7f * f), 0xFFF6D0, Toon3D.mix(0xFFF0A8, 0xFFC83A, f));
						Toon3D.bands(-0.15f, 2f, 0.76f);
					}
					AnimeTech3D.tongue(buf, pose, px, py, pz, tx / tl, ty / tl, tz / tl, ux, uy, uz,
							len * 0.17f * (0.6f + f), r, time * 1.6f, i * 13, 10);
				}
				// billowing puffs near the far end of the jet
				if (pass == 0) {
					Toon3D.paint(0xFF6A12, 0xC81E08, 0xFFC83A, 0xFFC83A);
					Toon3D.bands(-0.1f, 2f, 0.7f);
				}
				for (int i = 0; i < 5; i++) {
					float f = AnimeTechFx.fract(i / 5f + time * 0.06f);
					float d = len * (0.72f + 0.3f * f);
					float ang = AnimeTechFx.hash(i * 17) * 6.2831855f;
					float o = len * 0.08f * (0.4f + f);
					float rr = len * 0.045f * Mth.sin((float) Math.PI * f) * (0.8f + 0.4f * AnimeTechFx.hash(i + 3));
					// Puffs near the start or end of their cycle are skipped, which also keeps
					// 3/rr finite.
					if (rr < 0.03f) continue;
					Toon3D.wobble(rr * 0.15f, 3f / rr, time * 0.5f, i);
					Toon3D.sphere(buf, pose, ax + dx * d + (ux * Mth.cos(ang) + vx * Mth.sin(ang)) * o,
							ay + dy * d + (uy * Mth.cos(ang) + vy * Mth.sin(ang)) * o + f * len * 0.08f,
							az + dz * d + (uz * Mth.cos(ang) + vz * Mth.sin(ang)) * o, rr, false, 9, 14);
				}
				Toon3D.wobble(0, 1, 0, 0);
			}
			// Clears the ink so the next geometry does not draw in outline mode.
			Toon3D.ink(0);
			AnimeTech3D.spent(t0);
		});
		FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
			AnimeTechFx.basis();
			for (int k = 0; k < 3; k++) {
				float d = len * (0.1f + 0.35f * k);
				AnimeTechFx.fan(buf, pose, ax + dx * d, ay + dy * d, az + dz * d, 0.5f + len * 0.07f * k,
						18, AnimeTechFx.light(0xFF6A12, 0.28f), AnimeTechFx.light(0xC81E08, 0f));
			}
		});
	}

	// Meteor: molten core, magma plates and flames trailing behind it; skipped when the camera is inside it.
	public static void meteor(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 pos, Vec3 dir, float r, float time) {
		Vec3 rel = pos.subtract(cam);
		float x = (float) rel.x, y = (float) rel.y, z = (float) rel.z;
		float fx = (float) dir.x, fy = (float) dir.y, fz = (float) dir.z;
		// Skipped when the camera is within 1.3 radii of the center, because the shell would
		// otherwise be drawn around the viewer.
		if (rel.length() < r * 1.3f) return;
		meteors++;
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			long t0 = System.nanoTime();
			Toon3D.begin(pose);
			molten(buf, pose, x, y, z, fx, fy, fz, r, time, 1f);
			AnimeTech3D.spent(t0);
		});
		glow(out, ps, x, y, z, r * 2.4f, 0.6f);
	}

	// Molten body with flames streaming from the side opposite `dir` (dir length 0 = stationary).
	static void molten(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
			float fx, float fy, float fz, float r, float time, float crust) {
		// A near-zero `dir` counts as stationary and flames rise straight up. Otherwise `dir` is
		// assumed to be unit length, since it is used directly as an axis.
		boolean still = fx * fx + fy * fy + fz * fz < 0.0001f;
		// Flames stream opposite the direction of travel.
		float bx = still ? 0 : -fx, by = still ? 1 : -fy, bz = still ? 0 : -fz; // blaze direction
		AnimeTech3D.perp(bx, by, bz);
		float ux = AnimeTech3D.P[0], uy = AnimeTech3D.P[1], uz = AnimeTech3D.P[2];
		float vx = by * uz - bz * uy, vy = bz * ux - bx * uz, vz = bx * uy - by * ux;
		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.3f) + r * 0.02f, FIRE_INK);
			// the blaze: a ring of flame streamers leaping from the trailing side
			for (int i = 0; i < 9; i++) {
				float a = i * 6.2831855f / 9 + AnimeTechFx.hash(i * 5) * 0.5f;
				float k = 0.55f + 0.3f * AnimeTechFx.hash(i + 3);
				float ox = (ux * Mth.cos(a) + vx * Mth.sin(a)) * r * k;
				float oy = (uy * Mth.cos(a) + vy * Mth.sin(a)) * r * k;
				float oz = (uz * Mth.cos(a) + vz * Mth.sin(a)) * r * k;
				boolean inner = i % 3 == 0;
				if (pass == 0) {
					Toon3D.paint(inner ? 0xFFC83A : 0xFF6A12, inner ? 0xFF6A12 : 0xC81E08, 0xFFF6D0, inner ? 0xFFF6D0 : 0xFFC83A);
					Toon3D.bands(-0.2f, 2f, 0.6f);
				}
				float len = r * (still ? 1.4f + 1.0f * AnimeTechFx.hash(i + 9) : 1.9f + 1.5f * AnimeTechFx.hash(i + 9)) * (inner ? 0.7f : 1f);
				AnimeTech3D.tongue(buf, pose, x + ox + bx * r * 0.2f, y + oy + by * r * 0.2f, z + oz + bz * r * 0.2f,
						bx, by, bz, ux, uy, uz, len, r * (inner ? 0.36f : 0.48f) * (0.8f + 0.3f * AnimeTechFx.hash(i + 17)), time * 1.4f, i * 31, 10);
			}
			// the stone: one molten heart under the plates
			if (pass == 0) {
				Toon3D.paint(0xFFA236, 0xA82A0C, 0xFFF0A0, 0xFFE070);
				Toon3D.bands(0f, 0.86f, 0.74f);
			}
			Toon3D.wobble(r * 0.035f, 2.2f / r, time * 0.4f, 5);
			Toon3D.sphere(buf, pose, x, y, z, r, false, 18, 28);
			Toon3D.wobble(0, 1, 0, 0);
			// magma plates rafting on the crust
			int plates = (int) (8 * crust);
			for (int i = 0; i < plates; i++) {
				float th = AnimeTechFx.hash(i * 3 + 1) * 6.2831855f + time * 0.03f;
				float ph = (AnimeTechFx.hash(i * 3 + 2) - 0.5f) * 2.6f;
				float cx = Mth.cos(ph) * Mth.cos(th), cy = Mth.sin(ph), cz = Mth.cos(ph) * Mth.sin(th);
				if (pass == 0) {
					Toon3D.paint(CRUST, CRUST_D, 0x8A5A44, -1);
					Toon3D.bands(0.05f, 0.9f, 2f);
				}
				Toon3D.chunk(buf, pose, x + cx * r * 0.9f, y + cy * r * 0.9f, z + cz * r * 0.9f,
						r * (0.26f + 0.14f * AnimeTechFx.hash(i + 40)), time * 0.03f + i, i * 17 + 3);
			}
		}
		Toon3D.ink(0);
	}

	static void glow(OrderedSubmitNodeCollector out, PoseStack ps, float x, float y, float z, float rad, float k) {
		float l = Mth.sqrt(x * x + y * y + z * z);
		// The glow moves toward the camera by the smaller of 0.45 rad and half the distance, so it
		// never passes the camera. The 0.001 guard avoids dividing by zero when the camera is at
		// the center.
		float pull = l < 0.001f ? 0 : Math.min(rad * 0.45f, l * 0.5f) / l; // pulls the glow toward the camera
		float gx = x - x * pull, gy = y - y * pull, gz = z - z * pull;
		FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
			AnimeTechFx.basis();
			AnimeTechFx.fan(buf, pose, gx, gy, gz, rad, 24,
					AnimeTechFx.light(0xFF6A12, k), AnimeTechFx.light(0xC81E08, 0f));
		});
	}

	// Forging: the meteor swells from a spark (prog 0..1) with crust chunks swirling in toward it.
	public static void forge(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 at, float prog, float time, int seed) {
		Vec3 rel = at.subtract(cam);
		float x = (float) rel.x, y = (float) rel.y, z = (float) rel.z;
		// Radius grows from 0.6 at prog 0 to 4.0 at prog 1.
		float r = 0.6f + 3.4f * AnimeTechFx.ease(prog);
		meteors++;
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			long t0 = System.nanoTime();
			Toon3D.begin(pose);
			// Crust plates fill in by prog of about 0.71, ahead of full size.
			molten(buf, pose, x, y, z, 0, 0, 0, r, time, Math.min(1f, prog * 1.4f)); // already burning: flames lick from the start
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 0) {
					Toon3D.paint(CRUST, CRUST_D, 0x8A5A44, -1);
					Toon3D.bands(0.05f, 0.9f, 2f);
				} else Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.1f), FIRE_INK);
				for (int i = 0; i < 14; i++) { // crust swirling in toward the core
					float f = AnimeTechFx.fract(time * 0.02f + AnimeTechFx.hash(seed + i));
					float a = AnimeTechFx.hash(i * 7 + seed) * 6.2831855f + f * 4f;
					// Each chunk spirals in from 4.7 r down to 1.2 r as f goes from 0 to 1, then
					// wraps back out.
					float d = r * (1.2f + 3.5f * (1 - f));
					float h = -r * 2.5f * (1 - f) * (1 - f); // starts low and far, rises as it closes in
					Toon3D.chunk(buf, pose, x + Mth.cos(a) * d, y + h, z + Mth.sin(a) * d,
							r * (0.08f + 0.08f * AnimeTechFx.hash(i + 5)) * (0.4f + 0.6f * f), time * 0.1f + i, i * 23);
				}
			}
			Toon3D.ink(0);
			AnimeTech3D.spent(t0);
		});
		glow(out, ps, x, y, z, r * 2.2f, 0.45f + 0.3f * prog);
	}

	// Lava rock: a burning chunk of molten stone.
	public static void lavaRock(OrderedSubmitNodeCollector out, PoseStack ps, float x, float y, float z, float r, float time) {
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 1) Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.2f) + r * 0.03f, FIRE_INK);
				else {
					Toon3D.paint(0xFF6A12, 0xC81E08, 0xFFC83A, 0xFFC83A);
					Toon3D.bands(-0.2f, 2f, 0.6f);
				}
				for (int i = 0; i < 6; i++) { // flame tongues around the top
					float a = i * 6.2831855f / 6 + AnimeTechFx.hash(i) * 0.6f;
					float ox = Mth.cos(a) * r * 0.55f, oz = Mth.sin(a) * r * 0.55f;
					AnimeTech3D.tongue(buf, pose, x + ox, y + r * 0.25f, z + oz,
							ox * 0.6f / r, 1, oz * 0.6f / r, -oz / r, 0, ox / r, // flames lean outward and up
							r * (0.8f + 0.5f * AnimeTechFx.hash(i + 9)), r * 0.24f, time * 1.5f, i * 7, 8);
				}
				// the stone, lumpier than the meteor's
				if (pass == 0) {
					Toon3D.paint(0x5A2E22, 0x1E100C, 0xFFB050, 0xFF7A1E);
					Toon3D.bands(-0.1f, 0.95f, 0.8f);
				}
				Toon3D.wobble(r * 0.14f, 3.1f / r, 0, 9);
				Toon3D.sphere(buf, pose, x, y, z, r, false, 12, 18);
				Toon3D.wobble(0, 1, 0, 0);
			}
			Toon3D.ink(0);
		});
		glow(out, ps, x, y, z, r * 2.3f, 0.5f);
	}

	// ===== Explosions =====
	// Each explosion is a hot core ringed by burst tongues, rising puffs and flung debris chunks,
	// cooling into smoke. Positions are stored world-absolute and rebased on the camera each frame.

	private static final class Boom {
		double x, y, z;
		int color, seed;
		float size, life;
		long born;
	}

	private static final ArrayList<Boom> LIVE = new ArrayList<>(), FREE = new ArrayList<>();
	private static int seq;

	public static void explode(Vec3 at, int color, float size, int lifeTicks) {
		// Reuses a freed Boom first; with none free and 24 already live, the oldest live one is
		// recycled, so at most 24 explosions draw at once and a new one can cut the oldest short.
		Boom b = FREE.isEmpty() ? (LIVE.size() >= 24 ? LIVE.removeFirst() : new Boom()) : FREE.removeLast();
		b.x = at.x;
		b.y = at.y;
		b.z = at.z;
		b.color = color;
		// Keeps radius-based divisions and band widths away from zero for tiny requests.
		b.size = Math.max(0.3f, size);
		// Ticks are converted to seconds at 20 per second and kept at no less than half a second;
		// e.g. 30 ticks gives 1.5 s. This floor keeps the division by life in submit away from
		// zero.
		b.life = Math.max(0.5f, lifeTicks / 20f);
		b.born = System.nanoTime();
		// Seeds are spaced 101 apart, and the per-part hash offsets used in boom stay below that,
		// so neighboring explosions never share hash inputs.
		b.seed = ++seq * 101;
		LIVE.add(b);
		explosions++;
	}

	static void submit(SubmitCustomGeometryEvent event) {
		if (LIVE.isEmpty()) return;
		long now = System.nanoTime();
		LIVE.removeIf(b -> {
			// Age is taken from nanoTime, not game ticks, so explosions keep aging while the game
			// is paused. Dead entries move to FREE inside removeIf so they can be reused without
			// allocating.
			boolean dead = (now - b.born) / 1e9f >= b.life;
			if (dead) FREE.add(b);
			return dead;
		});
		if (LIVE.isEmpty()) return;
		Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		// Copied to an array because the geometry lambda runs later, and explode may change LIVE
		// before it does.
		Boom[] all = LIVE.toArray(new Boom[0]);
		PoseStack ps = event.getPoseStack();
		SubmitNodeCollector out = event.getSubmitNodeCollector();
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			long t0 = System.nanoTime();
			Toon3D.begin(pose);
			// Every explosion is drawn into one submitted geometry with one shared `now`, so all
			// of them advance in step.
			for (Boom b : all) boom(buf, pose, b, Mth.clamp((now - b.born) / 1e9f / b.life, 0, 1), cam);
			AnimeTech3D.spent(t0);
		});
		for (Boom b : all) { // glow only during the early flash
			float t = Mth.clamp((now - b.born) / 1e9f / b.life, 0, 1);
			// The glow fades linearly from 0.9 to 0 over the first 30% of life.
			if (t < 0.3f) {
				glow(out, ps, (float) (b.x - cam.x), (float) (b.y - cam.y), (float) (b.z - cam.z),
						b.size * (1.2f + 1.5f * t), 0.9f * (1 - t / 0.3f));
			}
		}
	}

	// Life at fraction t (0..1): hot bright -> attribute color -> grey smoke.
	private static void boom(VertexConsumer buf, PoseStack.Pose pose, Boom b, float t, Vec3 cam) {
		float x = (float) (b.x - cam.x), y = (float) (b.y - cam.y), z = (float) (b.z - cam.z);
		float s = b.size;
		// The bloom reaches full size by t = 1/3.2, about 0.31, and stays there for the rest of
		// its life.
		float e = AnimeTechFx.ease(Math.min(1f, t * 3.2f)); // violent head, calm tail
		float R = s * (0.3f + 0.7f * e) * (1f + 0.25f * t); // the bloom opens fast, then keeps swelling slowly
		float lift = s * t * t * 0.8f; // the cloud rises as it ages
		// Fully hot until t is about 0.16, then cools linearly and is fully cooled by t = 0.78.
		float heat = Mth.clamp(1.25f - t * 1.6f, 0f, 1f); // cools from bright to color
		// ease is fed values outside 0..1 here (about -0.93 at t = 0); the shown timings depend on
		// it clamping. Smoke starts at t = 0.42 and is complete by t = 0.87.
		float smoke = AnimeTechFx.ease((t - 0.42f) / 0.45f); // none early, all when spent
		float shrink = 1f - 0.45f * AnimeTechFx.ease((t - 0.6f) / 0.4f); // puffs shrink late in life

		int hot = b.color == 0 ? 0xFF6A12 : Toon3D.mix(b.color, 0xFF6A12, 0.4f);
		int lit = Toon3D.mix(Toon3D.mix(hot, 0xFFC83A, heat * 0.55f), SMOKE, smoke);
		int shade = Toon3D.mix(Toon3D.mix(0xC81E08, 0xFF6A12, heat * 0.5f), SMOKE_D, smoke);
		int core = Toon3D.mix(Toon3D.mix(0xFFC83A, 0xFFF6D0, heat), lit, smoke);
		int ink = Toon3D.mix(FIRE_INK, 0x14121A, smoke);

		for (int pass = 0; pass < 2; pass++) {
			if (pass == 1) Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.3f) + R * 0.012f, ink);
			// the initial burst tongues, gone early in the explosion's life
			float burst = Mth.clamp(1f - t * 1.8f, 0f, 1f);
			if (burst > 0.05f) {
				if (pass == 0) {
					Toon3D.paint(Toon3D.mix(0xFFC83A, 0xFF6A12, 1f - heat), 0xC81E08, 0xFFF6D0, 0xFFF6D0);
					Toon3D.bands(-0.2f, 2f, 0.6f);
				}
				// nine tongues, outward and mostly upward, riding the rising cloud
				for (int k = 0; k < 9; k++) {
					float th = AnimeTechFx.hash(b.seed + k * 3 + 7) * 6.2831855f;
					float up = -0.2f + 1.1f * AnimeTechFx.hash(b.seed + k * 3 + 8);
					// Keeps the direction at unit length as `up` changes; the max guards against a
					// tiny negative value from rounding.
					float hz = Mth.sqrt(Math.max(0f, 1f - up * up));
					float dx = Mth.cos(th) * hz, dz = Mth.sin(th) * hz;
					AnimeTech3D.perp(dx, up, dz);
					AnimeTech3D.tongue(buf, pose, x + dx * R * 0.3f, y + up * R * 0.3f + lift * 0.5f, z + dz * R * 0.3f,
							dx, up, dz, AnimeTech3D.P[0], AnimeTech3D.P[1], AnimeTech3D.P[2],
							R * (1.1f + 0.8f * AnimeTechFx.hash(b.seed + k)) * burst, R * 0.26f * burst,
							t * 40f, b.seed + k * 5, 10);
				}
			}
			// the rising cloud: one core puff at the heart, ten puffs around it
			if (pass == 0) {
				Toon3D.paint(lit, shade, core, core);
				Toon3D.bands(-0.05f, 2f, 0.8f);
			}
			// The divisor is floored at 0.2 so the wobble frequency stays finite when R is very
			// small.
			Toon3D.wobble(R * 0.05f, 3.2f / Math.max(0.2f, R), t * 6f, b.seed);
			for (int k = 0; k < 11; k++) {
				float h = AnimeTechFx.hash(b.seed + k * 5);
				float th = AnimeTechFx.hash(b.seed + k * 5 + 1) * 6.2831855f;
				float up = 0.1f + 0.9f * AnimeTechFx.hash(b.seed + k * 5 + 2);
				float cx = Mth.cos(th) * Mth.sqrt(1 - up * up), cz = Mth.sin(th) * Mth.sqrt(1 - up * up);
				// Puff 0 sits at distance 0, so its random direction does not matter; it is made
				// larger (0.42 R) so it acts as the core.
				float d = k == 0 ? 0 : R * (0.4f + 0.35f * h); // the first puff sits at the center
				float rr = R * (k == 0 ? 0.42f : 0.24f + 0.14f * h) * shrink;
				Toon3D.sphere(buf, pose, x + cx * d, y + up * d * 0.8f + lift * (0.7f + 0.6f * h), z + cz * d, rr, false, 10, 16);
			}
			Toon3D.wobble(0, 1, 0, 0);
			// debris chunks flung out and falling
			if (pass == 0) {
				Toon3D.paint(CRUST, CRUST_D, 0x8A5A44, -1);
				Toon3D.bands(0.05f, 0.9f, 2f);
			}
			for (int k = 0; k < 7; k++) {
				float th = AnimeTechFx.hash(b.seed + k * 9) * 6.2831855f;
				float up = 0.3f + 0.6f * AnimeTechFx.hash(b.seed + k * 9 + 1);
				float sp = s * (1.2f + 1.4f * AnimeTechFx.hash(b.seed + k * 9 + 2));
				// Radial distance grows with the square root of t, a fast start that slows down,
				// while the s * 2.2 * t² term pulls the chunks down as if by gravity.
				float d = sp * Mth.sqrt(t);
				Toon3D.chunk(buf, pose, x + Mth.cos(th) * d, y + up * d - s * 2.2f * t * t, z + Mth.sin(th) * d,
						s * 0.07f * (1f - 0.5f * t), t * 9f + k, b.seed + k);
			}
		}
		Toon3D.ink(0);
	}

	private AnimeFire3D() {
	}
}
