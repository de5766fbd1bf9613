/*
 * Client-side renderer for a stepped lightning strike that arrives by network payload, driven
 * through a single list of active bolts. The payload handler calls start, which plays thunder
 * sounds and either queues three delayed anime-style cue bolts or adds a Bolt whose geometry is
 * built once from the payload seed. Each client tick ages every bolt and prunes expired or
 * foreign-level ones. Every frame, the fog hook and the geometry hook read the same list and use
 * the age plus the partial tick to compute flash brightness. PIPELINE must be registered through
 * registerPipelines before TYPE, which wraps it, is drawn with.
 */
package com.melberel.jjk.entity.curse.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeCues;
import com.melberel.jjk.client.fx.Emit;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.entity.curse.ArrivalBoltPayload;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client-side arrival lightning sent via {@link ArrivalBoltPayload}: a stepped trunk that grows
 * down during the leader, flashes on each strike with short-lived branches, then a pillar,
 * scorch disc, shockwave ring and debris cubes, plus thunder sounds and a fog-color flash.
 *
 * <p>Geometry is deterministic from the server seed, so all clients draw the same bolt.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class ArrivalBolts {

	/** Glow pipeline using the lightning blend, no depth writes and no culling. */
	public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
			.withLocation(JJK.id("pipeline/arrival_bolt"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withCull(false)
			.build();

	private static final RenderType TYPE = RenderType.create(
			"jjk_arrival_bolt",
			RenderSetup.builder(PIPELINE).createRenderSetup()
	);

	/** Height of the bolt top above the ground point. */
	private static final double HEIGHT = 96.0;
	/**
	 * Ticks during which the trunk grows downward at a fixed 0.55 brightness; the first STRIKES
	 * entry equals it, so the main flash lands as the growth finishes.
	 */
	private static final float LEADER = 3.0f;
	/**
	 * Lifetime in ticks: onTick removes a bolt once its age exceeds this, and draw stops at t /
	 * LIFE >= 1.
	 */
	private static final float LIFE = 90.0f;
	/** Flash times in ticks: the main strike at LEADER, then two restrikes. */
	private static final float[] STRIKES = {3.0f, 7.0f, 11.0f};
	/**
	 * Parallel to STRIKES; strike() loops over STRIKES.length and indexes this array with the same
	 * index, so both need the same length.
	 */
	private static final float[] STRIKE_POWER = {1.0f, 0.80f, 0.60f};

	/**
	 * Active bolts, shared by the tick, fog and render hooks; they are pruned in onTick and
	 * cleared on logout.
	 */
	private static final List<Bolt> BOLTS = new ArrayList<>();

	@SubscribeEvent
	public static void registerPipelines(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(PIPELINE);
	}

	@SubscribeEvent
	public static void onPayloads(RegisterClientPayloadHandlersEvent event) {
		event.register(ArrivalBoltPayload.TYPE,
				(p, ctx) -> start(p.ground(), p.color(), p.seed()));
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Drops bolts tied to the level being left, so none outlive the connection.
		BOLTS.clear();
	}

	public static void start(Vec3 ground, int color, long seed) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// With no level loaded, nothing is drawn and no sound is played.
		if (level == null) return;

		// Used here only for the anime cue tops and the sound pitches; Bolt makes its own
		// generator from the same seed, so geometry doesn't depend on what is drawn from this one.
		RandomSource r = RandomSource.create(seed);

		/* anime style replaces the built bolt with three staggered cue bolts */
		if (AnimeStyle.on(AnimeStyle.Category.LIGHTNING)) {
			for (int k = 0; k < 3; k++) {
				// Each cue bolt starts HEIGHT above the ground, offset up to 8 blocks horizontally
				// in x and z.
				Vec3 top = ground.add((r.nextDouble() - 0.5) * 16, HEIGHT, (r.nextDouble() - 0.5) * 16);
				// Delays come out as 0, 4 and 9 ticks (k=2 gives 8 + 1).
				Emit.later(k * 4 + (k == 2 ? 1 : 0),
						() -> AnimeCues.bolt(top, ground, color, 7.0f, 7));
			}
		} else {
			BOLTS.add(new Bolt(level, ground, color, seed));
		}

		// Thunder rumble, distant trident boom and close impact crackle, then a delayed lower rumble.
		level.playLocalSound(ground.x, ground.y, ground.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
				SoundSource.WEATHER, 10000.0f, 0.55f + r.nextFloat() * 0.10f, false);
		level.playLocalSound(ground.x, ground.y, ground.z, SoundEvents.TRIDENT_THUNDER.value(),
				SoundSource.WEATHER, 6.0f, 0.60f, false);
		level.playLocalSound(ground.x, ground.y, ground.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
				SoundSource.WEATHER, 2.5f, 0.50f + r.nextFloat() * 0.10f, false);
		// The lambda captures the level, so comparing it with the current level skips the rumble
		// after a level change.
		Emit.later(8, () -> {
			// skip if the client changed level in the meantime
			if (Minecraft.getInstance().level == level)
				level.playLocalSound(ground.x, ground.y, ground.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
						SoundSource.WEATHER, 10000.0f, 0.42f, false);
		});
		// The flash is delayed 3 ticks to match LEADER, when the main strike lands, and is queued
		// only when Emit.near accepts the ground point.
		if (Emit.near(ground))
			Emit.later(3, () -> Moments.flash(ground.add(0, 0.6, 0), color, 3.0f, 10));
	}

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post event) {
		Guard.accept("ArrivalBolts.onTick", event, ev -> {
			if (BOLTS.isEmpty()) return;
			ClientLevel level = Minecraft.getInstance().level;
			Iterator<Bolt> it = BOLTS.iterator();
			while (it.hasNext()) {
				Bolt b = it.next();
				// Short-circuit order means a bolt from another level is removed without aging;
				// otherwise age rises, so a bolt stays while age is 90 and is removed at 91.
				if (b.level != level || ++b.age > LIFE) it.remove();
			}
		});
	}

	/** Tints the fog toward the bolt color while a strike flashes. */
	@SubscribeEvent
	public static void fogColor(ViewportEvent.ComputeFogColor event) {
		Guard.accept("ArrivalBolts.fogColor", event, ev -> {
			if (BOLTS.isEmpty()) return;
			// strongest strike wins; fades out linearly over 160 blocks of horizontal distance
			Vec3 cam = event.getCamera().position();
			float pt = event.getPartialTick();
			float k = 0.0f;
			int color = 0;
			for (Bolt b : BOLTS) {
				// Passing the bolt's own y for the camera makes this a horizontal distance.
				double d = Math.sqrt(b.ground.distanceToSqr(cam.x, b.ground.y, cam.z));
				// Example: at the main strike (strike = 1.0) and 40 blocks away, w = 0.35 * 1.0 *
				// 0.75 = 0.2625; at 160 blocks or more it is 0.
				float w = 0.35f * strike(b.age + pt) * (float) Mth.clamp(1.0 - d / 160.0, 0.0, 1.0);
				if (w > k) { k = w; color = b.color; }
			}
			// Below this weight the tint would be invisible, so the vanilla fog color is left
			// untouched.
			if (k <= 0.001f) return;
			// Each channel is taken from the packed RGB, scaled to 0..1 and blended toward it by
			// k.
			event.setRed(Mth.lerp(k, event.getRed(), ((color >> 16) & 0xFF) / 255.0f));
			event.setGreen(Mth.lerp(k, event.getGreen(), ((color >> 8) & 0xFF) / 255.0f));
			event.setBlue(Mth.lerp(k, event.getBlue(), (color & 0xFF) / 255.0f));
		});
	}

	/**
	 * Flash brightness: for each strike time already reached, its power decaying exponentially;
	 * the strongest one is returned.
	 */
	static float strike(float t) {
		float b = 0.0f;
		for (int i = 0; i < STRIKES.length; i++) {
			// Example at t=9: the first strike gives 1.0 * exp(-6/2.2) ≈ 0.065, the second 0.8 *
			// exp(-2/2.2) ≈ 0.32, and the third is not yet reached, so 0.32 is returned.
			float x = t - STRIKES[i];
			if (x >= 0.0f)
				b = Math.max(b, STRIKE_POWER[i] * (float) Math.exp(-x / 2.2f));
		}
		return b;
	}

	@SubscribeEvent
	public static void submit(SubmitCustomGeometryEvent event) {
		ClientGuard.pose("ArrivalBolts.submit", event.getPoseStack(), event, ev -> {
			if (BOLTS.isEmpty()) return;
			// The partial tick lets growth and fades animate smoothly between ticks.
			float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
			Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
			PoseStack ps = event.getPoseStack();
			SubmitNodeCollector collector = event.getSubmitNodeCollector();
			for (Bolt b : BOLTS) {
				ps.pushPose();
				// Translating to the ground point relative to the camera lets Bolt draw in
				// ground-local coordinates, where the trunk ends at the origin.
				ps.translate(b.ground.x - cam.x, b.ground.y - cam.y, b.ground.z - cam.z);
				try {
					// Captured as finals because the geometry callback uses them when the
					// collector invokes it.
					final float t = b.age + pt;
					double dist = Math.sqrt(cam.distanceToSqr(b.ground.add(0, HEIGHT * 0.30, 0)));
					// Beams thicken with distance so far bolts stay visible: 120 blocks gives 3.0,
					// and anything under 40 blocks stays at 1.0.
					float scale = (float) Mth.clamp(dist / 40.0, 1.0, 6.0);
					collector.submitCustomGeometry(ps, TYPE, (pose, buf) -> b.draw(pose, buf, t, scale));
				} catch (RuntimeException e) {
					JJK.LOGGER.error("Arrival bolt render failed", e);
				}
				ps.popPose();
			}
		});
	}

	private ArrivalBolts() {
	}

	static final class Bolt {
		final ClientLevel level;
		final Vec3 ground;
		final int color;
		// bolt color blended toward white, used for the cores
		final int hot;
		/**
		 * Ticks since creation, advanced by onTick; draw uses it plus the partial tick.
		 */
		int age;

		/** Trunk segments with their accumulated start length (for the growth reveal). */
		final List<Vec3[]> trunk = new ArrayList<>();
		/**
		 * Parallel to trunk: the total length of all earlier segments. For example, segment
		 * lengths 5 and 2 give 0 and 5, with trunkLength 7.
		 */
		final List<Double> trunkAt = new ArrayList<>();
		double trunkLength;

		final List<Vec3[]> branches = new ArrayList<>();
		/** Debris: { x, y, z, vx, vy, vz, half-size }, gravity applied at draw. */
		final List<double[]> cubes = new ArrayList<>();

		Bolt(ClientLevel level, Vec3 ground, int color, long seed) {
			this.level = level;
			this.ground = ground;
			this.color = color;
			this.hot = Emit.mix(color, 0xFFFFFF, 0.72f);
			// A fresh generator from the seed makes the whole shape depend only on the seed, which
			// is why every client builds the same bolt.
			RandomSource r = RandomSource.create(seed);
			buildTrunk(r);
			buildBranches(r);
			// Twelve debris cubes start on a 0.6-block circle at y 0.1, move outward at 0.05 to
			// 0.17 and upward at 0.08 to 0.22 blocks per tick, and have half-sizes from 0.08 to
			// 0.18.
			for (int i = 0; i < 12; i++) {
				double angle = r.nextDouble() * Math.PI * 2;
				double sp = 0.05 + r.nextDouble() * 0.12;
				cubes.add(new double[]{
						Math.cos(angle) * 0.6, 0.1, Math.sin(angle) * 0.6,
						Math.cos(angle) * sp, 0.08 + r.nextDouble() * 0.14, Math.sin(angle) * sp,
						0.08 + r.nextDouble() * 0.10
				});
			}
		}

		/** Polyline sky to anchor: 3-9 block vertical drops down to y=16 with 1-3 block lateral
		 *  jogs, then straight to x=0, z=0 and down to the origin. */
		private void buildTrunk(RandomSource r) {
			// The start is snapped to the half-block grid within ±3 blocks of the anchor column.
			Vec3 p = new Vec3(snap(r.nextDouble() * 6 - 3), HEIGHT, snap(r.nextDouble() * 6 - 3));
			List<Vec3> pts = new ArrayList<>();
			pts.add(p);
			while (p.y > 16) {
				// Drops are 3 to 9 blocks and clamp at y=16, so the loop always ends on that
				// level.
				double ny = Math.max(16, p.y - (3 + r.nextInt(7)));
				p = new Vec3(p.x, ny, p.z);
				pts.add(p);
				// Stopping here means no lateral jog is added on the final level.
				if (ny <= 16) break;
				boolean alongX = r.nextBoolean();
				double cur = alongX ? p.x : p.z;
				double jog = (1 + r.nextInt(3)) * (r.nextBoolean() ? 1 : -1);
				// For a position within ±6 and a jog of at most 3, flipping the sign always lands
				// back inside ±6.
				if (Math.abs(cur + jog) > 6) jog = -jog; // keep jogs inside ±6
				p = alongX ? new Vec3(p.x + jog, p.y, p.z) : new Vec3(p.x, p.y, p.z + jog);
				pts.add(p);
			}
			// The trunk then reaches the anchor in an L: x goes to 0, then z goes to 0, then it
			// drops straight down. Each step is skipped when that axis is already 0.
			if (p.x != 0) { p = new Vec3(0, p.y, p.z); pts.add(p); }
			if (p.z != 0) { p = new Vec3(0, p.y, 0); pts.add(p); }
			pts.add(Vec3.ZERO);

			double at = 0;
			for (int i = 0; i + 1 < pts.size(); i++) {
				Vec3 from = pts.get(i);
				Vec3 to = pts.get(i + 1);
				trunk.add(new Vec3[]{from, to});
				trunkAt.add(at);
				at += from.distanceTo(to);
			}
			trunkLength = at;
		}

		/** 3-4 forks off intermediate trunk nodes: alternating 1-3 block lateral runs and
		 *  2-4 block drops, stopping near the ground. */
		private void buildBranches(RandomSource r) {
			int n = 3 + r.nextInt(2);
			// More than six segments are required so that nextInt's bound, trunk.size() - 5, is at
			// least 2; forks start at the end of segment 1 through size-5, never from the last
			// four.
			for (int i = 0; i < n && trunk.size() > 6; i++) {
				Vec3 p = trunk.get(1 + r.nextInt(trunk.size() - 5))[1];
				// Signs are fixed per branch, so each branch keeps stepping away from the trunk on
				// each axis.
				double sx = r.nextBoolean() ? 1 : -1, sz = r.nextBoolean() ? 1 : -1;
				int runs = 3 + r.nextInt(3);
				for (int k = 0; k < runs; k++) {
					Vec3 q = r.nextBoolean()
							? p.add(sx * (1 + r.nextInt(3)), 0, 0)
							: p.add(0, 0, sz * (1 + r.nextInt(3)));
					branches.add(new Vec3[]{p, q});
					Vec3 d = q.add(0, -(2 + r.nextInt(3)), 0);
					// A drop that would end below y=2 is discarded, so such a branch ends on its
					// lateral run.
					if (d.y < 2) break;
					branches.add(new Vec3[]{q, d});
					p = d;
				}
			}
		}

		private static double snap(double v) {
			// Rounds to the nearest half block: 1.3 gives round(2.6) = 3, which is 1.5.
			return Math.round(v * 2) / 2.0;
		}

		void draw(PoseStack.Pose pose, VertexConsumer buf, float t, float scale) {
			float life = t / LIFE;
			if (life >= 1f) return;
			// continuous flicker, shared by every strike
			float flicker = 0.88f + 0.12f * Mth.sin(t * 5.3f);

			// During the leader the brightness is fixed and the reveal is proportional: at t=1.5
			// half the trunk length shows.
			float bright = (t < LEADER) ? 0.55f : strike(t);
			double reveal = (t < LEADER) ? trunkLength * (t / LEADER) : trunkLength;
			if (bright > 0.01f) {
				float k = bright * flicker;
				for (int i = 0; i < trunk.size(); i++) {
					double start = trunkAt.get(i);
					// Segments run top to bottom with increasing starts, so the first one past the
					// reveal ends the loop.
					if (start >= reveal) break;
					Vec3[] s = trunk.get(i);
					Vec3 b = s[1];
					double len = s[0].distanceTo(s[1]);
					if (start + len > reveal) {
						// The segment crossing the reveal is clipped: with start 10, length 4 and
						// reveal 11, a quarter of it is drawn.
						b = s[0].add(s[1].subtract(s[0]).scale((reveal - start) / len));
					}
					beam(pose, buf, s[0], b, scale, k, 1.0f);
				}
				// branches flash from the main strike and burn out over 10 ticks
				if (t >= LEADER && t < LEADER + 10) {
					// Branches start at 70% of the trunk weight and fade linearly to zero 10 ticks
					// after the main strike.
					float kb = k * 0.70f * (1f - (t - LEADER) / 10f);
					for (Vec3[] s : branches) beam(pose, buf, s[0], s[1], scale * 0.6f, kb, 0.6f);
				}
			}

			if (t < LEADER) return;
			float after = t - LEADER;

			// Pillar: fades in after the main strike, drains from tick 14 to the end of life.
			float pillar = 0.5f
					* (1f - smooth(Mth.clamp((t - 14f) / (LIFE - 14f), 0f, 1f)))
					* Math.min(1f, after / 6f);
			// Example: at t=52 the drain is smooth((52-14)/76) = smooth(0.5) = 0.5, so with the
			// fade-in complete the pillar is 0.25.
			if (pillar > 0.01f) {
				double top = HEIGHT * 0.55;
				// A narrow hot core and a wider faint sheath are drawn, both reaching 52.8 blocks,
				// 55% of HEIGHT.
				box(pose, buf, 0.12 * scale, 0, 0.12 * scale, top, argb(hot, pillar * 0.8f));
				box(pose, buf, 0.35 * scale, 0, 0.35 * scale, top, argb(color, pillar * 0.35f));
			}

			// Heat disc pulsing with each strike
			float g = strike(t);
			if (g > 0.01f) {
				// This scorch glow sits 0.06 above the ground and follows each strike pulse.
				disc(pose, buf, 3.5f, 0.06, argb(color, g * 0.45f));
			}

			// Shockwave
			if (after < 16f) {
				// The radius grows 0.7 blocks per tick, from 1.0 to about 12.2 as the ring fades
				// out at 16 ticks.
				float rad = 1.0f + after * 0.7f;
				ring(pose, buf, rad, 0.5f, 0.08, argb(color, 0.6f * (1f - after / 16f)));
			}

			// Debris bloom
			if (after < 30f) {
				float alpha = 0.8f * (1f - after / 30f);
				for (double[] cube : cubes) {
					double x = cube[0] + cube[3] * after;
					// The -0.004 * after² term is gravity; the clamp below stops cubes at 0.05
					// instead of sinking.
					double y = cube[1] + cube[4] * after - 0.004 * after * after;
					double z = cube[2] + cube[5] * after;
					double h = cube[6];
					cube(pose, buf, x, Math.max(0.05, y), z, h, argb(hot, alpha));
				}
			}
		}

		/** Three-layer beam: white-hot core, saturated body, faint color halo. */
		private void beam(PoseStack.Pose pose, VertexConsumer buf, Vec3 a, Vec3 b, float scale, float k, float thick) {
			// The three layers are 0.14, 0.38 and 0.95 of this width, and brighter layers are
			// thinner.
			float w = thick * scale;
			segment(pose, buf, a, b, 0.14 * w, argb(hot, 0.95f * k));
			segment(pose, buf, a, b, 0.38 * w, argb(color, 0.60f * k));
			segment(pose, buf, a, b, 0.95 * w, argb(color, 0.20f * k));
		}

		private static void segment(PoseStack.Pose pose, VertexConsumer buf, Vec3 a, Vec3 b, double w, int argb) {
			// The box spans both endpoints padded by w; this gives a proper beam because every
			// trunk and branch segment changes only one axis.
			boxAabb(pose, buf,
					Math.min(a.x, b.x) - w, Math.min(a.y, b.y) - w, Math.min(a.z, b.z) - w,
					Math.max(a.x, b.x) + w, Math.max(a.y, b.y) + w, Math.max(a.z, b.z) + w, argb);
		}

		/** Axis box centered on x=0, z=0, spanning y0 to y1. */
		private static void box(PoseStack.Pose pose, VertexConsumer buf, double hx, double y0, double hz, double y1, int argb) {
			boxAabb(pose, buf, -hx, y0, -hz, hx, y1, hz, argb);
		}

		private static void cube(PoseStack.Pose pose, VertexConsumer buf, double x, double y, double z, double h, int argb) {
			boxAabb(pose, buf, x - h, y - h, z - h, x + h, y + h, z + h, argb);
		}

		private static void boxAabb(PoseStack.Pose pose, VertexConsumer buf,
		                            double x0, double y0, double z0, double x1, double y1, double z1, int c) {
			float ax = (float) x0, ay = (float) y0, az = (float) z0;
			float bx = (float) x1, by = (float) y1, bz = (float) z1;
			// The six faces are each emitted as a quad, and because PIPELINE disables culling,
			// their winding doesn't hide any face.
			quad(pose, buf, ax, ay, az, bx, ay, az, bx, by, az, ax, by, az, c); // north
			quad(pose, buf, ax, ay, bz, ax, by, bz, bx, by, bz, bx, ay, bz, c); // south
			quad(pose, buf, ax, ay, az, ax, by, az, ax, by, bz, ax, ay, bz, c); // west
			quad(pose, buf, bx, ay, az, bx, ay, bz, bx, by, bz, bx, by, az, c); // east
			quad(pose, buf, ax, by, az, bx, by, az, bx, by, bz, ax, by, bz, c); // top
			quad(pose, buf, ax, ay, az, ax, ay, bz, bx, ay, bz, bx, ay, az, c); // bottom
		}

		private static void disc(PoseStack.Pose pose, VertexConsumer buf, float r, double y, int c) {
			int n = 24;
			float fy = (float) y;
			// The rim gets zero alpha, so each wedge fades from the colored center to transparent.
			int edge = c & 0x00FFFFFF;
			for (int i = 0; i < n; i++) {
				double a1 = Math.PI * 2 * i / n;
				double a2 = Math.PI * 2 * (i + 1) / n;
				// The center vertex is repeated so that each wedge is emitted as a four-vertex
				// quad.
				buf.addVertex(pose, 0, fy, 0).setColor(c);
				buf.addVertex(pose, 0, fy, 0).setColor(c);
				buf.addVertex(pose, (float) (Math.cos(a2) * r), fy, (float) (Math.sin(a2) * r)).setColor(edge);
				buf.addVertex(pose, (float) (Math.cos(a1) * r), fy, (float) (Math.sin(a1) * r)).setColor(edge);
			}
		}

		private static void ring(PoseStack.Pose pose, VertexConsumer buf, float r, float width, double y, int c) {
			int n = 40;
			float fy = (float) y;
			// The inner edge is clamped at 0, so a ring narrower than its width becomes a filled
			// disc.
			float ri = Math.max(0, r - width);
			float ro = r;
			for (int i = 0; i < n; i++) {
				double a1 = Math.PI * 2 * i / n;
				double a2 = Math.PI * 2 * (i + 1) / n;
				float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
				float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
				buf.addVertex(pose, c1 * ri, fy, s1 * ri).setColor(c);
				buf.addVertex(pose, c2 * ri, fy, s2 * ri).setColor(c);
				buf.addVertex(pose, c2 * ro, fy, s2 * ro).setColor(c);
				buf.addVertex(pose, c1 * ro, fy, s1 * ro).setColor(c);
			}
		}

		private static void quad(PoseStack.Pose pose, VertexConsumer buf,
		                         float x0, float y0, float z0, float x1, float y1, float z1,
		                         float x2, float y2, float z2, float x3, float y3, float z3, int c) {
			buf.addVertex(pose, x0, y0, z0).setColor(c);
			buf.addVertex(pose, x1, y1, z1).setColor(c);
			buf.addVertex(pose, x2, y2, z2).setColor(c);
			buf.addVertex(pose, x3, y3, z3).setColor(c);
		}

		private static float smooth(float x) {
			// Smoothstep gives an ease-in-out over 0..1; for example, 0.25 maps to 0.15625.
			return x * x * (3f - 2f * x);
		}

		private static int argb(int rgb, float alpha) {
			// Alpha is clamped to 0..255 and replaces the top byte; 0.5 gives 127.
			int a = (int) Mth.clamp(alpha * 255f, 0f, 255f);
			return (a << 24) | (rgb & 0x00FFFFFF);
		}
	}
}
