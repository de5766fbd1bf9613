/*
 * Clips quad geometry to an angular wedge around a dome's vertical axis. wrap returns a dynamic
 * proxy of the submit collector; QUADS custom-geometry submits get their renderer replaced so
 * vertices go through a fresh SectorClip, which buffers four vertices with every attribute set on
 * them. Each full quad is moved into dome-local space with the inverted pose, tested against the
 * start and end edges of the wedge, then dropped, passed through unchanged or clipped polygon-wise
 * and re-emitted as quads. Callers must set attributes only after addVertex, and flush must follow
 * rendering so the last quad is written.
 */
package com.melberel.jjk.domain.client.shell;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/** Vertex consumer that clips quads to an angular sector. Defensive: targets QUADS only. */
public final class SectorClip implements VertexConsumer {
    /**
     * Slot offsets in each vertex's float array: position 0–2, colour 3–6, uv 7–8, uv1 9–10, uv2
     * 11–12, normal 13–15, uv3 16–17, line width 18.
     */
    private static final int X = 0, R = 3, U = 7, U1 = 9, U2 = 11, N = 13, U3 = 16, W = 18, SIZE = 19;
    /**
     * One bit per attribute, so put re-emits only the attributes the source actually set.
     */
    private static final int HAS_COLOR = 1, HAS_UV = 2, HAS_UV1 = 4, HAS_UV2 = 8, HAS_N = 16,
            HAS_UV3 = 32, HAS_W = 64;

    private final VertexConsumer out;
    private final Matrix4fc toLocal;
    private final float startX, startZ, endX, endZ;
    private final float[][] quad = new float[4][SIZE];
    private final int[] flags = new int[4];
    private int count;
    /**
     * Clipping a convex quad by two lines yields at most 6 vertices, so 8 slots hold every pass.
     */
    private final float[][] poly = new float[8][SIZE], tmp = new float[8][SIZE];
    private final int[] polyFlags = new int[8], tmpFlags = new int[8];
    private final Vector3f scratch = new Vector3f();

    private SectorClip(VertexConsumer out, Matrix4fc local, float start, float sweep) {
        this.out = out; this.toLocal = local;
        // Unit directions in the local XZ plane of the wedge's start and end edges.
        this.startX = (float) Math.cos(start); this.startZ = (float) Math.sin(start);
        this.endX = (float) Math.cos(start + sweep); this.endZ = (float) Math.sin(start + sweep);
    }

    /** Intercept QUADS submits so the returned collector's geometry is clipped to the sector. */
    public static SubmitNodeCollector wrap(SubmitNodeCollector c, Matrix4fc domePose,
                                           float sectorStart, float sectorSweep) {
        Matrix4f toLocal = new Matrix4f(domePose).invert();
        return (SubmitNodeCollector) proxy(c, SubmitNodeCollector.class, toLocal, sectorStart, sectorSweep);
    }

    private static Object proxy(Object target, Class<?> type, Matrix4fc toLocal,
                                float start, float sweep) {
        return Proxy.newProxyInstance(
                SectorClip.class.getClassLoader(), new Class<?>[]{type},
                (p, m, args) -> {
                    try {
                        // Only three-argument submitCustomGeometry calls with a QUADS render type
                        // are clipped; other topologies pass through, since emitQuad assumes
                        // groups of four.
                        if (m.getName().equals("submitCustomGeometry") && args != null && args.length == 3
                                && args[2] instanceof SubmitNodeCollector.CustomGeometryRenderer g
                                && args[1] instanceof RenderType rt
                                && rt.primitiveTopology() == PrimitiveTopology.QUADS) {
                            SubmitNodeCollector.CustomGeometryRenderer clipped = (pose, buf) -> {
                                // A new clipper per render call, so buffered vertices never cross
                                // submits; flush writes the final quad.
                                SectorClip clip = new SectorClip(buf, toLocal, start, sweep);
                                g.render(pose, clip);
                                clip.flush();
                            };
                            return m.invoke(target, args[0], args[1], clipped);
                        }
                        Object r = m.invoke(target, args);
                        // `order(...)` hands back an OrderedSubmitNodeCollector — a different interface,
                        // so it needs its own proxy or the wrapped order's plain submits
                        // would bypass clipping. Everything else passes through unchanged.
                        if (m.getName().equals("order") && r instanceof OrderedSubmitNodeCollector oc) {
                            return proxy(oc, OrderedSubmitNodeCollector.class, toLocal, start, sweep);
                        }
                        return r;
                    } catch (InvocationTargetException e) {
                        // Rethrows the underlying exception so callers see the target's failure,
                        // not a reflection wrapper.
                        throw e.getCause();
                    }
                });
    }

    /**
     * Requires a prior addVertex; with count 0 the index is -1 and throws.
     */
    private float[] cur() { return quad[count - 1]; }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // A fifth vertex means the previous quad is complete, so it is processed before the slot
        // is reused.
        if (count == 4) emitQuad();
        // Zeroing the slot and its flags stops attributes of an earlier quad leaking into this
        // vertex.
        float[] v = quad[count]; Arrays.fill(v, 0f); flags[count] = 0; count++;
        v[X] = x; v[1] = y; v[2] = z; return this;
    }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { float[] v = cur(); v[3] = r; v[4] = g; v[5] = b; v[6] = a; flags[count - 1] |= HAS_COLOR; return this; }
    @Override public VertexConsumer setColor(int argb) { return setColor((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24); }
    @Override public VertexConsumer setUv(float u, float v) { cur()[U] = u; cur()[U+1] = v; flags[count - 1] |= HAS_UV; return this; }
    @Override public VertexConsumer setUv1(int u, int v) { cur()[U1] = u; cur()[U1+1] = v; flags[count - 1] |= HAS_UV1; return this; }
    @Override public VertexConsumer setUv2(int u, int v) { cur()[U2] = u; cur()[U2+1] = v; flags[count - 1] |= HAS_UV2; return this; }
    @Override public VertexConsumer setUv3(float u, float v) { cur()[U3] = u; cur()[U3+1] = v; flags[count - 1] |= HAS_UV3; return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { cur()[N] = x; cur()[N+1] = y; cur()[N+2] = z; flags[count - 1] |= HAS_N; return this; }
    @Override public VertexConsumer setLineWidth(float w) { cur()[W] = w; flags[count - 1] |= HAS_W; return this; }

    /**
     * Only a full quad is written; a partial one of 1 to 3 vertices is discarded.
     */
    void flush() { if (count == 4) emitQuad(); count = 0; }

    private float side(float[] v, boolean first) {
        toLocal.transformPosition(v[X], v[1], v[2], scratch);
        // Signed side test in local XZ, inside when non-negative: with start 0 and sweep π/2,
        // first yields z and second yields x, so only points with x and z both non-negative are
        // inside.
        return first ? startX * scratch.z - startZ * scratch.x : scratch.x * endZ - scratch.z * endX;
    }

    private void emitQuad() {
        count = 0;
        boolean allIn = true, allOut1 = true, allOut2 = true;
        for (int i = 0; i < 4; i++) {
            float s1 = side(quad[i], true), s2 = side(quad[i], false);
            if (s1 < 0 || s2 < 0) allIn = false; if (s1 >= 0) allOut1 = false; if (s2 >= 0) allOut2 = false;
        }
        // A quad entirely outside either edge cannot reach the wedge and is dropped.
        if (allOut1 || allOut2) return;
        if (allIn) { for (int i = 0; i < 4; i++) put(quad[i], flags[i]); return; }
        int n = 4;
        for (int i = 0; i < 4; i++) { System.arraycopy(quad[i], 0, poly[i], 0, SIZE); polyFlags[i] = flags[i]; }
        // Clip against the start edge into tmp, then against the end edge back into poly.
        n = clip(poly, polyFlags, n, tmp, tmpFlags, true);
        n = clip(tmp, tmpFlags, n, poly, polyFlags, false);
        if (n < 3) return;
        // re-emit the clipped polygon as a fan of quads (the last one may be degenerate)
        for (int k = 1; k + 1 < n; k += 2) {
            put(poly[0], polyFlags[0]); put(poly[k], polyFlags[k]); put(poly[k+1], polyFlags[k+1]);
            int last = Math.min(k + 2, n - 1); put(poly[last], polyFlags[last]);
        }
    }

    /**
     * One Sutherland–Hodgman pass: keeps each inside vertex and adds a crossing point where an
     * edge changes side, copying the flags of the edge's start vertex.
     */
    private int clip(float[][] in, int[] inF, int n, float[][] out, int[] outF, boolean first) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            float[] a = in[i], b = in[(i + 1) % n];
            float sa = side(a, first), sb = side(b, first);
            if (sa >= 0 && m < out.length) { System.arraycopy(a, 0, out[m], 0, SIZE); outF[m++] = inF[i]; }
            if ((sa >= 0) != (sb >= 0) && m < out.length) {
                // t is where the side value reaches zero: sa 2 and sb -1 give t = 2/3; all 19
                // floats are interpolated, colour and uv included.
                float t = sa / (sa - sb); float[] o = out[m];
                for (int q = 0; q < SIZE; q++) o[q] = a[q] + (b[q] - a[q]) * t;
                outF[m++] = inF[i];
            }
        }
        return m;
    }

    private void put(float[] v, int f) {
        out.addVertex(v[X], v[1], v[2]);
        // Integer attributes may be fractional after interpolation, so they are rounded back.
        if ((f & HAS_COLOR) != 0) out.setColor(Math.round(v[3]), Math.round(v[4]), Math.round(v[5]), Math.round(v[6]));
        if ((f & HAS_UV) != 0) out.setUv(v[U], v[U+1]);
        if ((f & HAS_UV1) != 0) out.setUv1(Math.round(v[U1]), Math.round(v[U1+1]));
        if ((f & HAS_UV2) != 0) out.setUv2(Math.round(v[U2]), Math.round(v[U2+1]));
        if ((f & HAS_N) != 0) out.setNormal(v[N], v[N+1], v[N+2]);
        if ((f & HAS_UV3) != 0) out.setUv3(v[U3], v[U3+1]);
        if ((f & HAS_W) != 0) out.setLineWidth(v[W]);
    }
}
