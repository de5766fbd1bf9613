package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Procedural cel-shaded solids — the body analogue of {@link AnimeTechFx}'s strokes.
 * Immediate-mode geometry (lathes, spheres, capsules, cones, tubes and octahedron chunks) with
 * flat tone bands keyed to one light direction, optional wobble displacement, stripes, glass
 * alpha bands and inverted-hull ink.
 *
 * <p>Per-frame state ({@link #begin} &rarr; configure &rarr; emit): <code>begin(pose)</code>
 * snapshots the eye (inverse of the entry pose) and the light direction and resets the
 * configuration; every emitter afterwards inherits it. Configure freely between emits.
 */
public final class Toon3D {

    /** Opaque toon pass — default colour target and depth, culled. */
    public static final RenderPipeline SOLID_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/toon_solid"))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build();

    /** Blended glass shell — translucent blend, culled. */
    public static final RenderPipeline GLASS_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/toon_glass"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withCull(true)
            .build();

    /**
     * Depth pass — {@code RGBA8} colour target with no blend and a zero write mask, default depth,
     * culled.
     */
    public static final RenderPipeline DEPTH_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(JJK.id("pipeline/toon_depth"))
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(true)
            .build();

    /** Opaque toon RenderType. */
    public static final RenderType SOLID = RenderType.create("jjk_toon_solid",
            RenderSetup.builder(SOLID_PIPELINE).createRenderSetup());

    /** Depth RenderType — see {@link #DEPTH_PIPELINE}. */
    public static final RenderType DEPTH = RenderType.create("jjk_toon_depth",
            RenderSetup.builder(DEPTH_PIPELINE).createRenderSetup());

    /** Blended glass RenderType — see {@link #GLASS_PIPELINE}. */
    public static final RenderType GLASS = RenderType.create("jjk_toon_glass",
            RenderSetup.builder(GLASS_PIPELINE).createRenderSetup());

    /** Registers the toon pipelines with {@code RegisterRenderPipelinesEvent}. */
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // All three pipelines must be registered before the RenderTypes built on them are used.
        event.registerPipeline(SOLID_PIPELINE);
        event.registerPipeline(GLASS_PIPELINE);
        event.registerPipeline(DEPTH_PIPELINE);
    }

    /** Render types shared with {@link DomainShellRenderer}: its glow-depth type. */
    public static final RenderType GLOW = DomainShellRenderer.GLOW_DEPTH;

    /** @see #GLOW — the domain shell's translucent type. */
    public static final RenderType ALPHA = DomainShellRenderer.TRANSLUCENT;

    /** Default ink colour: near-black. */
    public static final int INK = 0x14121A;

    /** Sentinel for {@link #paint}'s {@code core}: no core band — lit is 2-tone (light/shadow). */
    public static final int NONE = -1;

    // —— scene frame ——
    private static final Matrix4f INV = new Matrix4f();
    private static final Vector3f TMP = new Vector3f();
    static float ex, ey, ez;       // eye position in the entry pose's local space
    static float lx, ly = 1, lz;   // unit vector toward the light
    private static int cLit = 0xFFFFFF, cShade = 0x808080, cHi = 0xFFFFFF, cCore = 0xFFFFFFFF;
    private static float tShade = 0.08f, tHi = 0.93f, tCore = 0.8f;
    private static float aIn = 1f, aMid = 1f, aRim = 1f; // glass alpha by view-facing: in, mid, rim
    private static float wAmp, wFreq = 1.7f, wTime;
    private static int wSeed;
    private static float inkW; // 0 = no hull; >0 = inverted-hull ink, line width in model units
    private static int inkC = INK;
    /** Quads emitted (diagnostics counter). */
    public static int quads;

    // striped-lathe recipe: number of stripe arms, twist along the rings and static phase offset
    private static int sArms;
    private static float sTwist, sPhase;
    /** Additional tube roll for {@link #tube}s, radians around the spine tangent. */
    private static float tRoll;

    private Toon3D() {
    }

    /**
     * Start a frame: snapshot the entry pose's inverse (the eye, in whatever frame the pose
     * lives) and reset the configuration to its defaults. The light direction is built from the
     * camera — left·0.55 + up·0.72 − forward·0.42, normalized.
     */
    public static void begin(PoseStack.Pose pose) {
        // Inverting the entry pose maps the view-space origin back into the pose's local space.
        // This gives the eye in the same frame as the emitted coordinates.
        pose.pose().invert(INV);
        INV.transformPosition(TMP.set(0, 0, 0));
        ex = TMP.x;
        ey = TMP.y;
        ez = TMP.z;
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3fc l = cam.leftVector();
        Vector3fc u = cam.upVector();
        Vector3fc f = cam.forwardVector();
        TMP.set(l.x() * 0.55f + u.x() * 0.72f - f.x() * 0.42f,
                l.y() * 0.55f + u.y() * 0.72f - f.y() * 0.42f,
                l.z() * 0.55f + u.z() * 0.72f - f.z() * 0.42f).normalize();
        lx = TMP.x;
        ly = TMP.y;
        lz = TMP.z;
        // Only wobble amplitude, roll, stripes, ink, glass alphas and band thresholds reset here.
        // Palette, wobble frequency, time and seed, and the stripe twist and phase carry over from
        // earlier calls.
        wAmp = 0;
        tRoll = 0;
        sArms = 0;
        inkW = 0;
        inkC = INK;
        aRim = aMid = aIn = 1f;
        tShade = 0.08f;
        tHi = 0.93f;
        tCore = 0.8f;
    }

    /**
     * Palette: {@code lit} body tone, {@code shade} faces turned away from the light, {@code hi}
     * faces turned toward it, {@code core} the view-facing centre tone ({@link #NONE} for none).
     */
    public static void paint(int lit, int shade, int hi, int core) {
        // The RGB tones are masked to 24 bits so tone() can OR in alpha. Core is stored whole so
        // the NONE sentinel (−1) survives comparison.
        cLit = lit & 0xFFFFFF;
        cShade = shade & 0xFFFFFF;
        cHi = hi & 0xFFFFFF;
        cCore = core;
    }

    /** Band thresholds: {@code shadow} and {@code hi} on N·L, {@code core} on view-facing N·V. */
    public static void bands(float shadow, float hi, float core) {
        tShade = shadow;
        tHi = hi;
        tCore = core;
    }

    /** Glass shell alphas by view-facing (N·V high = face-on): inner facing, mid, rim. */
    public static void glass(float in, float mid, float rim) {
        aIn = in;
        aMid = mid;
        aRim = rim;
    }

    /**
     * Wobble: animated displacement along the surface normal for the next emits — {@code amp}
     * × a 3-term trig field sampled at {@code freq}-scaled positions. {@code time} animates the
     * field and {@code seed} shifts its phase per instance.
     */
    public static void wobble(float amp, float freq, float time, int seed) {
        wAmp = amp;
        wFreq = freq;
        wTime = time;
        wSeed = seed;
    }

    /** Roll the next {@link #tube}s' cross-sections, radians around the spine tangent. */
    public static void roll(float angle) {
        tRoll = angle;
    }

    /**
     * Striped lathe for the next {@link #lathe}-based emits: {@code arms} stripe pairs around the
     * azimuth, rotated by {@code twist} along the rings and offset by {@code phase}. Non-hull
     * quads are coloured alternately lit/shade. {@code arms <= 0} switches the stripes off.
     */
    public static void stripes(int arms, float twist, float phase) {
        sArms = arms;
        sTwist = twist;
        sPhase = phase;
    }

    /** The striped-lathe spin: radians the azimuth is rotated about the axis at ring {@code k}. */
    private static float spin(int k, int rings) {
        // Assumes sArms > 0 and rings > 1, which lathe guarantees before calling. Example: twist
        // 1, phase 0, 4 arms, 10 rings, ring 9 gives −2π·1/4, a quarter turn. Dividing by sArms
        // keeps the turn the same per stripe pair whatever the arm count.
        return -6.2831855f * (sTwist * k / (rings - 1f) + sPhase) / sArms;
    }

    /**
     * Inverted-hull ink for the next emitters: the surface is pushed out by {@code w} and wound
     * in reverse, drawn entirely in the ink colour. {@code w <= 0} (the default) draws no hull.
     * This form uses {@link #INK}; {@link #ink(float, int)} colours it.
     */
    public static void ink(float w) {
        inkW = w;
        inkC = INK;
    }

    /** {@link #ink(float)} in an arbitrary colour. */
    public static void ink(float w, int rgb) {
        inkW = w;
        inkC = rgb & 0xFFFFFF;
    }

    /**
     * Hull width for a vertex at {@code (x,y,z)}: the distance to the eye × 0.0032, at least
     * 0.006, scaled by {@code k}.
     */
    public static float inkWidth(float x, float y, float z, float k) {
        float dx = x - ex, dy = y - ey, dz = z - ez;
        // Example: a vertex 10 units from the eye gives 0.032 × k. The 0.006 floor applies within
        // about 1.875 units, so near outlines never vanish.
        return Math.max(0.006f, Mth.sqrt(dx * dx + dy * dy + dz * dz) * 0.0032f) * k;
    }

    /** Packed-RGB mix by {@code t}, delegating to {@link AnimeTechFx#mix}. */
    public static int mix(int from, int to, float t) {
        return AnimeTechFx.mix(from, to, t);
    }

    /** {@code rgb} with alpha baked in. */
    static int argb(int rgb, float alpha) {
        // Alpha is clamped after scaling. 1.2 gives 306 and becomes 255; negative values become 0.
        // Only the low 24 bits of rgb are kept.
        return (Mth.clamp((int) (alpha * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static int tone(float nx, float ny, float nz, float px, float py, float pz) {
        // Hull layers ignore lighting and glass, so the outline is one flat opaque colour.
        if (inkW > 0) {
            return 0xFF000000 | inkC; // hull: the whole shell is the ink colour
        }
        // view-facing drives the core band and the glass alpha bands
        float vx = ex - px, vy = ey - py, vz = ez - pz;
        float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
        // With the eye on the sample point there is no view direction, so the face is treated as
        // face-on (vf = 1).
        float vf = vl < 1e-5f ? 1f : (nx * vx + ny * vy + nz * vz) / vl;
        float diff = nx * lx + ny * ly + nz * lz;
        int c = diff < tShade ? cShade
                : diff > tHi ? cHi
                : cCore != -1 && vf > tCore ? cCore : cLit;
        // Any alpha below 1 switches the whole emit to per-vertex glass banding. When all three
        // are at 1, the colour is forced fully opaque.
        if (aRim >= 1f && aIn >= 1f && aMid >= 1f) { // opaque emitters skip the glass alpha bands
            return 0xFF000000 | c;
        }
        // Example: vf 0.8 uses aIn, vf 0.5 uses aMid, and vf 0.2 or a back-facing negative value
        // uses aRim.
        return argb(c, vf > 0.72f ? aIn : (vf > 0.38f ? aMid : aRim));
    }

    /** 3-frequency trig field, runs ±~1 — cheap value-noise stand-in ({@code e} advances wobble in time). */
    static float noise(float x, float y, float z) {
        float e = wTime, s = wSeed * 1.37f;
        return Mth.sin(x * 2.3f + y * 1.7f + e * 1.1f + s) * 0.5f
                + Mth.sin(y * 3.1f + z * 2.2f - e * 0.8f + s * 0.7f) * 0.3f
                + Mth.sin(z * 2.7f - x * 1.3f + e * 1.6f + s * 1.9f) * 0.2f;
    }

    /** Normal offset at relative position {@code (px,py,pz)} — wobble plus the optional hull width. */
    private static float push(float px, float py, float pz) {
        float d = 0;
        if (wAmp > 0 || inkW > 0) {
            // Noise is sampled whenever a hull is on, even with no wobble, because the hull width
            // below reuses this path.
            float n = noise(px * wFreq, py * wFreq, pz * wFreq);
            d = wAmp * n;
            if (inkW > 0) {
                // hull width varies along the surface so the ink line thickens and thins
                d += inkW * (1 + 0.45f * Mth.sin(px * 3.1f + py * 2.3f + pz * 2.9f + wTime * 0.5f)
                        + 0.15f * Mth.sin(px * 9.7f - pz * 8.3f));
            }
        }
        return d;
    }

    private static void vtx(VertexConsumer v, PoseStack.Pose pose, float px, float py, float pz, int argb) {
        v.addVertex(pose, px, py, pz).setColor(argb);
    }

    // displaced vertex scratch, indexed ring×(MAXS+1)+seg
    private static final float[] RX = new float[1960], RY = new float[1960], RZ = new float[1960];
    /**
     * The scratch arrays hold MAXR × (MAXS + 1) = 40 × 49 = 1960 entries. Each ring has one extra
     * seam slot, so raising either limit means resizing RX/RY/RZ and NX/NY/NZ to match.
     */
    private static final int MAXR = 40, MAXS = 48;
    // per-ring profile normals and the shared circle cos/sin, sized for MAXR/MAXS
    private static final float[] NA = new float[MAXR], NR = new float[MAXR];
    private static final float[] COS = new float[MAXS + 1], SIN = new float[MAXS + 1];
    // profile scratch for the lathe-based emitters
    private static final float[] OFF = new float[MAXR], RAD = new float[MAXR];
    /** Per-vertex tube normals, indexed like the displaced vertex scratch. */
    private static final float[] NX = new float[1960], NY = new float[1960], NZ = new float[1960];

    /**
     * Lathe: revolve a radius profile around axis {@code (ax,ay,az)} anchored at
     * {@code (cx,cy,cz)} — {@code off} gives each ring's position along the axis, {@code rad}
     * its radial distance. The core emitter; {@link #sphere}, {@link #capsule} and {@link #cone}
     * are profile generators over it.
     */
    public static void lathe(VertexConsumer v, PoseStack.Pose pose,
                             float cx, float cy, float cz, float ax, float ay, float az,
                             float[] off, float[] rad, int rings, int sides) {
        // The rings cap keeps the ring scratch in bounds; off and rad must hold at least that many
        // entries. Sides below 3 would give a flat, zero-area ring.
        rings = Math.min(rings, MAXR);
        sides = Mth.clamp(sides, 3, MAXS);
        // radial frame: u,w span the plane ⟂ the axis
        float ox = Math.abs(ay) < 0.9f ? 0 : 1;
        float oy = Math.abs(ay) < 0.9f ? 1 : 0;
        float ux = ay * 0 - az * oy, uy = az * ox - ax * 0, uz = ax * oy - ay * ox;
        float ul = Mth.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        float wx = ay * uz - az * uy, wy = az * ux - ax * uz, wz = ax * uy - ay * ux;
        for (int s = 0; s <= sides; s++) { // azimuth basis
            float a = s * 6.2831855f / sides;
            COS[s] = Mth.cos(a);
            SIN[s] = Mth.sin(a);
        }
        // per-ring smooth normals in (axial, radial) terms: the normalized sum of both adjacent
        // chord normals; degenerate chords are skipped, and zero-radius end rings point along the axis
        for (int i = 0; i < rings; i++) {
            // Zero-radius end rings are poles. Their normal is the axis itself, since averaging
            // chords there would tilt it.
            if (rad[i] <= 1e-6f && (i == 0 || i == rings - 1)) {
                NA[i] = i == 0 ? -1 : 1;
                NR[i] = 0;
                continue;
            }
            float nA = 0, nR = 0;
            if (i > 0) {
                float da = off[i] - off[i - 1], dr = rad[i] - rad[i - 1], l = Mth.sqrt(da * da + dr * dr);
                if (l > 1e-6f) { nA -= dr / l; nR += da / l; }
            }
            if (i + 1 < rings) {
                float da = off[i + 1] - off[i], dr = rad[i + 1] - rad[i], l = Mth.sqrt(da * da + dr * dr);
                if (l > 1e-6f) { nA -= dr / l; nR += da / l; }
            }
            float l = Mth.sqrt(nA * nA + nR * nR);
            // If both chords are degenerate, the ring falls back to a purely radial normal.
            NA[i] = l < 1e-6f ? 0 : nA / l;
            NR[i] = l < 1e-6f ? 1 : nR / l;
        }
        // ring vertices, displaced along their smooth normal by push()
        for (int i = 0; i < rings; i++) {
            for (int w = 0; w <= sides; w++) {
                int k = i * (MAXS + 1) + w;
                // The seam vertex copies w = 0 instead of being recomputed. Noise sampled at 2π
                // could differ from 0 by rounding and leave a crack in the displaced surface.
                if (w == sides) { // seam: exact twin of w=0, so the displaced surface closes
                    RX[k] = RX[i * (MAXS + 1)];
                    RY[k] = RY[i * (MAXS + 1)];
                    RZ[k] = RZ[i * (MAXS + 1)];
                    continue;
                }
                float ka = COS[w], kb = SIN[w];
                if (sArms > 0) { // striped surface: rotate the whole azimuth by this ring's spin
                    float sp = spin(i, rings);
                    float w2 = w * 6.2831855f / sides + sp;
                    ka = Mth.cos(w2);
                    kb = Mth.sin(w2);
                }
                float dx = ux * ka + wx * kb, dy = uy * ka + wy * kb, dz = uz * ka + wz * kb;
                float px = cx + ax * off[i] + dx * rad[i];
                float py = cy + ay * off[i] + dy * rad[i];
                float pz = cz + az * off[i] + dz * rad[i];
                float qx = dx * NR[i] + ax * NA[i], qy = dy * NR[i] + ay * NA[i], qz = dz * NR[i] + az * NA[i];
                float d = push(px - cx, py - cy, pz - cz);
                RX[k] = px + qx * d;
                RY[k] = py + qy * d;
                RZ[k] = pz + qz * d;
            }
        }
        boolean hull = inkW > 0;
        for (int i = 0; i + 1 < rings; i++) {
            // ring-pair chord normal — the tone normal of this band
            float dA = off[i + 1] - off[i], dR = rad[i + 1] - rad[i];
            float dl = Mth.sqrt(dA * dA + dR * dR);
            // The tone uses the flat chord normal of each band instead of the smoothed ring
            // normals, which gives faceted cel bands.
            float nA = dl < 1e-6f ? 0 : -dR / dl, nR = dl < 1e-6f ? 1 : dA / dl;
            for (int w = 0; w < sides; w++) {
                // mid-segment direction, with the same mid spin the striped surface was rotated by
                float w2 = (w + 0.5f) * 6.2831855f / sides
                        + (sArms > 0 ? (spin(i, rings) + spin(i + 1, rings)) * 0.5f : 0);
                float ka = Mth.cos(w2), kb = Mth.sin(w2);
                float fx = ux * ka + wx * kb;
                float fy = uy * ka + wy * kb;
                float fz = uz * ka + wz * kb;
                // Quad corners in scratch indexing, with a ring stride of MAXS + 1 = 49: a is
                // (ring i, seg w), b is (i, w+1), c is (i+1, w+1), dd is (i+1, w). This order sets
                // the front-facing winding that culling and the hull reversal rely on.
                int a = i * (MAXS + 1) + w, b = a + 1, c = a + MAXS + 2, dd = a + MAXS + 1;
                int col = tone(fx * nR + ax * nA, fy * nR + ay * nA, fz * nR + az * nA,
                        (RX[a] + RX[c]) * 0.5f, (RY[a] + RY[c]) * 0.5f, (RZ[a] + RZ[c]) * 0.5f);
                if (sArms > 0 && !hull) { // hard stripe bands over the lighting: lit/shade pair
                    // Stripe colour for each segment, using integer division. With sides 28 and 4
                    // arms, w·8/28 steps every 3.5 segments, so its low bit alternates lit/shade 8
                    // times around the ring. The alpha from tone() is kept, so glass bands still
                    // apply.
                    col = col & 0xFF000000 | ((w * 2 * sArms / sides & 1) == 0 ? cLit : cShade);
                }
                emit(v, pose, a, b, c, dd, col, hull);
            }
        }
    }

    // one quad from the scratch vertices; hull layers emit it in reversed winding
    private static void emit(VertexConsumer v, PoseStack.Pose pose, int a, int b, int c, int d, int col, boolean hull) {
        // Reversed winding with culling on shows only the back of the pushed-out shell, so it
        // reads as an outline around the body.
        if (hull) {
            vtx(v, pose, RX[d], RY[d], RZ[d], col);
            vtx(v, pose, RX[c], RY[c], RZ[c], col);
            vtx(v, pose, RX[b], RY[b], RZ[b], col);
            vtx(v, pose, RX[a], RY[a], RZ[a], col);
        } else {
            vtx(v, pose, RX[a], RY[a], RZ[a], col);
            vtx(v, pose, RX[b], RY[b], RZ[b], col);
            vtx(v, pose, RX[c], RY[c], RZ[c], col);
            vtx(v, pose, RX[d], RY[d], RZ[d], col);
        }
        quads++;
    }

    /**
     * UV sphere whose pole faces the eye ({@code viewPole}) or the light direction otherwise.
     */
    public static void sphere(VertexConsumer v, PoseStack.Pose pose,
                              float cx, float cy, float cz, float r, boolean viewPole,
                              int rings, int sides) {
        float dx = viewPole ? ex - cx : -lx;
        float dy = viewPole ? ey - cy : -ly;
        float dz = viewPole ? ez - cz : -lz;
        float l = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-5f) { // eye at the centre: fall back to +y
            dx = 0;
            dy = 1;
            dz = 0;
        } else {
            dx /= l;
            dy /= l;
            dz /= l;
        }
        // For the light pole the vector was built from −l, so negating it here leaves the sphere's
        // axis pointing toward the light.
        if (!viewPole) {
            dx = -dx;
            dy = -dy;
            dz = -dz;
        }
        sphereAxis(v, pose, cx, cy, cz, r, dx, dy, dz, rings, sides);
    }

    /** {@link #sphere} at default detail (18 rings × 28 sides). */
    public static void sphere(VertexConsumer v, PoseStack.Pose pose,
                              float cx, float cy, float cz, float r, boolean viewPole) {
        sphere(v, pose, cx, cy, cz, r, viewPole, 18, 28);
    }

    /**
     * UV sphere around an explicit axis {@code (ax,ay,az)}. {@code rings} is clamped to 3..40;
     * {@code rings}/{@code sides} trade roundness against quad count.
     */
    public static void sphereAxis(VertexConsumer v, PoseStack.Pose pose,
                                  float cx, float cy, float cz, float r, float ax, float ay, float az,
                                  int rings, int sides) {
        rings = Mth.clamp(rings, 3, MAXR);
        for (int i = 0; i < rings; i++) { // 0..π: offset along the axis, radius from the sine; caps exact
            float t = i * 3.1415927f / (rings - 1);
            OFF[i] = -r * Mth.cos(t);
            // The pole radii are set to exactly 0 so lathe treats the end rings as poles with
            // axial normals.
            RAD[i] = i == 0 || i == rings - 1 ? 0 : r * Mth.sin(t);
        }
        lathe(v, pose, cx, cy, cz, ax, ay, az, OFF, RAD, rings, sides);
    }

    /**
     * Capsule along {@code a→b}: two hemispherical caps of radii {@code ra} and {@code rb}.
     * Degenerates to a sphere when the ends coincide.
     */
    public static void capsule(VertexConsumer v, PoseStack.Pose pose,
                               float ax, float ay, float az, float bx, float by, float bz,
                               float ra, float rb, int sides) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Ends that coincide give no axis direction. The larger radius is used so the sphere
        // covers both caps.
        if (len < 1e-4f) {
            sphere(v, pose, ax, ay, az, Math.max(ra, rb), false);
            return;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // H = 5 gives 6 rings per cap and 12 in total. The a-cap's last ring (radius ra at offset
        // 0) and the b-cap's first ring (radius rb at len) form the straight or tapered body
        // between them.
        int i = 0, H = 5;
        for (int k = 0; k <= H; k++) { // a-hemisphere: off −ra→0, rad 0→ra
            float t = k * 1.5707964f / H;
            OFF[i] = -ra * Mth.cos(t);
            RAD[i++] = k == 0 ? 0 : ra * Mth.sin(t);
        }
        for (int k = 0; k <= H; k++) { // b-hemisphere: off len→len+rb, rad rb→0
            float t = 1.5707964f + k * 1.5707964f / H;
            OFF[i] = len - rb * Mth.cos(t);
            RAD[i++] = k == H ? 0 : rb * Mth.sin(t);
        }
        lathe(v, pose, ax, ay, az, dx, dy, dz, OFF, RAD, i, sides);
    }

    /** Cone from a base of radius {@code r} at {@code (cx,cy,cz)} to a point {@code len} along the axis. */
    public static void cone(VertexConsumer v, PoseStack.Pose pose,
                            float cx, float cy, float cz, float ax, float ay, float az,
                            float len, float r, int sides) {
        // The first pair closes the base as a flat disc. The middle ring pinches the side to 0.55
        // r at half length, giving a slight curve.
        OFF[0] = 0;               RAD[0] = 0; // base centre
        OFF[1] = 0;               RAD[1] = r;
        OFF[2] = len * 0.5f;      RAD[2] = r * 0.55f;
        OFF[3] = len;             RAD[3] = 0; // point
        lathe(v, pose, cx, cy, cz, ax, ay, az, OFF, RAD, 4, sides);
    }

    // rolled cross-section frame (u', v') of the current tube ring
    private static final float[] TU = new float[3], TV = new float[3];

    /**
     * Lofted tube: {@code sides}-gon cross-sections of radius {@code rs[i]} swept along {@code n}
     * centres. {@code flat} scales the cross-section's second axis. Ring frames are
     * parallel-transported along the spine and rolled by the frame's {@link #roll} plus
     * {@code twist} radians spread along the sweep. Averaged normals, tone and the inverted hull
     * chain like every other emitter.
     */
    public static void tube(VertexConsumer v, PoseStack.Pose pose,
                            float[] xs, float[] ys, float[] zs, float[] rs, int n, int sides,
                            float flat, float twist) {
        n = Math.min(n, MAXR);
        sides = Mth.clamp(sides, 3, MAXS);
        // One centre has no spine direction, so nothing is drawn.
        if (n < 2) {
            return;
        }
        float ux = 0, uy = 0, uz = 0;
        for (int i = 0; i < n; i++) {
            // Tangents use central differences, with one-sided differences at the ends.
            int p = Math.max(0, i - 1), q = Math.min(n - 1, i + 1);
            float tx = xs[q] - xs[p], ty = ys[q] - ys[p], tz = zs[q] - zs[p];
            float tl = Mth.sqrt(tx * tx + ty * ty + tz * tz);
            if (tl < 1e-6f) {
                tx = 0;
                ty = 1;
                tz = 0;
            } else {
                tx /= tl;
                ty /= tl;
                tz /= tl;
            }
            if (i == 0) { // seed u ⟂ t once, from whichever world axis is least parallel to t
                float ox = Math.abs(ty) < 0.9f ? 0 : 1, oy = Math.abs(ty) < 0.9f ? 1 : 0;
                ux = ty * 0 - tz * oy;
                uy = tz * ox - tx * 0;
                uz = tx * oy - ty * ox;
            } else { // project last u off t (carries the previous frame), then rebuild w
                float d = ux * tx + uy * ty + uz * tz;
                ux -= d * tx;
                uy -= d * ty;
                uz -= d * tz;
            }
            float ul = Mth.sqrt(ux * ux + uy * uy + uz * uz);
            // This u fallback is used when u collapses to zero.
            if (ul < 1e-6f) {
                ux = 1;
                uy = 0;
                uz = 0;
                ul = 1;
            }
            ux /= ul;
            uy /= ul;
            uz /= ul;
            float wx = ty * uz - tz * uy, wy = tz * ux - tx * uz, wz = tx * uy - ty * ux;
            // roll the cross-section about t by the shared roll plus this tube's twist along the sweep
            float roll = tRoll + twist * i / (n - 1f);
            float rc = Mth.cos(roll), rsn = Mth.sin(roll);
            TU[0] = ux * rc + wx * rsn;
            TU[1] = uy * rc + wy * rsn;
            TU[2] = uz * rc + wz * rsn;
            TV[0] = wx * rc - ux * rsn;
            TV[1] = wy * rc - uy * rsn;
            TV[2] = wz * rc - uz * rsn;
            for (int w = 0; w <= sides; w++) {
                int k = i * (MAXS + 1) + w;
                // Wrapping w = sides back to angle 0 makes the seam ring repeat the first vertex.
                float a = w % sides * 6.2831855f / sides;
                float ka = Mth.cos(a), kb = Mth.sin(a);
                // elliptical ring offset and its normal (axes swapped by flat, then normalized)
                float dx = TU[0] * ka + TV[0] * kb * flat;
                float dy = TU[1] * ka + TV[1] * kb * flat;
                float dz = TU[2] * ka + TV[2] * kb * flat;
                float nx = TU[0] * ka * flat + TV[0] * kb;
                float ny = TU[1] * ka * flat + TV[1] * kb;
                float nz = TU[2] * ka * flat + TV[2] * kb;
                float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
                nx /= nl;
                ny /= nl;
                nz /= nl;
                float px = xs[i] + dx * rs[i];
                float py = ys[i] + dy * rs[i];
                float pz = zs[i] + dz * rs[i];
                // displacement measured from the first centre; outside the hull it is scaled down on thin rings
                float ds = push(px - xs[0], py - ys[0], pz - zs[0]) * (inkW > 0 ? 1 : Math.min(1, rs[i] * 4));
                RX[k] = px + nx * ds;
                RY[k] = py + ny * ds;
                RZ[k] = pz + nz * ds;
                NX[k] = nx;
                NY[k] = ny;
                NZ[k] = nz;
            }
        }
        boolean hull = inkW > 0;
        for (int i = 0; i + 1 < n; i++) {
            for (int w = 0; w < sides; w++) {
                int a = i * (MAXS + 1) + w, b = a + 1, c = a + MAXS + 2, dd = a + MAXS + 1;
                float kx = NX[a] + NX[b] + NX[c] + NX[dd];
                float ky = NY[a] + NY[b] + NY[c] + NY[dd];
                float kz = NZ[a] + NZ[b] + NZ[c] + NZ[dd];
                float nl = Mth.sqrt(kx * kx + ky * ky + kz * kz);
                // Opposing normals that cancel out are left unnormalized rather than divided by
                // zero.
                if (nl < 1e-6f) {
                    nl = 1;
                }
                int col = tone(kx / nl, ky / nl, kz / nl,
                        (RX[a] + RX[c]) * 0.5f, (RY[a] + RY[c]) * 0.5f, (RZ[a] + RZ[c]) * 0.5f);
                if (hull) { // reversed winding
                    vtx(v, pose, RX[dd], RY[dd], RZ[dd], col);
                    vtx(v, pose, RX[c], RY[c], RZ[c], col);
                    vtx(v, pose, RX[b], RY[b], RZ[b], col);
                    vtx(v, pose, RX[a], RY[a], RZ[a], col);
                } else {
                    vtx(v, pose, RX[a], RY[a], RZ[a], col);
                    vtx(v, pose, RX[b], RY[b], RZ[b], col);
                    vtx(v, pose, RX[c], RY[c], RZ[c], col);
                    vtx(v, pose, RX[dd], RY[dd], RZ[dd], col);
                }
                quads++;
            }
        }
    }

    // octahedron corners and faces
    private static final float[][] OCT = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0},
            {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final int[][] OCT_F = {{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5},
            {0, 3, 5}};
    // chunk geometry scratch — the 6 displaced octahedron corners
    private static final float[] CX = new float[6], CY = new float[6], CZ = new float[6];

    /**
     * Geometry chunk: an irregular octahedron of size {@code s} centred at {@code (cx,cy,cz)},
     * rotated by {@code spin} radians about an axis derived from {@code seed}. Corner radii vary
     * per corner with the seed and grow with the ink width when a hull is drawn. Faces are emitted
     * as degenerate quads (the last vertex repeated).
     */
    public static void chunk(VertexConsumer v, PoseStack.Pose pose,
                             float cx, float cy, float cz, float s, float spin, int seed) {
        float ax = AnimeTechFx.hash(seed) - 0.5f;
        // The small y bias keeps the axis off zero length when all three hashes land on 0.5.
        float ay = AnimeTechFx.hash(seed + 1) - 0.5f + 0.01f;
        float az = AnimeTechFx.hash(seed + 2) - 0.5f;
        float al = Mth.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        float c = Mth.cos(spin), sn = Mth.sin(spin), k = 1 - c;
        for (int i = 0; i < 6; i++) {
            // The hull enlarges each corner by 1.6 × ink width, so the ink shell encloses the
            // jagged body.
            float sc = s * (0.55f + 0.6f * AnimeTechFx.hash(seed * 7 + i)) + (inkW > 0 ? inkW * 1.6f : 0);
            // x stretched, y squashed
            float x = Toon3D.OCT[i][0] * sc * (i < 2 ? 1.3f : 1);
            float y = Toon3D.OCT[i][1] * sc * 0.8f, z = Toon3D.OCT[i][2] * sc;
            // Rodrigues rotation about the seeded axis
            float dot = ax * x + ay * y + az * z;
            CX[i] = cx + x * c + (ay * z - az * y) * sn + ax * dot * k;
            CY[i] = cy + y * c + (az * x - ax * z) * sn + ay * dot * k;
            CZ[i] = cz + z * c + (ax * y - ay * x) * sn + az * dot * k;
        }
        boolean hull = inkW > 0;
        for (int[] f : Toon3D.OCT_F) { // face normal from the edge cross product
            int a = f[0], b = f[1], d = f[2];
            float ux = CX[b] - CX[a], uy = CY[b] - CY[a], uz = CZ[b] - CZ[a];
            float vx = CX[d] - CX[a], vy = CY[d] - CY[a], vz = CZ[d] - CZ[a];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            // Faces that collapse to zero area are skipped and do not count toward quads.
            if (nl < 1e-7f) {
                continue;
            }
            int col = tone(nx / nl, ny / nl, nz / nl,
                    (CX[a] + CX[b] + CX[d]) / 3, (CY[a] + CY[b] + CY[d]) / 3, (CZ[a] + CZ[b] + CZ[d]) / 3);
            if (hull) { // reversed winding
                // The repeated vertex turns each triangle into a degenerate quad, which fits the
                // quad-based vertex format.
                vtx(v, pose, CX[d], CY[d], CZ[d], col);
                vtx(v, pose, CX[d], CY[d], CZ[d], col);
                vtx(v, pose, CX[b], CY[b], CZ[b], col);
                vtx(v, pose, CX[a], CY[a], CZ[a], col);
            } else {
                vtx(v, pose, CX[a], CY[a], CZ[a], col);
                vtx(v, pose, CX[b], CY[b], CZ[b], col);
                vtx(v, pose, CX[d], CY[d], CZ[d], col);
                vtx(v, pose, CX[d], CY[d], CZ[d], col);
            }
            quads++;
        }
    }
}
