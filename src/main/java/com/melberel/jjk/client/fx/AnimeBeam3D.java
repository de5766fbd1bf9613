package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Anime energy beams in the style of {@link AnimeTech3D}. A beam is a toon-shaded tube from
 * muzzle to tip with spherical caps, spiral bands winding around it and tongues flaring back from
 * the tip, plus a soft glow line and tip flare; Rika's beam adds dark streaks along its surface.
 *
 * <p>Call {@link #draw} directly for a beam drawn every frame, or {@link #moment} to announce a
 * beam that {@link #submit} keeps drawing for its life span.
 */
public final class AnimeBeam3D {

	/** Beams drawn. */
	public static int drawn;

	static final int RIKA = 0xFF7AC8;
	private static final int RIKA_DEEP = 0x14121A;

	/**
	 * A beam from {@code from} to {@code to} at world positions.
	 *
	 * @param width base radius of the beam
	 * @param fade  0..1 strength of the beam; at or below 0.05 nothing is drawn
	 */
	public static void draw(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 from, Vec3 to,
			float width, int color, float time, float fade) {
		// Skips beams too thin, too faded, or shorter than 0.05 blocks, whose direction would be
		// unstable.
		if (width <= .01F || fade <= .05F || from.distanceToSqr(to) < .0025) return;
		// Endpoints are made camera-relative in double before narrowing to float, so distant world
		// coordinates don't lose precision.
		Vec3 a = from.subtract(cam), b = to.subtract(cam);
		float ax = (float) a.x, ay = (float) a.y, az = (float) a.z;
		float bx = (float) b.x, by = (float) b.y, bz = (float) b.z;
		// A fading beam thins to 35% of its width rather than vanishing in size.
		float r = width * (.35F + .65F * fade);
		drawn++;
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			long t0 = System.nanoTime();
			Toon3D.begin(pose);
			body(buf, pose, ax, ay, az, bx, by, bz, r, color, time);
			AnimeTech3D.spent(t0);
		});
		// glow line and tip flare, drawn in the after-terrain pass
		FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
			AnimeTechFx.basis();
			AnimeTechFx.softLine(buf, pose, ax, ay, az, bx, by, bz,
				r * .9F, r * 3.2F, AnimeTechFx.light(color, .42F * fade));
			// the flare at the tip
			AnimeTechFx.fan(buf, pose, bx, by, bz, r * 3.6F, 20,
				AnimeTechFx.light(Toon3D.mix(color, 0xFFFFFF, .5F), .6F * fade),
				AnimeTechFx.light(color, 0));
		});
	}

	private static void body(VertexConsumer buf, PoseStack.Pose pose, float ax, float ay, float az,
			float bx, float by, float bz, float r, int color, float time) {
		float dx = bx - ax, dy = by - ay, dz = bz - az;
		float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		// Checked again on the float length, since the normalisation below divides by it.
		if (len < .05F) return;
		float fx = dx / len, fy = dy / len, fz = dz / len;
		AnimeTech3D.perp(fx, fy, fz);
		float ux = AnimeTech3D.P[0], uy = AnimeTech3D.P[1], uz = AnimeTech3D.P[2];
		// v is forward crossed with u, completing an orthonormal frame around the beam for the
		// spirals and streaks.
		float vx = fy * uz - fz * uy, vy = fz * ux - fx * uz, vz = fx * uy - fy * ux;

		int lit = Toon3D.mix(color, 0xFFFFFF, .3F), shade = Toon3D.mix(color, 0x000000, .25F);
		int rib = Toon3D.mix(color, 0xFFFFFF, .55F), ink = AnimeTech3D.ink(color);
		// About one ring per 1.2 blocks plus 3, clamped to 4..24; the static XS/YS/ZS/RS arrays
		// are shared scratch space and must hold at least 24.
		int n = Mth.clamp((int) (len / 1.2F) + 3, 4, 24);
		// two passes over the same geometry: painted fill first, then the ink outline
		for (int pass = 0; pass < 2; pass++) {
			// Outline width is sampled at 30% of the way along the beam and grows slightly with
			// the radius.
			if (pass == 1) Toon3D.ink(Toon3D.inkWidth(ax + dx * .3F, ay + dy * .3F, az + dz * .3F, 1.2F) + r * .05F, ink);
			if (pass == 0) {
				// Colours are set only on the fill pass; the ink pass keeps the ink colour set
				// above for all geometry.
				Toon3D.paint(lit, shade, 0xFFFFFF, 0xFFFFFF); Toon3D.bands(-.3F, 2F, .66F);
			}
			// the beam's surface boils along its length
			Toon3D.wobble(r * .12F, 1.6F / Math.max(.15F, r), time * .8F, 11);
			// the body: a tube along the beam, narrower at both ends
			for (int i = 0; i < n; i++) {
				float f = i / (n - 1F), d = len * f;
				AnimeTech3D.XS[i] = ax + fx * d; AnimeTech3D.YS[i] = ay + fy * d; AnimeTech3D.ZS[i] = az + fz * d;
				// the radius ripples along the length
				AnimeTech3D.RS[i] = r * (i == 0 ? .55F : .86F + .14F * Mth.sin(f * 9F - time * .9F));
			}
			// The tip ring is narrowed after the loop so both ends taper.
			AnimeTech3D.RS[n - 1] = r * .7F;
			Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 12, 1F, 0F);
			// Wobble is reset so caps, spirals and tongues don't boil.
			Toon3D.wobble(0, 1, 0, 0);
			if (pass == 0) {
				Toon3D.paint(lit, shade, 0xFFFFFF, 0xFFFFFF); Toon3D.bands(-.3F, .9F, .6F);
			}
			// round caps at the muzzle and the tip
			Toon3D.sphere(buf, pose, ax, ay, az, r * 1.25F, false, 8, 14);
			Toon3D.sphere(buf, pose, bx, by, bz, r * 1.45F, false, 8, 14);
			if (pass == 0) {
				Toon3D.paint(rib, color, 0xFFFFFF, -1); Toon3D.bands(-.2F, 2F, 2F);
			}
			// three spiral bands winding around the beam, moving with time
			int m = Math.min(20, n);
			for (int k = 0; k < 3; k++) {
				for (int i = 0; i < m; i++) {
					float f = i / (m - 1F), d = len * f;
					float ang = d * 1.3F - time * .9F + k * 6.2831855F / 3F;
					float rr = r * 1.45F, c = Mth.cos(ang) * rr, s = Mth.sin(ang) * rr;
					AnimeTech3D.XS[i] = ax + fx * d + ux * c + vx * s;
					AnimeTech3D.YS[i] = ay + fy * d + uy * c + vy * s;
					AnimeTech3D.ZS[i] = az + fz * d + uz * c + vz * s;
					// Spiral thickness goes to zero at both ends via a half sine.
					AnimeTech3D.RS[i] = r * .22F * Mth.sin(Mth.PI * f);
				}
				Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, m, 5, .45F, 2F);
			}
			if (pass == 0) {
				Toon3D.paint(lit, shade, 0xFFFFFF, rib); Toon3D.bands(-.25F, 2F, .7F);
			}
			// tongues flaring back from the tip
			for (int k = 0; k < 7; k++) {
				float ang = k * 6.2831855F / 7F + time * .05F;
				float c = Mth.cos(ang), s = Mth.sin(ang);
				// Each tongue points backwards along the beam and outward at an evenly spaced
				// angle, then is normalised.
				float tx = -fx * .55F + (ux * c + vx * s), ty = -fy * .55F + (uy * c + vy * s), tz = -fz * .55F + (uz * c + vz * s);
				float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
				AnimeTech3D.tongue(buf, pose, bx, by, bz, tx / tl, ty / tl, tz / tl, fx, fy, fz,
					r * (2.4F + 1.4F * AnimeTechFx.hash(k + 3)), r * .5F, time * 2F, k * 11, 6);
			}
		}
		// Ink is switched off so the streaks below get no outline.
		Toon3D.ink(0);
		// Rika's beam: dark streaks drifting along its surface
		if (color == RIKA) {
			Toon3D.paint(RIKA_DEEP, RIKA_DEEP, 0x4A3A58, -1); Toon3D.bands(-2F, .9F, 2F);
			for (int k = 0; k < 12; k++) {
				// Streak positions cycle along the beam with time and wrap from tip back to
				// muzzle.
				float f = AnimeTechFx.fract(k / 12F + time * .03F), d = len * f;
				float ang = AnimeTechFx.hash(k * 7) * (float) (Math.PI * 2), rr = r * (1.25F + .6F * AnimeTechFx.hash(k * 3));
				float c = Mth.cos(ang) * rr, s = Mth.sin(ang) * rr, l = r * (1.4F + 2F * AnimeTechFx.hash(k * 5));
				float w = r * (.08F + .08F * AnimeTechFx.hash(k * 11));
				float px = ax + fx * d + ux * c + vx * s, py = ay + fy * d + uy * c + vy * s, pz = az + fz * d + uz * c + vz * s;
				Toon3D.capsule(buf, pose, px, py, pz, px + fx * l, py + fy * l, pz + fz * l, w, w * .4F, 6);
			}
		}
	}

	/**
	 * A beam announced through {@link #moment}, kept and drawn by {@link #submit} until its life
	 * span runs out.
	 */
	private static final class Beam {
		double ax, ay, az, bx, by, bz;
		int color;
		float width, life;
		long born;
	}

	private static final ArrayList<Beam> LIVE = new ArrayList<>(), FREE = new ArrayList<>();

	/** Announce a beam; a repeat of the same color starting near a live beam refreshes that entry instead of stacking. */
	public static void moment(Vec3 from, Vec3 to, int color, float width, int lifeTicks) {
		Beam beam = null;
		for (Beam live: LIVE) {
			if (live.color == color && (live.ax - from.x) * (live.ax - from.x)
					+ (live.ay - from.y) * (live.ay - from.y) + (live.az - from.z) * (live.az - from.z) < 4D) {
				beam = live;
				break;
			}
		}
		if (beam == null) {
			// reuse a freed entry, else a new one, recycling the oldest once 24 are live
			beam = FREE.isEmpty() ? (LIVE.size() >= 24 ? LIVE.removeFirst() : new Beam()) : FREE.removeLast();
			LIVE.add(beam);
		}
		beam.ax = from.x; beam.ay = from.y; beam.az = from.z;
		beam.bx = to.x; beam.by = to.y; beam.bz = to.z;
		beam.color = color; beam.width = width;
		// Lifetime in seconds at 20 ticks per second, at least 3 ticks, so 10 ticks lasts 0.55 s.
		beam.life = (Math.max(2, lifeTicks) + 1) / 20F;
		beam.born = System.nanoTime();
	}

	/** Draw every live beam from the level pass, dropping expired ones. */
	static void submit(SubmitCustomGeometryEvent e) {
		if (LIVE.isEmpty()) return;
		long now = System.nanoTime();
		// move expired beams to the free list
		LIVE.removeIf(beam -> {
			// Expired entries go to FREE for reuse by moment instead of being discarded.
			boolean dead = (now - beam.born) / 1e9F >= beam.life;
			if (dead) FREE.add(beam);
			return dead;
		});
		Vec3 cam = e.getLevelRenderState().cameraRenderState.pos;
		float clock = AnimeTechFx.clock();
		for (Beam b: LIVE) {
			// Each beam draws at full strength for 60% of its life, then fades linearly to 0,
			// where draw stops at 0.05.
			float t = Mth.clamp(((now - b.born) / 1e9F) / b.life, 0F, 1F);
			// full strength, then fade over the last 40% of the life span
			draw(e.getSubmitNodeCollector(), e.getPoseStack(), cam,
				new Vec3(b.ax, b.ay, b.az), new Vec3(b.bx, b.by, b.bz), b.width, b.color, clock,
				t < .6F ? 1F : (1F - t) / .4F);
		}
	}

	private AnimeBeam3D() {
	}
}
