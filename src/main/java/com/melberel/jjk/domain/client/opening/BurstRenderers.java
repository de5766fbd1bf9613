package com.melberel.jjk.domain.client.opening;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.ImplodeStyle;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Style -> renderer resolution. Unknown styles fall back to CLASSIC. {@link #register} is the
 * extension point.
 */
public final class BurstRenderers {
	/**
	 * An empty anonymous implementation, so the interface defaults supply every method.
	 */
	private static final BurstRenderer CLASSIC = new BurstRenderer() {};
	private static final ImplodeRenderer CLASSIC_CLOSE = new ImplodeRenderer() {};

	private static final Map<BurstStyle, BurstRenderer> BURSTS = new EnumMap<>(BurstStyle.class);
	private static final Map<ImplodeStyle, ImplodeRenderer> IMPLODES = new EnumMap<>(ImplodeStyle.class);

	static {
		// RISE and FLOOD share the rising-crest renderer.
		BurstRenderer rise = new Rise();
		register(BurstStyle.RISE, rise);
		register(BurstStyle.FLOOD, rise);
		register(BurstStyle.STEPPED, new Stepped());

		register(ImplodeStyle.DRAIN, new Drain());
	}

	public static void register(BurstStyle style, BurstRenderer r) { BURSTS.put(style, r); }
	public static void register(ImplodeStyle style, ImplodeRenderer r) { IMPLODES.put(style, r); }

	public static BurstRenderer burst(BurstStyle style) {
		BurstRenderer b = BURSTS.getOrDefault(style, CLASSIC);
		// The anime setting is read on every lookup, so toggling it takes effect immediately; the
		// wrapper itself is cached per base renderer.
		return AnimeStyle.on(AnimeStyle.Category.DOMAINS)
				? AnimeInkBurst.wrap(b) : b;
	}
	public static ImplodeRenderer implode(ImplodeStyle style) { return IMPLODES.getOrDefault(style, CLASSIC_CLOSE); }

	/** Floor height relative to the centre, in units of the radius. */
	static float floorUnit(DomainClient.ClientDomain d) { return (float) ((d.floorTop() - d.center.y) / Math.max(1f, d.radius)); }

	private static float ease(float t) {
		t = Mth.clamp(t, 0f, 1f);
		// Smoothstep: ease(0.5) = 0.5, with zero slope at both ends.
		return t * t * (3f - 2f * t);
	}

	/** Hard-crest wave: the shell appears at full radius at 60% of the burst, then a crest rises from the floor and the dome shows only below it. */
	static final class Rise implements BurstRenderer {
		@Override
		public float radius(DomainClient.ClientDomain d, float pt) {
			float t = d.age + pt - d.burstTick;
			if (t <= 0f) return 0f;
			// The shell stays invisible for the first 60% of expansion and then jumps straight to
			// the full radius.
			return Math.min(1f, t / d.expandTicks) < 0.6f ? 0f : d.radius;
		}

		/** Peak ABOVE 1.0 so the top is always reached; the rise is the eased last 40% of the burst. */
		static float crest(DomainClient.ClientDomain d, float exp) {
			float w = (exp - 0.6f) / (1f - 0.6f);
			// At exposure 0.6 the crest sits at the floor; below 0.6 the clamp in ease holds it
			// there.
			return Mth.lerp(ease(w), floorUnit(d), 1.05f);
		}

		@Override
		public @Nullable DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
			float top = crest(d, exp);
			return (x, y, z) -> y <= top ? 1f : 0f;
		}

		@Override
		public float whiteHot(DomainClient.ClientDomain d, float exp) { return 0f; }  // dark wave: the light is the crest's own

		@Override
		public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls,
				PoseStack ps, SubmitNodeCollector c) {
			// The crest rings are drawn only from inside the dome; any other case falls back to
			// the classic flash.
			if (!walls || r <= 0f) { BurstRenderer.super.front(d, pt, exp, r, lon, yClip, walls, ps, c); return; }
			float top = crest(d, exp);
			if (top < 1f) DomainShellRenderer.groundRing(ps, c, r, top * r, d.accent, 0.9f);  // the crest line itself
			DomainShellRenderer.groundRing(ps, c, r, floorUnit(d) * r, d.accent, (1f - exp) * 0.8f);
		}
	}

	/** The shell steps OUT in n discrete radii instead of swelling. */
	static final class Stepped implements BurstRenderer {
		@Override
		public float radius(DomainClient.ClientDomain d, float pt) {
			float t = d.age + pt - d.burstTick;
			if (t <= 0f) return 0f;
			// A burstParam of 1 or less falls back to 6 steps. With 6 steps, k = 0.4 gives
			// ceil(2.4) = 3, so the radius is half the full size.
			int n = d.burstParam > 1 ? d.burstParam : 6;
			float k = Math.min(1f, t / d.expandTicks);
			return d.radius * (float) Math.ceil(k * n) / n;
		}
	}

	/** Closing that first drains: for the first 60% the radius stays full while a level line drops to the floor, then the classic close shrinks it. */
	static final class Drain implements ImplodeRenderer {
		@Override
		public float radius(DomainClient.ClientDomain d, float pt, float imp) {
			// The remaining 40% is remapped to 0..1 for the classic close, e.g. imp 0.8 gives 0.5.
			return imp < 0.6f ? d.radius : d.classicCloseRadius((imp - 0.6f) / 0.4f);
		}

		@Override
		public @Nullable BurstRenderer.DomeMask mask(DomainClient.ClientDomain d, float pt, float imp) {
			if (imp >= 0.6f) return null;
			// The level line runs from just above the top down to the floor over the first 60% of
			// the closing.
			float top = Mth.lerp(ease(imp / 0.6f), 1.05f, floorUnit(d));
			return (x, y, z) -> y <= top ? 1f : 0f;
		}

		@Override
		public void rim(DomainClient.ClientDomain d, float pt, float imp, float r, int lon, float yClip, boolean walls,
				PoseStack ps, SubmitNodeCollector c) {
			if (!walls || imp >= 0.6f) { ImplodeRenderer.super.rim(d, pt, imp, r, lon, yClip, walls, ps, c); return; }
			float top = Mth.lerp(ease(imp / 0.6f), 1.05f, floorUnit(d));
			if (top < 1f) DomainShellRenderer.groundRing(ps, c, r, top * r, d.accent, 0.8f);  // the draining level's own edge
		}
	}

	private BurstRenderers() {}
}
