package com.melberel.jjk.client.gear;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.PenStrokes;
import com.melberel.jjk.gear.Gear;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.NoDataSpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Renders a flail from a JSON rig. Each visible flail is simulated as a verlet rope in level space
 * (the anchor is pinned to the item pose, every segment is a mass with a length constraint, and
 * nodes are pushed out of block collision shapes); the rig's boxes are then drawn between the
 * solved joints in the item's local space. Whip swings and thrown-spear chains are drawn separately
 * in world space.
 */
public final class FlailRenderer implements NoDataSpecialModelRenderer {
	public static final MapCodec<FlailRenderer.Unbaked> CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(Codec.STRING.fieldOf("flail").forGetter(FlailRenderer.Unbaked::flail))
			.apply(i, FlailRenderer.Unbaked::new));

	/** One rig segment; fields a kind does not use stay 0. */
	record Seg(String kind, float len, float bigL, float bigW, float w, float r, float cap, float capr, float eye,
			int eyes, float mass) {
	}

	/** Chain wound on a reel: link count limits and the helix the wound links are drawn on. */
	record Reel(int min, int max, int wrap, Seg link, Vector3fc center, Vector3fc axis, float radius, float pitch,
		float top,
		int perLoop) {
	}

	/** A flail rig loaded from JSON. */
	record Spec(String name, Vector3fc anchor, Vector3fc axis, List<Seg> segs, Identifier texture, @Nullable Reel reel,
		float gravity, float drag) {
	}

	private static final float[] LACQUER = {0f, 0f, .25f, .25f};
	private static final float[] GOLD = {.25f, 0f, .5f, .25f};
	private static final float[] STEEL = {.5f, 0f, .75f, .25f};
	private static final float[] CLIP = {.75f, 0f, 1f, .25f};
	private static final float[] ROPE = {0f, .25f, .25f, .5f};
	private static final float[] FRAY = {.25f, .25f, .5f, .5f};
	private static final float[] RIBBON = {.5f, .25f, .75f, .5f};

	private final Spec spec;

	FlailRenderer(Spec spec) {
		this.spec = spec;
	}

	public static void register(RegisterSpecialModelRendererEvent event) {
		event.register(JJK.id("flail"), CODEC);
		// Registration may run once per resource reload; the frame and submit listeners are added
		// once.
		if (!framesHooked) {
			framesHooked = true;
			NeoForge.EVENT_BUS.addListener(FlailRenderer::onFrame);
			NeoForge.EVENT_BUS.addListener(FlailRenderer::onSubmit);
		}
	}

	private static boolean framesHooked;

	/** Bumped once per rendered frame. */
	static long FRAME;

	public static void onFrame(RenderFrameEvent.Pre event) {
		FRAME++;
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foil,
					   int outline) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		// Custom geometry is submitted in camera space; the simulation runs in level space.
		Matrix4f m = new Matrix4f(poseStack.last().pose());
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		// Anchor and scale come from the same pose.
		Vector3f a = m.transformPosition(new Vector3f(spec.anchor()));
		Vec3 anchor = cam.add(a.x, a.y, a.z);
		float scale = m.transformDirection(new Vector3f(1, 0, 0)).length();
		// The negated comparisons also reject NaN scale; the finite test on x rejects poses that
		// failed to transform.
		if (!(scale > 1e-5f) || !Float.isFinite(a.x)) {
			return;
		}
		// Inverse pose maps simulated level positions back into the item's local space for
		// drawing.
		Matrix4f inv = new Matrix4f(m).invert();
		// paid-out fraction of the first reel link: 1 = fully out
		float frac = 1.0f;
		// Capture the resolved joints by value: the command runs after this returns.
		List<Seg> segs;
		Vector3f[] loc;
		Vector3f upL;
		// Anchors more than 48 units from the camera or scales above 4 skip the simulation, so
		// large or distant item displays do not create sims.
		if (!(a.length() > 48.0f) && !(scale > 4.0f)) {
			// Horizontal direction along which links are laid over blocks.
			Vector3f ax = m.transformDirection(new Vector3f(spec.axis()));
			Vec3 flat = new Vec3(ax.x, 0, ax.z);
			// A look straight up or down has no horizontal part; +X is used instead.
			flat = (flat.lengthSqr() < 1e-6) ? new Vec3(1, 0, 0) : flat.normalize();
			Sim sim = Sim.find(spec, anchor, scale, flat);
			// While this chain is mid-whip the world-space pass draws it; only the coil stays here.
			if (spec.name().equals(CHAIN) && whipFor(anchor, sim) != null) {
				if (spec.reel() != null) collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(spec.texture()),
						(pose, buf) -> coil(pose, buf, spec.reel(), sim.segs, 1f, light, overlay));
				return;
			}
			// Copied because the sim keeps changing its segment list after this returns.
			segs = List.copyOf(sim.segs);
			frac = (float) sim.frac;
			loc = new Vector3f[sim.x.size()];
			for (int i = 0; i < loc.length; i++) {
				Vec3 p = sim.x.get(i);
				loc[i] = inv.transformPosition(new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z
						- cam.z)));
			}
			// pin the first joint exactly to the anchor
			loc[0].set(spec.anchor());
			upL = inv.transformDirection(new Vector3f(0, 1, 0)).normalize();
		} else {
			// Too far away or too large to simulate: lay the rest pose in a straight line.
			segs = spec.segs();
			loc = new Vector3f[segs.size() + 1];
			// A reel's rest pose hangs straight down; other rigs lie along their axis.
			Vector3f dir = spec.reel() != null ? new Vector3f(0, -1, 0) : new Vector3f(spec.axis());
			loc[0] = new Vector3f(spec.anchor());
			for (int i = 1; i < loc.length; i++) {
				loc[i] = new Vector3f(dir).mul(segs.get(i - 1).len()).add(loc[i - 1]);
			}
			// Without a sim there is no world up; any side vector works for a straight line.
			upL = new Vector3f(1, 0, 0);
		}
		float out = frac;
		collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(spec.texture()), (pose, buf) -> {
			draw(pose, buf, segs, loc, upL, out, light, overlay);
			if (spec.reel() != null) {
				coil(pose, buf, spec.reel(), segs, out, light, overlay);
			}
		});
	}

	private void draw(PoseStack.Pose pose, VertexConsumer buf, List<Seg> segs, Vector3f[] loc, Vector3f upL,
					  float frac, int light, int ov) {
		Vector3f prevSide = null;
		for (int i = 0; i < segs.size() && i + 1 < loc.length; i++) {
			Seg s = segs.get(i);
			Vector3f A = loc[i], B = loc[i + 1];
			Vector3f d = new Vector3f(B).sub(A);
			float len = d.length();
			if (len < 1e-6f) {
				continue;
			}
			Vector3f dir = d.div(len);
			// carry the parallel-transported side so links meet their neighbours at the joints
			Vector3f u = (prevSide != null) ? new Vector3f(prevSide).sub(new Vector3f(dir).mul(dir.dot(prevSide))) :
					new Vector3f(dir).cross(
					upL);
			// The side is parallel to the direction; fall back to other axes so the cross product
			// is non-zero.
			if (u.lengthSquared() < 1e-6f) {
				u = new Vector3f(dir).cross(1, 0, 0);
			}
			if (u.lengthSquared() < 1e-6f) {
				u = new Vector3f(dir).cross(0, 0, 1);
			}
			u.normalize();
			Vector3f v = new Vector3f(dir).cross(u).normalize();
			prevSide = u;

			// A first reel link paid out under 35% is not drawn; the coil covers it.
			if (i == 0 && spec.reel() != null && frac < .35f) {
				continue;
			}
			switch (s.kind()) {
			// Alternating the side vector turns every other link 90 degrees, counted from the tip
			// so the tip's orientation stays fixed as links are added at the anchor.
			case "link" -> link(buf, pose, A, B, dir, ((segs.size() - 1 - i) % 2 == 0) ? u : v, s, light, ov);
			case "rod" -> rod(buf, pose, A, dir, u, len, s, light, ov);
			case "rope" -> ropeSeg(buf, pose, A, dir, u, v, len, s, segs.size() - i, light, ov);
			case "fray" -> fray(buf, pose, A, dir, u, v, len, s, light, ov);
			case "ribbon" -> ribbon(buf, pose, A, dir, u, v, len, s, light, ov);
			case "clip" -> clip(buf, pose, A, dir, u, len, s, light, ov);
			// Unknown kinds draw as a clip.
			default -> clip(buf, pose, A, dir, u, len, s, light, ov);
			}
		}
	}

	/** Draws the links still wound on the reel as a helix around its axis. */
	private static void coil(PoseStack.Pose pose, VertexConsumer buf, Reel reel, List<Seg> segs, float frac, int light,
							 int ov) {
		int free = 0;
		for (Seg s : segs) {
			if (s.kind().equals(reel.link().kind())) {
				free++;
			}
		}
		// Links paid out beyond the first, plus the paid-out part of the first. Example: max 20,
		// wrap 4, five free links and frac 0.5 give out 4.5 and round(19.5) = 20 wound links.
		float out = Math.max(0f, (free - 1) + frac);
		int wound = Math.max(0, Math.round(reel.max() + reel.wrap() - out));

		Vector3f ax = new Vector3f(reel.axis()).normalize();
		Vector3f e1 = new Vector3f(ax).cross(0, 0, 1);
		if (e1.lengthSquared() < 1e-6f) {
			e1 = new Vector3f(ax).cross(1, 0, 0);
		}
		e1.normalize();
		Vector3f e2 = new Vector3f(ax).cross(e1).normalize();
		Seg l = reel.link();
		boolean rope = "rope".equals(l.kind());
		float half = rope ? l.len() * .5f : l.bigL() * .42f;

		for (int j = 0; j < wound; j++) {
			int turn = j / reel.perLoop();
			// Each full loop is turned by a further 0.39 rad, so links of stacked loops do not
			// line up.
			double th = 2 * Math.PI * (j % reel.perLoop()) / reel.perLoop() + turn * 0.39;
			Vector3f radial = new Vector3f(e1).mul((float) Math.cos(th)).add(new Vector3f(e2).mul((float) Math.sin(
					th)));
			Vector3f tangent = new Vector3f(e1).mul((float) -Math.sin(th)).add(new Vector3f(e2).mul((float) Math.cos(
					th)));
			// Loops run down the axis from top, one pitch per turn.
			Vector3f c = new Vector3f(reel.center()).add(new Vector3f(ax).mul(reel.top() - turn * reel.pitch())).add(
					new Vector3f(radial).mul(reel.radius()));
			Vector3f A = add(c, tangent, -half), B = add(c, tangent, half);
			if (rope) {
				ropeSeg(buf, pose, A, tangent, radial, ax, half * 2, l, j, light, ov);
			} else {
				link(buf, pose, A, B, tangent, (j % 2 == 0) ? ax : radial, l, light, ov);
			}
		}
	}

	/** A chain link: two long side bars and two end bars around the midpoint of A and B. */
	private static void link(VertexConsumer buf, PoseStack.Pose pose, Vector3f A, Vector3f B, Vector3f dir,
							 Vector3f side, Seg s, int light, int ov) {
		Vector3f mid = new Vector3f(A).add(B).mul(.5f);
		float hl = s.bigL() / 2, hw = s.bigW() / 2, t = s.w() / 2;
		Vector3f nrm = new Vector3f(dir).cross(side).normalize();
		for (int k = -1; k <= 1; k += 2) {
			// Side bars are shortened by the full bar width so they meet the end bars without
			// overlapping.
			box(buf, pose, add(mid, side, k * (hw - t)), dir, side, nrm, hl - s.w(), t, t, STEEL, light, ov);
			box(buf, pose, add(mid, dir, k * (hl - t)), dir, side, nrm, t, hw, t, STEEL, light, ov);
		}
	}

	/** A lacquered rod with an eye at one or both ends, gold caps and two gold bands. */
	private static void rod(VertexConsumer buf, PoseStack.Pose pose, Vector3f A, Vector3f dir, Vector3f u, float len,
							Seg s, int light, int ov) {
		Vector3f v = new Vector3f(dir).cross(u).normalize();
		float eye = s.eye(), cap = s.cap();
		float t0 = eye;
		// With two eyes, the rod body stops one eye length before the end.
		float tEnd = s.eyes() >= 2 ? len - eye : len;
		box(buf, pose, add(A, dir, eye / 2), dir, u, v, eye / 2, s.r() * .3f, s.r() * .55f, STEEL, light, ov);
		if (s.eyes() >= 2) {
			box(buf, pose, add(A, dir, len - eye / 2), dir, u, v, eye / 2, s.r() * .3f, s.r() * .55f, STEEL,
					light, ov);
		}
		float c0 = t0 + cap / 2, c1 = tEnd - cap / 2;
		box(buf, pose, add(A, dir, c0), dir, u, v, cap / 2, s.capr(), s.capr() * .75f, GOLD, light, ov);
		box(buf, pose, add(A, dir, c0), dir, u, v, cap / 2, s.capr() * .75f, s.capr(), GOLD, light, ov);
		box(buf, pose, add(A, dir, c1), dir, u, v, cap / 2, s.capr(), s.capr() * .75f, GOLD, light, ov);
		box(buf, pose, add(A, dir, c1), dir, u, v, cap / 2, s.capr() * .75f, s.capr(), GOLD, light, ov);
		float r0 = t0 + cap, r1 = tEnd - cap;
		float rm = (r0 + r1) / 2;
		// A rod shorter than its eyes and caps gets a zero-length body instead of a negative one.
		float rh = Math.max(0f, (r1 - r0) / 2);
		box(buf, pose, add(A, dir, rm), dir, u, v, rh, s.r(), s.r() * .6f, LACQUER, light, ov);
		box(buf, pose, add(A, dir, rm), dir, u, v, rh, s.r() * .6f, s.r(), LACQUER, light, ov);
		// Bands sit at 12% and 88% of the body between the caps.
		for (float k : new float[]{.12f, .88f}) {
			box(buf, pose, add(A, dir, r0 + (r1 - r0) * k), dir, u, v, s.r() * .18f, s.r() * 1.05f, s.r() * 1.05f,
					GOLD, light, ov);
		}
	}

	/** Two twisted strands, alternating their side with the segment index. */
	private static void ropeSeg(VertexConsumer buf, PoseStack.Pose pose, Vector3f A, Vector3f dir, Vector3f u,
								Vector3f v, float len, Seg s, int idx, int light, int ov) {
		Vector3f mid = add(A, dir, len / 2);
		Vector3f side = (idx % 2 == 0) ? u : v;
		float r = s.r();
		for (int k = -1; k <= 1; k += 2) {
			box(buf, pose, add(mid, side, k * r * .35f), dir, u, v, len * .55f, r * .6f, r * .6f, ROPE, light, ov);
		}
	}

	/** A knot followed by three strands splaying out from the segment direction. */
	private static void fray(VertexConsumer buf, PoseStack.Pose pose, Vector3f A, Vector3f dir, Vector3f u, Vector3f v,
							 float len, Seg s, int light, int ov) {
		float w = s.w();
		box(buf, pose, add(A, dir, w), dir, u, v, w, w * 1.5f, w * 1.5f, ROPE, light, ov);
		float t = .21f;
		// Three strands splay at about 0.21 rad apart around the direction: one along u, two on
		// opposite sides of v.
		Vector3f[] ds = {new Vector3f(u).mul(t).add(dir).normalize(),
				new Vector3f(u).mul(-t * .5f).add(new Vector3f(v).mul(t)).add(dir).normalize(),
				new Vector3f(u).mul(-t * .5f).add(new Vector3f(v).mul(-t)).add(dir).normalize()};
		for (Vector3f d : ds) {
			// Side for each strand is u made perpendicular to that strand.
			Vector3f side = new Vector3f(u).sub(new Vector3f(d).mul(d.dot(u))).normalize();
			Vector3f nrm = new Vector3f(d).cross(side).normalize();
			box(buf, pose, add(A, d, len / 2), d, side, nrm, len / 2, w / 2, w / 2, FRAY, light, ov);
		}
	}

	private static void ribbon(VertexConsumer buf, PoseStack.Pose pose, Vector3f A, Vector3f dir, Vector3f u,
							   Vector3f v, float len, Seg s, int light, int ov) {
		box(buf, pose, add(A, dir, len / 2), dir, u, v, len * .55f, s.w() / 2, s.r() / 2, RIBBON, light, ov);
	}

	/** A clip: collar, cross bars and the side bars of its gate. */
	private static void clip(VertexConsumer buf, PoseStack.Pose pose, Vector3f A, Vector3f dir, Vector3f u, float len,
							 Seg s, int light, int ov) {
		Vector3f v = new Vector3f(dir).cross(u).normalize();
		float w = s.w();
		float t = w * .45f;
		box(buf, pose, add(A, dir, len * .08f), dir, u, v, len * .08f, w * .85f, w * .85f, CLIP, light, ov);
		Vector3f top = add(A, dir, len * .2f);
		box(buf, pose, top, dir, u, v, t, w * 1.3f, t, CLIP, light, ov);
		box(buf, pose, add(add(A, dir, len * .58f), u, -w * 1.15f), dir, u, v, len * .38f, t, t, CLIP, light, ov);
		box(buf, pose, add(A, dir, len * .96f), dir, u, v, t, w * 1.3f, t, CLIP, light, ov);
		box(buf, pose, add(add(A, dir, len * .8f), u, w * 1.15f), dir, u, v, len * .16f, t, t, CLIP, light, ov);
		box(buf, pose, add(add(A, dir, len * .42f), u, w * 1.05f), dir, u, v, len * .2f, t * .6f, t * .6f, CLIP,
				light, ov);
	}

	private static Vector3f add(Vector3f p, Vector3f d, float k) {
		return new Vector3f(d).mul(k).add(p);
	}

	/** An oriented box around c with half extents hx, hy, hz; the third axis is always rebuilt as ax × ay. */
	private static void box(VertexConsumer buf, PoseStack.Pose pose, Vector3f c, Vector3f ax, Vector3f ay,
							Vector3f azIn, float hx, float hy, float hz, float[] uv, int light, int ov) {
		// The third axis is always rebuilt from the first two; azIn is ignored, so the box stays
		// right-handed.
		Vector3f az = new Vector3f(ax).cross(ay).normalize();
		face(buf, pose, c, ax, false, hx, ay, hy, az, hz, uv, light, ov);
		face(buf, pose, c, ax, true, hx, az, hz, ay, hy, uv, light, ov);
		face(buf, pose, c, ay, false, hy, az, hz, ax, hx, uv, light, ov);
		face(buf, pose, c, ay, true, hy, ax, hx, az, hz, uv, light, ov);
		face(buf, pose, c, az, false, hz, ax, hx, ay, hy, uv, light, ov);
		face(buf, pose, c, az, true, hz, ay, hy, ax, hx, uv, light, ov);
	}

	/**
	 * Corner order around a face; with the UV selection below the four corners map to the texture
	 * rectangle's corners.
	 */
	private static final float[] CORNER_S = {-1f, 1f, 1f, -1f};
	private static final float[] CORNER_T = {-1f, -1f, 1f, 1f};

	private static void face(VertexConsumer buf, PoseStack.Pose pose, Vector3f c, Vector3f n, boolean flip, float hn,
							 Vector3f s, float hs, Vector3f t, float ht, float[] uv, int light, int ov) {
		float nx = flip ? -n.x : n.x;
		float ny = flip ? -n.y : n.y;
		float nz = flip ? -n.z : n.z;
		float fx = nx * hn + c.x;
		float fy = ny * hn + c.y;
		float fz = nz * hn + c.z;
		for (int i = 0; i < 4; i++) {
			float ks = CORNER_S[i] * hs;
			float kt = CORNER_T[i] * ht;
			float px = t.x * kt + (s.x * ks + fx);
			float py = t.y * kt + (s.y * ks + fy);
			float pz = t.z * kt + (s.z * ks + fz);
			// uv holds u0, v0, u1, v1 as fractions of the texture; each part uses one
			// quarter-by-quarter cell.
			buf.addVertex(pose, px, py, pz).setColor(-1).setUv(i != 1 && i != 2 ? uv[0] : uv[2], i < 2 ? uv[3] : uv[1])
					.setOverlay(ov).setLight(light).setNormal(pose, nx, ny, nz);
		}
	}

	@Override
	public void getExtents(Consumer<Vector3fc> output) {
		output.accept(new Vector3f(spec.anchor()));
		if (spec.reel() != null) {
			output.accept(new Vector3f(spec.reel().center()));
		}
	}

	/** Verlet rope simulation of one visible flail in level space. */
	static final class Sim {
		static final List<Sim> SIMS = new ArrayList<>();
		static final double GRAVITY = 22.0;
		static final double DRAG_PER_SECOND = 0.15;
		static final double STEP = 1.0 / 240.0;
		static final double JUMP = 1.0;
		static final BlockPos.MutableBlockPos PROBE = new BlockPos.MutableBlockPos();
		static final int ITERATIONS = 14;
		static final double UNWIND = 70.0;
		static final double WIND = 14.0;
		static final double SWING_JERK = 32.0;
		static final double HOLD_OUT = 0.7;

		final Spec spec;
		final List<Seg> segs;
		/**
		 * x holds current node positions, q previous ones; their difference is the verlet
		 * velocity. Index 0 is the anchor.
		 */
		final List<Vec3> x = new ArrayList<>(), q = new ArrayList<>();
		final List<Double> w = new ArrayList<>();
		Vec3 anchor;
		@Nullable Vec3 vel;
		long seen, touched;
		/** Frame in which this sim was last claimed by a view of the flail. */
		long claimedFrame = -1;
		double lastScale = 1;
		/**
		 * frac is the paid-out fraction of the first reel link; outFor counts down the seconds
		 * left to keep paying out.
		 */
		double frac = 1, outFor;

		Sim(Spec spec, Vec3 anchor, double scale, Vec3 flat) {
			this.spec = spec;
			this.segs = new ArrayList<>(spec.segs());
			lay(anchor, scale, Minecraft.getInstance().level, flat);
		}

		void lay(Vec3 at, double scale, @Nullable ClientLevel lv, Vec3 flat) {
			anchor = at;
			lastScale = scale;
			vel = null;
			x.clear();
			q.clear();
			w.clear();
			x.add(at);
			// Weight 0 pins the anchor: the constraint solver never moves it.
			w.add(0.0);
			// Hang every link straight down; one that would end inside a block is laid along its top in the flat
			// direction, else stacked on top of it, else folded back onto the previous joint.
			Vec3 prev = at;
			// Uses rest(), so after a relay a reeled first link keeps its current paid-out
			// fraction.
			for (int i = 0; i < segs.size(); i++) {
				double len = rest(i, scale);
				Vec3 next = prev.add(0, -len, 0);
				if (lv != null && !Double.isNaN(insideTop(lv, next))) {
					double top = insideTop(lv, next), drop = Math.max(0, prev.y - top);
					// Horizontal run that keeps the link at its length after dropping to the block
					// top; zero when the drop alone uses the full length.
					double run = Math.sqrt(Math.max(0, len * len - drop * drop));
					Vec3 along = new Vec3(prev.x + flat.x * run, top + 0.003, prev.z + flat.z * run);
					if (Double.isNaN(insideTop(lv, along))) {
						next = along;
					} else {
						// Stack the link on top of the block if that spot is free.
						Vec3 stacked = new Vec3(prev.x, top + 0.003, prev.z);
						next = Double.isNaN(insideTop(lv, stacked)) ? stacked : prev;
					}
				}
				x.add(next);
				// Inverse mass; seg() keeps mass at least 0.01, so weights stay at most 100.
				w.add(1.0 / segs.get(i).mass());
				prev = next;
			}
			q.addAll(x);
		}

		/** Finds the sim of this flail nearest to the anchor (within 3 blocks), stepping or relaying it, or creates one. Sims untouched for 1.5 s are dropped. */
		static Sim find(Spec spec, Vec3 anchor, double scale, Vec3 flat) {
			long now = System.nanoTime();
			// Sims not touched for 1.5 s are dropped before searching, so a flail that left view
			// starts from a fresh lay.
			SIMS.removeIf(s -> now - s.touched > 1_500_000_000L);
			Sim best = null;
			// Squared distance: only sims within 3 blocks of the anchor are candidates.
			double bd = 9;
			for (Sim s : SIMS) {
				if (s.spec != spec) continue;
				double d = s.anchor.distanceToSqr(anchor);
				// A sim already claimed this frame is only shared by a view at (almost) the same anchor.
				if ((s.claimedFrame == FRAME && d > 0.0009) || !(d < bd)) continue;
				bd = d;
				best = s;
			}
			if (best == null) {
				best = new Sim(spec, anchor, scale, flat);
				best.touched = now;
				best.seen = now;
				best.claimedFrame = FRAME;
				SIMS.add(best);
				LAST.put(spec.name(), best);
				return best;
			}
			// The anchor jumped more than a block: lay the chain anew instead of dragging it.
			if (bd > 1.0) {
				best.lay(anchor, scale, Minecraft.getInstance().level, flat);
			} else {
				// Steps are capped at 0.05 s so a stall does not fling the rope; gaps under 0.5 ms
				// are skipped without updating seen, so the time accumulates.
				double dt = Math.min(0.05, (now - best.seen) / 1e9);
				if (dt > 0.0005) {
					best.step(anchor, scale, dt);
					best.seen = now;
				}
			}
			best.lastScale = scale;
			best.touched = now;
			best.claimedFrame = FRAME;
			LAST.put(spec.name(), best);
			return best;
		}

		double rest(int i, double scale) {
			double len = segs.get(i).len() * scale;
			// Only the first segment of a reeled flail is shortened by frac; every other segment
			// keeps its scaled length.
			return (i == 0 && spec.reel() != null) ? len * frac : len;
		}

		void step(Vec3 to, double scale, double dt) {
			ClientLevel level = Minecraft.getInstance().level;

			if (spec.reel() != null) {
				reel(to, scale, dt);
			}

			// Substeps of at most 1/240 s, capped at 12; drag is applied per second of real time.
			int steps = Math.max(1, Math.min(12, (int) Math.ceil(dt / (1.0 / 240.0))));
			double h = dt / steps;
			// Drag is a per-second keep factor raised to the substep length. Example: drag 0.15
			// and h = 1/240 keep about 0.992 of the velocity each substep.
			double keep = Math.pow(spec.drag(), h);
			double fall = -spec.gravity() * h * h;
			Vec3 from = anchor;
			int n = x.size();
			for (int k = 1; k <= steps; k++) {
				// The anchor is moved linearly from its old to its new position across the
				// substeps, so a fast hand move does not yank the rope in one jump.
				x.set(0, from.lerp(to, k / (double) steps));
				// The anchor's previous position follows it, so node 0 never carries verlet
				// velocity.
				q.set(0, x.get(0));
				for (int i = 1; i < n; i++) {
					Vec3 p = x.get(i), o = q.get(i);
					double vx = p.x - o.x, vy = p.y - o.y, vz = p.z - o.z;
					// Discard implausible velocities (over 2 blocks per substep).
					if (vx * vx + vy * vy + vz * vz > 4.0) vx = vy = vz = 0;
					q.set(i, p);
					x.set(i, new Vec3(p.x + vx * keep, p.y + vy * keep + fall, p.z + vz * keep));
				}
				// Each substep resolves its own length constraints.
				for (int it = 0; it < ITERATIONS; it++) {
					for (int i = 0; i < n - 1; i++) {
						Vec3 a = x.get(i), b = x.get(i + 1);
						double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
						double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
						if (len < 1e-9) {
							continue;
						}
						double wi = w.get(i), wj = w.get(i + 1);
						// Weighted split of the length error by inverse mass; the anchor has
						// weight 0, so only its neighbour moves. Example: weights 0 and 10, len
						// 0.12, rest 0.10 gives c = 0.02/(0.12*10), and node i+1 moves back by
						// 0.02 along the segment.
						double c = (len - rest(i, scale)) / (len * (wi + wj));
						double ki = wi * c, kj = wj * c;
						x.set(i, new Vec3(a.x + dx * ki, a.y + dy * ki, a.z + dz * ki));
						x.set(i + 1, new Vec3(b.x - dx * kj, b.y - dy * kj, b.z - dz * kj));
					}
				}
				// Then push nodes out of blocks.
				if (level != null) {
					for (int i = 1; i < n; i++) {
						collide(level, i);
					}
				}
			}
			anchor = to;
		}

		/** Pays links out for a while after a sharp jerk of the anchor and winds them back in otherwise. */
		private void reel(Vec3 to, double scale, double dt) {
			Reel r = spec.reel();
			Vec3 raw = to.subtract(anchor).scale(1.0 / dt);
			// Velocity is smoothed with a time constant of about 0.06 s; the first call takes the
			// raw velocity and reports no jerk.
			Vec3 v = (vel == null) ? raw : vel.lerp(raw, Math.min(1.0, dt / 0.06));
			// Jerk is the change of smoothed velocity per second; above SWING_JERK the reel keeps
			// paying out for 0.7 s.
			double jerk = (vel == null) ? 0 : v.subtract(vel).length() / dt;
			vel = v;
			if (jerk > SWING_JERK) {
				outFor = HOLD_OUT;
			} else {
				outFor = Math.max(0, outFor - dt);
			}
			int free = 0;
			for (Seg s : segs) {
				if (s.kind().equals(r.link().kind())) {
					free++;
				}
			}

			if (outFor > 0) {
				// Example: at about 60 frames per second dt is about 0.0167, so frac grows by
				// about 1.17, adding roughly one link per frame while outFor lasts.
				frac += dt * 70;
				while (frac >= 1 && free < r.max()) {
					// The new link starts 2% of the way from the anchor to the old first node, so
					// its rest length (scaled by frac) grows from almost zero.
					Vec3 at = x.get(0).add(x.get(1).subtract(x.get(0)).scale(0.02));
					x.add(1, at);
					// The new node's previous position is set behind it along the smoothed anchor
					// velocity, giving it a quarter of the hand's motion over dt.
					q.add(1, at.subtract(v.scale(dt * 0.25)));
					w.add(1, 1.0 / r.link().mass());
					// New links go in at the anchor end; node 0 stays the anchor and segment 0
					// stays the one that rest() scales by frac.
					segs.add(0, r.link());
					free++;
					frac -= 1;
				}
				// At the link limit frac stops at 1 so the first link never grows past its full
				// length.
				if (free >= r.max()) frac = Math.min(frac, 1);
			} else if (free > r.min() || frac < 1) {
				if (free > r.min()) {
					frac -= dt * 14;
					// Links are removed from the anchor end while frac runs below 0, never going
					// under min.
					while (frac < 0 && free > r.min()) {
						x.remove(1);
						q.remove(1);
						w.remove(1);
						segs.remove(0);
						free--;
						frac += 1;
					}
				} else frac = Math.min(1, frac + dt * 14);
			}
		}

		private void collide(ClientLevel level, int i) {
			Vec3 p = x.get(i);
			double top = insideTop(level, p);
			if (Double.isNaN(top)) return;
			Vec3 o = q.get(i);
			// The 0.05 tolerance still counts a node that was just below the top as coming from
			// above.
			if (o.y >= top - 0.05) {
				// Came from above: rest on the surface, keeping part of the horizontal motion as friction.
				x.set(i, new Vec3(p.x, top + 0.003, p.z));
				// The previous position is pulled 35% toward the new one horizontally and put at
				// the same height, which cuts sliding speed and clears vertical velocity.
				q.set(i, new Vec3(Mth.lerp(0.35, o.x, p.x), top + 0.003, Mth.lerp(0.35, o.z, p.z)));
			} else if (Double.isNaN(insideTop(level, o))) {
				// Came in from the side: go back to the previous free position.
				x.set(i, o);
			} else {
				Vec3 out = new Vec3(p.x, top + 0.003, p.z);
				double top2 = insideTop(level, out);
				if (!Double.isNaN(top2)) {
					// Another block sits on top: try above that one.
					out = new Vec3(p.x, top2 + 0.003, p.z);
				}
				// Still inside, or lifted more than two blocks: hang from the previous node instead.
				if (!Double.isNaN(insideTop(level, out)) || out.y - p.y > 2.0) out = x.get(i - 1);
				x.set(i, out);
				q.set(i, out);
			}
		}
	}

	/** Top of the collision shape of the block containing p, or NaN if p is not inside it. */
	static double insideTop(ClientLevel lv, Vec3 p) {
		// Uses one shared mutable position, so this is only for single-threaded use on the render
		// thread.
		var bp = Sim.PROBE.set(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
		BlockState s = lv.getBlockState(bp);
		if (s.isAir()) {
			return Double.NaN;
		}
		VoxelShape shape = s.getCollisionShape(lv, bp);
		if (shape.isEmpty()) {
			return Double.NaN;
		}
		double top = bp.getY() + shape.max(Direction.Axis.Y);
		// A point at or above the shape's highest Y is treated as outside even within the block
		// cell; a shape with gaps below its top still counts as solid up to the top.
		return p.y >= top ? Double.NaN : top;
	}

	private static final Seg WHIP_LINK = new Seg("link", 0.085f, 0.11f, 0.066f, 0.022f, 0f, 0f, 0f, 0f, 0, 0.10f);
	private static final Vec3 UP = new Vec3(0, 1, 0);
	private static final Vec3 DOWN = new Vec3(0, -1, 0);
	/** Texture of world-space chains; replaced by the chain flail's own texture when it loads. */
	static Identifier chainTexture = JJK.id("textures/item/flail_parts.png");

	/** One whip swing of a wielder. */
	static final class Whip {
		long start;
		float dur = BLOW_S;
		boolean lash, cracked, left;
		@Nullable Vec3 end, anchor;
		Vec3 dir = new Vec3(0, 0, 1);
		double hang = 1.2;
	}

	/** Live whips by wielder id. */
	static final Map<Integer, Whip> WHIPS = new HashMap<>();
	/** Last swing object seen per wielder, so each new swing starts one whip. */
	private static final Map<Integer, Object> SWING_SEEN = new HashMap<>();
	/** Thrown spear entity id per thrower; a chain is drawn from the hand to it while both are alive. */
	static final Map<Integer, Integer> SPEARS = new HashMap<>();

	/** Starts a whip for the entity (or reuses one started within 0.25 s) and aims it at {@code end}. */
	public static void strike(int id, Vec3 end, boolean lash) {
		ClientLevel lv = Minecraft.getInstance().level;
		if (lv == null || !(lv.getEntity(id) instanceof LivingEntity e)) {
			return;
		}
		long now = System.nanoTime();
		Whip w = WHIPS.get(id);
		// Calls within 0.25 s reuse the current whip, so several strikes of one swing give one
		// whip.
		if (w == null || (now - w.start) / 1e9 > 0.25) {
			w = begin(e, now);
		}
		w.end = end;
		// A lash once set stays set, with the longer duration.
		if (lash && !w.lash) {
			w.lash = true;
			w.dur = LASH_S;
		}
	}

	/** A spear leaves the hand: remember which projectile carries this thrower's chain. */
	public static void spearThrown(int thrower, int spear) {
		SPEARS.put(thrower, spear);
	}

	private static Whip begin(LivingEntity e, long now) {
		Whip w = new Whip();
		w.start = now;
		w.dir = e.getLookAngle();
		// The loop curls toward the side of the swinging hand.
		LivingEntity.SwingDescription swing = e.getCurrentSwing();
		// Off hand swings curl toward the side opposite the main arm.
		w.left = swing != null && swing.hand() == InteractionHand.OFF_HAND
				? e.getMainArm() == HumanoidArm.RIGHT
				: e.getMainArm() == HumanoidArm.LEFT;
		WHIPS.put(e.getId(), w);
		return w;
	}

	static boolean holdsChain(LivingEntity e) {
		Item item = Gear.CHAIN.get();
		return e.getMainHandItem().is(item) || e.getOffhandItem().is(item);
	}

	/** Active whip of the chain wielder nearest to this anchor, or null. */
	private static @Nullable Whip whipFor(Vec3 anchor, Sim sim) {
		ClientLevel lv = Minecraft.getInstance().level;
		if (lv == null) {
			return null;
		}
		LivingEntity h = null;
		// Only chain holders within 2.5 blocks of the anchor, measured from their body middle, are
		// considered.
		double bd = 2.5 * 2.5;
		for (LivingEntity e : lv.getEntitiesOfClass(LivingEntity.class, new AABB(anchor, anchor).inflate(2.5),
				FlailRenderer::holdsChain)) {
			double d = e.position().add(0, e.getBbHeight() * .5, 0).distanceToSqr(anchor);
			if (d < bd) {
				bd = d;
				h = e;
			}
		}
		if (h == null) {
			return null;
		}
		// A swing is new when its object differs from the last one seen.
		LivingEntity.SwingDescription swing = h.getCurrentSwing();
		ItemStack held = swing != null && swing.hand() == InteractionHand.OFF_HAND ? h.getOffhandItem() : h.getMainHandItem();
		// The swing counts only if the swinging hand holds the chain.
		boolean fresh = swing != null && swing != SWING_SEEN.get(h.getId()) && held.is(Gear.CHAIN.get());
		// Keep the map bounded.
		if (SWING_SEEN.size() > 256) {
			SWING_SEEN.clear();
		}
		if (swing == null) {
			SWING_SEEN.remove(h.getId());
		} else {
			SWING_SEEN.put(h.getId(), swing);
		}
		long now = System.nanoTime();
		Whip w = WHIPS.get(h.getId());
		// A fresh swing within 0.2 s of the last whip does not restart it.
		if (fresh && (w == null || (now - w.start) / 1e9 > 0.2)) {
			w = begin(h, now);
		}
		if (w == null || (now - w.start) / 1e9 >= w.dur) {
			return null;
		}
		w.anchor = anchor;
		double rest = 0;
		for (int i = 0; i < sim.segs.size(); i++) {
			rest += sim.rest(i, sim.lastScale);
		}
		// The whip hangs at the chain's current rest length, at least 0.6.
		w.hang = Math.max(0.6, rest);
		return w;
	}

	/** Where the whip lands: the first block or entity along the look direction within reach (14 for a lash). */
	private static Vec3 aimEnd(LivingEntity h, Whip w, Vec3 from, float pt) {
		ClientLevel lv = Minecraft.getInstance().level;
		// A lash reaches 14 blocks; a player uses their interaction range, other entities 4.5.
		double reach = w.lash ? 14 : (h instanceof Player p ? p.entityInteractionRange() : 4.5);
		Vec3 eye = h.getEyePosition(pt);
		Vec3 to = eye.add(w.dir.scale(reach));
		BlockHitResult hit = lv.clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, h));
		// Entities are only searched up to the block hit, so a wall stops the whip.
		EntityHitResult eh = ProjectileUtil.getEntityHitResult(h, eye, hit.getLocation(),
				h.getBoundingBox().expandTowards(w.dir.scale(reach)).inflate(1), e -> e != h && e.isPickable() && !e.isSpectator(), reach * reach);
		return eh != null ? eh.getEntity().getBoundingBox().getCenter() : hit.getLocation();
	}

	/** Approximate hand position; in first person, a point in front of and below the camera. */
	static Vec3 handAt(LivingEntity h, float pt) {
		Minecraft mc = Minecraft.getInstance();
		if (h == mc.player && mc.options.getCameraType().isFirstPerson()) {
			Vec3 f = h.getViewVector(pt);
			Vec3 r = f.cross(UP);
			r = r.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : r.normalize();
			// Points down: r cross f is up for a forward view, negated.
			Vec3 d = r.cross(f).normalize().scale(-1);
			return mc.gameRenderer.mainCamera().position().add(f.scale(0.55)).add(r.scale(0.36)).add(d.scale(0.3));
		}
		float yaw = (float) Math.toRadians(Mth.rotLerp(pt, h.yBodyRotO, h.yBodyRot));
		Vec3 look = h.getViewVector(pt);
		Vec3 pos = h.getPosition(pt);
		// 0.38 to the side of the body yaw and ahead along the view, at 62% of the body height.
		return pos.add(Math.cos(yaw) * -0.38 + look.x * 0.45, h.getBbHeight() * .62 + look.y * 0.3, Math.sin(yaw) * -0.38
				+ look.z * 0.45);
	}

	/** Whip timing: durations in seconds, phase boundaries in normalized time. */
	static final String CHAIN = "chain_of_a_thousand_miles";
	static final float BLOW_S = 0.42f;
	static final float LASH_S = 0.62f;
	static final float T_CRACK = 0.5f;
	static final float T_HOLD = 0.62f;

	static final float LINK = 0.085f, LINK_L = 0.11f, LINK_W = 0.066f, LINK_T = 0.022f;

	/** Point at fraction {@code s} along the whip at normalized time {@code t}: a loop rolls out toward the aim until the crack, the straight chain ripples, then it falls back to hanging. */
	static Vec3 whipPoint(Vec3 a, Vec3 end, Vec3 loopN, double hang, double t, double s) {
		Vec3 hanging = a.add(DOWN.scale(s * hang));
		Vec3 d = end.subtract(a);
		// At least 0.8 long even when the aim is at the anchor.
		double len = Math.max(0.8, d.length());
		Vec3 dir = (d.lengthSqr() < 1e-6) ? new Vec3(0, 0, 1) : d.normalize();
		if (t >= T_HOLD) {
			// Ease back from pointing at the aim to hanging straight down.
			double k = Mth.clamp((t - T_HOLD) / (1 - T_HOLD), 0, 1);
			// Cubic ease-in-out of k from 0 to 1.
			k = k < .5 ? 4 * k * k * k : 1 - Math.pow(-2 * k + 2, 3) / 2;
			double lk = Mth.lerp(k, len, hang);
			Vec3 dk = dir.lerp(DOWN, k);
			dk = dk.lengthSqr() < 1e-6 ? DOWN : dk.normalize();
			// The sag peaks mid-chain and is zero at both k = 0 and k = 1.
			return a.add(dk.scale(s * lk)).add(DOWN.scale(Math.sin(Math.PI * s) * 0.18 * lk * Math.min(1, 3 * k)
					* (1 - k)));
		}
		if (t >= T_CRACK) {
			double tau = (t - T_CRACK) / (T_HOLD - T_CRACK);
			// A travelling wave along the chain that shrinks toward the tip's rest and fades out
			// by T_HOLD.
			double rip = 0.1 * Math.sin(2 * Math.PI * (2.5 * s - 3 * tau)) * s * (1 - tau);
			return a.add(dir.scale(s * len)).add(loopN.scale(rip * Math.min(1.5, len * 0.25)));
		}
		double q = t / T_CRACK;
		// Cubic ease-out: the front reaches the aim at q = 1, i.e. at the crack.
		double e = 1 - Math.pow(1 - q, 3);
		// The loop radius shrinks to zero as e reaches 1; it grows with chain length.
		double f = e * len, r = (0.12 + 0.05 * len) * Math.pow(1 - e, .7);
		// length still trailing back past the loop
		double back = 0.25 * len * (1 - e);
		// Arc length along straight part, half-circle loop and trailing back part, scaled by s.
		double u = s * (f + Math.PI * r + back);
		Vec3 p;
		if (u <= f) {
			p = a.add(dir.scale(u)).add(loopN.scale(
					Math.sin(Math.PI * u / Math.max(1e-6, f)) * 0.08 * f * (1 - e)));
		} else if (u <= f + Math.PI * r) {
			double th = (u - f) / Math.max(1e-6, r);
			p = a.add(dir.scale(f + r * Math.sin(th))).add(loopN.scale(r * (1 - Math.cos(th))));
		} else {
			p = a.add(dir.scale(f - (u - f - Math.PI * r))).add(loopN.scale(2 * r));
		}
		// Smoothstep from hanging over the first 7% of the swing, so the whip does not pop out.
		double w = Mth.clamp(t / 0.07, 0, 1);
		return hanging.lerp(p, w * w * (3 - 2 * w));
	}

	/** Draws active whips and thrown-spear chains in world space. */
	public static void onSubmit(SubmitCustomGeometryEvent event) {
		if (WHIPS.isEmpty() && SPEARS.isEmpty()) {
			return;
		}
		ClientGuard.pose("FlailRenderer.onSubmit", event.getPoseStack(), event, ev -> {
			Minecraft mc = Minecraft.getInstance();
			ClientLevel lv = mc.level;
			if (lv == null) {
				WHIPS.clear();
				SPEARS.clear();
				return;
			}
			Vec3 cam = ev.getLevelRenderState().cameraRenderState.pos;
			float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
			long now = System.nanoTime();
			List<Vec3[]> chains = new ArrayList<>();
			Iterator<Map.Entry<Integer, Whip>> it = WHIPS.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, Whip> en = it.next();
				Whip w = en.getValue();
				// Normalized time of the swing; 1 is its end.
				double t = (now - w.start) / 1e9 / w.dur;
				if (t >= 1 || !(lv.getEntity(en.getKey()) instanceof LivingEntity h) || !h.isAlive()
						|| !holdsChain(h)) {
					it.remove();
					continue;
				}
				// The sim's anchor is used only while it stays within 3 blocks of the wielder.
				Vec3 a = (w.anchor != null && w.anchor.distanceToSqr(h.getPosition(pt)) < 9)
						? w.anchor
						: handAt(h, pt);
				if (w.end == null) {
					w.end = aimEnd(h, w, a, pt);
				}
				Vec3 dir = w.end.subtract(a);
				dir = dir.lengthSqr() < 1e-6 ? w.dir : dir.normalize();
				// Loop plane: tilted toward the swinging side, or straight up for a lash.
				Vec3 right = dir.cross(UP);
				right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
				Vec3 loopN = w.lash ? UP : UP.scale(0.5).add(right.scale(w.left ? -0.85 : 0.85)).normalize();
				double len = Math.max(w.hang, a.distanceTo(w.end));
				// One point per link length, between 6 and 180 points.
				int n = Mth.clamp((int) Math.ceil(len / LINK), 6, 180);
				Vec3[] pts = new Vec3[n + 1];
				for (int i = 0; i <= n; i++) {
					pts[i] = whipPoint(a, w.end, loopN, w.hang, t, (double) i / n);
				}
				chains.add(pts);
				// Crack: one sound and one puff at the tip, once.
				if (!w.cracked && t >= T_CRACK) {
					w.cracked = true;
					Vec3 tip = pts[n];
					lv.playLocalSound(tip.x, tip.y, tip.z, SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.55f, 1.7f, false);
					PenStrokes.burst(PenStrokes.front(tip, 0.25), 0.1f, .5f, 7, 0.03f, 0xFFFFFFFF, 0.22f);
				}
			}
			// Thrown spears: a sagging chain from the thrower's hand to the spear.
			Iterator<Map.Entry<Integer, Integer>> sp = SPEARS.entrySet().iterator();
			while (sp.hasNext()) {
				Map.Entry<Integer, Integer> en = sp.next();
				Entity spear = lv.getEntity(en.getValue());
				if (spear == null || spear.isRemoved() || !(lv.getEntity(en.getKey()) instanceof LivingEntity h)
						|| !h.isAlive()) {
					sp.remove();
					continue;
				}
				Vec3 a = handAt(h, pt);
				Vec3 b = spear.getPosition(pt);
				double dist = a.distanceTo(b);
				// Sag grows 0.02 per block from 0.06, at most 0.6; the parabola 4s(1-s) puts it
				// fully at the middle.
				double sag = Math.min(0.6, 0.06 + 0.02 * dist);
				// Between 2 and 400 points; longer chains get stretched links.
				int n = Mth.clamp((int) Math.ceil(dist / LINK), 2, 400);
				Vec3[] pts = new Vec3[n + 1];
				for (int i = 0; i <= n; i++) {
					double s = (double) i / n;
					pts[i] = a.lerp(b, s).add(0, -sag * 4 * s * (1 - s), 0);
				}
				chains.add(pts);
			}
			if (chains.isEmpty()) {
				return;
			}
			ev.getSubmitNodeCollector().submitCustomGeometry(ev.getPoseStack(), RenderTypes.entityCutout(chainTexture),
					(pose, buf) -> {
						for (Vec3[] pts : chains) {
							Vec3 mid = pts[pts.length / 2];
							// Each chain is lit by the light at its middle point.
							int light = LightCoordsUtil.getLightCoords(lv, BlockPos.containing(mid));
							worldChain(pose, buf, pts, cam, light);
						}
					});
		});
	}

	/** The same link topology as the held rig, laid in world space from consecutive gaps. */
	private static void worldChain(PoseStack.Pose pose, VertexConsumer buf, Vec3[] pts, Vec3 cam, int light) {
		Vector3f prevSide = null;
		int ov = OverlayTexture.NO_OVERLAY;
		for (int i = 0; i + 1 < pts.length; i++) {
			Vector3f A = new Vector3f((float) (pts[i].x - cam.x), (float) (pts[i].y - cam.y), (float) (pts[i].z
					- cam.z));
			Vector3f B = new Vector3f((float) (pts[i + 1].x - cam.x), (float) (pts[i + 1].y - cam.y), (float) (pts[i + 1]
					.z - cam.z));
			Vector3f dir = new Vector3f(B).sub(A);
			float len = dir.length();
			if (len < 1e-5f) {
				continue;
			}
			dir.div(len);
			Vector3f u = (prevSide != null) ? new Vector3f(prevSide).sub(new Vector3f(dir).mul(dir.dot(prevSide))) : new Vector3f(
					dir).cross(0, 1, 0);
			if (u.lengthSquared() < 1e-6f) {
				u = new Vector3f(dir).cross(1, 0, 0);
			}
			u.normalize();
			Vector3f v = new Vector3f(dir).cross(u).normalize();
			prevSide = u;
			// Short gaps use the standard link; longer ones stretch it proportionally.
			Seg s = len <= 0.08925f ? WHIP_LINK : new Seg("link", len, LINK_L * len / LINK, LINK_W * len / LINK,
					LINK_T, 0, 0, 0, 0, 0, 0.10f);
			link(buf, pose, A, B, dir, (i % 2 == 0) ? u : v, s, light, ov);
		}
	}

	/** Last sim stepped per flail name, for tests. */
	static final Map<String, Sim> LAST = new HashMap<>();

	/** Tests only: level-space nodes of the last simulated flail of that name; empty once its sim has expired. */
	public static java.util.List<Vec3> debugNodes(String flail) {
		Sim s = LAST.get(flail);
		return (s == null || !Sim.SIMS.contains(s)) ? List.of() : List.copyOf(s.x);
	}

	/** Tests only: sink every free node of the flail's sim by {@code dy} and zero its velocity. */
	public static void debugBury(String flail, double dy) {
		Sim s = LAST.get(flail);
		if (s == null) {
			return;
		}
		for (int i = 1; i < s.x.size(); i++) {
			s.x.set(i, s.x.get(i).add(0, -dy, 0));
			s.q.set(i, s.x.get(i));
		}
	}

	public static double debugWhip(int id) {
		Whip w = WHIPS.get(id);
		return w == null ? -1 : (System.nanoTime() - w.start) / 1e9 / w.dur;
	}

	/** Whip tip at normalized time {@code t} with a vertical loop plane, or null without a resolved anchor and aim. */
	public static @Nullable Vec3 debugWhipTip(int id, double t) {
		Whip w = WHIPS.get(id);
		return (w == null || w.end == null || w.anchor == null) ? null : whipPoint(w.anchor, w.end, UP, w.hang, t,
				1);
	}

	/** Whether a spear chain is still tracked for this thrower. */
	public static boolean debugSpearChain(int thrower) {
		return SPEARS.containsKey(thrower);
	}

	/** Whether {@code p} lies inside a block's collision shape, by the rule the simulation uses. */
	public static boolean debugInside(Vec3 p) {
		ClientLevel lv = Minecraft.getInstance().level;
		return lv != null && !Double.isNaN(insideTop(lv, p));
	}

	public static double debugRest(String flail) {
		Sim s = LAST.get(flail);
		if (s == null) {
			return 0;
		}
		double r = 0;
		for (int i = 0; i < s.segs.size(); i++) {
			r += s.rest(i, s.lastScale);
		}
		return r;
	}

	public record Unbaked(String flail) implements NoDataSpecialModelRenderer.Unbaked {
		@Override
		public MapCodec<FlailRenderer.Unbaked> type() {
			return CODEC;
		}

		@Override
		public @Nullable SpecialModelRenderer<Void> bake(BakingContext context) {
			Spec spec = load(flail);
			// A rig that fails to load bakes to no renderer; the error is logged in load.
			return spec == null ? null : new FlailRenderer(spec);
		}
	}

	static @Nullable Spec load(String name) {
		Identifier id = JJK.id("flail/" + name + ".json");
		// Any missing field, wrong type or bad JSON lands in the catch below.
		try (Reader r = Minecraft.getInstance().getResourceManager().openAsReader(id)) {
			JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
			JsonArray an = o.getAsJsonArray("anchor"), ax = o.getAsJsonArray("axis");
			List<Seg> segs = new ArrayList<>();
			for (JsonElement e : o.getAsJsonArray("segments")) {
				segs.add(seg(e.getAsJsonObject()));
			}
			Reel reel = null;
			if (o.has("reel")) {
				JsonObject rl = o.getAsJsonObject("reel");
				reel = new Reel(rl.get("min").getAsInt(), rl.get("max").getAsInt(), rl.get("wrap").getAsInt(), seg(rl.getAsJsonObject("link")), vec(rl.getAsJsonArray("center")),
						vec(rl.getAsJsonArray("axis")), f(rl, "radius"), f(rl, "pitch"), f(rl, "top"), Math.max(3, rl.get("perLoop").getAsInt()));
			}
			Spec spec = new Spec(name, new Vector3f(an.get(0).getAsFloat(), an.get(1).getAsFloat(), an.get(2).getAsFloat()),
					new Vector3f(ax.get(0).getAsFloat(), ax.get(1).getAsFloat(), ax.get(2).getAsFloat()), List.copyOf(segs), Identifier.parse(o.get("texture").getAsString()), reel,
					o.has("gravity") ? o.get("gravity").getAsFloat() : 22f, o.has("drag") ? o.get("drag").getAsFloat() : 0.15f);
			if (name.equals(CHAIN)) {
				// World-space chains take this flail's texture from now on.
				chainTexture = spec.texture();
			}
			return spec;
		} catch (Exception e) {
			JJK.LOGGER.error("Flail {} failed to load", name, e);
			return null;
		}
	}

	private static Seg seg(JsonObject s) {
		return new Seg(s.get("kind").getAsString(), f(s, "len"), f(s, "L"), f(s, "W"), f(s, "w"), f(s, "r"),
				f(s, "cap"), f(s, "capr"), f(s, "eye"), s.has("eyes") ? s.get("eyes").getAsInt() : 0, Math.max(0.01f,
						f(s, "mass")));
	}

	private static Vector3f vec(JsonArray a) {
		return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
	}

	private static float f(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsFloat() : 0f;
	}
}
