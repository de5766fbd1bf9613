/*
 * Turns effect payloads into queued Piece records, then on every custom-geometry submit pass ages
 * them, draws them and drops the expired ones. After the pieces, it adds effects for nearby living
 * entities based on their sorcerer data (toggles, charging and channeling). Drawing helpers append
 * camera-relative vertices to per-frame Mesh buffers, one per render type, obtained through sky(),
 * glow(), solid(), film() and pen(). Anime-style variants are queued as deferred calls and flushed
 * before the meshes. The static cam, time and underWater values are set inside submitBody and read
 * by every helper, so the helpers expect to run during that pass. All randomness comes from
 * hash(seed, i), so a piece redraws the same shapes each frame unless its seed is re-rolled.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.voxel.Vox;
import com.melberel.jjk.client.fx.voxel.VoxSets;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.ryu.GraniteBlastTechnique;
import com.melberel.jjk.util.Aim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Only static state and static methods live here; the private constructor at the end keeps the
 * class from being instantiated.
 */
public final class SetPieceFx {

	/** One queued effect: kind = pattern id, id = owner entity id (0 = none). */
	private record Piece(
			int kind, Vec3 origin, Vec3 aim, float size, int id, float speed, int life,
			int primaryColor, int secondaryColor, long start, long seed) {
	}

	/**
	 * Queued pieces in arrival order. add() appends to it and caps its size, submitBody iterates
	 * it and removes expired entries, and lashing() scans it for lash pieces.
	 */
	private static final List<Piece> PIECES = new ArrayList<>();
	/**
	 * Counter bumped once per added piece. The piece seed is this counter times a fixed
	 * multiplier, so each new piece gets different random shapes from hash().
	 */
	private static long seq;

	/** Game time at which each beam (pattern 161) first appeared, keyed by its owner id. */
	private static final Map<Integer, Long> BEAM_START = new HashMap<>();

	/**
	 * Patterns claimed by AngelFx go there. Any other payload becomes a Piece stamped with the
	 * current game time. Without FxOptions particle data, the piece lives 20 ticks and both of its
	 * colors are white.
	 */
	public static void add(FxPayload p) {
		var mc = Minecraft.getInstance();
		// Without a level there is no game time to stamp on the piece, so the payload is ignored.
		if (mc.level == null) return;
		if (AngelFx.handles(p.pattern())) {
			AngelFx.add(p);
			return;
		}
		FxOptions o = p.particle() instanceof FxOptions fo ? fo : null;
		int life = o == null ? 20 : o.life();
		// This check must run before the removeIf below. A beam refreshed for an owner that
		// already has a live 161 piece keeps its original start time, because the old piece is
		// still in the list at this point. Only a beam with no live piece for that owner resets
		// its clock.
		if (p.pattern() == 161 && PIECES.stream().noneMatch(q -> q.kind == 161 && q.id == p.count()))
			BEAM_START.put(p.count(), mc.level.getGameTime());
		// a piece with an owner id replaces that owner's previous piece of the same kind
		if (p.count() != 0)
			PIECES.removeIf(q -> q.kind == p.pattern() && q.id == p.count());
		// The oldest piece is dropped once more than 64 are queued. Trace: at 64 pieces nothing is
		// removed and the add makes 65; at 65 one is removed and the add makes 65 again. The queue
		// therefore never exceeds 65 entries.
		if (PIECES.size() > 64) PIECES.removeFirst();
		// Payload a becomes origin, b becomes aim and count becomes the owner id, which drives
		// both the replacement rule above and the entity lookups during drawing.
		PIECES.add(new Piece(p.pattern(), p.a(), p.b(), p.size(), p.count(), p.speed(), life,
			o == null ? 0xFFFFFF : o.color(), o == null ? 0xFFFFFF : o.color2(),
			mc.level.getGameTime(), ++seq * 7919L));
		// Patterns 156 and 160 also fire one-time PenStrokes bursts at arrival, separate from the
		// per-frame drawing in submitBody.
		if (p.pattern() == 156) {
			PenStrokes.star(PenStrokes.front(p.a(), 1.5), p.size() * 0.55f, 14, o == null ? 0xC9A6FF : o.color(), 0.6f);
			PenStrokes.burst(PenStrokes.front(p.a(), 1.5), p.size() * 0.6f, p.size() * 2.2f, 24, 0.12f, -1, 0.7f);
		}
		if (p.pattern() == 160) PenStrokes.burst(PenStrokes.front(p.a().add(0, 1, 0), 0.6), 1.2f, 4, 14, 0.06f, -1, 0.6f);
	}

	/**
	 * The count includes pieces that have already expired but have not yet been pruned, because
	 * only submitBody removes them.
	 */
	public static int active(int kind) {
		int n = 0;
		for (Piece p : PIECES) if (p.kind == kind) n++;
		return n;
	}

	/**
	 * A growable vertex buffer for a single render type. Vertices are stored relative to the
	 * camera position at the moment they are added and are read in groups of four as quads.
	 * Triangles are made by repeating one vertex.
	 */
	private static final class Mesh {
		final RenderType type;
		final int order;
		final boolean tex;
		/**
		 * Set by pen(). It makes submit() go through afterTerrain with fixed UVs and full-bright
		 * light instead of the normal path.
		 */
		boolean pen;
		/**
		 * Copied from underWater when the mesh is created. It keeps blended water meshes out of
		 * the afterTerrain route.
		 */
		boolean withWater;
		/**
		 * The initial capacity is 512 vertices. The three arrays hold 3, 2 and 1 slots per vertex
		 * and always grow together.
		 */
		float[] positions = new float[512 * 3];
		float[] uv = new float[512 * 2];
		int[] colors = new int[512];
		int vertexCount;

		Mesh(RenderType type, int order, boolean tex) {
			this.type = type;
			this.order = order;
			this.tex = tex;
		}

		void vertex(Vec3 w, float u, float v, int argb) {
			// Growth is triggered by colors.length, because colors has one slot per vertex. At 512
			// vertices all three arrays double, to 3072, 2048 and 1024 slots.
			if (vertexCount == colors.length) {
				positions = Arrays.copyOf(positions, vertexCount * 6);
				uv = Arrays.copyOf(uv, vertexCount * 4);
				colors = Arrays.copyOf(colors, vertexCount * 2);
			}
			// cam is subtracted here, so it must already hold this frame's camera. Meshes are
			// rebuilt every frame, so stale offsets never carry over.
			positions[vertexCount * 3] = (float) (w.x - cam.x);
			positions[vertexCount * 3 + 1] = (float) (w.y - cam.y);
			positions[vertexCount * 3 + 2] = (float) (w.z - cam.z);
			uv[vertexCount * 2] = u;
			uv[vertexCount * 2 + 1] = v;
			colors[vertexCount++] = argb;
		}

		void vertex(Vec3 w, int argb) {
			vertex(w, 0, 0, argb);
		}

		void submit(PoseStack ps, SubmitNodeCollector out) {
			// Any trailing partial quad is dropped. For example, 10 vertices submit as 8, and
			// fewer than 4 submit nothing.
			int count = vertexCount - vertexCount % 4;
			if (count == 0) return;
			// The lambdas capture these locals rather than the fields, which is also what Java
			// needs for effectively-final capture.
			float[] pos = positions;
			float[] uvs = uv;
			int[] cols = colors;
			boolean textured = tex;
			if (pen) {
				// Pen strokes ignore the stored UVs and use a fixed 0.5 UV with a fixed light
				// value.
				FxRender.afterTerrain(out.order(order), ps, type, (pose, buf) -> {
					for (int i = 0; i < count; i++)
						buf.addVertex(pose, pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2])
							.setUv(0.5f, 0.5f).setColor(cols[i]).setLight(0xF000F0);
				});
				return;
			}
			// Only the textured mesh writes UVs, and this path sets no light.
			var renderer = (SubmitNodeCollector.CustomGeometryRenderer) (pose, buf) -> {
				for (int i = 0; i < count; i++) {
					VertexConsumer vc = buf.addVertex(pose, pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
					if (textured) vc.setUv(uvs[i * 2], uvs[i * 2 + 1]);
					vc.setColor(cols[i]);
				}
			};
			// Blended types not created under water go through afterTerrain with their order
			// shifted by -100; for example, order 3 becomes -97. Opaque meshes and water meshes
			// are submitted directly at their own order.
			if (type.hasBlending() && !withWater)
				FxRender.afterTerrain(out.order(-100 + order), ps, type, renderer);
			else
				out.order(order).submitCustomGeometry(ps, type, renderer);
		}
	}

	/**
	 * Maps surface coordinates (s, t), each in 0..1, to a world point. sheet, shards and cracks
	 * sample the same Warp, so cracks and shards follow the sheet's shape.
	 */
	private interface Warp {
		Vec3 at(double s, double t);
	}

	/**
	 * Insertion order is kept, so meshes are submitted in the order their types were first used in
	 * the frame.
	 */
	private static final Map<RenderType, Mesh> MESHES = new LinkedHashMap<>();
	private static final Map<RenderType, Mesh> WATER_MESHES = new LinkedHashMap<>();
	/**
	 * While true, mesh() hands out buffers from WATER_MESHES. Only case 157 sets it, and only
	 * around its maelstrom call.
	 */
	private static boolean underWater;
	/**
	 * This frame's camera position. vertex(), line(), disc(), sphere() and other camera-facing
	 * helpers all read it.
	 */
	private static Vec3 cam = Vec3.ZERO;
	/**
	 * Game time plus the partial tick, so animations using it move smoothly between ticks.
	 */
	private static float time;

	/**
	 * The first request for a render type in a frame creates the mesh with the given order and
	 * texture flag. Later requests reuse that mesh whatever arguments they pass.
	 */
	private static Mesh mesh(RenderType t, int order, boolean tex) {
		return (underWater ? WATER_MESHES : MESHES)
				.computeIfAbsent(t, k -> {
					Mesh m = new Mesh(k, order, tex);
					m.withWater = underWater;
					return m;
				});
	}

	/**
	 * This is the only textured mesh. sheet() and shards() supply UVs into it for the sky texture.
	 */
	private static Mesh sky() {
		return mesh(DomainShellRenderer.textured(SKY_TEX, false), 2, true);
	}

	private static Mesh glow() {
		return mesh(DomainShellRenderer.GLOW_DEPTH, 3, false);
	}

	private static Mesh solid() {
		return mesh(DomainShellRenderer.FLAT, 0, false);
	}

	private static Mesh film() {
		return mesh(DomainShellRenderer.TRANSLUCENT, 2, false);
	}

	/**
	 * The pen flag is set again on every call, so a reused pen mesh always keeps the pen route.
	 */
	private static Mesh pen() {
		Mesh m = mesh(PenStrokes.PEN, 5, false);
		m.pen = true;
		return m;
	}

	/**
	 * The outline color under strokes, rings and bolt bodies.
	 */
	static final int INK = 0x23212A;

	/** A colored stroke drawn over a wider ink stroke. */
	private static void inkLine(Vec3 a, Vec3 b, double w, double ink, int rgb, float alpha) {
		// The ink stroke is added first and drawn wider by twice ink, so the colored stroke in the
		// same buffer sits over it with an ink margin of ink on each side. Example: w 0.035 and
		// ink 0.025 give an ink strip 0.085 wide.
		var m = pen();
		line(m, a, b, w + ink * 2, argb(INK, alpha), argb(INK, alpha));
		line(m, a, b, w, argb(rgb, alpha), argb(rgb, alpha));
		// anime: a near-white core on saturated, bright colors; skipped for greyish or dark ones
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
		// The core is drawn only when the channel spread is over 60 and the channel sum is over
		// 220. Example: 0xC9A6FF has channels 201, 166 and 255, so the spread is 89 and the sum is
		// 622, and it gets a core; INK has a spread of only 9, so it does not.
		if (AnimeTechFx.on() && Math.max(r, Math.max(g, bl)) - Math.min(r, Math.min(g, bl)) > 60 && r + g + bl > 220)
			line(m, a, b, w * 0.34, argb(lerpArgb(rgb, 0xFFFFFF, 0.85f), alpha), argb(lerpArgb(rgb, 0xFFFFFF, 0.85f), alpha));
	}

	// ═══════════════════════════════════════════
	// submit: every FX piece draws here
	// ═══════════════════════════════════════════

	public static void submit(SubmitCustomGeometryEvent event) {
		// The body is wrapped in ClientGuard.pose together with a label and the event's pose
		// stack.
		ClientGuard.pose("SetPieceFx.submit", event.getPoseStack(), event, SetPieceFx::submitBody);
	}

	private static void submitBody(SubmitCustomGeometryEvent event) {
		var mc = Minecraft.getInstance();
		// Leaving the level also empties the queue, so pieces from a world that is gone are never
		// drawn.
		if (mc.level == null) {
			PIECES.clear();
			return;
		}
		// Fraction of the current tick, used for interpolated entity positions and for time.
		float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		cam = event.getLevelRenderState().cameraRenderState.pos;
		long gt = mc.level.getGameTime();
		time = gt + pt;
		// BlockFx and AngelFx receive this frame's camera and time before any piece calls into
		// them.
		BlockFx.frame(cam, time);
		AngelFx.frame(mc, cam, gt, pt);
		// Each frame starts with empty mesh maps; buffers are never reused between frames.
		MESHES.clear();
		WATER_MESHES.clear();

		// draw queued pieces, dropping expired ones
		for (Iterator<Piece> it = PIECES.iterator(); it.hasNext(); ) {
			var p = it.next();
			// Example: a piece started at tick 100, drawn at tick 110 with pt 0.5, has age 10.5.
			// With life 20, t below becomes 0.525.
			float age = gt - p.start + pt;
			// A piece is removed one tick after its life ends, or when its start lies more than 40
			// ticks ahead of the current game time.
			if (age > p.life + 1 || age < -40) {
				it.remove();
				continue;
			}
			// Using max(1, life) keeps a zero life from dividing by zero. t then runs from 0 to 1
			// over the life.
			float t = Mth.clamp(age / Math.max(1, p.life), 0f, 1f);
			// Kinds without a case, including the 150 lash pieces, draw nothing here. Lash pieces
			// are read instead by lashing() during the entity pass.
			switch (p.kind) {
				// ── sky manipulation: warped sky planes ──
				case 140 -> skyRipple(p, age, t);
				case 141 -> skyWrap(mc, p, age, t, pt);
				case 142 -> skyFlip(p, age, t);
				case 143 -> skyBreaker(p, age, t);
				case 144 -> skySag(p, age);
				case 145 -> skyCrack(p, age, t);

				case 146 -> graniteBeam(mc, p, age, pt);
				case 147 -> {
					massImpact(p, age, t);
					if (AnimeStyle.on(AnimeStyle.Category.IMPACTS)) {
						// A near-zero aim falls back to straight up, matching the normal
						// massImpact uses.
						Vec3 n = p.aim.lengthSqr() < 1e-6 ? UP : p.aim.normalize();
						ANIME_DRAW.add((o, s) -> AnimeSets.massDent(o, s, cam, p.origin, n, p.size, t));
					}
				}
				case 148 -> garudaBall(mc, p, age, pt);
				case 149 -> {
					blackHole(p, age, t);
					if (AnimeStyle.on(AnimeStyle.Category.ORBS)) {
						// This repeats blackHole's horizon radius formula, so the anime photon
						// ring fits the sphere drawn for the same piece.
						double grow = (0.5 + 1.1 * ease(t / 0.2f)) * (t > 0.93f ? 1f - (t - 0.93f) / 0.07f : 1f)
								* Math.max(1f, p.size / 8f);
						if (grow > 0.02)
							ANIME_DRAW.add((o, s) -> AnimeSets.photonRing(o, s, cam, p.origin, grow));
					}
				}
				case 151 -> {
					frostField(mc, p, age, t);
					if (AnimeTechFx.on()) {
						// The direction, go and fade values repeat frostField's, so the anime
						// frost matches the spread drawn for the same piece.
						Vec3 dir = p.aim.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.aim.normalize();
						float go = ease(Math.min(1f, age / 10f));
						float fade = t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f;
						ANIME_DRAW.add((o, s) -> AnimeSets.frost(o, s, cam, p.origin, dir, Math.max(2, p.aim.length()), go, fade, p.seed));
					}
				}
				case 152 -> {
					iceCascade(mc, p, age, t);
					// The warning length, fall progress and alpha repeat iceCascade's warn, fall,
					// colA and fadeAll, so the anime icefall appears exactly while the column
					// falls.
					float warn = Math.max(1, p.speed);
					float fall = Mth.clamp((age - warn) / 5f, 0f, 1f);
					if (AnimeTechFx.on() && age >= warn) {
						float a = (fall < 1f ? 1f : Math.max(0f, 1f - (age - warn - 5f) / 8f))
								* (t > 0.8f ? 1f - (t - 0.8f) / 0.2f : 1f);
						if (a > 0.01f)
							ANIME_DRAW.add((o, s) -> AnimeSets.icefall(o, s, cam, p.origin, p.size, fall, a, p.seed));
					}
				}
				case 153 -> directIce(mc, p, age, t);

				case 154 -> {
					// Voxel volts are used only when anime lightning is off and voxels are on.
					// Otherwise volt() runs, and it can still switch to anime bolts through
					// jagged() and boltPath().
					if (!AnimeStyle.on(AnimeStyle.Category.LIGHTNING) && Vox.on())
						VoxSets.volt(p.origin, p.aim, p.size, p.speed, p.seed, age, t, p.primaryColor, p.secondaryColor);
					else volt(p, age, t);
				}
				case 155 -> {
					amber(mc, p, age, t, pt);
					// The anime body effect needs a living owner. Its on value repeats amber()'s
					// 30-tick ramp and its fade over the last 5%.
					if (AnimeStyle.on(AnimeStyle.Category.LIGHTNING)
							&& mc.level.getEntity(p.id) instanceof LivingEntity le && le.isAlive()) {
						Vec3 c = le.getPosition(pt).add(0, le.getBbHeight() * 0.55, 0);
						float on = ease(Math.min(1f, age / 30f)) * (t > 0.95f ? (1f - t) / 0.05f : 1f);
						ANIME_DRAW.add((o, s) -> AnimeSets.amberBody(o, s, cam, c, le.getBbHeight(), p.primaryColor, on, time));
					}
				}
				case 156 -> amberBlast(p, age, t);
				case 157 -> {
					// Meshes first requested while the flag is set go into WATER_MESHES. It must
					// be cleared right after, or the following pieces would land there too.
					underWater = true;
					maelstrom(p, age, t);
					underWater = false;
				}
				case 158 -> tidalWall(p, age, t);
				case 159 -> waterSpout(p, age, t);
				case 160 -> {
					amberSphere(mc, p, age, t, pt);
					if (AnimeStyle.on(AnimeStyle.Category.LIGHTNING)) {
						Entity e = mc.level.getEntity(p.id);
						Vec3 c = e != null ? e.getPosition(pt).add(0, e.getBbHeight() * 0.55, 0) : p.origin.add(0, 1, 0);
						// The same radius formula as amberSphere, so the anime stage matches the
						// drawn sphere.
						double r = 0.8 + (p.size - 0.8) * t * t;
						ANIME_DRAW.add((o, s) -> AnimeSets.amberStage(o, s, cam, c, r, p.primaryColor,
								t > 0.9f ? (1f - t) / 0.1f : 1f, time));
					}
				}

				// The beam is handed the time since its owner's first beam. When there is no
				// entry, it falls back to the piece's own start.
				case 161 -> BloodBeamFx.piece(mc, p.origin, p.aim, p.size, p.id, p.speed,
						p.life, age, p.primaryColor, p.secondaryColor,
						time - BEAM_START.getOrDefault(p.id, p.start), p.seed, pt, cam, event);

				case 162 -> skyPull(p, age, t);
				case 163 -> skyCloak(mc, p, age, t, pt);
				case 164 -> skyLaunch(mc, p, age, t, pt);

				case 165 -> meteorTrail(mc, p, age, pt);
				// Flame jets use the first style available: anime fire, then voxels, then BlockFx.
				case 166 -> {
					if (AnimeStyle.on(AnimeStyle.Category.FIRE)) animeJet(mc, p, age, pt);
					else if (Vox.on()) VoxSets.flameJet(mc, p.id, p.size, age, pt, p.primaryColor, p.secondaryColor);
					else BlockFx.flameJet(mc, p.id, p.size, age, pt, p.primaryColor, p.secondaryColor);
				}

				case 167 -> FugaFx.piece(mc, p.origin, p.aim, p.size, p.id, p.speed,
						age, t, pt, p.seed, cam, event);

				case 319 -> photoFrame(p, age, t);
				case 320 -> shikiTrail(mc, p, age, pt);
				case 321 -> slingshot(mc, p, age, t, pt);
				default -> {
				}
			}
		}

		// per-entity effects for toggled, charging or channeled techniques
		for (var e : mc.level.entitiesForRendering()) {
			if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
			// Entities more than 96 blocks from the camera are skipped; the check compares squared
			// distances.
			if (le.distanceToSqr(cam) > 96 * 96) continue;
			SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
			if (d == null) continue;
			if (d.toggled("sky_manipulation/sky_fold")) skyFold(le, pt);
			if (d.hasTechnique("jacobs_ladder")) AngelFx.body(mc, le, d, pt);
			// The serpent is drawn while the toggle is on, or while a lash piece exists for this
			// entity.
			if (d.toggled("star_rage/garuda") || lashing(le) != null) garuda(le, pt);
			if (d.toggled("star_rage/heavy_body")) {
				heavyBody(le, pt);
				if (AnimeTechFx.on()) {
					Vec3 feet = le.getPosition(pt).add(0, 0.02, 0);
					// The dent width follows the entity's bounding width and pulses by ±0.15 over
					// time.
					float w = le.getBbWidth() * 1.6f + 0.15f * Mth.sin(time * 0.3f);
					ANIME_DRAW.add((o, s) -> AnimeSets.massDent(o, s, cam, feet, UP, w, 0.5f));
				}
			}
			if ("granite_blast/granite_blast".equals(d.charging()))
				graniteCharge(mc, le, d.chargeProgress(), pt);
			if ("disaster_flames/maximum_meteor".equals(d.charging())) {
				// The forge point rises from 9 to 13 blocks above the entity as charge progress
				// goes from 0 to 1.
				Vec3 at = le.getPosition(pt).add(0, 9f + 4f * d.chargeProgress(), 0);
				float prog = d.chargeProgress();
				if (AnimeStyle.on(AnimeStyle.Category.FIRE))
					ANIME_DRAW.add((o, s) -> AnimeFire3D.forge(o, s, cam, at, prog, time, le.getId()));
				else BlockFx.meteorForge(at, prog, time, le.getId());
			}
			if ("shrine/fire_arrow".equals(d.charging()))
				FugaFx.charge(mc, le, d.chargeProgress(), pt, cam, event);
			if ("blood_manipulation/piercing_blood".equals(d.channeling()))
				BloodBeamFx.converge(mc, le, pt, cam, event);
		}

		// ── queued anime draws, then the meshes ──
		var ps = event.getPoseStack();
		var out = event.getSubmitNodeCollector();
		// Each queued Object[] is unpacked by position with casts that must match the layout it
		// was added with. Every queue is cleared after it is drained, so nothing is drawn twice.
		for (Object[] j : animeJets)
			AnimeFire3D.jet(out, ps, cam, (Vec3) j[0], (Vec3) j[1], (float) j[2], (int) j[3], time);
		animeJets.clear();
		for (Object[] g : animeGranite)
			AnimeTechFx.graniteCharge(out, ps, cam, (Vec3) g[0], (float) g[1], (boolean) g[2], time);
		animeGranite.clear();
		for (Object[] m : animeMeteors)
			AnimeFire3D.meteor(out, ps, cam, (Vec3) m[0], (Vec3) m[1], (float) m[2], time);
		animeMeteors.clear();
		for (var d : ANIME_DRAW) d.accept(out, ps);
		ANIME_DRAW.clear();
		for (Object[] b : ANIME_BEAMS)
			AnimeTechFx.beam(out, ps, cam, (Vec3) b[0], (Vec3) b[1], (float) b[2], (int) b[3], time, (float) b[4]);
		ANIME_BEAMS.clear();
		// Meshes are submitted after all anime draws. Land meshes go before water meshes, and
		// BlockFx and AngelFx follow.
		for (Mesh m : MESHES.values()) m.submit(ps, out);
		for (Mesh m : WATER_MESHES.values()) m.submit(ps, out);
		BlockFx.submit(ps, out);
		AngelFx.submit(ps, out);
		// The second clear drops this frame's meshes once they are submitted.
		MESHES.clear();
		WATER_MESHES.clear();
	}

	// ─────────── warped planes & debris ───────────

	static final Identifier SKY_TEX = JJK.id("textures/fx/sky_pane.png");

	/**
	 * The fallback normal and up vector used throughout.
	 */
	private static final Vec3 UP = new Vec3(0, 1, 0);
	/**
	 * A fixed unit light direction for the flat shading of boxes, sheets, shards and crystals.
	 */
	private static final Vec3 LIGHT = new Vec3(0.35, 1, 0.55).normalize();

	/**
	 * Returns a unit vector perpendicular to n. For a nearly vertical n (|y| > 0.95) it crosses
	 * with the x axis instead of up, so the cross product never collapses toward zero.
	 */
	private static Vec3 side(Vec3 n) {
		Vec3 s = n.cross(Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : UP);
		return s.normalize();
	}

	/**
	 * The alpha is clamped to 0..255 and placed in the top byte. Example: a = 0.5 gives 127, so
	 * argb(0xFFFFFF, 0.5f) is 0x7FFFFFFF.
	 */
	private static int argb(int rgb, float a) {
		return Mth.clamp((int) (a * 255), 0, 255) << 24 | rgb & 0xFFFFFF;
	}

	/**
	 * Each channel is scaled and clamped separately. Example: mul(0xFFFFFF, 0.72f) gives 183 per
	 * channel, which is 0xB7B7B7.
	 */
	private static int mul(int rgb, float k) {
		return Mth.clamp((int) ((rgb >> 16 & 255) * k), 0, 255) << 16
				| Mth.clamp((int) ((rgb >> 8 & 255) * k), 0, 255) << 8
				| Mth.clamp((int) ((rgb & 255) * k), 0, 255);
	}

	/**
	 * Only the three color channels are blended, so the result has a zero alpha byte. Callers wrap
	 * it in argb().
	 */
	private static int lerpRgb(int a, int b, float t) {
		t = Mth.clamp(t, 0f, 1f);
		return (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255) << 16
				| (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255) << 8
				| (int) Mth.lerp(t, a & 255, b & 255);
	}

	/**
	 * A smoothstep clamped to 0..1. Example: ease(0.25) = 0.15625 and ease(0.5) = 0.5.
	 */
	private static float ease(float t) {
		t = Mth.clamp(t, 0f, 1f);
		return t * t * (3 - 2 * t);
	}

	/**
	 * A deterministic mix of seed and index into a double in 0..1. The same pair always gives the
	 * same value, which keeps shapes stable from frame to frame.
	 */
	private static double hash(long seed, int i) {
		long h = seed * -7046029254386353131L + i * -4417276706812531889L;
		h ^= h >>> 31;
		h *= -7723592293110705685L;
		h ^= h >>> 29;
		return (h >>> 11) * 1.1102230246251565e-16;
	}

	/** Rodrigues' rotation. */
	private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
		double c = Math.cos(ang), s = Math.sin(ang);
		return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
	}

	/**
	 * Corners go in the order given, so callers pass them around the quad's edge.
	 */
	private static void quad(Mesh m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
		m.vertex(a, argb);
		m.vertex(b, argb);
		m.vertex(c, argb);
		m.vertex(d, argb);
	}

	/** A thin camera-facing ribbon strip. */
	private static void line(Mesh m, Vec3 a, Vec3 b, double w, int argbA, int argbB) {
		Vec3 d = b.subtract(a);
		Vec3 s = d.cross(cam.subtract(a));
		if (s.lengthSqr() < 1e-9) return;
		s = s.normalize().scale(w / 2);
		m.vertex(a.subtract(s), argbA);
		m.vertex(a.add(s), argbA);
		m.vertex(b.add(s), argbB);
		m.vertex(b.subtract(s), argbB);
	}

	/** Camera-facing filled disc with a radial gradient center→edge. */
	private static void disc(Mesh m, Vec3 c, double r, int center, int edge, int seg) {
		Vec3 n = cam.subtract(c).normalize();
		Vec3 u = side(n);
		Vec3 v = n.cross(u);
		// anime: the gradient becomes three flat bands
		if (center != edge && AnimeTechFx.on()) {
			ring(m, c, n, 0, r * 0.38, center, center, seg);
			ring(m, c, n, r * 0.38, r * 0.7, lerpArgb(center, edge, 0.4f), lerpArgb(center, edge, 0.4f), seg);
			ring(m, c, n, r * 0.7, r, lerpArgb(center, edge, 0.72f), lerpArgb(center, edge, 0.72f), seg);
			return;
		}
		// seg controls roundness: 8 segments make an octagon.
		for (int k = 0; k < seg; k++) {
			double a0 = Math.PI * 2 * k / seg, a1 = Math.PI * 2 * (k + 1) / seg;
			m.vertex(c, center);
			m.vertex(c.add(u.scale(Math.cos(a0) * r)).add(v.scale(Math.sin(a0) * r)), edge);
			m.vertex(c.add(u.scale(Math.cos(a1) * r)).add(v.scale(Math.sin(a1) * r)), edge);
			m.vertex(c, center);
		}
	}

	/** Ring band r0→r1 around normal n with color in→out. */
	private static void ring(Mesh m, Vec3 c, Vec3 n, double r0, double r1, int in, int out, int seg) {
		// anime: a gradient band becomes two flat half-bands
		if (in != out && AnimeTechFx.on()) {
			double mid = (r0 + r1) / 2;
			int a = lerpArgb(in, out, 0.15f), b = lerpArgb(in, out, 0.62f);
			flatRing(m, c, n, r0, mid, a, seg);
			flatRing(m, c, n, mid, r1, b, seg);
			return;
		}
		flatRing(m, c, n, r0, r1, in, out, seg);
	}

	private static void flatRing(Mesh m, Vec3 c, Vec3 n, double r0, double r1, int col, int seg) {
		flatRing(m, c, n, r0, r1, col, col, seg);
	}

	/**
	 * All four bytes are blended, alpha included, and the unsigned shift keeps the top byte
	 * positive. Example: blending full and zero alpha at 0.5 gives alpha 127.
	 */
	private static int lerpArgb(int x, int y, float a) {
		int r = 0;
		for (int sh = 0; sh < 32; sh += 8)
			r |= (int) Mth.lerp(a, x >>> sh & 255, y >>> sh & 255) << sh;
		return r;
	}

	/**
	 * Segment quads run inner to outer. The inner color goes on the r0 edge and the outer color on
	 * the r1 edge, so r0 = 0 gives a filled disc.
	 */
	private static void flatRing(Mesh m, Vec3 c, Vec3 n, double r0, double r1, int in, int out, int seg) {
		Vec3 u = side(n);
		Vec3 v = n.cross(u).normalize();
		for (int k = 0; k < seg; k++) {
			double a0 = Math.PI * 2 * k / seg, a1 = Math.PI * 2 * (k + 1) / seg;
			Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
			Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
			m.vertex(c.add(d0.scale(r0)), in);
			m.vertex(c.add(d0.scale(r1)), out);
			m.vertex(c.add(d1.scale(r1)), out);
			m.vertex(c.add(d1.scale(r0)), in);
		}
	}

	/** Flat-shaded UV sphere (or upper hemisphere). rim>0 fades the silhouette (fresnel). */
	private static void sphere(Mesh m, Vec3 c, double r, int rgb, float alpha, float rim, boolean half) {
		int lat = 10, lon = 16;
		Vec3 view = cam.subtract(c).normalize();
		boolean anime = AnimeTechFx.on();
		for (int i = 0; i < (half ? lat / 2 : lat); i++) {
			for (int j = 0; j < lon; j++) {
				Vec3 q0 = sph(i, j, lat, lon), q1 = sph(i + 1, j, lat, lon);
				Vec3 q2 = sph(i + 1, j + 1, lat, lon), q3 = sph(i, j + 1, lat, lon);
				for (Vec3 n : new Vec3[] { q0, q1, q2, q3 }) {
					// The alpha scales by (1 - |n·view|)^rim. Vertices facing the camera get a
					// small factor and those at the outline get up to full alpha. A rim of 0 turns
					// this off.
					float k = rim > 0 ? (float) Math.pow(1 - Math.abs(n.dot(view)), rim) : 1f;
					// anime: the silhouette fades in discrete steps, not a smooth falloff
					if (rim > 0 && anime) k = k < 0.22f ? 0f : k < 0.6f ? 0.45f : 1f;
					m.vertex(c.add(n.scale(r)), argb(rgb, alpha * k));
				}
			}
		}
	}

	/**
	 * Index i runs from the top pole (i = 0, y = 1) to the bottom pole (i = lat, y = -1), and j
	 * goes once around.
	 */
	private static Vec3 sph(int i, int j, int lat, int lon) {
		double th = Math.PI * i / lat, ph = Math.PI * 2 * j / lon;
		return new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
	}

	/** Corner indices of the six box faces. */
	private static final int[][] FACES = {
			{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};

	/** Flat-shaded box whose length axis follows {@code f}. */
	private static void box(Mesh m, Vec3 c, Vec3 f, Vec3 up, double hf, double hu, double hs, int rgb) {
		// up is re-orthogonalized against f, so callers pass any up that is not parallel to f. hf,
		// hu and hs are half-extents along f, up and side.
		Vec3 s = f.cross(up).normalize();
		up = s.cross(f).normalize();
		Vec3[] k = new Vec3[8];
		// Bit 0 of the corner index picks the side, bit 1 picks up and bit 2 picks forward. FACES
		// lists each face's four corners using this numbering.
		for (int i = 0; i < 8; i++)
			k[i] = c.add(s.scale((i & 1) == 0 ? -hs : hs)).add(up.scale((i & 2) == 0 ? -hu : hu))
					.add(f.scale((i & 4) == 0 ? -hf : hf));
		for (int[] face : FACES) {
			Vec3 n = k[face[1]].subtract(k[face[0]]).cross(k[face[2]].subtract(k[face[0]]));
			n = n.lengthSqr() < 1e-12 ? UP : n.normalize();
			// Faces turned toward or away from LIGHT reach full brightness, and faces edge-on to
			// it drop to 0.62. Box colors are always opaque.
			float shade = (float) (0.62 + 0.38 * Math.abs(n.dot(LIGHT)));
			int col = 0xFF000000 | mul(rgb, shade);
			for (int idx : face) m.vertex(k[idx], col);
		}
	}

	/**
	 * Draws the warped surface w as an nx by ny grid of textured quads in the sky mesh, with UVs
	 * mapped to u0..u1 and v0..v1.
	 */
	private static void sheet(Warp w, int nx, int ny, float alpha, float u0, float u1, float v0, float v1) {
		// Nearly invisible sheets skip all their geometry, the border glow included.
		if (alpha <= 0.01f) return;
		Mesh m = sky();
		// The grid is sampled once and shared by the three blur passes, the anime edges and the
		// border glow.
		Vec3[][] g = new Vec3[nx + 1][ny + 1];
		for (int i = 0; i <= nx; i++)
			for (int j = 0; j <= ny; j++)
				g[i][j] = w.at((double) i / nx, (double) j / ny);
		// anime: ink edges tracing the warped border plus two inner lines
		if (AnimeTechFx.on()) animeSheetEdge(g, nx, ny, alpha);
		// view-facing frame for the blur offsets
		Vec3 mid = g[nx / 2][ny / 2];
		Vec3 view = cam.subtract(mid);
		view = view.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : view.normalize();
		Vec3 rt = side(view), up = view.cross(rt).normalize();
		// soft blur: the sheet is drawn three times with small, slowly drifting offsets that grow with distance
		double diopt = 0.05 + 0.012 * Math.sqrt(Math.max(1, cam.distanceTo(mid)));
		for (int pass = 0; pass < 3; pass++) {
			// Pass 0 is centered at half alpha. Passes 1 and 2 each add 0.3 alpha, offset in
			// opposite directions.
			float pa = alpha * (pass == 0 ? 0.5f : 0.3f);
			double ph = time * 0.21 + pass * 2.1;
			Vec3 off = pass == 0 ? Vec3.ZERO : rt.scale((pass == 1 ? 1 : -1) * diopt * (1 + 0.4 * Math.sin(ph)))
					.add(up.scale((pass == 1 ? -0.6 : 0.6) * diopt * Math.cos(ph)));
			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					Vec3 a = g[i][j].add(off), b = g[i + 1][j].add(off), c = g[i + 1][j + 1].add(off), d = g[i][j + 1].add(off);
					// flat-lit facets with a slow per-facet shimmer
					Vec3 n = b.subtract(a).cross(d.subtract(a));
					// Shading uses |n·LIGHT|, so both sides of the facet are lit alike, between
					// 0.72 and 1.
					float shade = n.lengthSqr() < 1e-12 ? 1f : (float) (0.72 + 0.28 * Math.abs(n.normalize().dot(LIGHT)));
					// The shimmer phase differs per facet and per pass, keeping alpha between 0.8
					// and 1 of the pass value.
					float shimmer = 0.8f + 0.2f * Mth.sin((float) (time * 0.35 + i * 0.9 + j * 1.3 + pass));
					int col = argb(mul(0xFFFFFF, shade), pa * shimmer);
					// The grid fraction is mapped linearly into the given UV window. skyFold uses
					// this to give each curtain a third of the texture.
					float ua = Mth.lerp((float) i / nx, u0, u1), ub = Mth.lerp((float) (i + 1) / nx, u0, u1);
					float va = Mth.lerp((float) j / ny, v0, v1), vb = Mth.lerp((float) (j + 1) / ny, v0, v1);
					m.vertex(a, ua, va, col);
					m.vertex(b, ub, va, col);
					m.vertex(c, ub, vb, col);
					m.vertex(d, ua, vb, col);
				}
			}
		}
		// glow along the warped border
		var gl = glow();
		// The border glow fades with the sheet and goes into the glow mesh, not the textured one.
		int rim = argb(0xBFE8FF, 0.30f * alpha);
		for (int i = 0; i < nx; i++) {
			line(gl, g[i][0], g[i + 1][0], 0.07, rim, rim);
			line(gl, g[i][ny], g[i + 1][ny], 0.07, rim, rim);
		}
		for (int j = 0; j < ny; j++) {
			line(gl, g[0][j], g[0][j + 1], 0.07, rim, rim);
			line(gl, g[nx][j], g[nx][j + 1], 0.07, rim, rim);
		}
	}

	/**
	 * Traces the four grid borders in ink, then adds two white lines across the sheet.
	 */
	private static void animeSheetEdge(Vec3[][] g, int nx, int ny, float alpha) {
		float a = alpha * 0.95f;
		for (int i = 0; i < nx; i++) {
			inkLine(g[i][0], g[i + 1][0], 0.035, 0.025, 0xE8F4FF, a);
			inkLine(g[i][ny], g[i + 1][ny], 0.035, 0.025, 0xE8F4FF, a);
		}
		for (int j = 0; j < ny; j++) {
			inkLine(g[0][j], g[0][j + 1], 0.035, 0.025, 0xE8F4FF, a);
			inkLine(g[nx][j], g[nx][j + 1], 0.035, 0.025, 0xE8F4FF, a);
		}
		// two inner lines across the sheet
		for (int f = 1; f <= 2; f++) {
			// The inner lines follow grid rows at one and two thirds; with ny = 10 they are rows 3
			// and 6.
			int jj = ny * f / 3;
			for (int i = 0; i < nx; i++)
				line(pen(), g[i][jj], g[i + 1][jj], 0.05, argb(0xFFFFFF, 0.55f * a), argb(0xFFFFFF, 0.55f * a));
		}
	}

	/**
	 * Maps the whole texture across the sheet.
	 */
	private static void sheet(Warp w, int nx, int ny, float alpha) {
		sheet(w, nx, ny, alpha, 0, 1, 0, 1);
	}

	/** The warped plane breaking into triangles that fly out from {@code origin}, tumble and fall. */
	private static void shards(Warp w, int nx, int ny, Vec3 origin, double force, float age, float alpha, long seed) {
		// Shards are drawn at 65% of the given alpha.
		alpha *= 0.65f;
		if (alpha <= 0.01f) return;
		Mesh m = sky(), gl = glow();
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				double s0 = (double) i / nx, s1 = (double) (i + 1) / nx;
				double t0 = (double) j / ny, t1 = (double) (j + 1) / ny;
				Vec3 a = w.at(s0, t0), b = w.at(s1, t0), c = w.at(s1, t1), d = w.at(s0, t1);
				// The hash picks which diagonal splits the cell, so shards differ from cell to
				// cell but stay fixed for a seed.
				boolean flip = hash(seed, i * 131 + j) < 0.5;
				// the tile's two triangles: pushed apart radially, each tumbling on its own axis
				Vec3[][] tris = flip ? new Vec3[][] { { a, b, c }, { a, c, d } } : new Vec3[][] { { a, b, d }, { b, c, d } };
				float[][] uvs = flip
						? new float[][] {{(float) s0, (float) t0, (float) s1, (float) t0, (float) s1, (float) t1},
										{(float) s0, (float) t0, (float) s1, (float) t1, (float) s0, (float) t1}}
						: new float[][] {{(float) s0, (float) t0, (float) s1, (float) t0, (float) s0, (float) t1},
										{(float) s1, (float) t0, (float) s1, (float) t1, (float) s0, (float) t1}};
				for (int k = 0; k < 2; k++) {
					Vec3[] tr = tris[k];
					// Each triangle gets its own index, so its speed, lift, axis and spin rate
					// come from separate hash slots.
					int id = (i * ny + j) * 2 + k;
					Vec3 cen = tr[0].add(tr[1]).add(tr[2]).scale(1.0 / 3);
					Vec3 out = cen.subtract(origin);
					out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
					// The outward speed ranges from 0.45 to 1.25 times force, plus an upward lift
					// of 0.15 to 0.65 times force.
					double sp = force * (0.45 + 0.8 * hash(seed, id * 3));
					Vec3 vel = out.scale(sp).add(0, force * (0.15 + 0.5 * hash(seed, id * 3 + 1)), 0);
					// This is ballistic motion over age ticks: velocity times age, minus
					// 0.022·age² vertically.
					Vec3 off = vel.scale(age).add(0, -0.022 * age * age, 0);
					Vec3 axis = new Vec3(hash(seed, id * 5) - 0.5, hash(seed, id * 5 + 1) - 0.5, hash(seed, id * 5 + 2) - 0.5);
					axis = axis.lengthSqr() < 1e-6 ? UP : axis.normalize();
					double ang = age * (0.12 + 0.3 * hash(seed, id * 7));
					Vec3 shrink = Vec3.ZERO;
					Vec3[] q = new Vec3[3];
					// Each triangle shrinks about its center by 1.2% per tick and bottoms out at
					// half size from about age 42.
					for (int v = 0; v < 3; v++)
						q[v] = cen.add(rotate(tr[v].subtract(cen).scale(1 - Math.min(0.5, age * 0.012)), axis, ang)).add(off).add(shrink);
					// flat-lit face (the third vertex is repeated to close the quad)
					Vec3 n = q[1].subtract(q[0]).cross(q[2].subtract(q[0]));
					// Shading uses |n·LIGHT| like the sheet, so a tumbling shard does not go dark
					// when it flips.
					float shade = n.lengthSqr() < 1e-12 ? 1f : (float) (0.7 + 0.3 * Math.abs(n.normalize().dot(LIGHT)));
					int col = argb(mul(0xFFFFFF, shade), alpha);
					float[] uv = uvs[k];
					m.vertex(q[0], uv[0], uv[1], col);
					m.vertex(q[1], uv[2], uv[3], col);
					m.vertex(q[2], uv[4], uv[5], col);
					// The third vertex is sent twice so the triangle fills one quad slot.
					m.vertex(q[2], uv[4], uv[5], col);
					// glowing edges
					int edge = argb(0xE8F8FF, 0.5f * alpha);
					line(gl, q[0], q[1], 0.05, edge, edge);
					line(gl, q[1], q[2], 0.05, edge, edge);
					line(gl, q[2], q[0], 0.05, edge, edge);
				}
			}
		}
	}

	/** Fracture rays spreading from (cs, ct) over the warped surface. */
	private static void cracks(Warp w, double cs, double ct, int rays, float reach, float alpha, long seed) {
		// A reach of zero or less, or a near-zero alpha, draws no cracks.
		if (alpha <= 0.01f || reach <= 0) return;
		var gl = glow();
		for (int r = 0; r < rays; r++) {
			// Rays are spread evenly around (cs, ct), each pushed up to 0.6 of a slot by its hash.
			double ang = Math.PI * 2 * (r + hash(seed, r) * 0.6) / rays;
			double s = cs, t = ct;
			Vec3 prev = w.at(s, t);
			int steps = 7;
			for (int k = 1; k <= steps; k++) {
				// reach is the fraction of the 7 steps drawn. Example: reach 0.5 allows steps 1 to
				// 3, because 4/7 is more than 0.5.
				if ((double) k / steps > reach) break;
				ang += (hash(seed, r * 31 + k) - 0.5) * 0.9;
				// Each step moves 0.08 in surface coordinates and turns by up to ±0.45 rad.
				// Clamping keeps rays on the sheet.
				s = Mth.clamp(s + Math.cos(ang) * 0.08, 0, 1);
				t = Mth.clamp(t + Math.sin(ang) * 0.08, 0, 1);
				Vec3 q = w.at(s, t);
				float a = alpha * (1f - 0.6f * k / steps);
				line(gl, prev, q, 0.12 * (1 - 0.5 * k / steps), argb(0xFFFFFF, a), argb(0xA8E0FF, a));
				prev = q;
			}
		}
	}

	/** A square plane through {@code c} with normal {@code n}, pushed along n by a bow and radial ripples. */
	private static Warp plane(Vec3 c, Vec3 n, double h, double ripple, double phase, double bow) {
		// The u and v axes span the plane, and h is its half-width along each.
		Vec3 u = side(n);
		Vec3 v = n.cross(u).normalize();
		return (s, t) -> {
			double x = s * 2 - 1, y = t * 2 - 1;
			// The radius is divided by √2 so the corners reach 1 and the whole square falls within
			// the ripple falloff.
			double r = Math.min(1, Math.hypot(x, y) / 1.414);
			// rings rising from the center, fading toward the rim
			double off = ripple * Math.sin(r * 9.0 - phase) * (1 - r * 0.6) + bow * (1 - r * r);
			return c.add(u.scale(x * h)).add(v.scale(y * h)).add(n.scale(off));
		};
	}

	// ═══════════ SKY MANIPULATION ═══════════

	/** A rippling sky sheet drifting {@code speed} blocks along its normal, cracking near the end. */
	private static void skyRipple(Piece p, float age, float t) {
		// A zero aim makes a horizontal sheet with an upward normal.
		Vec3 n = p.aim.lengthSqr() < 1e-6 ? UP : p.aim.normalize();
		// The sheet reaches its full drift of speed blocks at t ≈ 0.71 and then holds.
		Vec3 c = p.origin.add(n.scale(p.speed * ease(Math.min(1f, t * 1.4f))));
		double h = p.size * (0.45 + 0.55 * ease(Math.min(1f, t * 2f)));
		float alpha = Math.min(1f, age / 2f) * (t > 0.6f ? 1f - (t - 0.6f) / 0.4f : 1f) * 0.92f;
		Warp w = plane(c, n, h, 0.45 * (1 - t) + 0.08, age * 1.1, 0.6 * (1 - t));
		sheet(w, 10, 10, alpha);
		// Cracks start at t = 0.55 and reach their full length at t = 0.85, while the sheet fades
		// out after t = 0.6.
		if (t > 0.55f) cracks(w, 0.5, 0.5, 7, (t - 0.55f) / 0.3f, alpha, p.seed);
	}

	/** A sky plane that cracks, then shatters into shards. */
	private static void skyCrack(Piece p, float age, float t) {
		// A small fixed ripple and bow keep the pane slightly alive before it breaks.
		Vec3 n = p.aim.lengthSqr() < 1e-6 ? UP : p.aim.normalize();
		Warp w = plane(p.origin, n, p.size, 0.1, age, 0.15);
		// Until t = 0.45 the pane cracks, with the cracks at full length by t = 0.35. After that
		// it turns into shards, timed from the moment of the break, 0.45·life ticks into the
		// piece.
		if (t < 0.45f) {
			float a = Math.min(1f, age / 2f);
			sheet(w, 4, 4, 0.85f * a);
			cracks(w, 0.5, 0.5, 6, t / 0.35f, a, p.seed);
		} else shards(w, 4, 4, p.origin.subtract(n.scale(0.5)), 0.12, age - 0.45f * p.life,
				1f - (t - 0.45f) / 0.55f, p.seed);
	}

	/**
	 * A band of sky wrapping around entity {@code id}. The band is an arc of a circle of radius
	 * {@code r / c}; as {@code c} grows from 0 to 1 the arc bends closed around the body, then the
	 * band cracks and shatters.
	 */
	private static void skyWrap(Minecraft mc, Piece p, float age, float t, float pt) {
		// A missing owner leaves the band at origin, with height set as for a 2-block-tall body.
		Entity e = mc.level.getEntity(p.id);
		Vec3 base = e != null ? e.getPosition(pt) : p.origin;
		double hgt = (e != null ? e.getBbHeight() : 2) + 0.9;
		double R = p.size;
		// fw points horizontally from the body toward the camera, so the band closes toward the
		// side away from the viewer.
		Vec3 f = cam.subtract(base).multiply(1, 0, 1);
		Vec3 fw = f.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.normalize();
		Vec3 sd = fw.cross(UP).normalize();
		float close = ease(Math.min(1f, t / 0.3f));
		// after closing, the band tightens
		double squeeze = 1 - 0.28 * ease((t - 0.3f) / 0.5f);
		// The arc keeps a length of 2πr on a circle of radius r/c, so it spans ±πc radians.
		// Example: at c = 0.5 it is a half circle of radius 2r, and at c = 1 it closes into a full
		// circle of radius r. The minimum of 0.02 keeps the radius finite.
		double c = Math.max(0.02, close), r = R * squeeze, rc = r / c;
		Vec3 mid = base.add(fw.scale(r));          // point of the arc facing the camera
		Vec3 axis = mid.subtract(fw.scale(rc));    // center of the arc's circle
		Vec3 bottom = new Vec3(0, -0.45, 0);
		double ph = age * 0.6;
		Warp w = (s, tt) -> {
			// s runs over the arc length and tt runs up the band. Each phi is an angle around
			// axis, measured from mid.
			double x = (s * 2 - 1) * Math.PI * r; // arc distance ±πr
			double phi = x / rc; // 0 on the camera side
			// ripples along the band while it is still open
			double ripple = 0.08 * Math.sin(tt * 8.0 + ph) * (1 - close * 0.5);
			Vec3 pos = axis.add(fw.scale(Math.cos(phi) * (rc + ripple)))
					.add(sd.scale(Math.sin(phi) * (rc + ripple)));
			return pos.add(bottom).add(0, tt * hgt, 0);
		};
		float alpha = Math.min(1f, age / 2f) * 0.95f;
		// The band closes by t = 0.3 and tightens to 72% of its radius by t = 0.8. Cracks start at
		// t = 0.7, and the band shatters from t = 0.86. The U range 0..2 spreads two widths of
		// texture along the band.
		if (t < 0.86f) {
			sheet(w, 16, 6, alpha, 0, 2, 0, 1);
			if (t > 0.7f) cracks(w, 0.5, 0.5, 8, (t - 0.7f) / 0.14f, 1f, p.seed);
		} else shards(w, 10, 4, base.add(0, hgt / 2, 0), 0.22, age - 0.86f * p.life,
				1f - (t - 0.86f) / 0.14f, p.seed);
	}

	/** A sky plane that rises, flips over row by row and slams down, then shatters. */
	private static void skyFlip(Piece p, float age, float t) {
		double R = p.size;
		Vec3 c0 = p.origin.add(0, 0.15, 0);
		// The sheet rises and grows over the first quarter of the life, then falls from t = 0.45
		// to 0.55.
		float lift = ease(t / 0.25f);              // rises
		float slam = t < 0.45f ? 0 : ease((t - 0.45f) / 0.1f); // then slams down
		double y = 7.5 * lift * (1 - slam);
		double scale = 0.35 + 0.65 * lift;
		Vec3 axisDir = new Vec3(1, 0, 0);          // flips around the x axis
		double ph = age * 0.7;
		Warp w = (s, tt) -> {
			double x = (s * 2 - 1) * R * scale, z = (tt * 2 - 1) * R * scale;
			// rows flip one after another
			float rowT = Mth.clamp((t - 0.2f - (float) tt * 0.12f) / 0.22f, 0f, 1f);
			double ang = Math.PI * ease(rowT);
			Vec3 local = new Vec3(x, 0.35 * Math.sin(x * 0.5 + ph) * (1 - slam), z);
			Vec3 rot = rotate(local, axisDir, ang);
			return c0.add(rot).add(0, y, 0);
		};
		float alpha = Math.min(1f, age / 2f) * 0.9f;
		// After t = 0.56 the flipped sheet breaks into 9 by 9 shards, and a ground ring spreads
		// outward.
		if (t < 0.56f) sheet(w, 14, 14, alpha);
		else {
			float since = age - 0.56f * p.life;
			float fade = 1f - (t - 0.56f) / 0.44f;
			shards(w, 9, 9, c0.add(0, -1.5, 0), 0.16, since, fade, p.seed);
			var gl = glow();
			double rr = R * (1 + since * 0.08);
			ring(gl, c0.add(0, 0.1, 0), UP, rr * 0.85, rr, argb(0x8AD0FF, 0), argb(0xCFF0FF, 0.6f * fade), 40);
		}
	}

	/** A sagging sky plane falling from above, cracking and shattering on landing. */
	private static void skyBreaker(Piece p, float age, float t) {
		double R = p.size;
		// The fall runs over the first 42% of the life, dropping from 14 blocks to 0.8 blocks
		// above origin with quadratic acceleration.
		float fall = Mth.clamp(t / 0.42f, 0f, 1f);
		double y = 14 - 13.2 * fall * fall;                 // accelerating fall
		double sag = 1.2 + 2.6 * fall + 1.4 * p.speed;      // sags more with speed
		Vec3 c = p.origin.add(0, y, 0);
		Warp w = (s, tt) -> {
			double x = s * 2 - 1, z = tt * 2 - 1;
			double r2 = Math.min(1, (x * x + z * z) / 2);
			double ripple = 0.3 * Math.sin(Math.sqrt(r2) * 10 - age * 1.2);
			// The sag is cut to 15% once the sheet is within 1.2 blocks of landing, which happens
			// in the last 1.5% of the fall.
			return c.add(x * R, -sag * (1 - r2) * (y > 1.2 ? 1 : 0.15) + ripple, z * R);
		};
		float alpha = Math.min(1f, age / 3f) * 0.95f;
		// Cracks start at t = 0.3 and grow to full length by t = 0.45, when the sheet shatters. A
		// flash disc shrinks away over the first 4 ticks after the break.
		if (t < 0.45f) {
			sheet(w, 16, 16, alpha);
			if (t > 0.3f) cracks(w, 0.5, 0.5, 10, (t - 0.3f) / 0.15f, 1f, p.seed);
		} else {
			float since = age - 0.45f * p.life;
			float fade = 1f - (t - 0.45f) / 0.55f;
			shards(w, 10, 10, p.origin.add(0, -2, 0), 0.24, since, fade, p.seed);
			var gl = glow();
			double rr = R * (0.6 + since * 0.12);
			ring(gl, p.origin.add(0, 0.12, 0), UP, rr * 0.8, rr, argb(0x8AD0FF, 0), argb(0xE6F8FF, 0.75f * fade), 48);
			if (since < 4) disc(gl, p.origin.add(0, 1, 0), R * 0.9 * (1 - since / 4f), argb(0xFFFFFF, 0.8f), argb(0x8AD0FF, 0), 24);
		}
	}

	/** A sky plane hanging overhead, sagging lower and deeper as {@code speed} grows. */
	private static void skySag(Piece p, float age) {
		// speed sets both height and depth. Example: speed 0 hangs the center 13 blocks up with a
		// 1-block sag, and speed 1 hangs it 9 blocks up with a 4-block sag.
		double R = p.size, ch = p.speed;
		Vec3 c = p.origin.add(0, 13 - 4 * ch, 0);
		double ph = time * 0.35;
		Warp w = (s, tt) -> {
			double x = s * 2 - 1, z = tt * 2 - 1;
			double r2 = Math.min(1, (x * x + z * z) / 2);
			return c.add(x * R, -(1 + 3 * ch) * (1 - r2) + 0.25 * Math.sin(Math.sqrt(r2) * 9 - ph), z * R);
		};
		sheet(w, 12, 12, 0.85f * Math.min(1f, age / 2f + 0.5f));
	}

	/** Three curved sky curtains slowly orbiting the entity. */
	private static void skyFold(LivingEntity e, float pt) {
		// Three curtains, 120° apart, each span 1.7 rad of a 1.5-block circle and drift by 0.05
		// rad per tick. Each curtain takes one third of the texture.
		Vec3 base = e.getPosition(pt);
		double h = e.getBbHeight() + 0.6, r = 1.5;
		for (int k = 0; k < 3; k++) {
			double a0 = time * 0.05 + k * Math.PI * 2 / 3;
			int kk = k;
			Warp w = (s, tt) -> {
				double ang = a0 + (s - 0.5) * 1.7;
				double rr = r + 0.12 * Math.sin(tt * 7.0 + time * 0.3 + kk);
				return base.add(Math.cos(ang) * rr, -0.2 + tt * h, Math.sin(ang) * rr);
			};
			sheet(w, 8, 5, 0.62f, k / 3f, (k + 1) / 3f, 0, 1);
		}
	}

	/**
	 * A crumpling sky sheet stretched from {@code origin} (grab point) to {@code aim} (hand),
	 * sliding toward the hand; {@code speed} > 0.5 limits the slide.
	 */
	private static void skyPull(Piece p, float age, float t) {
		// Grab and hand points closer than 0.2 blocks draw nothing.
		Vec3 grab = p.origin, hand = p.aim;
		Vec3 d = hand.subtract(grab);
		double len = d.length();
		if (len < 0.2) return;
		Vec3 f = d.scale(1.0 / len);
		Vec3 view = cam.subtract(grab.add(hand).scale(0.5));
		Vec3 sd0 = f.cross(view);
		Vec3 sd = sd0.lengthSqr() < 1e-6 ? side(f) : sd0.normalize();
		Vec3 nn = f.cross(sd).normalize();
		// The start slides up to 15% of the way toward the hand when speed is over 0.5, and up to
		// 75% otherwise.
		float slide = ease(Math.min(1f, t / 0.45f)) * (p.speed > 0.5f ? 0.15f : 0.75f);
		float alpha = Math.min(1f, age / 2f) * (t > 0.6f ? 1f - (t - 0.6f) / 0.4f : 1f) * 0.95f;
		double patch = 2.2 + 0.05 * len;
		double ph = age * 0.8;
		Warp w = (s, tt) -> {
			// The start moves by len·slide and the length shrinks to len·(1 - slide), so s = 1
			// always lands on the hand.
			double along = s * len * (1 - slide);
			// wide at the grab point, narrowing toward the hand
			double width = patch * Math.pow(1 - s, 1.6) + 0.15;
			double across = (tt * 2 - 1) * width;
			// folds running across the sheet, dying toward the hand
			double fold = 0.35 * Math.sin(tt * Math.PI * 5 + ph) * (1 - s) * (0.6 + 0.4 * Math.sin(s * 7 - ph));
			return grab.add(f.scale(len * slide)).add(f.scale(along)).add(sd.scale(across)).add(nn.scale(fold));
		};
		sheet(w, 14, 8, alpha);
		// six ink lines riding the sheet along its length
		var m = pen();
		for (int k = 0; k < 6; k++) {
			double tt = (k + 0.5) / 6;
			Vec3 prev = null;
			for (int i = 0; i <= 10; i++) {
				Vec3 q = w.at(i / 10.0, tt);
				if (prev != null) line(m, prev, q, 0.035, argb(INK, 0.55f * alpha), argb(INK, 0.55f * alpha));
				prev = q;
			}
		}
	}

	/**
	 * Sky around entity {@code id}: for {@code speed} != 0.5 a swirling sheet that closes in
	 * (speed > 0.5) or opens out; for speed == 0.5 faint vertical streamers.
	 */
	private static void skyCloak(Minecraft mc, Piece p, float age, float t, float pt) {
		// The height is at least one block; a missing owner leaves the effect at origin.
		Entity e = mc.level.getEntity(p.id);
		Vec3 base = e != null ? e.getPosition(pt) : p.origin;
		double h = Math.max(1, p.size);
		float a = (float) Math.sin(Math.PI * t);                  // fades in and out

		// Exactly 0.5 picks the streamers. Above 0.5 the radius shrinks from 1.95 to 0.35, and
		// below it grows from 0.35 to 1.95. Both fade as sin(πt), peaking mid-life.
		if (p.speed != 0.5f)                                       // swirling sheet
		{
			double r = p.speed > 0.5f
					? 1.6 * (1 - ease(t)) + 0.35
					: 0.35 + 1.6 * ease(t);
			Warp w = (s, tt) -> {
				double ang = s * Math.PI * 2 + age * 0.15;
				double rr = r + 0.12 * Math.sin(tt * 9 + age * 0.4);
				return base.add(Math.cos(ang) * rr, -0.1 + tt * (h + 0.3),
						Math.sin(ang) * rr);
			};
			sheet(w, 16, 6, 0.7f * a);
			return;
		}

		var gl = glow();                                           // streamers
		for (int k = 0; k < 5; k++)
		{
			double ang = k * Math.PI * 2 / 5 + age * 0.05;
			Vec3 prev = null;
			for (int i = 0; i <= 8; i++) {
				double y = i / 8.0 * h;
				double rr = 0.42 + 0.05 * Math.sin(y * 4 + time * 0.3 + k);
				Vec3 q = base.add(Math.cos(ang) * rr, y, Math.sin(ang) * rr);
				if (prev != null) line(gl, prev, q, 0.03, argb(0xCFEAFF, 0.18f * a),
						argb(0xCFEAFF, 0.18f * a));
				prev = q;
			}
		}
	}

	/**
	 * Speed lines and wake rings behind a launched entity {@code id}, along its motion
	 * (or {@code aim} while it is nearly still).
	 */
	private static void skyLaunch(Minecraft mc, Piece p, float age, float t, float pt) {
		// Nothing is drawn once the owner is gone or dead.
		Entity e = mc.level.getEntity(p.id);
		if (e == null || !e.isAlive()) return;
		Vec3 v = e.getDeltaMovement();
		// Below 0.2 blocks per tick of motion, the piece's aim gives the direction instead.
		if (v.lengthSqr() < 0.04) v = p.aim;
		if (v.lengthSqr() < 1e-4) return;
		Vec3 f = v.normalize();
		Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() * 0.5, 0);
		float fade = 1f - ease(t);
		var m = pen();
		Vec3 sd = side(f), up = f.cross(sd).normalize();
		// Streak length grows with speed, from 2.5 blocks at rest up to 6.25 at 1.5 blocks per
		// tick or more.
		double len = 2.5 + 2.5 * Math.min(1.5, v.length());
		for (int k = 0; k < 7; k++) {
			double ang = Math.PI * 2 * k / 7 + hash(p.seed, k) * 0.6;
			double rr = 0.35 + 0.45 * hash(p.seed, k + 10);
			Vec3 o = sd.scale(Math.cos(ang) * rr).add(up.scale(Math.sin(ang) * rr));
			Vec3 a = c.add(o).subtract(f.scale(0.4 + 0.3 * hash(p.seed, k + 20)));
			line(m, a, a.subtract(f.scale(len * (0.6 + 0.4 * hash(p.seed, k + 30)))), 0.04,
					argb(k % 2 == 0 ? INK : 0xCFEAFF, 0.75f * fade), argb(INK, 0));
		}
		// three rings drifting back along the flight line
		for (int k = 0; k < 3; k++) {
			// Each ring moves back along the flight line and widens, restarting about every 8.3
			// ticks. The three rings are a third of a cycle apart.
			double ph = (age * 0.12 + k / 3.0) % 1.0;
			Vec3 rc = c.subtract(f.scale(0.6 + ph * len));
			double rr = 0.5 + 0.9 * ph;
			ring(glow(), rc, f, rr * 0.85, rr, argb(0xCFEAFF, 0), argb(0xCFEAFF, 0.35f * (float) (1 - ph) * fade), 20);
		}
	}

	// anime draws queued during the piece and entity passes, run at the end of submitBody
	private static final ArrayList<BiConsumer<SubmitNodeCollector, PoseStack>> ANIME_DRAW = new ArrayList<>();
	/**
	 * Each entry is {from, to, width, color, fade}, as animeQueue stores it.
	 */
	private static final ArrayList<Object[]> ANIME_BEAMS = new ArrayList<>();

	private static final ArrayList<Object[]> animeMeteors = new ArrayList<>(); // {pos, dir, radius}
	private static final ArrayList<Object[]> animeJets = new ArrayList<>();    // {from, look, size, color}
	private static final ArrayList<Object[]> animeGranite = new ArrayList<>(); // {tip, progress, firstPerson}
	/** Start point and color of the most recently drawn granite beam. */
	public static Vec3 graniteStart;
	/**
	 * Set together with graniteStart whenever a granite beam is drawn.
	 */
	public static int graniteColor;
	private static final int GOLD = 0xFFC84A;
	private static final int VIOLET = 0x6A3FD0;
	private static final int BONE = 0xE9E2CF;
	private static final int BONE_D = 0xC9BFA6;
	private static final int SPINE = 0x8A8070;
	private static final int SOCKET = 0x16121A;
	private static double serpentCull; // serpent segments closer than this to the camera are skipped; 0 = none
	/**
	 * First-person garuda adds all 22 joints at once instead of drawing the serpent.
	 */
	public static int garudaCulled;    // count of skipped serpent segments
	private static final int ICE_HI = 0xEAF8FF;
	private static final int ICE_MID = 0xA8E4FF;
	private static final int ICE_DEEP = 0x4F94D0;
	private static final int SEA_DEEP = 0x0E2A36;
	private static final int SEA = 0x2E6E86;
	private static final int SEA_HI = 0x8EC8D8;
	private static final int FOAM = 0xE8F4F6;

	/**
	 * A jet is queued only during its first 4.5 ticks, and only while the owner is a living
	 * entity.
	 */
	private static void animeJet(Minecraft mc, Piece p, float age, float pt) {
		if (age > 4.5f) return;
		if (!(mc.level.getEntity(p.id) instanceof LivingEntity le) || !le.isAlive()) return;
		Vec3 look = le.getViewVector(pt);
		Vec3 eye = le.getEyePosition(pt);
		// first person: start further ahead and lower so the jet stays in view
		boolean fp = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		// In first person, the jet starts 1.9 blocks ahead of the eye and 0.55 below it. Otherwise
		// it starts 0.95 ahead and 0.32 below.
		animeJets.add(new Object[]{
				fp ? eye.add(look.scale(1.9)).add(0, -0.55, 0) : eye.add(look.scale(0.95)).add(0, -0.32, 0),
				look, p.size, p.primaryColor });
	}

	/** Queues an anime technique beam. */
	private static void animeQueue(Vec3 from, Vec3 to, float w, int color, float fade) {
		// The array layout must match the casts used where ANIME_BEAMS is drained.
		ANIME_BEAMS.add(new Object[] { from, to, w, color, fade });
	}

	/**
	 * Meteor trail from {@code origin} toward {@code aim}: follows the live entity, else the
	 * computed fall position until {@code speed} ticks have passed.
	 */
	private static void meteorTrail(Minecraft mc, Piece p, float age, float pt) {
		// A start and landing point less than a block apart draw nothing.
		Vec3 start = p.origin, land = p.aim;
		double dist = start.distanceTo(land);
		if (dist < 1) return;
		Vec3 dir = land.subtract(start).scale(1.0 / dist);
		Vec3 pos;
		Entity e = mc.level.getEntity(p.id);
		if (e != null && e.isAlive()) pos = e.getPosition(pt).add(0, e.getBbHeight() / 2, 0);
		else {
			// Without a live entity, the trail lasts until speed + 1 ticks and follows the
			// computed flight, capped at the landing point.
			if (age > p.speed + 1) return;
			// A size of 8 or more selects the slower maximum flight profile.
			pos = start.add(dir.scale(Math.min(dist, meteorFlown(p.size >= 8f, age))));
		}
		if (AnimeStyle.on(AnimeStyle.Category.FIRE))
			animeMeteors.add(new Object[]{ pos, dir, (float) Math.max(0.6, p.size * 0.5) });
		else BlockFx.meteor(start, pos, dir, Math.max(0.6, p.size * 0.5), p.size, age, p.seed,
				p.primaryColor, p.secondaryColor);
	}

	/** Distance a meteor has flown after {@code age} ticks, accelerating from v0 up to vmax. */
	static double meteorFlown(boolean maximum, float age) {
		// Example: the normal profile has v0 2.8, acceleration 0.09 and a cap of 6. At age 10 it
		// has flown 2.8·10 + 0.5·0.09·100 = 32.5 blocks.
		double v0 = maximum ? 2.2 : 2.8, accel = maximum ? 0.06 : 0.09, vmax = maximum ? 5.0 : 6.0;
		// The time at which speed reaches vmax: (6 - 2.8)/0.09 ≈ 35.6 ticks normally, and about
		// 46.7 for maximum.
		double tCap = (vmax - v0) / accel;
		double t = Math.max(0, age);
		if (t <= tCap) return v0 * t + 0.5 * accel * t * t;
		// After the cap, the distance at the cap time grows linearly at vmax.
		return v0 * tCap + 0.5 * accel * tCap * tCap + vmax * (t - tCap);
	}

	/** Granite beam source point: the hair tip in third person, a point above the view in first person. */
	private static Vec3 hairTip(Minecraft mc, LivingEntity e, float pt) {
		// In first person, the source sits 0.9 ahead of the eye and 0.34 along the head's up
		// vector, so it stays in view.
		Vec3 look = e.getViewVector(pt);
		Vec3 eye = e.getEyePosition(pt);
		boolean fp = e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		return fp ? eye.add(look.scale(0.9)).add(GraniteBlastTechnique.headUp(e, look).scale(0.34))
				: GraniteBlastTechnique.hairTip(e, eye, look);
	}

	private static void graniteCharge(Minecraft mc, LivingEntity e, float prog, float pt) {
		// The tip, progress and first-person flag go either to the anime queue or to BlockFx,
		// keyed by the entity id.
		boolean fp = e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		if (AnimeStyle.on(AnimeStyle.Category.BEAMS))
			animeGranite.add(new Object[]{ hairTip(mc, e, pt), prog, fp });
		else BlockFx.graniteCharge(hairTip(mc, e, pt), prog, fp, e.getId());
	}

	/** Granite beam from the caster's hair tip (or {@code origin}) to {@code aim}. */
	private static void graniteBeam(Minecraft mc, Piece p, float age, float pt) {
		// These record the piece origin and color of the beam drawn most recently this frame, not
		// the adjusted start point computed below.
		graniteStart = p.origin;
		graniteColor = p.primaryColor;
		Entity e = mc.level.getEntity(p.id);
		boolean self = e != null && e == mc.getCameraEntity()
				&& mc.options.getCameraType().isFirstPerson();
		Vec3 from = p.origin;
		// For the camera's own entity in first person, the start is one block ahead of the eye and
		// 1.1 along head-up. Other living owners start at the hair tip.
		if (self) {
			Vec3 look = e.getViewVector(pt);
			from = e.getEyePosition(pt).add(look.scale(1.0)).add(GraniteBlastTechnique.headUp(e, look).scale(1.1));
		} else if (e instanceof LivingEntity le && le.isAlive())
			from = hairTip(mc, le, pt);
		if (AnimeStyle.on(AnimeStyle.Category.BEAMS)) {
			// The anime beam reaches the aim over 4 ticks, widens over 1.5 ticks to half the size,
			// and fades after two thirds of the life.
			float tt = Mth.clamp(age / Math.max(1, p.life), 0f, 1f);
			Vec3 d = p.aim.subtract(from);
			Vec3 to = from.add(d.scale(Math.min(1f, age / 4f)));
			Vec3 a = from;
			float bw = p.size * Math.min(1f, age / 1.5f) * 0.5f;
			float fade = tt < 0.66f ? 1f : 1f - (tt - 0.66f) / 0.34f;
			ANIME_DRAW.add((o, s) -> AnimeBeam3D.draw(o, s, cam, a, to, bw, p.primaryColor, time, fade));
		} else
			BlockFx.graniteBeam(from, p.aim, p.size, age, p.life, p.seed, self,
					p.primaryColor, p.secondaryColor);
	}

	/** A grid pressed into a dent around {@code origin} (normal {@code aim}) with shock rings and a flash. */
	private static void massImpact(Piece p, float age, float t) {
		// Gold grid lines are pressed into a gaussian dent along the normal, with violet and gold
		// rings, a dome and an opening flash.
		Vec3 c = p.origin;
		Vec3 n = p.aim.lengthSqr() < 1e-6 ? UP : p.aim.normalize();
		double R = p.size;
		float fade = 1f - t;
		var gl = glow();
		Vec3 gu = side(n);
		Vec3 gv = n.cross(gu).normalize();
		// The dent deepens to 0.55·R at t ≈ 0.31 and springs back flat by t = 0.625.
		double depth = R * 0.55 * Math.sin(Math.PI * Math.min(1, t * 1.6));
		int lines = 9;
		for (int axis = 0; axis < 2; axis++) {
			for (int i = 0; i <= lines; i++) {
				// Each of the two axes draws 10 lines, each made of 16 segments spanning ±1.6·R.
				double a = ((double) i / lines * 2 - 1) * R * 1.6;
				Vec3 prev = null;
				for (int j = 0; j <= 16; j++) {
					double b = (j / 16.0 * 2 - 1) * R * 1.6;
					double x = axis == 0 ? a : b, y = axis == 0 ? b : a;
					double r2 = (x * x + y * y) / (R * R);
					// The dent falls off as exp(-1.4·r²), with r measured in units of R, and the
					// grid floats 0.05 above the surface.
					Vec3 q = c.add(gu.scale(x)).add(gv.scale(y)).add(n.scale(-depth * Math.exp(-r2 * 1.4) + 0.05));
					if (prev != null) {
						// Line alpha drops to zero at 1.7·R from the center.
						float al = (float) (0.55 * fade * Math.max(0, 1 - Math.sqrt(r2) / 1.7));
						line(gl, prev, q, 0.05, argb(GOLD, al), argb(GOLD, al));
					}
					prev = q;
				}
			}
		}
		// the ring first contracts, then expands outward
		double rr = t < 0.2f ? R * (1 - 0.7 * ease(t / 0.2f)) : R * (0.3 + 1.9 * ease((t - 0.2f) / 0.8f));
		// The ring contracts to 0.3·R by t = 0.2, then expands to 2.2·R by the end.
		ring(film(), c.add(n.scale(0.08)), n, rr * 0.6, rr, argb(0x0A0612, 0), argb(VIOLET, 0.55f * fade), 40);
		ring(gl, c.add(n.scale(0.1)), n, rr * 0.92, rr * 1.05, argb(GOLD, 0.9f * fade), argb(GOLD, 0), 40);
		// A half sphere, so the dome covers only the upper side of the normal.
		sphere(film(), c, R * 1.5 * ease(Math.min(1f, t * 2.2f)), 0xFFE7A8, 0.28f * fade, 0.8f, true);
		// Two flashes shrink to nothing over the first 5 ticks.
		if (age < 5) {
			disc(gl, c.add(n.scale(0.4)), R * 1.2 * (1 - age / 5), argb(0xFFFFFF, 0.9f), argb(GOLD, 0), 24);
			disc(gl, c.add(n.scale(0.4)), R * 0.5 * (1 - age / 5), argb(0x0A0612, 0), argb(VIOLET, 0.7f), 16);
		}
	}

	/** The entity's active lash piece (kind 150), or null. */
	private static Piece lashing(Entity e) {
		// Returns the first match in queue order.
		for (Piece p : PIECES) if (p.kind == 150 && p.id == e.getId()) return p;
		return null;
	}

	/** A bone serpent coiled around the entity; during a lash it whips toward the lash target. */
	private static void garuda(LivingEntity e, float pt) {
		// hand sits beside and ahead of the body at 55% of its height and anchors the serpent's
		// tail.
		Vec3 base = e.getPosition(pt);
		float yaw = (float) Math.toRadians(Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot));
		Vec3 look = e.getViewVector(pt);
		Vec3 hand = base.add(Math.cos(yaw) * -0.38 + look.x * 0.45, e.getBbHeight() * 0.55,
				Math.sin(yaw) * -0.38 + look.z * 0.45);
		Piece lash = lashing(e);
		float lw = 0;
		Vec3 target = null;
		if (lash != null) {
			// The lash weight is sin(πa) over the lash piece's life. Example: 5 ticks into a
			// 10-tick lash gives a = 0.5 and full weight. Outside the life it is 0.
			float a = (time - lash.start) / Math.max(1, lash.life);
			lw = a < 0 || a > 1 ? 0 : Mth.sin((float) Math.PI * a);
			target = lash.origin;
		}
		// Effectively final copies so the path lambda can capture them.
		float L = lw;
		Vec3 T = target;
		double spin = time * 0.06;
		var mc = Minecraft.getInstance();
		boolean fp = e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		DoubleFunction<Vec3> path = uu -> {
			// The coil winds 1.2 turns as uu goes from tail to head, rotating with time. In first
			// person it is wider and lower.
			double ang = spin + uu * Math.PI * 2.4;
			double rad = fp ? 1.4 + 0.3 * uu : 1.0 + 0.25 * uu;
			Vec3 coil = base.add(Math.cos(ang) * rad,
					(fp ? 0.05 + 0.45 * uu : 0.3 + 1.6 * uu) + 0.08 * Math.sin(time * 0.2 + uu * 6),
					Math.sin(ang) * rad);
			// the tail starts at the hand
			double tail = Mth.clamp(uu / 0.15, 0, 1);
			// Smoothstep over the first 15% of the path pins the tail to the hand and eases the
			// rest out onto the coil.
			coil = hand.add(coil.subtract(hand).scale(tail * tail * (3 - 2 * tail)));
			if (L > 0 && T != null) {
				Vec3 dir = T.subtract(hand);
				Vec3 sd = dir.cross(UP);
				sd = sd.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : sd.normalize();
				Vec3 whip = hand.add(dir.scale(uu))
						.add(sd.scale(Math.sin(uu * 3 * Math.PI - time * 0.9) * 0.45 * (1 - uu)))
						.add(0, Math.sin(uu * Math.PI) * 0.8, 0);
				// The whip blend is zero at the tail and reaches full lash weight from a third of
				// the way along, so the head and body swing toward the target.
				double k = L * Mth.clamp(uu * 3, 0, 1);
				coil = coil.add(whip.subtract(coil).scale(k));
			}
			return coil;
		};
		// The camera's own serpent is never drawn in first person; only the culled counter grows.
		if (fp) garudaCulled += 22;
		else serpent(path, 22, 1f);
		// A glow ball marks the target while the lash weight is above 0.3.
		if (L > 0.3f && T != null) {
			var gl = glow();
			sphere(gl, T, 0.5 + 0.6 * L, GOLD, 0.6f * L, 1.2f, false);
		}
	}

	/** A bone serpent of {@code n} joints along {@code path} (0 = tail, 1 = head). */
	private static void serpent(DoubleFunction<Vec3> path, int n, float scale) {
		// n joints give n - 1 segments. Every segment but the last becomes a vertebra, and the
		// last becomes the skull at the head.
		Mesh m = solid();
		Vec3 prev = path.apply(0);
		for (int i = 1; i < n; i++) {
			double uu = (double) i / (n - 1);
			Vec3 q = path.apply(uu);
			Vec3 f = q.subtract(prev);
			double len = f.length();
			// Zero-length segments are skipped without moving prev, so the next segment spans the
			// gap.
			if (len < 1e-4) continue;
			// When culling is on, segments near the camera are skipped and counted. prev still
			// advances, so the next segment starts from the right joint.
			if (serpentCull > 0 && q.distanceToSqr(cam) < serpentCull * serpentCull) {
				garudaCulled++;
				prev = q;
				continue;
			}
			f = f.scale(1.0 / len);
			Vec3 c = prev.add(q).scale(0.5);
			// A steep segment uses the x axis as its up reference, so box() never gets an up
			// vector parallel to its direction.
			Vec3 up = Math.abs(f.y) > 0.9 ? new Vec3(1, 0, 0) : UP;
			// Thickness grows from 0.06 at the tail to 0.22 at the head, times scale.
			double th = (0.06 + 0.16 * Math.sin(Math.min(1, uu * 1.15) * Math.PI * 0.5)) * scale;
			if (i < n - 1) {
				// vertebra: body, core, dorsal spines, ribs
				Vec3 s = f.cross(up).normalize();
				Vec3 u2 = s.cross(f).normalize();
				box(m, c, f, up, len * 0.42, th, th, i % 2 == 0 ? BONE : BONE_D);
				box(m, c, f, up, len * 0.55, th * 0.72, th * 0.72, BONE_D);
				box(m, c.add(u2.scale(th + 0.05 * scale)).add(f.scale(-len * 0.12)), f, up, len * 0.2,
						0.07 * scale, 0.03 * scale, SPINE);
				box(m, c.add(u2.scale(th + 0.11 * scale)).add(f.scale(-len * 0.28)), f, up, len * 0.08,
						0.04 * scale, 0.025 * scale, SPINE);
				// Ribs go on every other vertebra, and not on the first 20% of the body.
				if (i % 2 == 1 && uu > 0.2) {
					for (int sgn = -1; sgn <= 1; sgn += 2) {
						Vec3 rib = s.scale(sgn).add(f.scale(-0.45)).add(u2.scale(-0.25)).normalize();
						box(m, c.add(s.scale(sgn * th * 1.15)).add(rib.scale(th * 0.6)), rib, u2, th * 0.7,
								0.025 * scale, 0.025 * scale, BONE_D);
					}
				}
				// A small tail-tip plate sits just behind the first joint.
				if (i == 1)
					box(m, prev.add(f.scale(-0.08 * scale)), f, up, 0.12 * scale, 0.02 * scale, 0.05 * scale, SPINE);
			} else {
				// skull: cranium, snout, nose, jaw, crest spikes, eye sockets, ridge
				Vec3 s = f.cross(up).normalize();
				Vec3 u2 = s.cross(f).normalize();
				// Every skull part is sized and placed in units of hs.
				double hs = 0.2 * scale;
				box(m, q, f, up, hs * 1.3, hs, hs, BONE);
				box(m, q.add(f.scale(hs * 2.1)).add(u2.scale(-hs * 0.15)), f, up, hs * 0.9, hs * 0.38,
						hs * 0.42, BONE_D);
				box(m, q.add(f.scale(hs * 2.9)).add(u2.scale(-hs * 0.45)), f, up, hs * 0.22, hs * 0.3, hs * 0.3,
						SPINE);
				Vec3 jawDir = f.add(u2.scale(-0.35)).normalize();
				box(m, q.add(f.scale(hs * 1.7)).add(u2.scale(-hs * 0.75)), jawDir, up, hs * 0.75, hs * 0.16,
						hs * 0.32, BONE_D);
				for (int k = -1; k <= 1; k++) {
					Vec3 sp = u2.scale(0.8).add(s.scale(k * 0.7)).add(f.scale(-0.9)).normalize();
					box(m, q.add(f.scale(-hs * 1.1)).add(sp.scale(hs * 0.9)), sp, f, hs * 0.65, hs * 0.07,
							hs * 0.07, SPINE);
				}
				for (int sgn = -1; sgn <= 1; sgn += 2) {
					Vec3 eye = q.add(f.scale(hs * 0.4)).add(s.scale(sgn * hs * 1.02)).add(u2.scale(hs * 0.25));
					box(m, eye, f, up, hs * 0.3, hs * 0.22, hs * 0.04, SOCKET);
					disc(glow(), eye.add(s.scale(sgn * 0.02)), 0.05 * scale, argb(GOLD, 0.9f),
							argb(GOLD, 0), 8);
				}
				box(m, q.add(u2.scale(hs * 1.15)).add(f.scale(-hs * 0.6)), f, up, hs * 0.9, hs * 0.18,
						hs * 0.08, SPINE);
			}
			prev = q;
		}
	}

	/** A serpent wound into a spinning ball around entity {@code id}, with a glow and motion streaks. */
	private static void garudaBall(Minecraft mc, Piece p, float age, float pt) {
		Entity e = mc.level.getEntity(p.id);
		if (e == null) return;
		Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() / 2, 0);
		double R = p.size;
		// The spin axis is tilted and turned by the seed, so different balls spin in different
		// directions.
		Vec3 ax = new Vec3(Math.sin(p.seed), 0.6, Math.cos(p.seed)).normalize();
		double spin = time * 0.5;
		serpent(uu -> {
			// spiral over the sphere from pole to pole
			double th = Math.acos(1 - 2 * Mth.clamp(uu * 0.95 + 0.025, 0, 1));
			// The serpent winds 4.5 turns while acos(1 - 2u) moves evenly in height from pole to
			// pole.
			double ph = uu * Math.PI * 2 * 4.5;
			Vec3 v = new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph)).scale(R);
			return c.add(rotate(v, ax, spin));
		}, 34, (float) Math.max(1, R * 0.9));
		var gl = glow();
		// The glow, halo and rings all scale with R, so larger balls stay proportional.
		sphere(gl, c, R * 1.35, GOLD, 0.45f, 1.6f, false);
		disc(gl, c, R * 2.2, argb(GOLD, 0.2f), argb(GOLD, 0), 20);
		Vec3 view = cam.subtract(c).normalize();
		ring(film(), c, view, R * 1.6, R * 2.3, argb(0x0A0612, 0.5f), argb(VIOLET, 0), 32);
		ring(gl, c, view, R * 1.55, R * 1.7, argb(0xFFF0C0, 0.7f), argb(GOLD, 0), 32);
		Vec3 vel = e.getDeltaMovement();
		// Motion streaks trail opposite the velocity and appear only while the entity moves.
		if (vel.lengthSqr() > 1e-4) {
			Vec3 back = vel.normalize().scale(-1);
			Vec3 sd = side(back);
			Vec3 uv = back.cross(sd).normalize();
			for (int k = 0; k < 6; k++) {
				double ang = k * Math.PI / 3 + p.seed;
				Vec3 o = sd.scale(Math.cos(ang) * R).add(uv.scale(Math.sin(ang) * R));
				line(gl, c.add(o), c.add(o.scale(0.4)).add(back.scale(4 + R * 2)), 0.18 * R, argb(GOLD, 0.6f),
						argb(VIOLET, 0));
			}
		}
	}

	/** A pulsing dark ring with a gold rim under the entity's feet. */
	private static void heavyBody(LivingEntity e, float pt) {
		// The radius pulses between 0.98 and 1.22 over about 42 ticks.
		Vec3 c = e.getPosition(pt).add(0, 0.06, 0);
		double r = 1.1 + 0.12 * Math.sin(time * 0.15);
		ring(film(), c, UP, r * 0.3, r, argb(0x0A0612, 0.45f), argb(VIOLET, 0.1f), 28);
		ring(glow(), c.add(0, 0.01, 0), UP, r * 0.94, r * 1.04, argb(GOLD, 0.7f), argb(GOLD, 0), 28);
	}

	/** A black sphere with a photon ring, a tilted accretion disc and infalling streaks; collapses at the end. */
	private static void blackHole(Piece p, float age, float t) {
		// The sphere is opaque and black, surrounded by glowing rings, a tilted disc and inward
		// streaks.
		Vec3 c = p.origin;
		double R = p.size;
		float grow = ease(t / 0.2f);
		float collapse = t > 0.93f ? 1f - (t - 0.93f) / 0.07f : 1f;
		// The radius grows from 0.5 to 1.6 over the first 20% and shrinks to zero over the last
		// 7%, scaled by R/8 when R exceeds 8. Example: R = 16 gives a radius of up to 3.2.
		double rh = (0.5 + 1.1 * grow) * collapse * Math.max(1, R / 8);
		if (rh < 0.02) return;
		sphere(solid(), c, rh, 0x050308, 1f, 0, false);
		var gl = glow();
		Vec3 view = cam.subtract(c).normalize();
		ring(gl, c, view, rh * 1.02, rh * 1.18, argb(0xFFF4D0, 0.95f), argb(GOLD, 0), 40);
		ring(gl, c, view, rh * 1.18, rh * 1.9, argb(GOLD, 0.35f), argb(VIOLET, 0), 40);
		// accretion disc: bands turning slower the further out they are
		Vec3 tilt = rotate(UP, new Vec3(1, 0, 0), 0.38);
		// The disc's plane is tilted 0.38 rad about the x axis, and the streaks share that plane.
		Vec3 du = side(tilt);
		Vec3 dv = tilt.cross(du).normalize();
		int segs = 48, bands = 6;
		for (int b = 0; b < bands; b++) {
			double r0 = rh * (1.45 + b * 0.55), r1 = rh * (1.45 + (b + 1) * 0.55);
			// Inner bands turn faster: band 0 turns 0.12 rad per tick and band 5 turns 0.12/3.5.
			double rot = time * (0.12 / (1 + b * 0.5));
			for (int k = 0; k < segs; k++) {
				double a0 = Math.PI * 2 * k / segs + rot, a1 = Math.PI * 2 * (k + 1) / segs + rot;
				// Brightness varies around the ring, falls off with band index and shrinks with
				// the collapse.
				float bright = (float) (0.55 + 0.45 * Math.sin(k * 0.8 + b * 1.7)) * (1f - (float) b / bands)
						* collapse;
				int col = lerpRgb(0xFFF0B0, VIOLET, (float) b / (bands - 1));
				Vec3 e0 = du.scale(Math.cos(a0)).add(dv.scale(Math.sin(a0)));
				Vec3 e1 = du.scale(Math.cos(a1)).add(dv.scale(Math.sin(a1)));
				quad(gl, c.add(e0.scale(r0)), c.add(e0.scale(r1)), c.add(e1.scale(r1)), c.add(e1.scale(r0)),
						argb(col, 0.75f * bright * grow));
			}
		}
		// streaks spiralling inward
		for (int i = 0; i < 18; i++) {
			// Each streak cycles inward over about 33 ticks, offset by its hash, while turning 5
			// rad as it falls in.
			double ph = (time * 0.03 + hash(p.seed, i)) % 1.0;
			double ang = hash(p.seed, i * 7) * Math.PI * 2 + ph * 5;
			double rr = rh * (1.3 + 4 * (1 - ph));
			Vec3 a = c.add(du.scale(Math.cos(ang) * rr)).add(dv.scale(Math.sin(ang) * rr));
			double ang2 = ang + 0.5, rr2 = rr * 0.8;
			Vec3 b = c.add(du.scale(Math.cos(ang2) * rr2)).add(dv.scale(Math.sin(ang2) * rr2));
			line(gl, a, b, 0.08, argb(VIOLET, 0), argb(0xFFF0C0, 0.8f * collapse));
		}
		// A faint dark halo from 1.9 to 4.5 horizon radii, fading with growth.
		ring(film(), c, view, rh * 1.9, rh * 4.5, argb(0x0A0612, 0.35f * grow), argb(0x0A0612, 0), 40);
	}

	/** Jagged bolt points from a to b by midpoint displacement, {@code depth} levels deep. */
	private static List<Vec3> jagged(Vec3 a, Vec3 b, double jag, long seed, int depth) {
		// In anime style the jag becomes a few long zigzags instead.
		if (AnimeStyle.on(AnimeStyle.Category.LIGHTNING)) return animeJagged(a, b, jag, seed, depth);
		List<Vec3> pts = new ArrayList<>();
		pts.add(a);
		pts.add(b);
		Vec3 d = b.subtract(a);
		double len = d.length();
		if (len < 1e-4) return pts;
		Vec3 s1 = side(d.scale(1.0 / len));
		Vec3 s2 = d.scale(1.0 / len).cross(s1).normalize();
		// The first level displaces points by up to 0.22·jag·len, and each later level cuts that
		// by 0.55.
		double amp = jag * len * 0.22;
		int salt = 0;
		// Each level inserts a midpoint into every segment, so depth d gives 2^d + 1 points.
		// Example: depth 5 gives 33 points.
		for (int lv = 0; lv < depth; lv++) {
			List<Vec3> next = new ArrayList<>();
			for (int i = 0; i < pts.size() - 1; i++) {
				Vec3 p = pts.get(i), q = pts.get(i + 1);
				next.add(p);
				// Two hashes per midpoint, taken in a fixed order, so the same seed always yields
				// the same bolt.
				double o1 = (hash(seed, salt++) - 0.5) * 2 * amp;
				double o2 = (hash(seed, salt++) - 0.5) * 2 * amp;
				next.add(p.add(q).scale(0.5).add(s1.scale(o1)).add(s2.scale(o2)));
			}
			next.add(pts.getLast());
			pts = next;
			amp *= 0.55;
		}
		return pts;
	}

	/** A bolt along {@code pts}: soft glow, ink outline, colored body and white core. */
	private static void boltPath(List<Vec3> pts, double w, int bodyColor, int glowColor, float alpha) {
		// Anime bolts are queued whole and skip the glow, ink and core strokes below.
		if (AnimeStyle.on(AnimeStyle.Category.LIGHTNING)) {
			animeBolt(pts, w, bodyColor, glowColor, alpha);
			return;
		}
		var gl = glow();
		var m = pen();
		// The ink margin is 28% of the width, but never below 0.025.
		double ink = Math.max(0.025, w * 0.28);
		int k = argb(INK, alpha), body = argb(bodyColor, alpha), core = argb(0xFFFFFF, alpha);
		for (int i = 0; i < pts.size() - 1; i++) {
			Vec3 p = pts.get(i), q = pts.get(i + 1);
			line(gl, p, q, w * 2.4, argb(glowColor, 0.14f * alpha), argb(glowColor, 0.14f * alpha));
			line(m, p, q, w * 0.95 + ink * 2, k, k);
		}
		// Bodies and cores come in a second loop, after every outline, so no segment's ink is
		// drawn over another segment's body.
		for (int i = 0; i < pts.size() - 1; i++) {
			Vec3 p = pts.get(i), q = pts.get(i + 1);
			line(m, p, q, w * 0.95, body, body);
			line(m, p, q, w * 0.32, core, core);
		}
	}

	/** Anime bolt points: a few long zigzag runs instead of fine noise. */
	private static List<Vec3> animeJagged(Vec3 a, Vec3 b, double jag, long seed, int depth) {
		// Short paths keep both end points, so callers always get at least two.
		List<Vec3> pts = new ArrayList<>();
		Vec3 d = b.subtract(a);
		double len = d.length();
		pts.add(a);
		if (len < 1e-4) {
			pts.add(b);
			return pts;
		}
		Vec3 f = d.scale(1.0 / len);
		Vec3 s1 = side(f);
		Vec3 s2 = f.cross(s1).normalize();
		// Example: length 10 and depth 3 give 2 + 3 + 2 = 7 runs, so 6 bend points. The clamp
		// keeps 3 to 9 runs.
		int runs = Mth.clamp(2 + depth + (int) (len / 4), 3, 9);
		double amp = Math.min(jag * len * 0.3, 0.2 * len + 0.15);
		double ang = hash(seed, 900) * Math.PI * 2;
		for (int i = 1; i < runs; i++) {
			// Each bend point's position along the path is jittered by up to ±0.3 of a run.
			double t = (i + (hash(seed, i * 7) - 0.5) * 0.6) / runs;
			// Bends alternate sides, and sin(πt) pulls the ones near either end back toward the
			// straight line.
			double side = (i % 2 == 0 ? 1 : -1) * amp * (0.45 + 0.55 * hash(seed, i * 7 + 3))
					* Math.sin(Math.PI * t);
			double turn = ang + (hash(seed, i * 7 + 5) - 0.5) * 1.2;
			pts.add(a.add(d.scale(t)).add(s1.scale(Math.cos(turn) * side)).add(s2.scale(Math.sin(turn) * side)));
		}
		pts.add(b);
		return pts;
	}

	private static void animeBolt(List<Vec3> pts, double w, int bodyColor, int glowColor, float alpha) {
		// Faint or single-point bolts are dropped before queueing.
		if (alpha <= 0.02f || pts.size() < 2) return;
		ANIME_DRAW.add((o, s) -> AnimeBolt3D.path(o, s, cam, pts, w, bodyColor, glowColor, alpha));
	}

	/** A camera-facing strip whose width changes from wa to wb. */
	private static void taper(Mesh m, Vec3 a, Vec3 b, double wa, double wb, int c) {
		// Faces the camera the same way as line(), but the two ends have different widths.
		Vec3 s = b.subtract(a).cross(cam.subtract(a));
		if (s.lengthSqr() < 1e-9) return;
		s = s.normalize();
		m.vertex(a.subtract(s.scale(wa / 2)), c);
		m.vertex(a.add(s.scale(wa / 2)), c);
		m.vertex(b.add(s.scale(wb / 2)), c);
		m.vertex(b.subtract(s.scale(wb / 2)), c);
	}

	/**
	 * Lightning aura on living entity {@code id}: glow spheres, a tilted ring, a skyward flash,
	 * two horn bolts, a fan of bolts on the back, a ground ring and random arcs.
	 */
	private static void amber(Minecraft mc, Piece p, float age, float t, float pt) {
		// Only a living owner gets the aura.
		Entity e = mc.level.getEntity(p.id);
		if (!(e instanceof LivingEntity le) || !le.isAlive()) return;
		Vec3 base = e.getPosition(pt);
		double h = e.getBbHeight();
		Vec3 c = base.add(0, h * 0.55, 0);
		// The aura fades in over 30 ticks and out over the last 5% of the life.
		float on = ease(Math.min(1f, age / 30f)) * (t > 0.95f ? (1f - t) / 0.05f : 1f);
		float pulse = 0.85f + 0.15f * Mth.sin(age * 0.9f);
		var gl = glow();
		sphere(gl, c, h * 0.62 * pulse, p.primaryColor, 0.35f * on, 1.8f, false);
		sphere(gl, c, h * 0.85, 0xF4ECFF, 0.25f * on, 2.2f, false);
		Vec3 axis = rotate(UP, new Vec3(1, 0, 0), 0.25 + 0.1 * Math.sin(time * 0.05));
		axis = rotate(axis, UP, time * 0.12);
		ring(gl, base.add(0, h * 0.5, 0), axis, h * 0.7, h * 0.78, argb(0xFFFFFF, 0.9f * on),
				argb(p.primaryColor, 0.3f * on), 40);
		// The skyward flash rises and falls as sin over the first 45 ticks.
		if (age < 45) {
			float k = (float) Math.sin(Math.PI * Math.min(1f, age / 45f));
			line(gl, base, base.add(0, 40, 0), 0.6 * k, argb(0xF4ECFF, 0.7f * k), argb(p.primaryColor, 0));
			line(gl, base, base.add(0, 40, 0), 2.2 * k, argb(p.primaryColor, 0.25f * k), argb(p.primaryColor, 0));
		}
		float yaw = (float) Math.toRadians(Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot));
		// fwd and rgt come from the interpolated body yaw, so the horns and the back fan follow
		// the torso, not the head.
		Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		Vec3 rgt = new Vec3(-fwd.z, 0, fwd.x);
		Vec3 head = base.add(0, h * 0.88, 0);
		// The horn and fan seed changes every two ticks, which re-rolls their jag.
		long js = p.seed + (long) (age / 2f) * 31;
		// horns and eyes
		for (int sg = -1; sg <= 1; sg += 2) {
			Vec3 root = head.add(rgt.scale(sg * 0.18)).add(fwd.scale(0.12)).add(0, 0.18, 0);
			Vec3 tip = root.add(rgt.scale(sg * 0.45)).add(fwd.scale(0.35)).add(0, 0.75, 0);
			boltPath(jagged(root, tip, 0.5, js + sg, 3), 0.07 * on, 0xF4ECFF, p.primaryColor, on);
			disc(gl, head.add(fwd.scale(0.27)).add(rgt.scale(sg * 0.1)).add(0, 0.02, 0), 0.07,
					argb(0xFFFFFF, on), argb(p.primaryColor, 0), 8);
		}
		// fan of bolts from the back
		for (int k = 0; k < 7; k++) {
			// Seven bolts are spread over ±1.2 rad across the back, and each one's length pulses.
			double ang = -1.2 + 2.4 * k / 6;
			Vec3 root = base.add(0, h * (0.62 + 0.12 * Math.cos(ang)), 0).add(fwd.scale(-0.18))
					.add(rgt.scale(Math.sin(ang) * 0.25));
			double len = (1.1 + 0.6 * hash(p.seed, k)) * (0.85 + 0.15 * Math.sin(age * 0.6 + k));
			Vec3 dir = fwd.scale(-0.7).add(rgt.scale(Math.sin(ang) * 0.9)).add(0, 0.5 + 0.4 * Math.cos(ang), 0)
					.normalize();
			boltPath(jagged(root, root.add(dir.scale(len)), 0.6, js + 40 + k, 3), 0.06 * on,
					k % 2 == 0 ? p.primaryColor : 0xF4ECFF, p.secondaryColor, on * 0.9f);
		}
		float pulse2 = 0.6f + 0.4f * Mth.sin(age * 0.5f);
		ring(gl, base.add(0, 0.05, 0), UP, 0.7, 1.3 + 0.2 * pulse2, argb(p.primaryColor, 0.6f * on), argb(p.primaryColor, 0), 32);
		// random arcs around the body, re-rolled every tick
		long seed = p.seed + (long) age * 17;
		// These arcs use a seed that changes every tick, so they re-roll twice as often as the
		// horns.
		for (int k = 0; k < 4; k++) {
			Vec3 a = c.add((hash(seed, k * 6) - 0.5) * 1.0, (hash(seed, k * 6 + 1) - 0.5) * h,
					(hash(seed, k * 6 + 2) - 0.5) * 1.0);
			Vec3 b = c.add((hash(seed, k * 6 + 3) - 0.5) * 1.8, (hash(seed, k * 6 + 4) - 0.5) * h * 1.3,
					(hash(seed, k * 6 + 5) - 0.5) * 1.8);
			boltPath(jagged(a, b, 0.8, seed + k, 3), 0.05, k % 2 == 0 ? p.primaryColor : p.secondaryColor, p.secondaryColor, on);
		}
	}

	/**
	 * A growing lightning sphere around entity {@code id} (or above {@code origin}): shell, ink rim,
	 * bolts crawling over the surface, spokes from the center and sparks leaving it.
	 */
	private static void amberSphere(Minecraft mc, Piece p, float age, float t, float pt) {
		// A missing owner centers the sphere one block above origin.
		Entity e = mc.level.getEntity(p.id);
		Vec3 c = e != null ? e.getPosition(pt).add(0, e.getBbHeight() * 0.55, 0) : p.origin.add(0, 1, 0);
		// The radius grows from 0.8 to size quadratically in t, so most of the growth happens
		// late.
		double r = 0.8 + (p.size - 0.8) * t * t;
		// For the camera's own entity in first person, spokes start up to 2.2 blocks out and the
		// center flash is skipped, keeping the view clear.
		boolean self = e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
		// in first person the spokes start away from the camera
		double core = self ? Math.min(r, 2.2) : 0;
		float flick = 0.75f + 0.25f * Mth.sin(age * (1.2f + 2.5f * t));
		var gl = glow();
		var f = film();
		sphere(f, c, r, 0xEDE4FF, 0.06f + 0.08f * t, 0, false);
		sphere(gl, c, r * 1.02, p.primaryColor, (0.5f + 0.45f * t) * flick, 1.8f, false);
		sphere(gl, c, r * 0.7, 0xFFFFFF, (0.1f + 0.25f * t) * flick, 1.2f, false);
		Vec3 n = cam.subtract(c).normalize();
		double inkW = Math.max(0.05, r * 0.035);
		var m = pen();
		ring(m, c, n, r, r + inkW, argb(INK, 0.95f), argb(INK, 0.95f), 48);
		if (!self) disc(gl, c, 0.5 + 0.6 * t + 0.15 * flick, argb(0xFFFFFF, 0.9f), argb(p.primaryColor, 0), 20);
		long seed = p.seed + (long) (age / 2f) * 29;
		// Crawling bolts number 8 to 22 as t rises. They are skipped entirely while the
		// first-person sphere is smaller than 2.6.
		int crawl = self && r < 2.6 ? 0 : 8 + (int) (14f * t);
		for (int k = 0; k < crawl; k++) {
			Vec3 a = new Vec3(hash(seed, k * 6) - 0.5, hash(seed, k * 6 + 1) - 0.5, hash(seed, k * 6 + 2) - 0.5)
					.normalize();
			Vec3 b = a.add(new Vec3(hash(seed, k * 6 + 3) - 0.5, hash(seed, k * 6 + 4) - 0.5,
					hash(seed, k * 6 + 5) - 0.5).scale(0.9)).normalize();
			boltPath(jagged(c.add(a.scale(r)), c.add(b.scale(r)), 0.5, seed + k, 3), 0.06 + 0.07 * t,
					k % 3 == 0 ? 0xFFFFFF : p.primaryColor, p.primaryColor, flick);
		}
		// Spokes number 4 to 12. A spoke is drawn only when its start lies inside the shell.
		for (int k = 0; k < 4 + (int) (8f * t); k++) {
			Vec3 a = new Vec3(hash(seed, 300 + k * 3) - 0.5, hash(seed, 301 + k * 3) - 0.5,
					hash(seed, 302 + k * 3) - 0.5).normalize();
			if (core < r)
				boltPath(jagged(c.add(a.scale(core)), c.add(a.scale(r)), 0.45, seed + 90 + k, 4), 0.09 + 0.1 * t,
						p.primaryColor, p.primaryColor, flick);
		}
		// One to five sparks leave the surface, reaching up to 1.9 radii out. The y term biases
		// them upward.
		for (int k = 0; k < 1 + (int) (4f * t); k++) {
			Vec3 a = new Vec3(hash(seed, 500 + k * 3) - 0.5, hash(seed, 501 + k * 3) - 0.3,
					hash(seed, 502 + k * 3) - 0.5).normalize();
			boltPath(jagged(c.add(a.scale(r)), c.add(a.scale(r * (1.4 + 0.5 * hash(seed, 520 + k)))), 0.7,
					seed + 600 + k, 3), 0.05 + 0.04 * t, 0xFFFFFF, p.primaryColor, flick);
		}
	}

	/** A lightning blast at {@code origin}: flash spheres, ground rings, a sky column, radial bolts and strikes from above. */
	private static void amberBlast(Piece p, float age, float t) {
		// The flash spheres reach full radius R at t ≈ 0.29. Everything fades after t = 0.35.
		double R = p.size;
		Vec3 c = p.origin;
		float fade = 1f - ease(Math.max(0f, (t - 0.35f) / 0.65f));
		var gl = glow();
		// The ground ring spreads from 0.4·R to 2.6·R over the life.
		double r = R * ease(Math.min(1f, t * 3.5f));
		sphere(gl, c, r * 0.55, 0xFFFFFF, 0.9f * fade, 0.6f, false);
		sphere(gl, c, r, p.primaryColor, 0.6f * fade, 1.4f, false);
		double rr = R * (0.4 + 2.2 * ease(t));
		ring(gl, c.add(0, -0.9, 0), UP, rr * 0.86, rr, argb(p.primaryColor, 0), argb(0xF4ECFF, 0.8f * fade), 56);
		ring(pen(), c.add(0, -0.85, 0), UP, rr, rr + 0.18, argb(INK, 0.8f * fade), argb(INK, 0.8f * fade),
				56);
		line(gl, c.add(0, -2, 0), c.add(0, 60, 0), R * 0.5 * fade, argb(0xFFFFFF, 0.7f * fade),
				argb(p.primaryColor, 0));
		// The radial bolt directions come from the fixed seed, while their jag uses this seed,
		// which changes every two ticks.
		long seed = p.seed + (long) (age / 2f) * 7;
		for (int k = 0; k < 18; k++) {
			double ang = Math.PI * 2 * k / 18 + hash(p.seed, k) * 0.5;
			Vec3 dir = new Vec3(Math.cos(ang), (hash(p.seed, k + 40) - 0.3) * 0.8, Math.sin(ang)).normalize();
			boltPath(jagged(c, c.add(dir.scale(R * (0.8 + 0.9 * t))), 0.7, seed + k, 4), 0.16 * fade,
					k % 3 == 0 ? 0xFFFFFF : p.primaryColor, p.secondaryColor, fade);
		}
		// strikes coming down around the blast
		for (int k = 0; k < 7; k++) {
			// About a third of the seven strike slots are skipped on each re-roll.
			if (hash(seed, k + 70) < 0.35) continue;
			double ang = Math.PI * 2 * hash(seed, k + 80);
			double d = R * (0.3 + 1.2 * hash(seed, k + 90));
			Vec3 g = c.add(Math.cos(ang) * d, -1, Math.sin(ang) * d);
			boltPath(jagged(g.add(0, 26, 0), g, 0.35, seed + 200 + k, 5), 0.2 * fade, 0xFFFFFF, p.primaryColor, fade);
		}
	}

	/** Top of the first solid block scanning down from y + 2 (10 blocks at most), else y. */
	private static double groundY(Minecraft mc, double x, double y, double z) {
		// The scan starts two blocks above y, so a point just inside the ground still finds the
		// surface.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y) + 2, Mth.floor(z));
		for (int i = 0; i < 10; i++) {
			BlockState st = mc.level.getBlockState(pos);
			// Returns the top of the block's collision shape, so slabs and other partial blocks
			// land at their real height.
			if (!st.getCollisionShape(mc.level, pos).isEmpty())
				return pos.getY() + st.getCollisionShape(mc.level, pos).max(Direction.Axis.Y);
			pos.move(0, -1, 0);
		}
		return y;
	}

	/** A six-sided ice crystal with a pointed tip growing from {@code base} along {@code axis}. */
	private static void crystal(Vec3 base, Vec3 axis, double r, double h, float alpha, long seed) {
		// Very short or faint crystals draw nothing; in anime mode the crystal is queued whole
		// instead.
		if (alpha <= 0.01f || h < 0.02) return;
		if (AnimeTechFx.on()) {
			ANIME_DRAW.add((o, s) -> AnimeSets.crystal(o, s, cam, base, axis, r, h, alpha));
			return;
		}
		var f = film();
		var gl = glow();
		Vec3 u = side(axis);
		Vec3 v = axis.cross(u).normalize();
		double twist = hash(seed, 1) * Math.PI;
		Vec3[] lo = new Vec3[6], hi = new Vec3[6];
		double body = h * 0.72;
		// The base ring is at 0.8·r, the full-width ring at 72% of the height, and the tip at h.
		// The twist from the seed turns each crystal differently.
		for (int k = 0; k < 6; k++) {
			double ang = twist + Math.PI * k / 3;
			Vec3 o = u.scale(Math.cos(ang) * r).add(v.scale(Math.sin(ang) * r));
			lo[k] = base.add(o.scale(0.8));
			hi[k] = base.add(axis.scale(body)).add(o);
		}
		Vec3 tip = base.add(axis.scale(h));
		// Each side face is shaded from its own normal, blending deep to bright ice.
		for (int k = 0; k < 6; k++) {
			int n = (k + 1) % 6;
			Vec3 nn = hi[k].subtract(lo[k]).cross(lo[n].subtract(lo[k]));
			float shade = nn.lengthSqr() < 1e-12 ? 1f : (float) (0.6 + 0.4 * Math.abs(nn.normalize().dot(LIGHT)));
			int col = argb(lerpRgb(ICE_DEEP, ICE_HI, shade * 0.8f), alpha * 0.62f);
			quad(f, lo[k], lo[n], hi[n], hi[k], col);
			// tip facet (the tip vertex is repeated to close the quad)
			int tc = argb(lerpRgb(ICE_MID, 0xFFFFFF, shade), alpha * 0.7f);
			// The tip is sent twice so the triangular facet fills one quad slot.
			f.vertex(hi[k], tc);
			f.vertex(hi[n], tc);
			f.vertex(tip, tc);
			f.vertex(tip, tc);
			int edge = argb(0xFFFFFF, 0.55f * alpha);
			line(gl, lo[k], hi[k], 0.035, argb(ICE_MID, 0.3f * alpha), edge);
			line(gl, hi[k], tip, 0.035, edge, argb(0xFFFFFF, 0.8f * alpha));
		}
		// A soft inner glow runs up the crystal's core.
		line(gl, base.add(axis.scale(h * 0.1)), base.add(axis.scale(h * 0.8)), r * 0.9,
				argb(ICE_MID, 0.35f * alpha), argb(0xFFFFFF, 0.2f * alpha));
	}

	/** A frost fern: a wobbly stem with side needles, grown up to fraction {@code k}. */
	private static void fern(Vec3 root, Vec3 dir, double len, float k, float a, long seed) {
		// Nothing is drawn at zero growth or near-zero alpha.
		if (k <= 0 || a <= 0.01f) return;
		var gl = glow();
		// perp is horizontal, so the wobble and needles stay level for a flat dir.
		Vec3 perp = new Vec3(-dir.z, 0, dir.x);
		int steps = 6;
		Vec3 prev = root;
		for (int i = 1; i <= steps; i++) {
			double s = (double) i / steps;
			// Growth stops at fraction k of the six steps.
			if (s > k) break;
			Vec3 q = root.add(dir.scale(len * s)).add(perp.scale((hash(seed, i) - 0.5) * 0.25 * len / steps));
			float x = a * (float) (1 - 0.5 * s);
			line(gl, prev, q, 0.05, argb(0xFFFFFF, x), argb(ICE_MID, x));
			double nl = len * 0.22 * (1 - s * 0.7);
			for (int sg = -1; sg <= 1; sg += 2) {
				// Needles point 60° off the stem on both sides, grow with how far growth has
				// passed them, and shrink toward the tip.
				Vec3 nd = dir.scale(0.5).add(perp.scale(sg * 0.866)).normalize();
				line(gl, q, q.add(nd.scale(nl * Math.min(1, (k - s) * 4 + 0.2))), 0.03, argb(0xFFFFFF, x * 0.8f), argb(ICE_MID, 0));
			}
			prev = q;
		}
	}

	/** Frost spreading from {@code origin} along {@code aim}: glazed discs, ferns and small crystals. */
	private static void frostField(Minecraft mc, Piece p, float age, float t) {
		// The reach is the aim length, but at least 2 blocks. A zero aim spreads along +z.
		Vec3 dir = p.aim.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.aim.normalize();
		double reach = Math.max(2, p.aim.length());
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
		Vec3 perp = new Vec3(-flat.z, 0, flat.x);
		float fade = t < 0.7f ? 1f : 1f - (t - 0.7f) / 0.3f;
		float go = ease(Math.min(1f, age / 10f)); // how far the frost has spread
		var f = film();
		// glaze discs settling toward the ground
		for (int i = 0; i < 12; i++) {
			// Disc positions are scaled by go, so the discs move outward as the frost spreads over
			// 10 ticks.
			double s = (0.12 + 0.88 * hash(p.seed, i)) * go;
			double off = (hash(p.seed, i + 50) - 0.5) * p.size * s * 1.6;
			Vec3 c = p.origin.add(dir.scale(reach * s)).add(perp.scale(off));
			double gy = groundY(mc, c.x, c.y, c.z);
			// Nearer discs stay at their height, and from 70% of the spread they settle to half a
			// block above the ground.
			c = new Vec3(c.x, Mth.lerp(Math.min(1, s * 1.4), c.y, gy + 0.5), c.z);
			double r = 0.4 + 1.6 * s + 0.3 * Math.sin(age * 0.2 + i);
			disc(f, c, r, argb(0xF4FBFF, 0.34f * fade), argb(0xB8DDF4, 0), 14);
		}
		for (int i = 0; i < 7; i++) {
			double s = 0.25 + 0.75 * hash(p.seed, i + 100);
			// A fern site appears only once the spread has come within 0.05 of it.
			if (s > go + 0.05) continue; // only where the frost has reached
			double off = (hash(p.seed, i + 150) - 0.5) * p.size * s * 1.4;
			Vec3 c = p.origin.add(flat.scale(reach * s)).add(perp.scale(off));
			Vec3 root = new Vec3(c.x, groundY(mc, c.x, p.origin.y - 1, c.z) + 0.03, c.z);
			double ang = (hash(p.seed, i + 200) - 0.5) * 2.4;
			Vec3 fd = rotate(flat, UP, ang);
			// Each fern starts 6·s ticks in and grows over 10 ticks.
			float k = Mth.clamp((age - (float) s * 6) / 10f, 0, 1); // farther ferns start later
			fern(root, fd, 1.2 + 1.4 * hash(p.seed, i + 250), k, 0.8f * fade, p.seed + i);
			// Only the even sites, 0, 2, 4 and 6, also get a crystal, grown in step with the fern.
			if (i % 2 == 0) {
				Vec3 ax = UP.add(fd.scale(0.4)).add(perp.scale((hash(p.seed, i + 300) - 0.5) * 0.6)).normalize();
				crystal(root, ax, 0.12 + 0.08 * hash(p.seed, i + 350), (0.5 + 0.7 * hash(p.seed, i + 400)) * ease(k), fade, p.seed + i * 3);
			}
		}
		// flash at the origin
		if (age < 8f) disc(glow(), p.origin, 0.5, argb(0xFFFFFF, 0.6f * (1 - age / 8f)), argb(ICE_MID, 0), 12);
	}

	/**
	 * An ice mass falling onto {@code origin}: for {@code speed} ticks a cracking warning overhead
	 * and a ring on the ground, then a falling column, then crystals, a ring, a flash and ferns.
	 */
	private static void iceCascade(Minecraft mc, Piece p, float age, float t) {
		// The warning lasts at least one tick and otherwise speed ticks.
		float warn = Math.max(1, p.speed);
		double R = p.size;
		Vec3 g = p.origin;
		Vec3 top = g.add(0, 24, 0);
		var gl = glow();
		var f = film();
		float fadeAll = t > 0.8f ? 1f - (t - 0.8f) / 0.2f : 1f;

		// The warning progress runs 0..1 over the warning; later steps of each overhead crack
		// appear as it grows.
		float wk = Math.min(1f, age / warn);
		// The overhead cracks stay full until 5 ticks after the warning, then fade over 10 ticks.
		float crackA = (age < warn + 5f ? 1f : Math.max(0f, 1f - (age - warn - 5f) / 10f)) * fadeAll;
		// cracks spreading overhead, plus a glowing disc
		for (int r = 0; r < 9; r++) {
			double ang = Math.PI * 2 * (r + hash(p.seed, r) * 0.5) / 9;
			Vec3 prev = top;
			double rad = 0;
			for (int k = 1; k <= 5; k++) {
				if ((double) k / 5 > wk + 0.15) break;
				ang += (hash(p.seed, r * 17 + k) - 0.5) * 0.7;
				rad += R * 0.55;
				Vec3 q = top.add(Math.cos(ang) * rad, (hash(p.seed, r * 5 + k) - 0.5) * 0.6, Math.sin(ang) * rad);
				line(gl, prev, q, 0.18 * (1 - k / 6.0), argb(0xFFFFFF, 0.9f * crackA), argb(ICE_MID, 0.6f * crackA));
				prev = q;
			}
		}
		disc(gl, top, R * (0.6 + 1.6 * wk), argb(0xFFFFFF, 0.55f * crackA), argb(ICE_MID, 0), 24);
		// warning: a line to the ground and a shrinking ring
		if (age < warn) {
			// During the warning, a guide line and a ground ring fade in; the ring closes from
			// 2.2·R to 1.2·R.
			line(gl, top, g, 0.15 + 0.4 * wk, argb(ICE_MID, 0.25f * wk), argb(0xFFFFFF, 0.35f * wk));
			ring(gl, g.add(0, 0.06, 0), UP, R * (2.2 - 1.0 * wk), R * (2.3 - 1.0 * wk), argb(0xFFFFFF, 0.6f * wk), argb(ICE_MID, 0.6f * wk), 32);
			// Nothing of the fall or the landing is drawn before the warning ends.
			return;
		}
		// the falling column, its front descending from the top to the ground
		float fall = Mth.clamp((age - warn) / 5f, 0f, 1f);
		// The column's front drops 24 blocks to the ground over 5 ticks. Example: with speed 20 it
		// falls from tick 20 to tick 25.
		double front = top.y - (top.y - g.y) * ease(fall);
		float colA = (fall < 1f ? 1f : Math.max(0f, 1f - (age - warn - 5f) / 8f)) * fadeAll;
		if (colA > 0.01f) {
			int ribbons = 10;
			// Ten ribbons form a slowly turning wall of uneven radius between the top and the
			// front.
			for (int k = 0; k < ribbons; k++) {
				double a0 = Math.PI * 2 * k / ribbons + time * 0.02, a1 = Math.PI * 2 * (k + 1) / ribbons + time * 0.02;
				double rr = R * (0.75 + 0.25 * Math.sin(k * 1.7));
				Vec3 p0 = new Vec3(g.x + Math.cos(a0) * rr, top.y, g.z + Math.sin(a0) * rr);
				Vec3 p1 = new Vec3(g.x + Math.cos(a1) * rr, top.y, g.z + Math.sin(a1) * rr);
				Vec3 q0 = new Vec3(p0.x, front, p0.z), q1 = new Vec3(p1.x, front, p1.z);
				f.vertex(p0, argb(ICE_DEEP, 0.45f * colA));
				f.vertex(p1, argb(ICE_DEEP, 0.45f * colA));
				f.vertex(q1, argb(ICE_MID, 0.7f * colA));
				f.vertex(q0, argb(ICE_MID, 0.7f * colA));
				// streaks falling inside the column
				double ph = (time * 0.12 + hash(p.seed, k)) % 1;
				// Each streak falls from the top to the current front, looping at a rate set by
				// time.
				double sy = top.y - (top.y - front) * ph;
				line(gl, new Vec3(p0.x, sy + 2.5, p0.z), new Vec3(p0.x, sy, p0.z), 0.12, argb(0xFFFFFF, 0), argb(0xFFFFFF, 0.7f * colA));
			}
			line(gl, top, new Vec3(g.x, front, g.z), R * 0.35, argb(ICE_MID, 0.2f * colA), argb(0xFFFFFF, 0.4f * colA));
			disc(gl, new Vec3(g.x, front, g.z), R * 1.4, argb(0xFFFFFF, 0.7f * colA), argb(ICE_MID, 0), 20);
		}
		// landing
		if (fall < 1f) return;
		// Landing effects are timed from the moment the front reaches the ground.
		float since = age - warn - 5f;
		float grow = ease(Math.min(1f, since / 4f));
		for (int k = 0; k < 11; k++) {
			double ang = Math.PI * 2 * (k + hash(p.seed, k + 70) * 0.4) / 11;
			double d0 = R * (0.4 + 0.5 * hash(p.seed, k + 80));
			Vec3 root = new Vec3(g.x + Math.cos(ang) * d0, g.y, g.z + Math.sin(ang) * d0);
			// Crystal roots snap to the surface near the landing spot.
			root = new Vec3(root.x, groundY(mc, root.x, g.y + 1, root.z), root.z);
			// crystals leaning outward
			Vec3 ax = new Vec3(Math.cos(ang) * 0.75, 1, Math.sin(ang) * 0.75).normalize();
			crystal(root, ax, 0.3 + 0.25 * hash(p.seed, k + 90),
					(2.2 + 2.6 * hash(p.seed, k + 100)) * grow, fadeAll, p.seed + k);
		}
		// the central crystal
		crystal(g, UP, 0.7, 5.5 * grow, fadeAll, p.seed + 99);
		// The landing ring grows 0.35·R per tick and fades over 20 ticks.
		double rr = R * (1 + since * 0.35);
		ring(gl, g.add(0, 0.08, 0), UP, rr * 0.85, rr, argb(ICE_MID, 0), argb(0xFFFFFF, 0.7f * Math.max(0f, 1f - since / 20f)), 48);
		if (since < 6f) disc(gl, g.add(0, 1.5, 0), R * 3.0 * (1 - since / 6f), argb(0xFFFFFF, 0.85f), argb(ICE_MID, 0), 24);
		for (int i = 0; i < 6; i++) {
			double ang = Math.PI * 2 * i / 6 + hash(p.seed, i + 120);
			Vec3 root = g.add(Math.cos(ang) * R * 1.2, 0.04, Math.sin(ang) * R * 1.2);
			fern(new Vec3(root.x, groundY(mc, root.x, g.y + 1, root.z) + 0.03, root.z),
					new Vec3(Math.cos(ang), 0, Math.sin(ang)), 2.2, Math.min(1f, since / 12f), 0.8f * fadeAll, p.seed + i);
		}
	}

	/** Ice crystals sprouting one after another along the line from {@code origin} to {@code aim}. */
	private static void directIce(Minecraft mc, Piece p, float age, float t) {
		// Lines shorter than half a block draw nothing.
		Vec3 d = p.aim.subtract(p.origin);
		double len = d.length();
		if (len < 0.5) return;
		Vec3 f = d.scale(1.0 / len);
		Vec3 flat = new Vec3(f.x, 0, f.z).normalize();
		Vec3 perp = new Vec3(-flat.z, 0, flat.x);
		// About one crystal per 1.1 blocks. Example: a length of 11 gives n = 10, so 11 crystals,
		// the last born 5.5 ticks in.
		int n = (int) (len / 1.1);
		float out = t < 0.78f ? 1f : 1f - (t - 0.78f) / 0.22f;
		for (int i = 0; i <= n; i++) {
			// One crystal is born every 0.55 ticks along the line, and each grows over 3 ticks.
			float born = i * 0.55f;
			if (age < born) break; // later crystals are not born yet
			double s = (double) i / Math.max(1, n);
			// random sideways offset from the line
			double side = (hash(p.seed, i) - 0.5) * 1.3;
			Vec3 c = p.origin.add(d.scale(s)).add(perp.scale(side));
			// Roots are sunk 0.2 below the surface so the base sits in the ground.
			Vec3 root = new Vec3(c.x, groundY(mc, c.x, c.y + 1, c.z) - 0.2, c.z);
			float grow = ease(Math.min(1f, (age - born) / 3f));
			double scale = p.size * (0.7 + 0.6 * s);
			Vec3 ax = UP.scale(1).add(flat.scale(0.55)).add(perp.scale(side * 0.4)).normalize();
			// Height grows with distance along the line and shrinks to 60% as the crystal fades.
			double h = (1.4 + 1.8 * hash(p.seed, i + 30)) * scale * grow * (0.6 + 0.4 * out);
			crystal(root, ax, (0.3 + 0.2 * hash(p.seed, i + 60)) * scale, h, out, p.seed + i);
			if (i % 2 == 0) { // smaller side crystal
				crystal(root.add(perp.scale(0.5)), ax.add(perp.scale(0.5)).normalize(),
						0.18 * scale, h * 0.55, out, p.seed + i + 500);
			}
			if (age - born < 3f) disc(glow(), root.add(0, 0.4, 0), 1.2 * scale, argb(0xFFFFFF, 0.6f), argb(ICE_MID, 0), 12);
		}
	}

	/** A whirlpool: a sunken bowl of rings, foam spiral arms and a foam rim. */
	private static void maelstrom(Piece p, float age, float t) {
		// The bowl is drawn in whatever buffer film() returns, which is a water mesh while
		// underWater is set.
		double R = p.size;
		Vec3 c = p.origin.add(0, 0.12, 0);
		float on = ease(Math.min(1f, age / 15f)) * (t > 0.85f ? (1 - t) / 0.15f : 1f);
		var f = film();
		var gl = glow();
		int rings = 8, seg = 40;
		for (int r = 0; r < rings; r++) {
			double r0 = R * (1 - (double) r / rings), r1 = R * (1 - (double) (r + 1) / rings);
			// Depth rises quadratically from the rim to 0.35·R at the center.
			double y0 = -R * 0.35 * Math.pow((double) r / rings, 2), y1 = -R * 0.35 * Math.pow((double) (r + 1) / rings, 2); // bowl profile
			int innerCol = argb(lerpRgb(SEA, SEA_DEEP, (float) r / rings), 0.75f * on);
			int outerCol = argb(lerpRgb(SEA, SEA_DEEP, (float) (r + 1) / rings), 0.85f * on);
			for (int k = 0; k < seg; k++) {
				double a0 = Math.PI * 2 * k / seg, a1 = Math.PI * 2 * (k + 1) / seg;
				quad(f, c.add(Math.cos(a0) * r0, y0, Math.sin(a0) * r0), c.add(Math.cos(a0) * r1, y1, Math.sin(a0) * r1),
						c.add(Math.cos(a1) * r1, y1, Math.sin(a1) * r1), c.add(Math.cos(a1) * r0, y0, Math.sin(a0 + (a1 - a0)) * r0),
						r % 2 == 0 ? innerCol : outerCol);
			}
		}
		// foam spiral arms running down into the bowl
		for (int arm = 0; arm < 5; arm++) {
			Vec3 prev = null;
			for (int i = 0; i <= 30; i++) {
				double s = i / 30.0;
				double rr = R * (1 - s * 0.92);
				double ang = arm * Math.PI * 2 / 5 + s * 4.2 + time * 0.08;
				// The arms wind 4.2 rad inward and sink with the bowl as it fades in.
				Vec3 q = c.add(Math.cos(ang) * rr, -R * 0.35 * s * s * on + 0.05, Math.sin(ang) * rr);
				if (prev != null) line(gl, prev, q, 0.35 * (1 - s * 0.6), argb(FOAM, 0.55f * on * (float) (1 - s * 0.5)), argb(FOAM, 0.45f * on));
				prev = q;
			}
		}
		// foam rim
		ring(gl, c, UP, R * 0.96, R * 1.08, argb(FOAM, 0.5f * on), argb(FOAM, 0), 48);
	}

	/**
	 * A curling water wall {@code size} wide, travelling {@code speed} blocks from {@code origin}
	 * along the horizontal part of {@code aim}, with a foam crest and a foam ring behind it.
	 */
	private static void tidalWall(Piece p, float age, float t) {
		// Only the horizontal part of aim is used; a vertical or zero aim moves along +z.
		Vec3 dir = new Vec3(p.aim.x, 0, p.aim.z);
		dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
		Vec3 perp = new Vec3(-dir.z, 0, dir.x);
		double W = p.size;
		double travel = p.speed * ease(t);
		// The height rises to 9.5 at t = 0.4 and is back to 0.5 from t = 0.8.
		double H = 9.0 * Math.sin(Math.PI * Math.min(1, t * 1.25)) + 0.5; // rises, then falls
		if (H <= 0.2) return;
		Vec3 c = p.origin.add(dir.scale(travel)); // wall center
		float fade = t > 0.75f ? 1f - (t - 0.75f) / 0.25f : 1f;
		var f = film();
		var gl = glow();
		// the wall: s across the span (−1..1), v up the face (0 = foot, 1 = crest)
		int nx = 16, ny = 8;
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				Vec3[] q = new Vec3[4];
				int[][] ij = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j + 1 } };
				for (int k = 0; k < 4; k++) {
					// s runs across the span from -1 to 1, and v runs up the face from 0 to 1.
					double s = (double) ij[k][0] / nx * 2 - 1;
					double v = (double) ij[k][1] / ny;
					// The ends are up to 35% lower and set back up to 0.7 blocks.
					double bend = 1 - s * s * 0.35; // lower and set back at the ends
					double hh = H * bend * (0.8 + 0.2 * Math.sin(s * 5 + age * 0.3));
					// The lean grows with v³, so only the upper part curls forward, reaching
					// 0.45·H at the crest.
					double curl = v * v * v * H * 0.45; // the crest leans forward
					q[k] = c.add(perp.scale(s * W * 0.5))
							.add(dir.scale(curl - (1 - bend) * 2))
							.add(0, v * hh - Math.max(0, v - 0.85) * hh * 0.8, 0);
				}
				float v0 = (float) j / ny;
				// Color and alpha brighten from the dark foot to the crest.
				int col = argb(lerpRgb(SEA_DEEP, SEA_HI, v0), (0.72f + 0.25f * v0) * fade); // dark foot → bright crest
				quad(f, q[0], q[1], q[2], q[3], col);
			}
		}
		// foam along the crest
		Vec3 prev = null;
		for (int i = 0; i <= nx; i++) {
			double s = (double) i / nx * 2 - 1;
			double bend = 1 - s * s * 0.35;
			double hh = H * bend * (0.8 + 0.2 * Math.sin(s * 5 + age * 0.3));
			// The foam follows the crest's forward lean at 85% of the local height.
			Vec3 q = c.add(perp.scale(s * W * 0.5)).add(dir.scale(H * 0.45 - (1 - bend) * 2))
					.add(0, hh * 0.85, 0);
			if (prev != null) {
				line(gl, prev, q, 1.1, argb(FOAM, 0.85f * fade), argb(FOAM, 0.85f * fade));
				// A wider, softer film stroke sits 0.6 above the glow line.
				line(f, prev.add(0, 0.6, 0), q.add(0, 0.6, 0), 1.6, argb(FOAM, 0.5f * fade), argb(FOAM, 0.5f * fade));
			}
			prev = q;
		}
		// foam ring at the distance travelled
		ring(gl, p.origin.add(0, 0.1, 0), UP, travel * 0.9, travel + 0.5, argb(FOAM, 0), argb(FOAM, 0.35f * fade), 48);
	}

	/** A rotating water column of radius {@code size} rising to {@code speed} blocks above {@code origin}. */
	private static void waterSpout(Piece p, float age, float t) {
		// The column is drawn around origin without any ground lookup.
		double R = p.size;
		// The column reaches speed blocks high at t = 0.4 and then holds.
		double H = p.speed * ease(Math.min(1f, t * 2.5f)); // rises to its height, then stands
		float fade = t > 0.7f ? 1f - (t - 0.7f) / 0.3f : 1f;
		Vec3 c = p.origin;
		var f = film(); var gl = glow();
		// the column: rotating rings of quads, tapering upward
		int rings = 12, seg = 20;
		for (int r = 0; r < rings; r++) {
			double y0 = H * r / rings, y1 = H * (r + 1) / rings;
			double rr0 = R * (1 - 0.35 * r / rings), rr1 = R * (1 - 0.35 * (r + 1) / rings);
			for (int k = 0; k < seg; k++) {
				// Each ring is offset by 0.3 rad from the one below and all turn together, so the
				// seams twist up the column.
				double a0 = Math.PI * 2 * k / seg + time * 0.25 + r * 0.3, a1 = Math.PI * 2 * (k + 1) / seg + time * 0.25 + r * 0.3;
				int col = argb(k % 4 == 0 ? SEA_HI : SEA, 0.55f * fade);
				quad(f, c.add(Math.cos(a0) * rr0, y0, Math.sin(a0) * rr0), c.add(Math.cos(a1) * rr0, y0, Math.sin(a1) * rr0),
						c.add(Math.cos(a1) * rr1, y1, Math.sin(a1) * rr1), c.add(Math.cos(a0) * rr1, y1, Math.sin(a0) * rr1), col);
			}
		}
		// spiral foam bands winding up the column
		for (int s = 0; s < 6; s++) {
			Vec3 prev = null;
			for (int i = 0; i <= 12; i++) {
				double y = H * i / 12.0;
				// The foam bands wind against the column's turn and narrow with it toward the top.
				double ang = s * Math.PI / 3 + y * 0.5 - time * 0.3;
				double rr = R * (1.02 - 0.35 * i / 12.0);
				Vec3 q = c.add(Math.cos(ang) * rr, y, Math.sin(ang) * rr);
				if (prev != null) line(gl, prev, q, 0.15, argb(FOAM, 0.5f * fade), argb(FOAM, 0.5f * fade));
				prev = q;
			}
		}
		// spray ring at the foot, cap and glow at the top
		ring(gl, c.add(0, 0.1, 0), UP, R, R * 2.2, argb(FOAM, 0.6f * fade), argb(FOAM, 0), 32);
		// The cap has 65% of the column's radius, and a foam glow sits at the top.
		double top = R * 0.65;
		ring(f, c.add(0, H, 0), UP, 0, top, argb(SEA_HI, 0.6f * fade), argb(SEA, 0.55f * fade), seg);
		disc(gl, c.add(0, H, 0), R * 1.4, argb(FOAM, 0.5f * fade), argb(SEA_HI, 0), 16);
	}

	/** A jagged bolt from {@code origin} to {@code aim} with random forks, re-rolled every two ticks. */
	private static void volt(Piece p, float age, float t) {
		// speed sets the jag amount for both the main bolt and its forks.
		var mc = Minecraft.getInstance();
		// first person: skip bolts that run right past the camera
		boolean fp = mc.options.getCameraType().isFirstPerson()
				&& mc.getCameraEntity() == mc.player;
		// In first person, a bolt whose two ends are both close to the camera draws nothing.
		if (fp && p.origin.distanceToSqr(cam) < 2.6 * 2.6 && p.aim.distanceToSqr(cam) < 3.2 * 3.2) return;
		// The seed changes every two ticks, re-rolling the bolt's shape.
		long seed = p.seed + (long) (age / 2f) * 31;       // re-roll every other tick
		// After 30% of the life, about one re-roll in five dims the bolt to 35%.
		float flick = hash(seed, 7) < 0.2 && t > 0.3f ? 0.35f : 1f; // occasional flicker dip
		float a = (1f - t * t) * flick;
		double w = p.size * (t < 0.15f ? 1.4 : 1.0);       // thicker at the start
		// Depth 5 gives the main bolt 33 points in the default style.
		List<Vec3> main = jagged(p.origin, p.aim, p.speed, seed, 5);
		boltPath(main, w, p.primaryColor, p.secondaryColor, a);
		// forks branching off the main bolt
		int forks = 2 + (int) (hash(seed, 3) * 3);
		for (int k = 0; k < forks; k++) {
			// Forks branch from inner points. Example: with 33 points the index falls in 2..30,
			// and indexes outside the inner range skip the fork.
			int at = 2 + (int) (hash(seed, 11 + k) * (main.size() - 4));
			if (at <= 0 || at >= main.size() - 1) continue;
			Vec3 o = main.get(at);
			Vec3 dir = p.aim.subtract(p.origin).normalize()
				.add(new Vec3(hash(seed, 20 + k) - 0.5, hash(seed, 30 + k) - 0.5,
							  hash(seed, 40 + k) - 0.5).scale(1.6));
			// Forks are 15% to 35% of the main bolt's length.
			double len = p.origin.distanceTo(p.aim) * (0.15 + 0.2 * hash(seed, 50 + k));
			boltPath(jagged(o, o.add(dir.normalize().scale(len)), p.speed, seed + k * 13, 3),
					w * 0.45, p.primaryColor, p.secondaryColor, a * 0.8f);
		}
		// Both ends flash for the first 3 ticks.
		if (age < 3f) { // flashes at both ends
			disc(glow(), p.aim, w * 3f, argb(0xFFFFFF, 0.7f), argb(p.primaryColor, 0), 16);
			disc(glow(), p.origin, w * 2f, argb(0xFFFFFF, 0.5f), argb(p.primaryColor, 0), 12);
		}
	}

	/** Recent positions per owner id: {x, y, z, time}. */
	private static final Map<Integer, ArrayDeque<double[]>> TRAIL_PATHS = new HashMap<>();

	/** An ink trail behind entity {@code id}; samples are kept for {@code speed} ticks (at least 20). */
	private static void shikiTrail(Minecraft mc, Piece p, float age, float pt) {
		// The sample history belongs to the owner id, so it outlives a single piece for the same
		// owner.
		var path = TRAIL_PATHS.computeIfAbsent(p.id, k -> new ArrayDeque<>());
		Entity e = mc.level.getEntity(p.id);
		if (e != null && e.isAlive()) {
			Vec3 q = e.getPosition(pt).add(0, 0.2, 0);
			double[] last = path.peekLast();
			// A new sample is added only after 0.3 blocks of movement, so standing still adds no
			// points.
			if (last == null || q.distanceToSqr(last[0], last[1], last[2]) > 0.3 * 0.3)
				path.add(new double[]{q.x, q.y, q.z, time});
			// At most 400 samples are kept; the oldest is dropped first.
			if (path.size() > 400) path.pollFirst();
		}
		// drop samples older than the trail life
		double life = Math.max(20, p.speed);
		while (!path.isEmpty() && time - path.peekFirst()[3] > life) path.pollFirst();
		// A history that has emptied out is removed only once its owner is gone or dead.
		if (path.isEmpty()) {
			if (e == null || !e.isAlive()) TRAIL_PATHS.remove(p.id);
			return;
		}
		double[] prev = null;
		for (double[] q : path) {
			if (prev != null) {
				// Segments fade over the last 20 ticks of the trail life, using the age of their
				// newer sample.
				float age0 = (float) Mth.clamp((life - (time - q[3])) / 20.0, 0.0, 1.0);
				Vec3 a0 = new Vec3(prev[0], prev[1], prev[2]);
				Vec3 a1 = new Vec3(q[0], q[1], q[2]);
				inkLine(a0, a1, p.size, 0.03, p.primaryColor, age0);
				line(glow(), a0, a1, p.size * 2.2, argb(p.primaryColor, 0.25f * age0), argb(p.primaryColor, 0.25f * age0));
			}
			prev = q;
		}
	}

	/** Viewfinder corners and a center cross in front of {@code origin}, facing {@code aim}. */
	private static void photoFrame(Piece p, float age, float t) {
		// The frame sits 0.6 blocks from origin toward aim.
		Vec3 c = p.origin;
		Vec3 view = p.aim.subtract(c).normalize();
		// frame plane: kept upright
		Vec3 up = UP.subtract(view.scale(view.y));
		// Looking straight up or down leaves no upright direction, so nothing is drawn.
		if (up.lengthSqr() < 1e-4) return; // looking straight up or down
		up = up.normalize();
		Vec3 sd = view.cross(up).normalize();
		// These are half-extents, with a width-to-height ratio of 0.78. Example: size 2 gives h =
		// 1.3 and w ≈ 1.01.
		double h = Math.max(0.8, p.size) * 0.65, w = h * 0.78; // half-extents
		// zooms in from larger over the first ticks
		double k = 1 + 0.6 * (1 - ease(Math.min(1, age / 3)));
		// The frame starts 1.6 times larger and settles to size over 3 ticks.
		h *= k; w *= k;
		float a = t > 0.7f ? 1 - (t - 0.7f) / 0.3f : 1;
		// Each corner arm is 35% of the smaller half-extent.
		double arm = Math.min(w, h) * 0.35, th = 0.05;
		Vec3 front = c.add(view.scale(0.6));
		// four L-shaped corners
		for (int sx = -1; sx <= 1; sx += 2)
			for (int sy = -1; sy <= 1; sy += 2) {
				// Both arms of each corner point back toward the frame's middle.
				Vec3 corner = front.add(sd.scale(sx * w)).add(up.scale(sy * h));
				inkLine(corner, corner.subtract(sd.scale(sx * arm)), th, 0.025, p.primaryColor, a);
				inkLine(corner, corner.subtract(up.scale(sy * arm)), th, 0.025, p.primaryColor, a);
			}
		// center cross
		inkLine(front.subtract(sd.scale(0.12)), front.add(sd.scale(0.12)), 0.03, 0.02, p.primaryColor, a * 0.8f);
		inkLine(front.subtract(up.scale(0.12)), front.add(up.scale(0.12)), 0.03, 0.02, p.primaryColor, a * 0.8f);
		// shutter flash
		if (age < 3)
			disc(glow(), front, h * 1.4, argb(0xFFFFFF, 0.8f * (1 - age / 3)), argb(0xFFFFFF, 0), 20);
	}

	/**
	 * Two elastic bands from posts beside {@code origin} to the hands of entity {@code id};
	 * {@code speed} >= 1 means released: the bands snap forward and fade.
	 */
	private static void slingshot(Minecraft mc, Piece p, float age, float t, float pt) {
		// Only a living owner gets the bands.
		Entity e = mc.level.getEntity(p.id);
		if (!(e instanceof LivingEntity le)) return;
		Vec3 posts = p.origin;
		Vec3 anchor = p.aim;
		// fwd runs from a point one block above anchor to the posts and also sets the post axis.
		Vec3 fwd = posts.subtract(anchor.add(0, 1, 0));
		if (fwd.lengthSqr() < 1e-4) return;
		// The posts stand 1.3 blocks to either side of origin.
		Vec3 sd = side(fwd.normalize()).scale(1.3); // half the distance between the posts
		boolean snapped = p.speed >= 1.0f;
		float a = snapped ? 1f - t : 1f;
		// This offset moves the hand positions from the entity's current position to its
		// interpolated one.
		Vec3 off = le.getPosition(pt).subtract(le.position());
		for (int s = -1; s <= 1; s += 2) {
			Vec3 post = posts.add(sd.scale(s));
			Vec3 hand = Aim.hand(le, s > 0).add(off);
			// Once snapped, both hands slide to 1.5 blocks past their post over the first half of
			// the life, while the bands fade.
			if (snapped)
				hand = hand.lerp(post.add(fwd.normalize().scale(1.5)), ease(t * 2f));
			double stretch = hand.distanceTo(post);
			// Bands thin as they stretch, between 0.06 and 0.30, then scale by 0.6 + size.
			// Example: a stretch of 5 gives 0.32/3 ≈ 0.107.
			double w = Mth.clamp(0.32 / Math.max(1.0, stretch * 0.6), 0.06, 0.30) * (0.6 + p.size);
			// The slack sag is 0.08 for short bands and shrinks as 1/stretch beyond one block.
			Vec3 mid = post.lerp(hand, 0.5).add(0, -0.08 / Math.max(1.0, stretch), 0); // slack sag
			inkLine(post, mid, w, 0.04, p.primaryColor, a);
			inkLine(mid, hand, w, 0.04, p.primaryColor, a);
			// post tips: ink disc with a colored top
			disc(pen(), post, 0.16, argb(INK, a), argb(INK, a), 10);
			disc(pen(), post, 0.12, argb(p.secondaryColor, a), argb(p.primaryColor, a), 10);
		}
	}

	/**
	 * Blocks instantiation, since everything here is static.
	 */
	private SetPieceFx() {}
}
