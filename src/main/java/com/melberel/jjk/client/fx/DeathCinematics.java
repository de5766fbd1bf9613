/*
 * Plays three client-side death animations, keyed by entity id in a shared map: a waist split
 * (type 1), a crumble into smoke and ash (type 2) and a chest hole (type 3). The listeners
 * registered in init must be in place, because the per-tick particle script, the GeckoLib split
 * layer and logout cleanup all hang off them. start records a Cine and fires the opening
 * particles, and tick then drives particles by age and drops finished entries. Each frame, tag
 * must run before submit: tag copies the Cine into the render state and, for the split, builds the
 * legs-only twin. submit then poses the model by the same age curves that tick uses, and GeoSplit
 * hides GeckoLib bones by the half flag.
 */
package com.melberel.jjk.client.fx;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.BaseRenderState;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side death animations: a split at the waist (type 1), crumbling to smoke and ash
 * (type 2), and a hole through the chest (type 3).
 *
 * <p>The split renders the same entity twice per frame with complementary part visibility:
 * the top half goes through the normal {@code submit}, the bottom half is a second render
 * state drawn in its own transform. GeckoLib models are split by bone in {@link GeoSplit}.</p>
 */
public final class DeathCinematics {

	/**
	 * Snapshot of one death: type picks the script, (dx, dz) is a unit horizontal direction, start
	 * is the game time, kind comes from Blood.kind, and h and w are the bounding box at the moment
	 * of death.
	 */
	record Cine(int type, float dx, float dz, long start, int kind, float h, float w) {
	}

	/**
	 * Filled by start and emptied by tick or on logout; an entity has at most one cinematic, and a
	 * new start replaces it.
	 */
	static final Map<Integer, Cine> ACTIVE = new HashMap<>();
	/**
	 * KEY carries the Cine into a render state, TWIN holds the legs-only second state for the
	 * split, and HALF marks which half a state draws and is read by GeoSplit.
	 */
	static final ContextKey<Cine> KEY = new ContextKey<>(JJK.id("death_cine"));
	static final ContextKey<EntityRenderState> TWIN = new ContextKey<>(JJK.id("death_twin"));
	static final ContextKey<Boolean> HALF = new ContextKey<>(JJK.id("death_half"));
	private static final Identifier HOLE_TEX = JJK.id("textures/entity/death_hole.png");
	/**
	 * Part names shown only by the legs half; a part named in neither set keeps its default
	 * visibility in both halves.
	 */
	private static final Set<String> LOWER = Set.of("right_leg", "left_leg", "right_hind_leg",
			"left_hind_leg", "right_front_leg", "left_front_leg", "right_middle_hind_leg",
			"left_middle_hind_leg", "right_middle_front_leg", "left_middle_front_leg");
	private static final Set<String> UPPER = Set.of("head", "hat", "body", "right_arm", "left_arm",
			"neck", "tail", "jacket", "cloak", "right_wing", "left_wing", "arms", "nose", "mane",
			"upper_body", "torso");
	/**
	 * Set while tag builds the twin, so that a nested tag call for the same entity does not build
	 * a twin of its own.
	 */
	private static boolean nesting;
	public static int started, splitDraws, lastType;
	public static float lastAge;

	/**
	 * GeoSplit is added to each GeckoLib renderer as its layers compile, and the tick runs inside
	 * Guard under the given label.
	 */
	static void init(IEventBus modBus) {
		NeoForge.EVENT_BUS.addListener((final CompileEntityRenderLayersEvent e) ->
				e.addLayer(new GeoSplit(e.getRenderer())));
		NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post e) ->
				Guard.accept("DeathCinematics.tick", e, ev -> tick()));
		NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut e) -> ACTIVE.clear());
	}

	/**
	 * Ignores the vertical part of dir. A near-vertical or zero direction, for example (0, 1, 0),
	 * flattens to length 0 and falls back to +Z. Type 1 emits nothing here; its spray starts in
	 * tick.
	 */
	static void start(LivingEntity le, int type, Vec3 dir) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// A squared length below 1e-4 means a flat length under 0.01.
		flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
		Cine c = new Cine(type, (float) flat.x, (float) flat.z, level.getGameTime(),
				Blood.kind(le), le.getBbHeight(), le.getBbWidth());
		ACTIVE.put(le.getId(), c);
		started++;
		lastType = type;
		if (type == 3) {
			// 0.62 of the height is the chest, the same height hole() draws at; the spray starts
			// 0.4 widths forward along the hit.
			Vec3 at = le.position().add(0, c.h() * 0.62, 0);
			spray(level, c, at.add(flat.scale(c.w() * 0.4)), flat, 26, 0.35f);
			for (int i = 0; i < 6; i++)
				level.addParticle(ParticleTypes.POOF, at.x, at.y, at.z,
						flat.x * 0.2 + Emit.R.nextGaussian() * 0.03, Emit.R.nextGaussian() * 0.03,
						flat.z * 0.2 + Emit.R.nextGaussian() * 0.03);
		} else if (type == 2) {
			for (int i = 0; i < 14; i++)
				level.addParticle(ParticleTypes.FLAME,
						le.getX() + Emit.R.nextGaussian() * c.w() * 0.3,
						le.getY() + Emit.R.nextFloat() * c.h(),
						le.getZ() + Emit.R.nextGaussian() * c.w() * 0.3,
						0, 0.02 + Emit.R.nextFloat() * 0.04, 0);
		}
	}

	/**
	 * Whole game ticks since start plus the partial tick. With no level it returns 999, past the
	 * end of every curve, so each one reads as finished.
	 */
	static float age(Cine c, float pt) {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? 999 : (level.getGameTime() - c.start()) + pt;
	}

	/**
	 * Blood needs the effect on, gore above LOW and a nonzero kind.
	 */
	private static boolean bleeds(Cine c) {
		return BloodFx.on() && BloodFx.gore() != ClientConfig.Gore.LOW && c.kind() != 0;
	}

	/**
	 * Particle count scales with BloodFx.amount and is capped at 80, and FxBudget can end the loop
	 * early. Size scales by the square root of height relative to 1.8, clamped. For example h =
	 * 0.9 gives s = 0.6 and sizes times about 0.77.
	 */
	private static void spray(ClientLevel level, Cine c, Vec3 at, Vec3 dir, int n, float speed) {
		if (!bleeds(c)) return;
		var beadS = BloodFx.sprite("blood_drop_0");
		var fleckS = BloodFx.sprite("blood_drop_1");
		var back = BloodFx.sprite("blood_streak");
		// Only the bead and fleck sprites are required; the streak sprite is attached even if it
		// is null.
		if (beadS == null || fleckS == null) return;
		int count = Math.min(80, Emit.n(n * BloodFx.amount()));
		float s = net.minecraft.util.Mth.clamp(c.h() / 1.8f, 0.6f, 3f);
		for (int i = 0; i < count && FxBudget.allow(); i++) {
			Vec3 v = dir.scale(Emit.rf(0.4f, 1.0f) * speed)
					.add(Emit.randomDir().scale(Emit.rf(0.02f, 0.1f))).add(0, Emit.rf(0.03f, 0.15f), 0);
			boolean big = Emit.R.nextFloat() < 0.35f;
			var p = new BloodParticle(level, at.add(Emit.R.nextGaussian() * 0.05,
					Emit.R.nextGaussian() * 0.05, Emit.R.nextGaussian() * 0.05), v, BloodFx.color(c.kind()),
					(big ? Emit.rf(0.06f, 0.09f) : Emit.rf(0.035f, 0.055f))
							* net.minecraft.util.Mth.sqrt(s), big ? beadS : fleckS);
			p.streak = back;
			Minecraft.getInstance().particleEngine.add(p);
		}
	}

	/**
	 * Runs once per client tick with age at a partial tick of 0. One-shot events test t == 3, 18
	 * or 20 and fire on the tick whose age equals that value.
	 */
	private static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) {
			ACTIVE.clear();
			return;
		}
		// A paused game skips the whole pass, removals included.
		if (mc.isPaused()) return;
		Iterator<Map.Entry<Integer, Cine>> it = ACTIVE.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			Cine c = en.getValue();
			float t = age(c, 0);
			Entity e = level.getEntity(en.getKey());
			// An entry ends when the entity is gone, after 1200 ticks, or when the entity is still
			// alive after 10 ticks.
			if (e == null || t > 1200 || (t > 10 && e.isAlive())) {
				it.remove();
				continue;
			}
			Vec3 d = new Vec3(c.dx(), 0, c.dz());
			Vec3 base = e.position();
			switch (c.type()) {
				case 1 -> {
					// Cut height is 42% of the height, matching submit.
					float cut = c.h() * 0.42f;
					if (t == 3) // a ring of spray around the cut
						for (int i = 0; i < 8; i++) {
							double a = i / 8.0 * Math.PI * 2;
							spray(level, c, base.add(Math.cos(a) * c.w() * 0.35, cut, Math.sin(a) * c.w() * 0.35),
									new Vec3(Math.cos(a), 0.2, Math.sin(a)), 3, 0.18f);
						}
					// On even ticks from 3 to 18, blood comes from two points. The stump point is
					// the cut rotated by bottomAngle and the top point follows slide. At t = 10,
					// slide gives 0.405 and the stump angle is 7.65 degrees.
					if (t >= 3 && t <= 18 && t % 2 == 0) {
						float sTop = slide(t);
						float aBot = bottomAngle(t) * net.minecraft.util.Mth.DEG_TO_RAD;
						Vec3 stump = base.add(d.scale(-Math.sin(aBot) * cut)).add(0, Math.cos(aBot) * cut, 0);
						spray(level, c, stump, new Vec3(-d.x * Math.sin(aBot), 1, -d.z * Math.sin(aBot)).normalize(), 4, 0.22f);
						Vec3 top = base.add(d.scale(0.35 * sTop)).add(0, cut * (1 - 0.9 * sTop), 0);
						spray(level, c, top, d.add(0, -0.3, 0).normalize(), 3, 0.12f);
					}
					if (t == 18 && bleeds(c) && BloodFx.gore() == ClientConfig.Gore.HIGH) pool(level, c, base.add(d.scale(0.3)));
				}
				case 2 -> { // crumbling to smoke and ash
					// break leaves the switch, so no ash is made after tick 22.
					if (t > 22) break;
					float k = crumble(t);
					double topY = base.y + c.h() * (1 - 0.95 * k);
					// Two particles per tick for the first five ticks, then Emit.n of 4 + 6·h·w. A
					// 1.8 by 0.6 mob gives 10.48.
					int n = t < 5 ? 2 : Emit.n(4 + c.h() * c.w() * 6);
					for (int i = 0; i < n; i++) {
						double x = base.x + Emit.R.nextGaussian() * c.w() * 0.3;
						double z = base.z + Emit.R.nextGaussian() * c.w() * 0.3;
						// Emitters are spread from the feet up to the sinking top, plus 0.1.
						double y = base.y + Emit.R.nextFloat() * (topY - base.y + 0.1);
						// Cycles smoke, ash and white ash by index; smoke drifts up while ash
						// falls.
						level.addParticle(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : (i % 3 == 1 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH),
								x, y, z, Emit.R.nextGaussian() * 0.02, i % 3 == 0 ? 0.03 : -0.02, Emit.R.nextGaussian() * 0.02);
						if (t > 5 && Emit.R.nextInt(3) == 0) {
							var fleckS = BloodFx.sprite("blood_drop_1");
							if (fleckS != null && FxBudget.allow())
								Minecraft.getInstance().particleEngine.add(new BloodParticle(level, new Vec3(x, y, z),
										new Vec3(Emit.R.nextGaussian() * 0.03, Emit.rf(0.02f, 0.06f), Emit.R.nextGaussian() * 0.03),
										Emit.R.nextBoolean() ? 0x2A2522 : 0x4A4440, Emit.rf(0.03f, 0.05f), fleckS));
						}
					}
					// A dark ash patch is left on the ground at tick 20, while the body is almost
					// gone.
					if (t == 20) BloodParticle.ground(level, base.add(0, 0.015, 0), 0x2A2624,
							net.minecraft.util.Mth.clamp(c.w() * 0.9f, 0.25f, 1.2f), (int) (900 * BloodFx.duration()));
				}
				case 3 -> { // chest hole: bleeding from the wound, then a pool
					// Even ticks up to 10, from the chest wound on the hit side.
					if (t <= 10 && t % 2 == 0)
						spray(level, c, base.add(0, c.h() * 0.6, 0).add(d.scale(c.w() * 0.35)),
								d.add(0, -0.25, 0).normalize(), 4, 0.15f);
					// The pool lies half the height along the hit, where the tipped body ends up.
					if (t == 18 && bleeds(c) && BloodFx.gore() == ClientConfig.Gore.HIGH) pool(level, c, base.add(d.scale(c.h() * 0.5)));
				}
			}
		}
	}

	private static void pool(ClientLevel level, Cine c, Vec3 at) {
		// Kind 2 gets a purple pool; every other kind gets red.
		int col = c.kind() == 2 ? 0x5A1E78 : 0x7A0A10;
		BloodParticle.ground(level, at.add(0, 0.013, 0), col, net.minecraft.util.Mth.clamp(c.w() * 0.9f, 0.3f, 1.4f),
				(int) (900 * BloodFx.duration()));
	}

	// --- the scripts, as curves of age; render reads the same curves --------------
	private static float slide(float t) { // the top half slides off, easing in from t=3 to t=14
		// Quadratic ease from 0 at t = 3 to 1 at t = 14; t = 8.5 gives 0.25.
		float u = net.minecraft.util.Mth.clamp((t - 3f) / 11f, 0f, 1f);
		return u * u;
	}

	private static float bottomAngle(float t) { // it keeps standing for a beat, then folds
		float u = net.minecraft.util.Mth.clamp((t - 7f) / 10f, 0f, 1f);
		// Zero until t = 7, then a quadratic rise to 85 degrees at t = 17.
		return 85f * u * u;
	}

	private static float holeAngle(float t) { // tips 4 degrees at once, then on to 90 between t=8 and t=17
		float u = net.minecraft.util.Mth.clamp((t - 8f) / 9f, 0f, 1f);
		// At t = 2 the angle is 4 degrees, at t = 12.5 it is 4 + 86·0.25 = 25.5, and from t = 17
		// on it is 90.
		return 4f * net.minecraft.util.Mth.clamp(t / 2f, 0f, 1f) + 86f * u * u;
	}

	private static float crumble(float t) {
		float u = net.minecraft.util.Mth.clamp((t - 5f) / 14f, 0f, 1f);
		// Ease-out from t = 5 to 19; at t = 12, u = 0.5 gives 0.75.
		return u * (2f - u);
	}

	// --- render hooks -----------------------------------------------------------------
	public static void tag(EntityRenderer renderer, Entity e, EntityRenderState state, float pt) {
		if (ACTIVE.isEmpty()) return;
		Cine c = ACTIVE.get(e.getId());
		if (c == null || !(e instanceof LivingEntity)) return;
		state.setRenderData(KEY, c);
		if (state instanceof LivingEntityRenderState ls) {
			// Clears the vanilla death tilt and red flash so they don't stack on the cinematic
			// pose.
			ls.deathTime = 0;
			ls.hasRedOverlay = false;
		}
		// Fades from white to 0x22 gray over five ticks. At age 2.5, v = 144 and the tint is (144,
		// 129, 122).
		if (c.type() == 2 && state instanceof BalloonClient.Tinted bt) {
			float u = net.minecraft.util.Mth.clamp(age(c, pt) / 5f, 0, 1);
			int v = (int) net.minecraft.util.Mth.lerp(u, 255, 0x22);
			bt.jjk$setBalloonTint(net.minecraft.util.ARGB.color(255, v, (int) (v * 0.9f), (int) (v * 0.85f)));
		}
		// the gray body: multiply the existing GeckoLib tint (white = normal) toward dim gray
		if (c.type() == 2 && state instanceof GeoRenderState gs) {
			float u = net.minecraft.util.Mth.clamp(age(c, pt) / 5f, 0, 1);
			int v = (int) net.minecraft.util.Mth.lerp(u, 255, 0x22);
			int gray = net.minecraft.util.ARGB.color(255, v, (int) (v * 0.9f), (int) (v * 0.85f));
			// Multiplying keeps any tint already there; -1 is opaque white, which leaves it
			// unchanged.
			gs.addGeckolibData(DataTickets.RENDER_COLOR,
					net.minecraft.util.ARGB.multiply(gs.getOrDefaultGeckolibData(DataTickets.RENDER_COLOR, -1), gray));
		}
		// type 1: build a second render state, then split the two by part
		if (c.type() == 1 && !nesting) {
			nesting = true;
			EntityRenderState twin;
			try {
				twin = renderer.createRenderState(e, pt);
			} finally {
				nesting = false;
			}
			// The original state becomes the top half and the twin the legs; TWIN is stored on the
			// original because submit reads it from there.
			half(renderer, state, false);
			half(renderer, twin, true);
			state.setRenderData(TWIN, twin);
		}
	}

	/** {@code legs = true} draws the hips-down half. */
	private static void half(EntityRenderer renderer, EntityRenderState st, boolean legs) {
		// HALF goes on every state, but vanilla part overrides apply only to a
		// LivingEntityRenderer, and only to parts found by hasChild on the model root.
		st.setRenderData(HALF, legs);
		if (renderer instanceof LivingEntityRenderer<?, ?, ?> lr) {
			ModelPart root = lr.getModel().root();
			for (String n : LOWER) if (root.hasChild(n)) st.overrideModelPartVisibility(n, legs);
			for (String n : UPPER) if (root.hasChild(n)) st.overrideModelPartVisibility(n, !legs);
		}
		// The name tag and held items stay only on the top half, so they are drawn once; the
		// shadow stays only on the legs half.
		if (legs) {
			st.nameTag = null;
			if (st instanceof net.minecraft.client.renderer.entity.state.ArmedEntityRenderState a) {
				a.rightHandItemState.clear();
				a.leftHandItemState.clear();
			}
		} else st.shadowPieces.clear();
	}

	// --- the render pass -------------------------------------------------------------
	public static boolean submit(EntityRenderer renderer, EntityRenderState st, PoseStack ps,
			SubmitNodeCollector collector, CameraRenderState cam) {
		// Returns false when the state has no cinematic or the split twin is missing, and true
		// once it has drawn, or for a finished crumble, drawn nothing.
		Cine c = st.getRenderData(KEY);
		if (c == null) return false;
		float t = age(c, st.partialTick);
		lastAge = t;
		switch (c.type()) {
			case 1 -> {
				EntityRenderState twin = st.getRenderData(TWIN);
				if (twin == null) return false;
				float cut = c.h() * 0.42f;
				float s = slide(t);
				// A 0.03 nudge along the hit between t = 1 and 3, before slide starts.
				float slip = net.minecraft.util.Mth.clamp((t - 1f) / 2f, 0f, 1f) * 0.03f;
				ps.pushPose(); // top (upper half drawn by the HALF contract)
				// The top moves 0.35·s along the hit and drops 0.9·cut·s. The three calls that
				// follow tip it up to 80 degrees about a horizontal axis at cut height, across the
				// hit direction.
				ps.translate(c.dx() * (slip + 0.35f * s), -cut * 0.9f * s, c.dz() * (slip + 0.35f * s));
				ps.translate(0, cut, 0);
				ps.rotate(com.mojang.math.Axis.of(new org.joml.Vector3f(c.dz(), 0, -c.dx())).rotationDegrees(80f * s));
				ps.translate(0, -cut, 0);
				renderer.submit(st, ps, collector, cam);
				ps.popPose();
				ps.pushPose(); // the folded standing stump
				// The stump turns about the feet, the other way from the top.
				ps.rotate(com.mojang.math.Axis.of(new org.joml.Vector3f(c.dz(), 0, -c.dx())).rotationDegrees(-bottomAngle(t)));
				renderer.submit(twin, ps, collector, cam);
				ps.popPose();
				splitDraws++;
				return true;
			}
			case 2 -> {
				float k = crumble(t);
				// Fully crumbled: it draws nothing and still returns true.
				if (k >= 0.999f) return true; // belongs to the particles now
				ps.pushPose();
				// At k = 1 the model would be 5% tall and 125% wide.
				ps.scale(1 + 0.25f * k, 1 - 0.95f * k, 1 + 0.25f * k);
				renderer.submit(st, ps, collector, cam);
				ps.popPose();
				return true;
			}
			case 3 -> {
				ps.pushPose();
				ps.rotate(com.mojang.math.Axis.of(new org.joml.Vector3f(c.dz(), 0, -c.dx())).rotationDegrees(holeAngle(t)));
				renderer.submit(st, ps, collector, cam);
				// Drawn inside the same pose, so the hole tips with the body.
				hole(st, c, ps, collector); // attached to the chest, riding the bow
				ps.popPose();
				return true;
			}
		}
		return false;
	}

	private static void hole(EntityRenderState st, Cine c, PoseStack ps, SubmitNodeCollector collector) {
		// bodyRot 0 faces +Z; the death direction is in world space
		float yaw = st instanceof LivingEntityRenderState ls ? ls.bodyRot * net.minecraft.util.Mth.DEG_TO_RAD : 0f;
		// depth along the hit: shallower when hit front-on than from the flank
		float facing = Math.abs(-net.minecraft.util.Mth.sin(yaw) * c.dx() + net.minecraft.util.Mth.cos(yaw) * c.dz());
		float depth = c.w() * (0.45f - 0.21f * facing);
		// A width of 0.6 gives a radius of 0.216.
		float r = Mth.clamp(c.w() * 0.36f, 0.11f, 0.7f);
		float y = c.h() * 0.62f; // chest height
		float ux = c.dz(), uz = -c.dx(); // horizontal axis across the hit direction
		int light = st.lightCoords;
		collector.submitCustomGeometry(ps, RenderTypes.entityTranslucent(HOLE_TEX), (pose, buf) -> {
			// one quad on the entry side, one on the exit side
			for (int side = -1; side <= 1; side += 2) {
				// Side −1 and +1 put the two quads at ±depth along the hit.
				float cx = c.dx() * depth * side, cz = c.dz() * depth * side;
				float[][] q = {
						{cx + ux * r, y - r, cz + uz * r, 1, 1},
						{cx + ux * r, y + r, cz + uz * r, 1, 0},
						{cx - ux * r, y + r, cz - uz * r, 0, 0},
						{cx - ux * r, y - r, cz - uz * r, 0, 1}};
				// The second pass reverses the vertex order and flips the normal, so each face
				// shows from both directions.
				for (int w = 0; w < 2; w++) // both windings, visible from either side
					for (int k = 0; k < 4; k++) {
						float[] v = q[w == 0 ? k : 3 - k];
						float sign = (w == 0 ? 1 : -1) * side;
						buf.addVertex(pose, v[0], v[1], v[2]).setColor(-1).setUv(v[3], v[4])
								.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
								.setNormal(pose, c.dx() * sign, 0, c.dz() * sign);
					}
			}
		});
	}

	// --- the geo pass: filter GeckoLib bones instead of model parts -------------------
	static final class GeoSplit extends GeoRenderLayer {
		GeoSplit(GeoRenderer renderer) {
			super(renderer);
		}

		@Override
		@SuppressWarnings({"rawtypes", "unchecked"})
		public void preRender(RenderPassInfo info, SubmitNodeCollector collector) {
			if (!(info.renderState() instanceof BaseRenderState st)) return;
			Boolean legs = st.getRenderData(HALF);
			if (legs == null) return;
			// The cut is 60% of the highest pivot among all bones; a top pivot of 24 gives a cut
			// at 14.4.
			info.addBoneUpdater((inf, snaps) -> {
				float max = 0;
				for (GeoBone b : inf.model().topLevelBones()) max = Math.max(max, maxPivot(b));
				for (GeoBone b : inf.model().topLevelBones())
					hide(b, false, max * 0.6f, legs, snaps);
			});
		}

		private static float maxPivot(GeoBone b) {
			float m = b.pivotY();
			for (GeoBone c : b.children()) m = Math.max(m, maxPivot(c));
			return m;
		}

		private static void hide(GeoBone b, boolean parentUpper, float cut, boolean legs, BoneSnapshots snaps) {
			// A bone counts as upper if its pivot is at or above the cut, or if its parent is
			// upper and its name lacks "leg". The half given by legs skips bones on the other
			// side.
			boolean upper = b.pivotY() >= cut || (parentUpper && !b.name().toLowerCase(java.util.Locale.ROOT).contains("leg"));
			if (upper == legs) snaps.get(b).skipRender(true);
			for (GeoBone c : b.children()) hide(c, upper, cut, legs, snaps);
		}
	}

	private DeathCinematics() {
	}
}
