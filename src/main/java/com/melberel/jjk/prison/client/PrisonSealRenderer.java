package com.melberel.jjk.prison.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.prison.PrisonSealEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Scène du sceau. Deux temps :
 *  - mode 0 : six tentacules de chair s'étirent vers la victime, s'enroulent autour d'elle, se resserrent
 *    puis se rassemblent en faisceau ; le cube central s'ouvre, regarde, puis se referme.
 *  - mode 1 : l'inverse, plus bref — le faisceau se défait, les tentacules se relâchent et se retirent,
 *    le cube s'ouvre puis disparaît.
 */
public class PrisonSealRenderer extends EntityRenderer<PrisonSealEntity, PrisonSealRenderer.State> {

	private static final Identifier FLESH = JJK.id("textures/entity/prison_flesh.png");
	private static final Identifier CUBE_OPEN = JJK.id("textures/entity/prison_cube_open.png");
	private static final Identifier CUBE_RED = JJK.id("textures/entity/prison_cube_red.png");
	private static final Identifier CUBE_SHUT = JJK.id("textures/entity/prison_cube_shut.png");

	private static final int BANDS = 6;
	private static final int SEGMENTS = 40;
	private static final int SIDES = 6;

	public static class State extends EntityRenderState {
		float age;
		int mode;
		/** Décalage et gabarit de la victime ; les défauts servent tant que rien n'a été extrait
		 * (le renderer les recopie à chaque frame). */
		final Vector3f offset = new Vector3f();
		/**
		 * Defaults are a 0.6 by 1.8 body; only x and y are read, as width and height.
		 */
		final Vector3f size = new Vector3f(0.6F, 1.8F, 0.0F);
	}

	public PrisonSealRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.0F;
	}

	@Override
	public PrisonSealRenderer.State createRenderState() {
		return new PrisonSealRenderer.State();
	}

	@Override
	public void extractRenderState(PrisonSealEntity entity, PrisonSealRenderer.State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// Age includes the partial tick, so every phase threshold in pose() is in fractional
		// ticks.
		state.age = entity.age() + partialTick;
		state.mode = entity.mode();
		state.offset.set(entity.victimOffset());
		state.size.set(entity.victimSize());
	}

	/** Lumière de bloc minimale de 7 : la scène reste lisible dans le noir. */
	@Override
	protected int getBlockLightLevel(PrisonSealEntity entity, BlockPos pos) {
		return Math.max(7, super.getBlockLightLevel(entity, pos));
	}

	/** Les tentacules dépassent largement la hitbox : box élargie pour ne pas être écartés au culling. */
	@Override
	protected AABB getBoundingBoxForCulling(PrisonSealEntity entity, float partialTicks) {
		// Tentacle arcs rise over a block above the victim and reach over a block sideways, so the
		// hitbox alone would cull them while still on screen.
		return super.getBoundingBoxForCulling(entity, partialTicks).inflate(4.0);
	}

	/** Pose de la scène à l'instant t, calculée depuis l'état de rendu. */
	private static final class Pose {
		float cubeScale;   // échelle du cube
		float petals;      // 0..1 écartement des faces (0 = cube fermé)
		int cubeLook;      // 0 rouge, 1 œil ouvert, 2 fermé
		float[] extend = new float[BANDS]; // élongation de chaque tentacule
		float wrapRadius;  // rayon d'enroulement autour de la victime
		float bundle;      // 0 libres → 1 rassemblés en faisceau
		boolean visible = true;
	}

	private static float smooth(float x) {
		x = Mth.clamp(x, 0f, 1f);
		return x * x * (3 - 2 * x);
	}

	/* Ease-out avec dépassement (back). */
	private static float outBack(float x) {
		x = Mth.clamp(x, 0f, 1f);
		float c = 1.9f;
		// With c = 1.9 the curve reaches about 1.28 near x = 0.65 before settling at 1, so
		// tentacles overshoot then spring back.
		return 1 + (c + 1) * (float) Math.pow(x - 1, 3) + c * (float) Math.pow(x - 1, 2);
	}

	private static Pose pose(State s) {
		Pose p = new Pose();
		float t = s.age;
		float w = s.size.x;
		if (s.mode == 0) {
			// Mode 0 lasts 116 ticks; past that the pose is hidden rather than frozen.
			if (t >= 116) {
				p.visible = false;
				return p;
			}
			float open = smooth(t / 9f);
			float fold = smooth((t - 104) / 12f);
			// The cube grows from 0.34 to 0.54 over 9 ticks, then shrinks to 0.3 between ticks 104
			// and 116.
			p.cubeScale = Mth.lerp(fold, 0.34f + 0.20f * open, 0.3f);
			// Petals close between ticks 92 and 104, just before the cube folds.
			p.petals = open * (1 - smooth((t - 86 - 6) / 12f));
			p.cubeLook = t < 3 ? 0 : t < 107 ? 1 : 2;
			// Retraction starts at tick 103, one tick before the fold, so tentacles pull in as the
			// cube shuts.
			float retract = smooth((t - 104 + 1) / 9f);
			for (int i = 0; i < BANDS; i++) {
				// Each tentacle starts 1.3 ticks after the previous one, staggering the six
				// launches.
				float e = outBack((t - 2 - i * 1.3f) / 16f);
				// The clamp guards against negative extension; path() expects a parameter of 0 or
				// more.
				p.extend[i] = Math.max(0, e * (1 - retract));
			}
			// L'enveloppe se resserre progressivement ; l'ondulation ne croît qu'avec le serrage
			float tight = smooth((t - 14) / 36f);
			// Radius tightens from 0.75 to 0.10 between ticks 14 and 50; the wobble is scaled by
			// tightness so a loose wrap stays still.
			p.wrapRadius = Mth.lerp(tight, 0.75f, 0.10f) + 0.03f * Mth.sin(t * 0.9f) * tight;
			// Pulsing squeeze only between ticks 50 and 90, released as the bundle forms.
			float held = smooth((t - 50) / 6f) * (1 - smooth((t - 86) / 4f)); // étreinte qui pulse
			p.wrapRadius -= 0.07f * held * (0.5f + 0.5f * Mth.sin(t * 0.45f));
			p.bundle = smooth((t - 86) / 18f);
		} else {
			if (t >= 36) {
				p.visible = false;
				return p;
			}
			float open = smooth(t / 4f); // le cube s'ouvre vite
			float vanish = smooth((t - 30) / 6f);
			// Mode 1 shrinks the cube to nothing by tick 36, matching the visibility cutoff.
			p.cubeScale = (0.30f + 0.20f * open) * (1 - vanish);
			p.petals = open * (1 - smooth((t - 26) / 5f));
			p.cubeLook = t < 3 ? 2 : 1;
			float retract = smooth((t - 20) / 8f);
			for (int i = 0; i < BANDS; i++) {
				float e = outBack((t - 1 - i * 0.35f) / 8f);
				p.extend[i] = Math.max(0, e * (1 - retract));
			}
			float loosen = smooth((t - 14) / 8f);
			p.wrapRadius = Mth.lerp(loosen, 0.10f, 0.9f);
			// The bundle starts at 1 and unwinds by tick 13, the reverse of mode 0's ending.
			p.bundle = 1 - smooth((t - 2) / 11f);
		}
		// Added after both branches, so every radius above is a gap beyond half the victim's
		// width.
		p.wrapRadius += w * 0.5f; // le rayon suit la largeur réelle de la victime
		return p;
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		Pose p = pose(state);
		if (!p.visible) return;
		int light = state.lightCoords;
		float t = state.age;
		// Tentacules, et un cube intérieur assombri dans la texture de chair tant que les faces sont écartées
		collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(FLESH), (pose, vc) -> {
			for (int i = 0; i < BANDS; i++) {
				if (p.extend[i] > 0.01f) band(vc, pose, state, p, i, t, light);
			}
			// The inner cube is drawn only while faces are spread, since otherwise the outer cube
			// hides it.
			if (p.petals > 0.02f) cube(vc, pose, p.cubeScale * 0.8f, 0f, t * 2.5f, light, 0.6f);
		});
		Identifier tex = p.cubeLook == 0 ? CUBE_RED : p.cubeLook == 1 ? CUBE_OPEN : CUBE_SHUT;
		float spin = state.mode == 0 ? t * 3.0f : -t * 4.0f;
		collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(tex), (pose, vc) ->
				cube(vc, pose, p.cubeScale, p.petals * p.cubeScale * 0.55f, spin, light, 1f));
	}

	/** Cube double face tourné de yawDeg autour de y ; chaque face s'écarte de `petals` le long de sa
	 * normale et s'incline selon son axe u. */
	private static void cube(VertexConsumer vc, PoseStack.Pose pose, float size, float petals, float yawDeg,
			int light, float bright) {
		float h = size / 2f;
		float c = Mth.cos(yawDeg * Mth.DEG_TO_RAD);
		float s = Mth.sin(yawDeg * Mth.DEG_TO_RAD);
		int color = color(bright);
		float[][] normals = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
		for (float[] n : normals) {
			// The helper axis must not be parallel to the normal, otherwise the cross product is
			// zero; the top and bottom faces use x.
			float[] a = Math.abs(n[1]) > 0.5f ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
			float[] b = cross(n, a);
			float tilt = petals * 0.9f; // inclinaison de la face à mesure qu'elle s'écarte
			float[][] q = new float[4][3];
			float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
			for (int k = 0; k < 4; k++) {
				float u = corners[k][0], v = corners[k][1];
				// Push grows along u, so each face tilts open like a petal hinged on its u = -1
				// edge.
				float push = h + petals + tilt * (u + 1) * 0.5f;
				for (int d = 0; d < 3; d++) q[k][d] = n[d] * push + a[d] * u * h + b[d] * v * h;
				float x = q[k][0] * c - q[k][2] * s, z = q[k][0] * s + q[k][2] * c;
				q[k][0] = x;
				q[k][2] = z;
			}
			float nx = n[0] * c - n[2] * s, nz = n[0] * s + n[2] * c;
			float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
			// The second pass reverses winding and flips the normal, so faces render from both
			// sides under cutout culling.
			for (int w = 0; w < 2; w++) {
				for (int k = 0; k < 4; k++) {
					int i = w == 0 ? k : 3 - k;
					float sign = w == 0 ? 1f : -1f;
					vc.addVertex(pose, q[i][0], q[i][1], q[i][2]).setColor(color).setUv(uv[i][0], uv[i][1])
							.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
							.setNormal(pose, nx * sign, n[1] * sign, nz * sign);
				}
			}
		}
	}

	private static float[] cross(float[] a, float[] b) {
		return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static int color(float bright) {
		int g = (int) (255 * Mth.clamp(bright, 0, 1));
		return 0xFF000000 | (g << 16) | (g << 8) | g;
	}

	/** Chemin du tentacule i au paramètre s∈[0,1]. De 0 à 0.3 : arc (Bézier quadratique) qui arrive sur
	 * l'attache par au-dessus, sans traverser la victime. Ensuite : hélice autour de la victime, bornée à
	 * sa hauteur. */
	private static Vector3f path(State st, Pose p, int i, float s, float t, Vector3f out) {
		float w = st.size.x, h = st.size.y;
		float cx = st.offset.x, cy = st.offset.y + h / 2f, cz = st.offset.z;
		// En se rassemblant, le centre glisse de la victime vers l'origine du sceau
		float k = p.bundle * p.bundle;
		cx *= 1 - k;
		cy *= 1 - k;
		cz *= 1 - k;
		float bindTight = 1f - 0.85f * p.bundle; // le faisceau rétrécit la cage
		// Attaches étalées (angle d'or, hauteur irrégulière)
		float phi = 0.618034f; // conjugué du nombre d'or
		// Golden-ratio steps spread the six attachment angles without repeating.
		float theta0 = i * Mth.TWO_PI * phi * 1.7f;
		float hFrac = 0.10f + 0.82f * ((i * phi) % 1);
		float dir = (i % 2 == 0) ? 1f : -1f; // sens d'enroulement alterné par parité
		float r = p.wrapRadius * bindTight, halfH = h / 2f * bindTight;
		float sx = cx + Mth.cos(theta0) * r, sy = cy + (hFrac * 2 - 1) * halfH, sz = cz + Mth.sin(theta0) * r;
		if (s < 0.3f) {       // approche : arc au-dessus de l'attache
			float a = s / 0.3f;
			float mx = sx * 0.5f + Mth.sin(theta0 * 1.3f) * 1.4f * bindTight, my = sy * 0.5f + 1.1f + 0.6f * Mth.cos(theta0) * bindTight, mz = sz * 0.5f + Mth.cos(theta0 * 1.3f) * 1.4f * bindTight;
			// Quadratic Bézier from the seal origin (weight (1-a)^2 on zero) through the raised
			// midpoint to the attachment.
			float b = 2 * (1 - a) * a, c = a * a;
			out.set(b * mx + c * sx, b * my + c * sy, b * mz + c * sz);
			float wob = Mth.sin(a * 7f + t * 0.35f + i) * 0.06f * (1 - p.bundle);
			out.add(wob, wob * 0.5f, -wob);
		} else {              // enroulement : hélice autour de la victime
			float a = (s - 0.3f) / 0.7f;
			float theta = theta0 + dir * a * Mth.PI * 2.6f;
			// r×(1+onde) strie la surface en anneaux animés
			float y = sy + (dir * 0.28f - 0.10f) * h * bindTight * a;
			// The clamp keeps the helix within the victim's height even when the vertical drift
			// overshoots.
			y = Mth.clamp(y, cy - halfH, cy + halfH);
			float rr = r * (1 + 0.06f * Mth.sin(a * 11f + t * 0.5f + i));
			out.set(cx + Mth.cos(theta) * rr, y, cz + Mth.sin(theta) * rr);
		}
		return out;
	}

	/** Un tentacule : tube d'anneaux le long du chemin. */
	private static void band(VertexConsumer vc, PoseStack.Pose pose, State st, Pose p, int i, float t, int light) {
		float end = p.extend[i];
		// Épaisseur variant selon l'indice, proportionnelle à la largeur de la victime
		float base = (0.10f + 0.03f * (i * 7 % 3)) * Math.max(0.5f, st.size.x / 0.6f * 0.6f + 0.4f);
		base = Math.min(base, 0.22f); // plafond d'épaisseur
		Vector3f[] ring = new Vector3f[SIDES];
		Vector3f[] prev = null;
		float prevV = 0;
		Vector3f a = new Vector3f(), b = new Vector3f(), tan = new Vector3f(), nrm = new Vector3f(), bin = new Vector3f();
		for (int k = 0; k <= SEGMENTS; k++) {
			// Drawing only up to extend makes tentacles appear to grow along their path.
			float u = end * k / SEGMENTS; // seule la partie déjà étirée du chemin est tracée
			path(st, p, i, u, t, a);
			// The tangent is estimated by a forward difference and clamped at 1; at u = 1 both
			// samples match, so the zero-length fallback applies.
			path(st, p, i, Math.min(1f, u + 0.01f), t, b);
			b.sub(a, tan);
			if (tan.lengthSquared() < 1e-8f) tan.set(0, 1, 0);
			tan.normalize();
			// The up vector switches near vertical tangents so that the cross product stays
			// non-degenerate.
			Vector3f up = Math.abs(tan.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
			tan.cross(up, nrm).normalize();
			tan.cross(nrm, bin).normalize();
			// Effilement vers l'extrémité, avec une légère pulsation
			float along = (float) k / SEGMENTS;
			// Thickness falls off over the last 20 % of segments, down to 15 %.
			float tip = Mth.clamp((1 - along) * 5f, 0.15f, 1f);
			float th = base * (1.25f - 0.45f * u) * tip * (1 + 0.10f * Mth.sin(t * 0.6f + u * 8f + i));
			Vector3f[] cur = new Vector3f[SIDES];
			for (int j = 0; j < SIDES; j++) {
				float ph = j * Mth.TWO_PI / SIDES + i;
				cur[j] = new Vector3f(a).add(nrm.x * Mth.cos(ph) * th + bin.x * Mth.sin(ph) * th,
						nrm.y * Mth.cos(ph) * th + bin.y * Mth.sin(ph) * th,
						nrm.z * Mth.cos(ph) * th + bin.z * Mth.sin(ph) * th);
			}
			float v = u * 1.6f + i * 0.37f;
			if (prev != null) {
				for (int j = 0; j < SIDES; j++) {
					int j2 = (j + 1) % SIDES;
					float u0 = j / (float) SIDES, u1 = (j + 1) / (float) SIDES;
					// Normale = direction centre→sommet de l'anneau courant
					Vector3f n0 = new Vector3f(cur[j]).sub(a).normalize();
					quadVertex(vc, pose, prev[j], u0, frac(prevV), n0, light);
					quadVertex(vc, pose, prev[j2], u1, frac(prevV), n0, light);
					// The V coordinate continues from frac(prevV) by the segment's delta, so
					// texture wraps without a jump inside a quad; quadVertex caps it at 1.
					quadVertex(vc, pose, cur[j2], u1, frac(prevV) + (v - prevV), n0, light);
					quadVertex(vc, pose, cur[j], u0, frac(prevV) + (v - prevV), n0, light);
				}
			}
			prev = cur;
			prevV = v;
		}
	}

	private static float frac(float v) {
		return v - (float) Math.floor(v);
	}

	private static void quadVertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float u, float v, Vector3f n, int light) {
		vc.addVertex(pose, p.x, p.y, p.z).setColor(-1).setUv(u, Math.min(v, 1f)).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, n.x, n.y, n.z);
	}

	static RenderType fleshType() {
		return RenderTypes.entityCutout(FLESH);
	}
}
