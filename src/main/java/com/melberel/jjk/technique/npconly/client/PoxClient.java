package com.melberel.jjk.technique.npconly.client;

import com.geckolib.renderer.base.BoneSnapshots;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.DomainPropRenderer;
import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellPainter;
import com.melberel.jjk.domain.client.shell.ShellPainters;
import com.melberel.jjk.domain.prop.PropKind;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * NPC-only client set pieces: the {@link ShellPainter} for {@code night}, and the prop
 * bone-drivers registered against {@code DomainPropRenderer} for the coffin and the grave boulders.
 */
public final class PoxClient {

	/** Register the night painter + prop bone-drivers. */
	public static void init() {
		ShellPainters.register(ShellLook.NIGHT, new Night(), true);
		// The summoned coffin: state bit 0 hides the eyes bone.
		DomainPropRenderer.registerBoneDriver(PropKind.COFFIN, (id, state, age, bones) -> {
			if ((state & 1) != 0)
				bones.ifPresent("eyes", b -> b.setScale(0f, 0f, 0f));
		});
		// The grave boulders: each set state bit hides its matching shide bone.
		DomainPropRenderer.registerBoneDriver(PropKind.GRAVE_BOULDER, PoxClient::boulder);
	}

	/** Hides shide_0..shide_2 whose bit is set in the state. */
	static void boulder(int id, int state, float age, BoneSnapshots b) {
		for (int i = 0; i < 3; i++) {
			// Bits 0..2 map to shide_0..shide_2; higher bits are ignored.
			if ((state & (1 << i)) != 0)
				b.ifPresent("shide_" + i, bi -> bi.setScale(0f, 0f, 0f));
		}
	}

	/** Night: a moon with halo and darker patches, a twinkling star field, and drifting bands. */
	static final class Night implements ShellPainter {
		/**
		 * Scratch vectors reused each frame to avoid allocation; sampleDir is shared by paint()
		 * and pt(), so it holds no value across those calls.
		 */
		private final Vector3f moonDir = new Vector3f(), corner0 = new Vector3f(),
				corner1 = new Vector3f(), corner2 = new Vector3f(), corner3 = new Vector3f(),
				sampleDir = new Vector3f();

		@Override
		public void paint(ShellCtx ctx) {
			// Only painted from inside the shell.
			if (!ctx.inside)
				return;

			float[] pr = ctx.d.params; // first param selects the axis
			int axis = pr.length > 0 ? (int) pr[0] : 0;
			float vis = ctx.vis;
			float t = ctx.time / 20f;

			// The moon faces the selected axis turned half a turn: axis 0 puts it at azimuth pi
			// (-x), axis 1 at 3pi/2 (-z); its elevation is fixed at about 34 degrees.
			float moonAz = axis * (float) (Math.PI / 2.0) + (float) Math.PI;
			float moonEl = 0.5934119f;
			dir(moonAz, moonEl, moonDir);

			// The moon: soft halo rings and the disc.
			ShellCtx.Batch glow = ctx.glow();
			ctx.atInfinity(glow, moonDir, 0.30f, 0x6F86B8, 0.22f * vis, true);
			ctx.atInfinity(glow, moonDir, 0.14f, 0xB8C8F0, 0.35f * vis, true);
			ctx.atInfinity(ctx.translucent(), moonDir, 0.065f, 0xEEF3FF, 0.97f * vis, false);
			for (int i = 0; i < 4; i++) { // mare patches: small darker rings on the disc
				float da = (i - 1.5f) * 0.018f, de = ((i * 7) % 3 - 1) * 0.015f;
				dir(moonAz + da, moonEl + de, sampleDir);
				ctx.atInfinity(ctx.translucent(), sampleDir, 0.012f + i * 0.003f, 0x9AA6BE, 0.45f * vis, false);
			}

			// Star field: deterministic positions (hash of index) in the upper dome, twinkling.
			int stars = ctx.fast ? 90 : 220;
			for (int i = 0; i < stars; i++) {
				// Positions depend only on the index, so the star field is the same every frame
				// and no per-frame random state is needed.
				int h = hash(i * 7919 + 13);
				float az = ((h & 0xFFFF) / 65535f) * (float) (Math.PI * 2.0);
				// Elevation comes from asin of a value in 0.15..1, so sin(el) spreads evenly over
				// that range and stars stay above about 8.6 degrees, never on the horizon.
				float el = (float) Math.asin(0.15 + 0.85 * ((h >>> 16) & 0x7FFF) / 32767.0);
				dir(az, el, sampleDir);
				float tw = 0.5f + 0.5f * Mth.sin(t * 1.7f + i);
				ctx.atInfinity(glow, sampleDir, 0.0022f, 0xDDE6FF, (0.18f + 0.2f * tw) * vis, true);
			}

			// Bands: lazy ribbons across the dome, drifting slowly with time.
			ShellCtx.Batch tr = ctx.translucent();
			for (int k = 0; k < 8; k++) {
				float el = (14.0f + k * 6.5f) * Mth.DEG_TO_RAD;
				float drift = (t * 0.6f + k * 23) * Mth.DEG_TO_RAD;
				float len = (30 + (k * 37) % 40) * Mth.DEG_TO_RAD;
				for (int rep = 0; rep < 3; rep++) {
					float az0 = moonAz - 1.6f + drift + rep * 2.1f + k * 0.37f;
					// Java's % keeps the sign of az0, so az can be negative; dir() takes any
					// angle, so that only affects where the wrap falls.
					float az = az0 % (float) (Math.PI * 2.0);
					band(ctx, tr, az, az + len, el, (2.2f + (k % 3)) * Mth.DEG_TO_RAD, 0x0B1222, 0.55f * vis);
				}
			}
		}

		/** A dome ribbon from azimuth base to tip at elevation el, thickness th, tapered at both ends. */
		private void band(ShellCtx ctx, ShellCtx.Batch bt, float base, float tip, float el, float th, int rgb, float alpha) {
			int seg = 8;
			for (int i = 0; i < seg; i++) {
				float u0 = base + (tip - base) * i / seg, u1 = base + (tip - base) * (i + 1) / seg;
				// Sine taper over the segment index: zero thickness and zero alpha at both ends,
				// full in the middle, which is why the end colours also use f0 and f1.
				float f0 = Mth.sin((float) Math.PI * i / seg), f1 = Mth.sin((float) Math.PI * (i + 1) / seg);
				// offset corners across the band's elevation: top/bottom edges
				if (!pt(ctx, u0, el - th * f0, corner0) || !pt(ctx, u1, el - th * f1, corner1)
						|| !pt(ctx, u1, el + th * f1, corner2) || !pt(ctx, u0, el + th * f0, corner3))
					continue;
				int c0 = ShellCtx.argb(rgb, alpha * f0), c1 = ShellCtx.argb(rgb, alpha * f1);
				ctx.quad(bt, corner0, corner1, corner2, corner3, c0, c1, c1, c0);
			}
		}

		/** Shell point for (azimuth, elevation); false if it misses the shell or lies below the clip height. */
		private boolean pt(ShellCtx ctx, float az, float el, Vector3f out) {
			dir(az, el, sampleDir);
			float t = ctx.onShell(sampleDir, out);
			return !Float.isNaN(t) && out.y > ctx.yClip;
		}
	}

	/** Unit vector from azimuth/elevation (0 azimuth = +x, towards +z 90°). */
	static void dir(float az, float el, Vector3f out) {
		float ce = Mth.cos(el);
		out.set(Mth.cos(az) * ce, Mth.sin(el), Mth.sin(az) * ce);
	}

	/** Small integer hash — deterministic per star index. */
	static int hash(int x) {
		x ^= x >>> 16;
		x *= 0x7feb352d;
		x ^= x >>> 15;
		x *= 0x846ca68b;
		x ^= x >>> 16;
		// Clearing the sign bit keeps the result non-negative, so the shift and masks in the star
		// loop read 15 and 16 bit fields as plain positive values.
		return x & 0x7fffffff;
	}

	private PoxClient() {
	}
}
