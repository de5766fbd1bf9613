/*
 * Keeps a pool of short-lived 3D effects ("moves") and draws them each frame as cel-shaded meshes,
 * plus immediate-mode helpers for projectiles, crystals, icefalls and orbs. The public spawn
 * methods and cue all go through add, which stamps a move with its kind, position, auxiliary
 * vector, colour, size, lifetime and seed and appends it to LIVE. Each frame submit drains the
 * star queue, retires expired moves to FREE, then draws every live move twice, painted and then as
 * an ink hull, in one solid batch. It then draws glow halos after terrain and a three-layer flame
 * for soul moves. The static scratch arrays, profileOffsets/profileRadii and AnimeTech3D's
 * XS/YS/ZS/RS, are filled and consumed inside a single call, so those calls must not interleave.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Short-lived 3D move effects built from cel-shaded Toon3D meshes
 * (a paint pass plus an ink hull pass) with glow halos drawn after
 * terrain. Moves are spawned locally or through {@link #cue}.
 */
public final class AnimeMoves3D
{
	// kinds
	static final int CRESCENT = 1, CUT = 2, POOL = 3, SWIRL = 4, SHOCK = 5,
			RIPPLE = 6, RELEASE = 7, SOUL = 8, TRANSFIG = 9;
	/**
	 * Kind codes index the started array, so any new kind must stay below its length of 16.
	 */
	static final int RATIO = 10, RATIO_CRIT = 11, RESONANCE = 12, DIVERGENT = 13;

	/**
	 * 24-bit colour constants used as paint, ink and glow colours; Toon3D.mix blends them, for
	 * example toward white for highlights.
	 */
	static final int MAHITO = 0xB24DFF, MAHITO_D = 0x5E1AA6, MAHITO_HOT = 0xF2CCFF,
			SOUL_C = 0xCFEFFF, STEEL = 0xD8DCE6, STEEL_D = 0x6A7080, GOLD = 0xFFC83C,
			ICE_HI = 0xEAF8FF, ICE_MID = 0xA8E4FF, ICE_DEEP = 0x4F94D0,
			SHADOW = 0x1A1028, SHADOW_D = 0x07050C;

	/** Per-kind spawn counters. */
	public static final int[] started = new int[16];
	/**
	 * Moves still playing, in spawn order, so index 0 is always the oldest; FREE holds retired
	 * instances waiting to be reused.
	 */
	private static final ArrayList<Particle2> LIVE = new ArrayList<>();
	private static final ArrayList<Particle2> FREE = new ArrayList<>();
	/**
	 * Bumped on every spawn to give each move a distinct seed for the per-move hash variation.
	 */
	private static int seq;

	/**
	 * One pooled move. The b vector is read per kind: a forward axis (CRESCENT), an end point
	 * (CUT, RATIO), a ring normal (SHOCK, RIPPLE and the other ring kinds) or a drive direction
	 * (RESONANCE). The c vector is only set for CRESCENT. life is in seconds, born is a
	 * System.nanoTime stamp and extra carries the cue value.
	 */
	private static final class Particle2
	{
		int kind;
		int color;
		int seed;
		double x;
		double y;
		double z;
		double bx;
		double by;
		double bz;
		double cx;
		double cy;
		double cz;
		float size;
		float life;
		float extra;
		long born;
	}

	private static Particle2 add(int kind, Vec3 at, Vec3 b, int color, float size, float lifeTicks)
	{
		// Reuses a freed move first, allocates only while fewer than 96 are live, and otherwise
		// evicts the oldest live move. The evicted move is appended again below, so LIVE never
		// grows past 96 entries.
		Particle2 m = FREE.isEmpty() ? (LIVE.size() < 96 ? new Particle2() : LIVE.removeFirst()) : FREE.removeLast();
		m.kind = kind;
		m.x = at.x;
		m.y = at.y;
		m.z = at.z;
		m.bx = b.x;
		m.by = b.y;
		m.bz = b.z;
		m.cx = m.cy = m.cz = 0.0;
		m.color = color;
		m.size = size;
		// Converts ticks to seconds at 20 ticks per second, so 16 ticks gives 0.8 s. The 0.1 s
		// floor keeps the later age/life division finite.
		m.life = Math.max(0.1f, lifeTicks / 20.0f);
		m.extra = 0.0f;
		m.born = System.nanoTime();
		// The third spawn gets seed 3 * 613 = 1839. Spikes, tendrils and flame tongues feed seed +
		// i into AnimeTechFx.hash.
		m.seed = ++seq * 613;
		LIVE.add(m);
		// Counts spawns per kind; kind 0 is never spawned because cue rejects it first.
		started[kind]++;
		return m;
	}

	// ---- public entries ---------------------------------------------------

	public static void crescent(Vec3 at, Vec3 fwd, Vec3 cut, float radius, int color, int lifeTicks)
	{
		// The radius becomes size and fwd goes into b; the cut axis is copied into c afterwards,
		// because add zeroes c. The blade lives at least 4 ticks.
		Particle2 m = add(CRESCENT, at, fwd, color, radius, Math.max(4, lifeTicks));
		m.cx = cut.x;
		m.cy = cut.y;
		m.cz = cut.z;
	}

	public static void cut(Vec3 a, Vec3 b, int lifeTicks, boolean flash)
	{
		// size is the segment length, which widens the needle for long cuts in solid. flash swaps
		// the red for white.
		add(CUT, a, b, flash ? 0xFFFFFF : 0xD4182B, (float)a.distanceTo(b), Math.max(3, lifeTicks));
	}

	public static void pool(Vec3 at, float radius, int lifeTicks)
	{
		// Pools ignore the b vector, so Vec3.ZERO is only a filler.
		add(POOL, at, Vec3.ZERO, SHADOW, radius, lifeTicks);
	}

	public static void swirl(Vec3 at, int color, float radius, int lifeTicks)
	{
		add(SWIRL, at, Vec3.ZERO, color, radius, lifeTicks);
	}

	public static void shock(Vec3 at, Vec3 normal, int color, float radius, int lifeTicks)
	{
		add(SHOCK, at, normal, color, radius, lifeTicks);
	}

	public static void ripple(Vec3 at, Vec3 normal, float radius, int color)
	{
		// Ripples always last 16 ticks, that is 0.8 s.
		add(RIPPLE, at, normal, color, radius, 16);
	}

	/** Maps a cue kind to a move; the extra value rides along as {@link Particle2#extra}. */
	static boolean cue(int kind, Vec3 a, Vec3 b, float size, int color, int lifeTicks, float extra)
	{
		// Cue codes differ from the internal kind codes: cue 10 maps to SHOCK (5) and cue 100 to
		// RELEASE (7). Any other code, including 1, 3 and 9, maps to 0.
		int k = switch (kind)
		{
			case 2 -> SOUL;
			case 4 -> RATIO;
			case 5 -> RATIO_CRIT;
			case 6 -> RESONANCE;
			case 7 -> DIVERGENT;
			case 8 -> TRANSFIG;
			case 10 -> SHOCK;
			case 100 -> RELEASE;
			default -> 0;
		};
		// Unknown cue codes spawn nothing and report false to the caller.
		if (k == 0)
		{
			return false;
		}
		// extra is set after add because add resets it to 0. Size is floored at 0.1, so the
		// size-scaled geometry never collapses to zero.
		add(k, a, b, color, Math.max(0.1f, size), lifeTicks).extra = extra;
		return true;
	}

	// ---- constellation stars ----------------------------------------------

	/** Double-buffered star queue, six floats per star: x, y, z, radius, color bits, spin. */
	private static float[] starsNext = new float[64 * 6];
	/**
	 * The buffer the last stars pass took; star() only ever writes to starsNext.
	 */
	private static float[] starsNow = new float[64 * 6];
	/**
	 * Count of stars queued so far for the coming pass, at most 64.
	 */
	private static int nNext;
	/**
	 * Star count handed to the current pass.
	 */
	private static int nNow;

	/** Queue one constellation star for the next pass. */
	public static void star(Vec3 at, float radius, int color, float spin)
	{
		// At most 64 stars are kept per pass; any extra calls are dropped without notice.
		if (nNext >= 64)
		{
			return;
		}
		int o = nNext++ * 6;
		starsNext[o] = (float)at.x;
		starsNext[o + 1] = (float)at.y;
		starsNext[o + 2] = (float)at.z;
		starsNext[o + 3] = radius;
		// The colour is stored as raw int bits so it fits in the float array; stars() reads it
		// back with floatToRawIntBits.
		starsNext[o + 4] = Float.intBitsToFloat(color);
		starsNext[o + 5] = spin;
	}

	/**
	 * Called once per frame from submit. Stars queued with star() are shown for one pass only and
	 * must be queued again every frame to stay visible.
	 */
	private static void stars(SubmitCustomGeometryEvent event)
	{
		// swap the buffers and render a copy of what was queued
		float[] previous = starsNext;
		starsNext = starsNow;
		starsNow = previous;
		// Resetting nNext makes star() refill from slot 0 of the swapped-in buffer.
		nNow = nNext;
		nNext = 0;
		if (nNow == 0)
		{
			return;
		}
		// The copy pins this pass's data for the deferred lambda. The array `previous` becomes
		// starsNext again at the next swap and gets overwritten by star().
		final float[] st = Arrays.copyOf(previous, nNow * 6);
		Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			AnimeTechFx.basis();
			// Each star takes six floats, so with nNow = 3 the loop visits offsets 0, 6 and 12.
			// Coordinates are made camera-relative before drawing.
			for (int i = 0; i + 5 < st.length; i += 6)
			{
				float x = (float)(st[i] - cam.x);
				float y = (float)(st[i + 1] - cam.y);
				float z = (float)(st[i + 2] - cam.z);
				float r = st[i + 3];
				// Spin sways the star by at most ±0.35 rad rather than turning it fully.
				float rot = Mth.sin(st[i + 5] * 0.5f) * 0.35f;
				final int c = Float.floatToRawIntBits(st[i + 4]);
				// Pass 0 paints and pass 1 switches to an ink hull and redraws the same core
				// sphere and five cones as the outline.
				for (int pass = 0; pass < 2; pass++)
				{
					if (pass == 1)
					{
						Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1.1f, r * 0.12f));
					}
					else
					{
						Toon3D.paint(c, Toon3D.mix(c, 0, 0.35f), 0xFFFFFF, Toon3D.mix(c, 0xFFFFFF, 0.55f));
						Toon3D.bands(0, 0.86f, 0.90f);
					}
					Toon3D.sphere(buf, pose, x, y, z, r * 0.42f, false, 7, 10);
					for (int k = 0; k < 5; k++)
					{
						// Five points spaced 2π/5 apart in the plane of the basis vectors (lx, ly,
						// lz) and (ux, uy, uz) set by AnimeTechFx.basis(), each pushed 0.2 r out
						// from the centre.
						float a = rot + Mth.HALF_PI + k * Mth.TWO_PI / 5;
						float dx = AnimeTechFx.lx * Mth.cos(a) + AnimeTechFx.ux * Mth.sin(a);
						float dy = AnimeTechFx.ly * Mth.cos(a) + AnimeTechFx.uy * Mth.sin(a);
						float dz = AnimeTechFx.lz * Mth.cos(a) + AnimeTechFx.uz * Mth.sin(a);
						Toon3D.cone(buf, pose, x + dx * r * 0.2f, y + dy * r * 0.2f, z + dz * r * 0.2f,
								dx, dy, dz, r * 0.85f, r * 0.34f, 7);
					}
				}
				// Clears the ink setting so the next star's paint pass starts without a hull.
				Toon3D.ink(0);
			}
		});
	}

	// ---- the frame pass ---------------------------------------------------

	static void submit(SubmitCustomGeometryEvent event)
	{
		// Stars are drained every frame, even when no moves are live.
		stars(event);
		if (LIVE.isEmpty())
		{
			return;
		}
		// A single timestamp drives the expiry test and all three draw passes, so each pass sees
		// the same progress t for a move.
		final long now = System.nanoTime();
		LIVE.removeIf(m -> {
			// A move is retired once its age in seconds reaches life; retired instances go to FREE
			// for add to reuse.
			boolean dead = (now - m.born) / 1e9f >= m.life;
			if (dead)
			{
				FREE.add(m);
			}
			return dead;
		});
		if (LIVE.isEmpty())
		{
			return;
		}
		final Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
		// The lambdas below run later, so they take a snapshot array instead of iterating LIVE,
		// which add may change before then.
		final Particle2[] all = LIVE.toArray(new Particle2[0]);
		final float clock = AnimeTechFx.clock();
		SubmitNodeCollector out = event.getSubmitNodeCollector();
		PoseStack ps = event.getPoseStack();
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			long t0 = System.nanoTime();
			Toon3D.begin(pose);
			for (Particle2 m : all)
			{
				// t is the normalised progress: a 1 s move that is 0.25 s old gives t = 0.25. It
				// is clamped to 0..1.
				float t = Mth.clamp((now - m.born) / 1e9f / m.life, 0, 1);
				for (int pass = 0; pass < 2; pass++)
				{
					solid(buf, pose, m, t, cam, clock, pass == 1);
				}
				// solid can leave ink, wobble (pool, DIVERGENT rings) and roll (blade) set.
				// Resetting them here keeps that state from leaking into the next move.
				Toon3D.ink(0);
				Toon3D.wobble(0, 1, 0, 0);
				Toon3D.roll(0);
			}
			// Hands AnimeTech3D.spent the time this solid lambda started.
			AnimeTech3D.spent(t0);
		});
		// glow halos are drawn after terrain
		FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
			// Sets up the basis vectors that the glow shapes read.
			AnimeTechFx.basis();
			for (Particle2 m : all)
			{
				float t = Mth.clamp((now - m.born) / 1e9f / m.life, 0, 1);
				glow(buf, pose, m, t, cam);
			}
		});
		// Soul and transfiguration moves also get a separate flame pass, drawn after terrain.
		mahitoFlames(event, all, now, cam, clock);
	}

	/** Cel meshes of one move; hull switches from the paint pass to the ink outline pass. */
	private static void solid(VertexConsumer buf, PoseStack.Pose pose, Particle2 m, float t,
			Vec3 cam, float clock, boolean hull)
	{
		// Every position is converted to camera-relative floats, so the large world doubles keep
		// their precision.
		float x = (float)(m.x - cam.x);
		float y = (float)(m.y - cam.y);
		float z = (float)(m.z - cam.z);
		float s = m.size;
		float out = 1.0f - t;
		switch (m.kind)
		{
			case CRESCENT ->
			{
				float fx = (float)m.bx, fy = (float)m.by, fz = (float)m.bz;
				float cx = (float)m.cx, cy = (float)m.cy, cz = (float)m.cz;
				// The blade sweeps open over the first 22% of its life and stays full width until
				// 55%, then thins linearly. At t = 0.9, thin is 0.78. Once thin drops below 0.08,
				// after about t = 0.964, nothing is drawn.
				float drawn = Math.min(1, t / 0.22f);
				float thin = t < 0.55f ? 1 : 1 - (t - 0.55f) / 0.45f;
				if (thin < 0.08f)
				{
					break;
				}
				blade(buf, pose, x, y, z, fx, fy, fz, cx, cy, cz, s, drawn, thin, m.color, hull);
			}
			case CUT ->
			{
				float bx = (float)(m.bx - cam.x), by = (float)(m.by - cam.y), bz = (float)(m.bz - cam.z);
				// Width is at least 0.018, or 1.8% of the cut length: a 5-block cut is 0.09 wide.
				// It holds until half-life, then shrinks linearly. A minimum-width cut is skipped
				// once below 0.006, after t ≈ 0.83.
				float w = Math.max(0.018f, s * 0.018f) * (t < 0.5f ? 1 : 1 - (t - 0.5f) / 0.5f);
				if (w < 0.006f)
				{
					break;
				}
				if (hull)
				{
					// The hull pass outlines the white needle in the cut's red.
					Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.8f, w * 0.7f), AnimeTech3D.ink(0xD4182B));
				}
				else
				{
					Toon3D.paint(0xFFFFFF, 0xFFE8EC, 0xFFFFFF, 0xFFFFFF);
					Toon3D.bands(-0.4f, 2.0f, 0.5f);
				}
				needle(buf, pose, x, y, z, bx, by, bz, w);
			}
			case POOL -> pool(buf, pose, m, x, y, z, s, t, clock, hull);
			case SWIRL ->
			{
				if (hull)
				{
					Toon3D.ink(Toon3D.inkWidth(x, y, z, 1), AnimeTech3D.ink(m.color));
				}
				else
				{
					Toon3D.paint(m.color, Toon3D.mix(m.color, 0x1A0A2A, 0.6f), 0xFFFFFF, Toon3D.mix(m.color, 0xFFFFFF, 0.45f));
					Toon3D.bands(-0.1f, 0.95f, 0.75f);
				}
				// Five arms of 14 points spiral inward. The radius runs from 1.25 s at the root to
				// 0.25 s at the tip and shrinks by up to 55% as e rises. The spiral turns by −5
				// rad over the life. Tube radii follow sin(πf), so they are zero at both ends.
				// Everything fades out over the last 25%.
				float e = AnimeTechFx.ease(t);
				float fade = t < 0.75f ? 1 : (1 - t) / 0.25f;
				for (int arm = 0; arm < 5; arm++)
				{
					int n = 14;
					for (int i = 0; i < n; i++)
					{
						float f = i / (n - 1f);
						float a = arm * Mth.TWO_PI / 5 + f * 3.4f - e * 5f;
						float rr = s * (1.25f - f) * (1 - 0.55f * e) + 0.04f;
						AnimeTech3D.XS[i] = x + Mth.cos(a) * rr;
						AnimeTech3D.YS[i] = y + s * (0.7f - f * 0.75f) * (1 - 0.4f * e);
						AnimeTech3D.ZS[i] = z + Mth.sin(a) * rr;
						AnimeTech3D.RS[i] = s * 0.07f * Mth.sin(Mth.PI * f) * fade;
					}
					Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 6, 0.45f, 2.5f);
				}
			}
			case SHOCK, RIPPLE, RELEASE, RATIO_CRIT, DIVERGENT -> rings(buf, pose, m, x, y, z, s, t, cam, hull);
			case SOUL, TRANSFIG -> mahito(buf, pose, m, x, y, z, s, t, clock, hull);
			case RATIO ->
			{
				// a needle drawn from the start toward the end point, a row of
				// dark beads along it, and a gold burst at the share point
				float bx = (float)(m.bx - cam.x), by = (float)(m.by - cam.y), bz = (float)(m.bz - cam.z);
				// The needle reaches its end point within the first 15% of life. Its width is at
				// least 0.016, or 1.2% of its length, and narrows to 40% as the move fades.
				float drawn = Math.min(1, t / 0.15f);
				float fade = t < 0.75f ? 1 : (1 - t) / 0.25f;
				float len = Mth.sqrt((bx - x) * (bx - x) + (by - y) * (by - y) + (bz - z) * (bz - z));
				float w = Math.max(0.016f, len * 0.012f) * (0.4f + 0.6f * fade);
				if (hull)
				{
					Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1, w * 0.9f));
				}
				else
				{
					Toon3D.paint(0xFFFFFF, 0xB8B4C4, 0xFFFFFF, -1);
					Toon3D.bands(-0.1f, 2.0f, 2.0f);
				}
				// The needle ends at the fraction drawn of the way from start to end.
				needle(buf, pose, x, y, z, x + (bx - x) * drawn, y + (by - y) * drawn, z + (bz - z) * drawn, w);
				// dark beads along the drawn part, larger at both ends
				if (!hull)
				{
					// Bead colours are only set on the paint pass; the hull pass keeps the ink set
					// above.
					Toon3D.paint(0x14121A, 0x14121A, 0x4A4458, -1);
				}
				// Beads sit at every tenth of the length but stop past the drawn fraction. With
				// drawn = 0.5, beads 0 to 5 appear. The first and last beads are larger.
				for (int i = 0; i <= 10; i++)
				{
					float f = i / 10f;
					if (f > drawn)
					{
						break;
					}
					Toon3D.sphere(buf, pose, x + (bx - x) * f, y + (by - y) * f, z + (bz - z) * f,
							w * (i == 0 || i == 10 ? 2.4f : 1.6f), false, 4, 6);
				}
				// The share point is extra when it is positive, otherwise 0.7. The gold burst
				// appears once the needle passes it: with the default, at t = 0.7 × 0.15 = 0.105.
				if ((m.extra > 0 ? m.extra : 0.7f) <= drawn)
				{
					float share = m.extra > 0 ? m.extra : 0.7f;
					float wx = x + (bx - x) * share, wy = y + (by - y) * share, wz = z + (bz - z) * share;
					if (!hull)
					{
						Toon3D.paint(GOLD, Toon3D.mix(GOLD, 0x8A4A00, 0.5f), 0xFFFFFF, 0xFFF4C0);
						Toon3D.bands(0, 0.85f, 0.7f);
					}
					Toon3D.sphere(buf, pose, wx, wy, wz, w * 3.2f, false, 6, 10);
					// Four cones at right angles, offset 0.4 rad, in the basis plane around the
					// share point.
					for (int k = 0; k < 4; k++)
					{
						float a = k * Mth.HALF_PI + 0.4f;
						AnimeTechFx.basis();
						float dx = AnimeTechFx.lx * Mth.cos(a) + AnimeTechFx.ux * Mth.sin(a);
						float dy = AnimeTechFx.ly * Mth.cos(a) + AnimeTechFx.uy * Mth.sin(a);
						float dz = AnimeTechFx.lz * Mth.cos(a) + AnimeTechFx.uz * Mth.sin(a);
						Toon3D.cone(buf, pose, wx + dx * w * 2.4f, wy + dy * w * 2.4f, wz + dz * w * 2.4f,
								dx, dy, dz, w * 6f, w * 1.6f, 5);
					}
				}
			}
			case RESONANCE ->
			{
				// a nail driven in along the direction, then a burst of spikes
				float dx = (float)m.bx, dy = (float)m.by, dz = (float)m.bz;
				// The drive direction is normalised. A near-zero direction falls back to straight
				// down.
				float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
				if (dl < 1e-4f)
				{
					dx = 0;
					dy = -1;
					dz = 0;
					dl = 1;
				}
				dx /= dl;
				dy /= dl;
				dz /= dl;
				// The nail is driven over the first 18% of life. Its start moves from 1.4 len
				// behind the anchor to 0.5 len behind it, so once fully driven it spans 0.5 len
				// either side of the anchor. After t = 0.7 its length shrinks, and it is dropped
				// past t = 0.97.
				float drive = AnimeTechFx.ease(Math.min(1, t / 0.18f));
				float len = s * 1.1f;
				float back = len * (1.4f - 0.9f * drive);
				float a = t < 0.7f ? 1 : (1 - t) / 0.3f;
				if (a > 0.1f)
				{
					nail(buf, pose, x - dx * back, y - dy * back, z - dz * back, dx, dy, dz, len * a, hull);
				}
				if (t > 0.18f)
				{
					// The spike burst starts when the drive ends. k runs 0..1 over the rest of the
					// life, and e eases it out quadratically.
					float k = Mth.clamp((t - 0.18f) / 0.82f, 0, 1);
					float e = 1 - (1 - k) * (1 - k);
					if (hull)
					{
						Toon3D.ink(Toon3D.inkWidth(x, y, z, 1), AnimeTech3D.ink(m.color));
					}
					else
					{
						Toon3D.paint(Toon3D.mix(m.color, 0xFFFFFF, 0.2f), Toon3D.mix(m.color, 0, 0.45f), 0xFFFFFF, 0xFFFFFF);
						Toon3D.bands(0, 0.9f, 0.8f);
					}
					for (int i = 0; i < 10; i++)
					{
						// Each of the ten spikes gets a seeded heading, an elevation within ±1.2
						// rad and a length factor. Length grows with e but is cut by up to 60% and
						// the base radius tapers to zero as k reaches 1.
						float th = AnimeTechFx.hash(m.seed + i) * Mth.TWO_PI;
						float ph = (AnimeTechFx.hash(m.seed + i + 50) - 0.5f) * 2.4f;
						float ux = Mth.cos(ph) * Mth.cos(th), uy = Mth.sin(ph), uz = Mth.cos(ph) * Mth.sin(th);
						float l = s * (0.5f + 0.7f * e) * (0.7f + 0.5f * AnimeTechFx.hash(m.seed + i * 3)) * (1 - k * 0.6f);
						Toon3D.cone(buf, pose, x + ux * s * 0.08f, y + uy * s * 0.08f, z + uz * s * 0.08f,
								ux, uy, uz, l, s * 0.07f * (1 - k), 5);
					}
				}
			}
		}
	}

	// ---- blade: a crescent tube -------------------------------------------

	static void blade(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
			float fx, float fy, float fz, float cx, float cy, float cz, float R, float drawn, float thin, int color, boolean hull)
	{
		// Fifteen samples along an arc. The arc angle runs from −1.1 rad to tipAlpha, which moves
		// from −1.1 to 1.1 as drawn goes 0→1. Along fwd the offset is R cos θ − 0.7 R: the apex (θ
		// = 0) sits 0.3 R ahead and the ends (cos 1.1 ≈ 0.454) sit about 0.25 R behind.
		final int n = 15;
		float tipAlpha = Mth.lerp(drawn, -1.1f, 1.1f);
		for (int i = 0; i < n; i++)
		{
			float th = Mth.lerp(i / (n - 1f), -1.1f, tipAlpha);
			float o = R * Mth.cos(th) - R * 0.7f;
			float q = R * Mth.sin(th);
			AnimeTech3D.XS[i] = x + fx * o + cx * q;
			AnimeTech3D.YS[i] = y + fy * o + cy * q;
			AnimeTech3D.ZS[i] = z + fz * o + cz * q;
			// Thickness peaks at θ = 0 and falls to zero at ±1.1 rad, scaled by thin. Interior
			// samples keep a 0.008 R floor so the tube never pinches mid-arc.
			AnimeTech3D.RS[i] = R * 0.13f * Mth.cos(th / 1.1f * Mth.HALF_PI) * thin
					+ (i == 0 || i == n - 1 ? 0 : R * 0.008f);
		}
		// Both end radii are forced to zero so the tube closes to a point at each end.
		AnimeTech3D.RS[n - 1] = AnimeTech3D.RS[0] = 0;
		// roll the tube's cross-section to the arc's start tangent
		float th0 = -1.1f;
		// (tx, ty, tz) is the arc's derivative at θ0, the start tangent. The second vector given
		// to rollTo is the matching radial direction.
		float tx = -fx * Mth.sin(th0) + cx * Mth.cos(th0);
		float ty = -fy * Mth.sin(th0) + cy * Mth.cos(th0);
		float tz = -fz * Mth.sin(th0) + cz * Mth.cos(th0);
		float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
		Toon3D.roll(AnimeTech3D.rollTo(tx / tl, ty / tl, tz / tl,
				fx * Mth.cos(th0) + cx * Mth.sin(th0), fy * Mth.cos(th0) + cy * Mth.sin(th0), fz * Mth.cos(th0) + cz * Mth.sin(th0)));
		if (hull)
		{
			Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.1f), AnimeTech3D.ink(color));
		}
		else
		{
			Toon3D.paint(Toon3D.mix(color, 0xFFFFFF, 0.88f), Toon3D.mix(color, 0xFFFFFF, 0.2f), 0xFFFFFF, 0xFFFFFF);
			Toon3D.bands(-0.15f, 0.85f, 0.88f);
		}
		Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 8, 0.2f, 0);
		// Clears the roll so later tubes keep their default cross-section.
		Toon3D.roll(0);
	}

	/** A thin needle from a to b, tapered at both ends and widest in the middle. */
	static void needle(VertexConsumer buf, PoseStack.Pose pose, float ax, float ay, float az, float bx, float by, float bz, float w)
	{
		float dx = bx - ax, dy = by - ay, dz = bz - az;
		float l = Mth.sqrt(dx * dx + dy * dy + dz * dz);
		// Segments shorter than 0.001 are not drawn.
		if (l < 1e-3f)
		{
			return;
		}
		// Five lathe stations at 0, 10, 50, 90 and 100% of the length, with radii 0, 0.8 w, w, 0.8
		// w and 0.
		profileOffsets[0] = 0;
		profileRadii[0] = 0;
		profileOffsets[1] = l * 0.1f;
		profileRadii[1] = w * 0.8f;
		profileOffsets[2] = l * 0.5f;
		profileRadii[2] = w;
		profileOffsets[3] = l * 0.9f;
		profileRadii[3] = w * 0.8f;
		profileOffsets[4] = l;
		profileRadii[4] = 0;
		Toon3D.lathe(buf, pose, ax, ay, az, dx / l, dy / l, dz / l, profileOffsets, profileRadii, 5, 6);
	}

	/**
	 * Scratch profile buffers shared by every lathe caller in this class. Each caller fills them
	 * and calls lathe at once. The largest profile (nail) uses 6 of the 8 slots.
	 */
	private static final float[] profileOffsets = new float[8];
	private static final float[] profileRadii = new float[8];

	private static final int CEBLUE = 0x5DB4F0;

	/** A steel nail along (dx, dy, dz): a flat head, a long shaft and a pointed tip. */
	static void nail(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
			float dx, float dy, float dz, float len, boolean hull)
	{
		if (hull)
		{
			// The hull ink width is 4% of the nail length.
			Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1, len * 0.04f));
		}
		else
		{
			Toon3D.paint(STEEL, STEEL_D, 0xFFFFFF, -1);
			Toon3D.bands(0.05f, 0.82f, 2f);
		}
		// The head has radius 0.13 len and thickness 0.06 len. It steps down at 0.065 len to a
		// 0.045 len shaft, which runs to 0.78 len and then tapers to the tip.
		float w = len * 0.045f, h = len * 0.13f;
		profileOffsets[0] = 0;
		profileRadii[0] = 0;
		profileOffsets[1] = 0.001f;
		profileRadii[1] = h;
		profileOffsets[2] = len * 0.06f;
		profileRadii[2] = h;
		profileOffsets[3] = len * 0.065f;
		profileRadii[3] = w;
		profileOffsets[4] = len * 0.78f;
		profileRadii[4] = w;
		profileOffsets[5] = len;
		profileRadii[5] = 0;
		Toon3D.lathe(buf, pose, x, y, z, dx, dy, dz, profileOffsets, profileRadii, 6, 8);
	}

	// ---- pool: a dark lake mounding up, tendrils reaching ------------------

	private static void pool(VertexConsumer buf, PoseStack.Pose pose, Particle2 m, float x, float y, float z,
			float s, float t, float clock, boolean hull)
	{
		// The mound grows with an ease over the first ≈29% of life (1/3.5) and shrinks linearly
		// after 0.78. At t = 0.89 it is at half size. Below 0.05 nothing is drawn.
		float R = s * AnimeTechFx.ease(Math.min(1, t * 3.5f)) * (t > 0.78f ? 1 - (t - 0.78f) / 0.22f : 1);
		if (R < 0.05f)
		{
			return;
		}
		if (hull)
		{
			Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.1f), 0x4A3A78);
		}
		else
		{
			Toon3D.paint(SHADOW, SHADOW_D, 0x8A72C8, -1);
			Toon3D.bands(0.1f, 0.78f, 2f);
		}
		// wobble the mound's surface so it never reads as a flat disc
		Toon3D.wobble(R * 0.1f, 2.4f / R, clock * 0.15f, m.seed);
		// a mound: wide flat body curving to a crown
		profileOffsets[0] = 0;
		// The profile rises only to 0.1 R, so the mound stays low and wide.
		profileRadii[0] = R;
		profileOffsets[1] = R * 0.05f;
		profileRadii[1] = R * 0.93f;
		profileOffsets[2] = R * 0.085f;
		profileRadii[2] = R * 0.62f;
		profileOffsets[3] = R * 0.10f;
		profileRadii[3] = 0;
		Toon3D.lathe(buf, pose, x, y + 0.02f, z, 0, 1, 0, profileOffsets, profileRadii, 4, 24);
		// Clears the wobble so the tendrils are drawn smooth.
		Toon3D.wobble(0, 1, 0, 0);
		// tendrils reaching up out of it: tubes with a sphere at the tip
		for (int i = 0; i < 6; i++)
		{
			// Each of the six tendrils gets a seeded angle and a distance of 20–80% of R. Its
			// height follows a sin hump over a window that starts up to 0.1 later per tendril.
			// Tendrils shorter than 0.05 are skipped.
			float a = AnimeTechFx.hash(m.seed + i) * Mth.TWO_PI;
			float d = R * (0.2f + 0.6f * AnimeTechFx.hash(m.seed + i + 9));
			float life = Mth.sin(Mth.PI * Mth.clamp((t - 0.1f * AnimeTechFx.hash(m.seed + i * 3)) / 0.75f, 0, 1));
			float h = s * (0.35f + 0.5f * AnimeTechFx.hash(m.seed + i * 5)) * life;
			if (h < 0.05f)
			{
				continue;
			}
			float bx = x + Mth.cos(a) * d, bz = z + Mth.sin(a) * d;
			int n = 6;
			for (int k = 0; k < n; k++)
			{
				float f = k / (n - 1f);
				// The sideways sway grows from zero at the root toward the tip and runs roughly
				// perpendicular to the tendril's heading (a + 1.6 rad).
				float sw = Mth.sin(clock * 0.2f + i + f * 3f) * h * 0.25f * f;
				AnimeTech3D.XS[k] = bx + Mth.cos(a + 1.6f) * sw;
				AnimeTech3D.YS[k] = y + h * f;
				AnimeTech3D.ZS[k] = bz + Mth.sin(a + 1.6f) * sw;
				AnimeTech3D.RS[k] = s * 0.07f * (1.2f - 0.7f * f);
			}
			Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 6, 1, 0);
			Toon3D.sphere(buf, pose, AnimeTech3D.XS[n - 1], AnimeTech3D.YS[n - 1], AnimeTech3D.ZS[n - 1], s * 0.08f, false, 5, 8);
		}
	}

	// ---- rings: shock, ripple, release, divergence, crit explosion ---------

	private static void rings(VertexConsumer buf, PoseStack.Pose pose, Particle2 m, float x, float y, float z,
			float s, float t, Vec3 cam, boolean hull)
	{
		// The ring normal comes from b. With no normal, the ring faces from the move toward the
		// camera, since (x, y, z) is already camera-relative. A move sitting at the camera is
		// skipped.
		float nx = (float)m.bx, ny = (float)m.by, nz = (float)m.bz;
		float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
		if (nl < 1e-4f)
		{
			// no normal given: face the camera
			nx = -x;
			ny = -y;
			nz = -z;
			nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
			if (nl < 1e-4f)
			{
				return;
			}
		}
		nx /= nl;
		ny /= nl;
		nz /= nl;
		// e is an ease-out of t: at t = 0.5, e = 0.75.
		float e = 1 - (1 - t) * (1 - t);
		float out = 1 - t;
		int c = m.kind == RATIO_CRIT ? GOLD : m.color;
		if (hull)
		{
			Toon3D.ink(Toon3D.inkWidth(x, y, z, 1), AnimeTech3D.ink(c));
		}
		else
		{
			Toon3D.paint(Toon3D.mix(c, 0xFFFFFF, 0.45f), c, 0xFFFFFF, 0xFFFFFF);
			Toon3D.bands(-0.2f, 0.92f, 0.75f);
		}
		// expanding tori, staggered when there is more than one
		int rings = m.kind == RIPPLE ? 3 : m.kind == DIVERGENT ? 2 : 1;
		for (int k = 0; k < rings; k++)
		{
			// Multi-ring moves expand 1.25× faster, and each later ring lags by 0.2. A ripple at t
			// = 0.5 has f = 0.9375, 0.7375 and 0.5375. Rings at almost no size or almost full size
			// are skipped.
			float f = Mth.clamp(e * (rings > 1 ? 1.25f : 1) - k * 0.2f, 0, 1);
			if (f <= 0.02f || f >= 0.99f)
			{
				continue;
			}
			// Ring radius grows from 0.1 s (0.15 s for RELEASE) up to s. The tube thickness
			// shrinks as the ring grows and is halved for ripples, with a 0.012 floor.
			float R = s * (m.kind == RELEASE ? 0.15f + 0.85f * f : 0.1f + 0.9f * f);
			float r = Math.max(0.02f, s * (m.kind == SHOCK ? 0.045f : 0.06f))
					* (1 - f) * (m.kind == RIPPLE ? 0.5f : 1) + 0.012f;
			if (m.kind == DIVERGENT)
			{
				Toon3D.wobble(r * 0.8f, 2f / Math.max(0.2f, R), t * 30 + k, m.seed);
			}
			// Segment count grows with the radius, 12 + 4R, and is capped at 23.
			AnimeTech3D.torus(buf, pose, x, y, z, nx, ny, nz, R, r, Math.min(23, 12 + (int)(R * 4)));
			Toon3D.wobble(0, 1, 0, 0);
		}
		// A crit bursts eight shards in the ring plane, alternating long (0.9 s) and short (0.5
		// s). They shrink to nothing by t = 0.45.
		if (m.kind == RATIO_CRIT && t < 0.45f)
		{
			// the explosion: radial shards in the ring's plane
			float k = 1 - t / 0.45f;
			AnimeTech3D.perp(nx, ny, nz);
			float ux = AnimeTech3D.P[0], uy = AnimeTech3D.P[1], uz = AnimeTech3D.P[2];
			// v is n × u, completing an in-plane basis with the perpendicular from
			// AnimeTech3D.perp.
			float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
			for (int i = 0; i < 8; i++)
			{
				float a = i * Mth.TWO_PI / 8 + 0.2f;
				float dx = ux * Mth.cos(a) + vx * Mth.sin(a);
				float dy = uy * Mth.cos(a) + vy * Mth.sin(a);
				float dz = uz * Mth.cos(a) + vz * Mth.sin(a);
				Toon3D.cone(buf, pose, x + dx * s * 0.15f, y + dy * s * 0.15f, z + dz * s * 0.15f,
						dx, dy, dz, s * (i % 2 == 0 ? 0.9f : 0.5f) * k, s * 0.08f * k, 5);
			}
		}
		// Release and divergent moves add a bright core sphere that shrinks away over the first
		// 30% of life.
		if ((m.kind == RELEASE || m.kind == DIVERGENT) && t < 0.3f)
		{
			if (!hull)
			{
				Toon3D.paint(0xFFFFFF, Toon3D.mix(c, 0xFFFFFF, 0.6f), 0xFFFFFF, 0xFFFFFF);
			}
			Toon3D.sphere(buf, pose, x, y, z, s * 0.22f * (1 - t / 0.3f), false, 6, 10);
		}
	}

	// ---- mahito: rising wisps and, for TRANSFIG, a four-arm swirl ----------

	private static void mahito(VertexConsumer buf, PoseStack.Pose pose, Particle2 m, float x, float y, float z,
			float s, float t, float clock, boolean hull)
	{
		// The envelope ramps in over the first 12%, holds at 1 and fades over the last 25%. Moves
		// with k under 0.08 are not drawn. mahitoFlames repeats this envelope exactly.
		float k = t < 0.12f ? t / 0.12f : t > 0.75f ? (1 - t) / 0.25f : 1;
		if (k < 0.08f)
		{
			return;
		}
		float h = s * 0.55f * (0.5f + 0.5f * k);
		if (hull)
		{
			Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.8f, h * 0.03f), 0x2A2238);
		}
		else
		{
			Toon3D.paint(0xA898C0, 0x5E5078, 0xFFFFFF, -1);
			Toon3D.bands(-0.05f, 2.0f, 2f);
		}
		// three wisps spiralling upward
		for (int i = 0; i < 3; i++)
		{
			float base = AnimeTechFx.hash(m.seed + i * 11) * Mth.TWO_PI;
			float rise = h * (1.4f + 1.2f * t);
			int n = 9;
			for (int q = 0; q < n; q++)
			{
				float f = q / (n - 1f);
				float a = base + f * 5 + clock * 0.08f;
				float rr = h * (0.12f + 0.25f * f);
				AnimeTech3D.XS[q] = x + Mth.cos(a) * rr;
				AnimeTech3D.YS[q] = y + h * 0.9f + rise * f;
				AnimeTech3D.ZS[q] = z + Mth.sin(a) * rr;
				AnimeTech3D.RS[q] = h * 0.05f * Mth.sin(Mth.PI * f) * k;
			}
			Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 5, 1, 0);
		}
		if (m.kind == TRANSFIG)
		{
			if (hull)
			{
				Toon3D.ink(AnimeTech3D.inkW(x, y, z, 0.8f, s * 0.02f), 0x1A2A3A);
			}
			else
			{
				Toon3D.paint(SOUL_C, 0x7FB0D8, 0xFFFFFF, 0xFFFFFF);
				Toon3D.bands(-0.2f, 2f, 0.7f);
			}
			float e = AnimeTechFx.ease(t);
			// Four arms spiral inward like the swirl but lie nearly flat, within ±0.15 s
			// vertically. Their thickness follows the same envelope k.
			for (int arm = 0; arm < 4; arm++)
			{
				int n = 12;
				for (int q = 0; q < n; q++)
				{
					float f = q / (n - 1f);
					float a = arm * Mth.HALF_PI + f * 2.6f - e * 4f;
					float rr = s * (1 - f) * (1 - 0.6f * e) + 0.05f;
					AnimeTech3D.XS[q] = x + Mth.cos(a) * rr;
					AnimeTech3D.YS[q] = y + (f - 0.5f) * s * 0.3f;
					AnimeTech3D.ZS[q] = z + Mth.sin(a) * rr;
					AnimeTech3D.RS[q] = s * 0.045f * Mth.sin(Mth.PI * f) * k;
				}
				Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 5, 0.5f, 1.5f);
			}
		}
	}

	// ---- mahito flames (after terrain) ------------------------------------

	private static void mahitoFlames(SubmitCustomGeometryEvent event, Particle2[] all, long now, Vec3 cam, float clock)
	{
		// Counts soul and transfiguration moves first, so the three layers are not submitted when
		// there is nothing to draw.
		int n = 0;
		for (Particle2 m : all)
		{
			if (m.kind == SOUL || m.kind == TRANSFIG)
			{
				n++;
			}
		}
		if (n == 0)
		{
			return;
		}
		SubmitNodeCollector out = event.getSubmitNodeCollector();
		PoseStack ps = event.getPoseStack();
		// three layers of the same flame shape: depth, glass body, wobbling ink outline
		for (int pass = 0; pass < 3; pass++)
		{
			final int layer = pass;
			// Layer 0 uses the collector as given with DEPTH; layers 1 and 2 go through
			// out.order(pass) with GLASS and SOLID. Each layer draws the same body and tongues.
			FxRender.afterTerrain(pass == 0 ? out : out.order(pass), ps, pass == 0 ? Toon3D.DEPTH : pass == 1 ? Toon3D.GLASS : Toon3D.SOLID, (pose, buf) -> {
				Toon3D.begin(pose);
				for (Particle2 m : all)
				{
					if (m.kind != SOUL && m.kind != TRANSFIG)
					{
						continue;
					}
					float t = Mth.clamp((now - m.born) / 1e9f / m.life, 0, 1);
					float k = t < 0.12f ? t / 0.12f : t > 0.75f ? (1 - t) / 0.25f : 1;
					if (k < 0.08f)
					{
						continue;
					}
					float x = (float)(m.x - cam.x), y = (float)(m.y - cam.y), z = (float)(m.z - cam.z);
					float h = m.size * 0.55f * (0.5f + 0.5f * k);
					if (layer == 1)
					{
						Toon3D.paint(MAHITO, MAHITO, MAHITO, MAHITO_HOT);
						Toon3D.bands(-2f, 2f, 0.55f);
						// The glass strengths scale with k, so the flame thins as it fades in or
						// out.
						Toon3D.glass(0.55f * k, 0.7f * k, 0.92f * k);
					}
					else if (layer == 2)
					{
						// The outline width adds 3.5% of the flame height to the camera-based ink
						// width. The outline alone gets a wobble keyed to the move's seed.
						float w = Toon3D.inkWidth(x, y, z, 1.6f) + h * 0.035f;
						Toon3D.ink(w, 0x14081E);
						Toon3D.wobble(w * 1.4f, 9f / h, clock * 0.4f, m.seed);
					}
					if (layer != 2)
					{
						Toon3D.wobble(0, 1, 0, 0);
					}
					Toon3D.sphere(buf, pose, x, y + h * 0.15f, z, h * 0.42f, false, 10, 14);
					// five flame tongues around the body
					for (int i = 0; i < 5; i++)
					{
						float a = i * Mth.TWO_PI / 5 + AnimeTechFx.hash(m.seed + i) * 0.6f;
						float d = h * 0.22f;
						// The first tongue is 1.5× longer; the others vary between 0.9 h and 1.7 h
						// by seed.
						float len = h * (0.9f + 0.8f * AnimeTechFx.hash(m.seed + i * 3)) * (i == 0 ? 1.5f : 1);
						AnimeTech3D.tongue(buf, pose, x + Mth.cos(a) * d, y, z + Mth.sin(a) * d,
								Mth.cos(a) * 0.2f, 1, Mth.sin(a) * 0.2f,
								Mth.cos(a + 1.6f), 0, Mth.sin(a + 1.6f),
								len, h * 0.3f, clock * 1.3f, m.seed + i * 7, 12);
					}
				}
				Toon3D.ink(0);
			});
		}
	}

	// ---- glow halos (after terrain) ---------------------------------------

	private static void glow(VertexConsumer buf, PoseStack.Pose pose, Particle2 m, float t, Vec3 cam)
	{
		// Glow halos use the same camera-relative anchor as solid. POOL, RIPPLE and RATIO have no
		// glow case.
		float x = (float)(m.x - cam.x);
		float y = (float)(m.y - cam.y);
		float z = (float)(m.z - cam.z);
		float s = m.size;
		float out = 1 - t;
		switch (m.kind)
		{
			case CRESCENT ->
			{
				float drawn = Math.min(1, t / 0.22f);
				// The lune sweeps with the same drawn fraction as the solid blade. Its alpha is
				// 0.85 × (1 − t).
				AnimeTechFx.lune(buf, pose, x, y, z, (float)m.bx, (float)m.by, (float)m.bz,
						(float)m.cx, (float)m.cy, (float)m.cz, s * 1.04f, s * 0.34f, 14, drawn,
						AnimeTechFx.light(m.color, 0), AnimeTechFx.light(m.color, 0.85f * out), 0);
			}
			case CUT ->
			{
				AnimeTechFx.softLine(buf, pose, x, y, z, (float)(m.bx - cam.x), (float)(m.by - cam.y), (float)(m.bz - cam.z),
						0.03f, 0.18f, AnimeTechFx.light(0xD4182B, 0.7f * out));
			}
			case SWIRL ->
			{
				AnimeTechFx.fan(buf, pose, x, y + s * 0.3f, z, s * 0.8f, 18,
						AnimeTechFx.light(m.color, 0.35f * out), AnimeTechFx.light(m.color, 0));
			}
			case SHOCK, RELEASE, DIVERGENT ->
			{
				// the origin flash: a quick bright disc under the rings
				if (t < 0.25f)
				{
					AnimeTechFx.fan(buf, pose, x, y, z, s * 0.5f, 16,
							AnimeTechFx.light(0xFFFFFF, 0.6f * (1 - t / 0.25f)), AnimeTechFx.light(m.color, 0));
				}
			}
			case SOUL, TRANSFIG ->
			{
				AnimeTechFx.fan(buf, pose, x, y + s * 0.2f, z, s * 0.9f, 18,
						AnimeTechFx.light(MAHITO, 0.5f * out), AnimeTechFx.light(MAHITO, 0));
			}
			case RATIO_CRIT ->
			{
				AnimeTechFx.fan(buf, pose, x, y, z, s * 0.6f, 20,
						AnimeTechFx.light(GOLD, 0.6f * out), AnimeTechFx.light(GOLD, 0));
			}
			case RESONANCE ->
			{
				if (t > 0.18f)
				{
					AnimeTechFx.fan(buf, pose, x, y, z, s * 0.7f, 20,
							AnimeTechFx.light(m.color, 0.6f * out), AnimeTechFx.light(m.color, 0));
				}
			}
		}
	}

	// ---- flying projectiles -----------------------------------------------

	/** A nail pointing along dir, centred on the pose origin, with a bending tail behind it. */
	public static void flyingNail(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 dir, int color)
	{
		// Coordinates are local to the pose, which the caller sets at the projectile.
		float dx = (float)dir.x, dy = (float)dir.y, dz = (float)dir.z;
		final float len = 0.46f;
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			for (int pass = 0; pass < 2; pass++)
			{
				// The nail starts half a length behind the origin, so it is centred on it. nail
				// sets its own paint or ink first; the branch below then sets the tail's colours.
				nail(buf, pose, -dx * len * 0.5f, -dy * len * 0.5f, -dz * len * 0.5f, dx, dy, dz, len, pass == 1);
				if (pass == 1)
				{
					Toon3D.ink(AnimeTech3D.inkW(0, 0, 0, 0.8f, 0.02f), AnimeTech3D.ink(CEBLUE));
				}
				else
				{
					Toon3D.paint(Toon3D.mix(CEBLUE, 0xFFFFFF, 0.35f), Toon3D.mix(CEBLUE, 0x000000, 0.3f), 0xFFFFFF, 0xFFFFFF);
					Toon3D.bands(-0.2f, 2.0f, 0.75f);
				}
				// the tail: a tapering tube swaying sideways behind the head
				{
					final int n = 8;
					float t = AnimeTechFx.clock();
					for (int i = 0; i < n; i++)
					{
						float f = i / (n - 1f);
						// The tail starts 0.4 len behind the origin and extends 1.5 further back.
						// Its sway is zero at the root and grows toward the end. The root radius
						// is cut to 40%.
						float d = -len * 0.4f - f * 1.5f;
						float sw = Mth.sin(t * 0.8f + f * 6f) * 0.05f * f;
						AnimeTech3D.perp(dx, dy, dz);
						AnimeTech3D.XS[i] = dx * d + AnimeTech3D.P[0] * sw;
						AnimeTech3D.YS[i] = dy * d + AnimeTech3D.P[1] * sw;
						AnimeTech3D.ZS[i] = dz * d + AnimeTech3D.P[2] * sw;
						AnimeTech3D.RS[i] = 0.05f * (1 - f) * (i == 0 ? 0.4f : 1);
					}
					Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 5, 0.55f, 1.5f);
				}
			}
			Toon3D.ink(0);
		});
	}

	/** A gold inked torus facing the camera, with a soft gold glow ring. */
	public static void photonRing(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 c, double rh)
	{
		// The normal points from the ring toward the camera. A ring at the camera position is
		// skipped.
		Vec3 r = c.subtract(cam);
		float x = (float)r.x, y = (float)r.y, z = (float)r.z;
		float h = (float)rh;
		float l = (float)r.length();
		if (l < 1e-3f)
		{
			return;
		}
		float nx = -x / l, ny = -y / l, nz = -z / l;
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			Toon3D.paint(0xFFF2C0, GOLD, 0xFFFFFF, 0xFFFFFF);
			Toon3D.bands(-0.3f, 0.9f, 0.7f);
			// Draws the same torus twice: painted first, then as an ink hull.
			AnimeTech3D.torus(buf, pose, x, y, z, nx, ny, nz, h * 1.1f, h * 0.07f, 23);
			Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.2f), 0x2A1A06);
			AnimeTech3D.torus(buf, pose, x, y, z, nx, ny, nz, h * 1.1f, h * 0.07f, 23);
			Toon3D.ink(0);
		});
		FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
			AnimeTechFx.basis();
			// The glow ring spans from 1.0 to 1.6 times rh.
			AnimeTechFx.ring(buf, pose, x, y, z, h * 1.0f, h * 1.6f, 40, AnimeTechFx.light(GOLD, 0.5f), AnimeTechFx.light(GOLD, 0), 0, 0);
		});
	}

	/** The crescent blade at the pose origin, with its glow lune. */
	public static void flyingBlade(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 fwd,
			Vec3 cut, float radius, int color, float drawn, float thin)
	{
		float fx = (float)fwd.x, fy = (float)fwd.y, fz = (float)fwd.z;
		float cx = (float)cut.x, cy = (float)cut.y, cz = (float)cut.z;
		// Paint pass first, then hull, both centred on the pose origin.
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			blade(buf, pose, 0, 0, 0, fx, fy, fz, cx, cy, cz, radius, drawn, thin, color, false);
			blade(buf, pose, 0, 0, 0, fx, fy, fz, cx, cy, cz, radius, drawn, thin, color, true);
			Toon3D.ink(0);
		});
		FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
			// The glow thickness scales with thin, matching the blade, but its alpha does not fade
			// with time.
			AnimeTechFx.lune(buf, pose, 0, 0, 0, fx, fy, fz, cx, cy, cz,
					radius * 1.04f, radius * 0.34f * thin, 14, drawn,
					AnimeTechFx.light(color, 0), AnimeTechFx.light(color, 0.85f), 0);
		});
	}

	// ---- crystal + icefall -------------------------------------------------

	/** An ice spike along axis; alpha scales its radius and height. */
	public static void crystal(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 base, Vec3 axis,
			double r, double h, float alpha)
	{
		// Faint or very short spikes are skipped. As alpha goes 0→1, the radius scales from 40% to
		// 100% and the height from 50% to 100%.
		if (alpha <= 0.05f || h < 0.02)
		{
			return;
		}
		Vec3 b = base.subtract(cam);
		float bx = (float)b.x, by = (float)b.y, bz = (float)b.z;
		float ax = (float)axis.x, ay = (float)axis.y, az = (float)axis.z;
		float rr = (float)r * (0.4f + 0.6f * alpha);
		float hh = (float)h * (0.5f + 0.5f * alpha);
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			ice(buf, pose, bx, by, bz, ax, ay, az, rr, hh, false);
			// The ink is set between the passes because ice's hull pass keeps whatever ink is
			// current.
			Toon3D.ink(AnimeTech3D.inkW(bx, by, bz, 1, rr * 0.25f), 0x14223A);
			ice(buf, pose, bx, by, bz, ax, ay, az, rr, hh, true);
			Toon3D.ink(0);
		});
	}

	/**
	 * Shared by crystal. The hull pass needs the caller to have set the ink first.
	 */
	static void ice(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
			float ax, float ay, float az, float r, float h, boolean hull)
	{
		// the hull pass keeps the current ink instead of painting
		if (!hull)
		{
			Toon3D.paint(ICE_MID, ICE_DEEP, ICE_HI, ICE_HI);
			Toon3D.bands(0.05f, 0.7f, 0.9f);
		}
		// a short flared base widening to a tapered spike
		profileOffsets[0] = 0;
		profileRadii[0] = 0;
		// Flares to 0.85 r at 4% of the height, widens to r at 70%, then tapers to the tip.
		profileOffsets[1] = h * 0.04f;
		profileRadii[1] = r * 0.85f;
		profileOffsets[2] = h * 0.7f;
		profileRadii[2] = r;
		profileOffsets[3] = h;
		profileRadii[3] = 0;
		Toon3D.lathe(buf, pose, x, y, z, ax, ay, az, profileOffsets, profileRadii, 4, 6);
	}

	/** A falling ice column: a painted and inked lathe whose front drops toward the ground. */
	public static void icefall(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 ground,
			double R, float fall, float a)
	{
		Vec3 g = ground.subtract(cam);
		float gx = (float)g.x, gy = (float)g.y, gz = (float)g.z;
		// the column's front drops from 24 blocks above down to the ground
		float front = 24f * (1 - AnimeTechFx.ease(Mth.clamp(fall, 0, 1)));
		// The width is 45% of R scaled by a. Narrower columns are skipped.
		float w = (float)(R * 0.45) * a;
		if (w < 0.05f)
		{
			return;
		}
		out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
			Toon3D.begin(pose);
			for (int pass = 0; pass < 2; pass++)
			{
				if (pass == 1)
				{
					Toon3D.ink(Toon3D.inkWidth(gx, gy + front, gz, 1.2f), 0x14223A);
				}
				else
				{
					Toon3D.paint(ICE_MID, ICE_DEEP, ICE_HI, ICE_HI);
					Toon3D.bands(0.05f, 0.7f, 0.85f);
				}
				// a straight column along +Y from the front, capped at both ends
				profileOffsets[0] = 0;
				profileRadii[0] = 0;
				profileOffsets[1] = 0.2f;
				profileRadii[1] = w;
				profileOffsets[2] = 24f - front - 0.2f;
				profileRadii[2] = w;
				profileOffsets[3] = 24f - front;
				profileRadii[3] = 0;
				Toon3D.lathe(buf, pose, gx, gy + front, gz, 0, 1, 0, profileOffsets, profileRadii, 4, 6);
			}
			Toon3D.ink(0);
		});
	}

	/** Draws a 3D orb for the known colors; returns false when the color has none. */
	public static boolean orb(OrderedSubmitNodeCollector out, PoseStack ps, float x, float y, float z, float r, int color)
	{
		float t = AnimeTechFx.clock();
		// Only these exact colour values get a mesh; any other value returns false and draws
		// nothing.
		switch (color)
		{
			case 0x2FA35A, 0xC8323A, 0xEDE6D6, 0xFFD54A ->
			{
				// a striped disc spinning about a tilted axis
				out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
					Toon3D.begin(pose);
					float sp = t * 0.4f;
					// The disc axis circles in the horizontal plane at 0.4 rad per clock unit with
					// a fixed 0.35 vertical tilt. It is normalised before the lathe.
					float ax = Mth.cos(sp), az = Mth.sin(sp), ay = 0.35f;
					float al = Mth.sqrt(ax * ax + ay * ay + az * az);
					for (int pass = 0; pass < 2; pass++)
					{
						if (pass == 1)
						{
							Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1, r * 0.1f));
						}
						else
						{
							Toon3D.paint(color, color == 0xEDE6D6 ? 0x3A6AC8 : 0xF4EEE0, 0xFFFFFF, -1);
							Toon3D.stripes(8, 0, 0);
						}
						// A flat disc: thickness ±0.12 r, radius 0.7 r, nearly vertical rims.
						profileOffsets[0] = -r * 0.12f;
						profileRadii[0] = 0;
						profileOffsets[1] = -r * 0.12f + 0.001f;
						profileRadii[1] = r * 0.7f;
						profileOffsets[2] = r * 0.12f - 0.001f;
						profileRadii[2] = r * 0.7f;
						profileOffsets[3] = r * 0.12f;
						profileRadii[3] = 0;
						Toon3D.lathe(buf, pose, x, y, z, ax / al, ay / al, az / al,
								profileOffsets, profileRadii, 4, 16);
						// Clears the stripes so the next pass and later meshes are drawn plain.
						Toon3D.stripes(0, 0, 0);
					}
					Toon3D.ink(0);
				});
			}
			case 0x5FD46A ->
			{
				// a bud with dangling tendrils
				out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
					Toon3D.begin(pose);
					for (int pass = 0; pass < 2; pass++)
					{
						bud(buf, pose, x, y, z, r, t, pass == 1);
					}
					Toon3D.ink(0);
				});
			}
			case 0xF2EBD8 ->
			{
				// a wobbling blob with two downward points
				out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
					Toon3D.begin(pose);
					for (int pass = 0; pass < 2; pass++)
					{
						if (pass == 1)
						{
							Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1, r * 0.12f));
						}
						else
						{
							Toon3D.paint(0xF6F0E0, 0xB8AE96, 0xFFFFFF, -1);
							Toon3D.bands(0.02f, 0.85f, 2f);
						}
						// The blob alone is wobbled; the wobble is cleared before the two cones.
						Toon3D.wobble(r * 0.08f, 3f / r, 0, 3);
						Toon3D.sphere(buf, pose, x, y + r * 0.2f, z, r * 0.62f, false, 8, 12);
						Toon3D.wobble(0, 1, 0, 0);
						Toon3D.cone(buf, pose, x - r * 0.22f, y, z, -0.15f, -1f, 0, r * 0.8f, r * 0.22f, 6);
						Toon3D.cone(buf, pose, x + r * 0.22f, y, z, 0.15f, -1f, 0, r * 0.8f, r * 0.22f, 6);
					}
					Toon3D.ink(0);
				});
			}
			case 0xF4F0E8 ->
			{
				// an eyeball whose iris and pupil turn toward the camera
				out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
					Toon3D.begin(pose);
					// Direction from the orb to the point (Toon3D.ex, Toon3D.ey, Toon3D.ez), read
					// after begin. It places the iris and pupil.
					float vx = Toon3D.ex - x, vy = Toon3D.ey - y, vz = Toon3D.ez - z;
					float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
					vx /= vl;
					vy /= vl;
					vz /= vl;
					for (int pass = 0; pass < 2; pass++)
					{
						if (pass == 1)
						{
							Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1, r * 0.1f));
						}
						else
						{
							Toon3D.paint(0xFAF6F0, 0xC8BCB4, 0xFFFFFF, -1);
							Toon3D.bands(0.02f, 0.88f, 2f);
						}
						Toon3D.sphere(buf, pose, x, y, z, r * 0.6f, false, 10, 14);
						// The iris and pupil colours are only set on the paint pass. The hull pass
						// redraws them with the current ink.
						if (pass == 0)
						{
							Toon3D.paint(9048096, 4851728, 14704752, -1);
						}
						// The iris sits 0.36 r and the pupil 0.52 r out along the view direction,
						// so both bulge from the 0.6 r eyeball toward it.
						Toon3D.sphere(buf, pose, x + vx * r * 0.36f, y + vy * r * 0.36f, z + vz * r * 0.36f,
								r * 0.3f, false, 6, 10);
						if (pass == 0)
						{
							Toon3D.paint(656904, 656904, 3813430, -1);
						}
						Toon3D.sphere(buf, pose, x + vx * r * 0.52f, y + vy * r * 0.52f, z + vz * r * 0.52f,
								r * 0.14f, false, 5, 8);
					}
					Toon3D.ink(0);
				});
			}
			// This colour is handed to AnimeFire3D.lavaRock and still counts as handled.
			case 0xFF4A10 -> AnimeFire3D.lavaRock(out, ps, x, y, z, r, t);
			default ->
			{
				return false;
			}
		}
		return true;
	}

	/** A lathed bud with a small sphere on top and four tendrils hanging below. */
	private static void bud(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
			float r, float t, boolean hull)
	{
		if (hull)
		{
			// The hull pass only changes the ink; the same bud, cap and tendrils are redrawn as
			// the outline.
			Toon3D.ink(AnimeTech3D.inkW(x, y, z, 1, r * 0.12f), 0x0E2A12);
		}
		else
		{
			Toon3D.paint(0x7AE070, 0x2A7A3A, 0xD8FFC8, -1);
			Toon3D.bands(0f, 0.88f, 2f);
		}
		// the bud: an egg narrowing toward the top
		profileOffsets[0] = -r * 0.60f;
		profileRadii[0] = 0;
		profileOffsets[1] = -r * 0.45f;
		profileRadii[1] = r * 0.45f;
		profileOffsets[2] = -r * 0.05f;
		profileRadii[2] = r * 0.58f;
		profileOffsets[3] = r * 0.40f;
		profileRadii[3] = r * 0.36f;
		profileOffsets[4] = r * 0.75f;
		profileRadii[4] = 0;
		Toon3D.lathe(buf, pose, x, y, z, 0, 1, 0, profileOffsets, profileRadii, 5, 10);
		if (!hull)
		{
			Toon3D.paint(0xFF7AB8, 0xC0306A, 0xFFE0F0, -1);
		}
		Toon3D.sphere(buf, pose, x, y + r * 0.62f, z, r * 0.20f, false, 5, 8);
		// four tendrils hanging below
		if (!hull)
		{
			Toon3D.paint(0x4AB050, 0x1E5A2A, 0xC8F0B8, -1);
		}
		for (int i = 0; i < 4; i++)
		{
			// The four tendrils hang from 0.3 r out and 0.4 r below the centre. They turn slowly
			// as t advances, and each gets its own seed i × 5.
			float a = i * Mth.HALF_PI + t * 0.02f;
			float cx = Mth.cos(a), cz = Mth.sin(a);
			AnimeTech3D.tongue(buf, pose, x + cx * r * 0.30f, y - r * 0.4f, z + cz * r * 0.30f,
					cx * 0.35f, 1, cz * 0.35f, -cz, 0, cx,
					r * 0.95f, r * 0.20f, t * 0.6f, i * 5, 5);
		}
	}

	private AnimeMoves3D()
	{
	}
}
