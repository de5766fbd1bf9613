package com.melberel.jjk.domain.client.opening;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The anime dress for ANY open, wrapped around whatever open there is.
 *
 * <p>The radius stays the wrapped open's. The ink only breaks the edge: a low-frequency noise
 * threshold grows with the exposure, so the dome arrives in BLOTS and fills to full by the end
 * of the expansion. The front surface is an ink pool spreading on the floor instead of a flash.
 */
final class AnimeInkBurst implements BurstRenderer {
	/**
	 * Identity keyed, so wrapping the same renderer instance again returns the same wrapper and
	 * never allocates a second one.
	 */
	private static final Map<BurstRenderer, AnimeInkBurst> WRAPS = new IdentityHashMap<>();

	/** Exposure at which the blots start to grow. */
	private static final float FROM = 0.55f;
	/** Exposure at which the blots have grown to cover the whole dome. */
	private static final float COVERED = 0.9f;
	/** Ink colour: near-black. */
	static final int INK = 0x07050C;

	private final BurstRenderer base;

	private AnimeInkBurst(BurstRenderer base) {
		this.base = base;
	}

	/** One wrapper per inner renderer instance. */
	static BurstRenderer wrap(BurstRenderer b) {
		return WRAPS.computeIfAbsent(b, AnimeInkBurst::new);
	}

	@Override
	public float radius(DomainClient.ClientDomain d, float pt) {
		return base.radius(d, pt);
	}

	/** A threshold field in [0,1]: a few overlapping sines over local space plus a height bias, so lower parts fill in first. Low frequency on purpose: blots, not speckle. */
	static float blot(float x, float y, float z, long seed) {
		// Only the low 10 bits of the seed are used, giving a phase offset in 0 to 10.23.
		float s = (seed & 0x3FF) * 0.01f;
		float v = 0.5f
				+ 0.22f * Mth.sin(x * 3.1f + y * 1.7f + s)
				+ 0.16f * Mth.sin(z * 4.3f - y * 2.9f + s * 1.3f)
				+ 0.12f * Mth.sin((x - z) * 6.7f + y * 5.1f + s * 2.1f);
		// The height bias adds 0.25 per unit of y, so higher points get larger thresholds and are
		// reached later by cover.
		return Mth.clamp(v + 0.25f * (y - 0.2f), 0f, 1f);
	}

	@Override
	public @Nullable DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
		DomeMask m = base.mask(d, pt, exp);
		// Cover is negative below exposure 0.55, so every point is hidden; at exposure 0.725 it is
		// 0.5, and it reaches 1 at exposure 0.9.
		float cover = (exp - FROM) / (COVERED - FROM);  // how far the blots have grown over the dome
		// The 0.05 margin lets the slight edge brightening finish before the wrapper gives up and
		// returns the inner mask unchanged.
		if (cover >= 1f + 0.05f) return m;              // fully covered: nothing to erode
		long seed = d.seed;                             // deterministic per domain: the blots hold still
		return (x, y, z) -> {
			float b = blot(x, y, z, seed);
			if (b > cover) return 0f;                   // not reached by a blot yet
			float k = m == null ? 1f : m.at(x, y, z);
			if (k <= 0f) return k;                      // the wrapped mask still hides this point
			return k * (1f + 0.04f * Mth.clamp((cover - b) * 4f, 0f, 1f));  // slight brightening just inside the blot edge
		};
	}

	@Override
	public float whiteHot(DomainClient.ClientDomain d, float exp) { return 0f; }  // ink never burns white

	@Override
	public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls, PoseStack ps, SubmitNodeCollector c) {
		if (r <= 0f) return;
		// A spreading ink POOL on the floor, growing with the exposure and fading out at the end.
		float floor = (float) (d.floorTop() - d.center.y);
		float spread = Math.min(1f, exp * 1.6f);
		// Alpha holds at 0.9 until exposure 0.85, then falls linearly to 0 at exposure 1.
		float a = exp < 0.85f ? 0.9f : 0.9f * (1f - exp) / 0.15f;
		AnimeTechFx.inkPoolNow(ps, c, 0f, floor, 0f, r * (0.25f + 0.85f * spread), a, d.seed);
		// Seen from outside: the ground ring as well.
		if (!walls) DomainShellRenderer.groundRing(ps, c, r, yClip, d.accent, (1f - exp) * 0.5f);
	}
}
