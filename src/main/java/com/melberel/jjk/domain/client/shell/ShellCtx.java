package com.melberel.jjk.domain.client.shell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.fx.FxBudget;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The per-frame context handed to a {@link ShellPainter}.
 *
 * <p>It exposes the sphere in camera-relative coordinates and helpers for the projection
 * cases a dome has to handle - a ray that hits the shell, a body seen at <em>infinity</em>,
 * a body <em>beyond</em> the wall, and a point on a floor plane.
 *
 * <p>Geometry is buffered into {@link Batch}es keyed by their {@link RenderType} and only
 * reaches the collector in {@link #flush()}, one submission per {@code RenderType}.
 */
public final class ShellCtx {
    public final DomainClient.ClientDomain d;

    /** Partial tick. */
    public final float pt;
    /** {@code d.age + pt} - the animation clock. */
    public final float time;

    /** Camera position, world space. */
    public final Vec3 cam;
    /** Domain centre, world space. */
    public final Vec3 center;
    /** Centre-to-camera, float. The sphere is {@code |o + tD| = rr}, centred here. */
    public final Vector3f o;
    public final float rr;

    /** Clip height in domain-local Y; geometry below it is skipped. */
    public final float yClip;
    /** Camera is inside the domain. */
    public final boolean inside;
    /** Dome visibility, 0..1. */
    public final float vis;

    /** Low FX budget - painters should cut subdivision and detail. */
    public final boolean fast;

    private final PoseStack poseStack;
    private final SubmitNodeCollector collector;
    private final Map<RenderType, Batch> batches = new LinkedHashMap<>();

    // Scratch.
    private final Vector3f u = new Vector3f();
    private final Vector3f w = new Vector3f();
    /**
     * Holds the disc centre in atInfinity, so callers must not pass it to disc or onShell while a
     * draw is in progress.
     */
    private final Vector3f tmp = new Vector3f();

    public ShellCtx(DomainClient.ClientDomain d, float pt, Vec3 cam, Vec3 center, float rr,
                    float yClip, boolean inside, float vis, PoseStack poseStack,
                    SubmitNodeCollector collector) {
        this.d = d;
        this.pt = pt;
        this.time = d.age + pt;
        this.cam = cam;
        this.center = center;
        this.o = new Vector3f((float) (cam.x - center.x),
                              (float) (cam.y - center.y),
                              (float) (cam.z - center.z));
        this.rr = rr;
        this.yClip = yClip;
        this.inside = inside;
        this.vis = vis;
        this.fast = FxBudget.low();
        this.poseStack = poseStack;
        this.collector = collector;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public SubmitNodeCollector collector() {
        return collector;
    }

    // ------------------------------------------------------------------ batches

    /**
     * The geometry batch for {@code type}, created with the given submission {@code order}
     * on first use. {@code textured} batches also record UVs.
     */
    public Batch batch(RenderType type, int order, boolean textured) {
        // The first caller fixes order and textured for a RenderType; later calls with other
        // values get the existing batch unchanged.
        return batches.computeIfAbsent(type, t -> new Batch(t, order, textured));
    }

    /** Flat untextured geometry - the common case. */
    public Batch flat() {
        return batch(DomainShellRenderer.FLAT, 0, false);
    }

    /** Glowing flat geometry. */
    public Batch glow() {
        return batch(DomainShellRenderer.GLOW_DEPTH, 1, false);
    }

    /** Translucent flat geometry. */
    public Batch translucent() {
        return batch(DomainShellRenderer.TRANSLUCENT, 2, false);
    }

    /** Textured geometry, optionally additive. */
    public Batch textured(Identifier texture, boolean additive) {
        // Each texture and additive pair is its own RenderType and so its own batch, all sharing
        // submission order 2 with translucent.
        return batch(DomainShellRenderer.textured(texture, additive), 2, true);
    }

    /**
     * Submits every batch to the collector and forgets them.
     */
    public void flush() {
        // LinkedHashMap iteration submits batches in first-use order; the order value passed to
        // the collector decides the final draw order.
        for (Batch b : batches.values()) {
            b.submit(poseStack, collector);
        }
        // Clearing after submit means a second flush in the same frame submits nothing.
        batches.clear();
    }

    // ------------------------------------------------------------------ projection

    /**
     * Direction {@code n} from the camera intersected with the shell of radius {@code rr}.
     * Returns the distance along the ray, or {@code NaN} - and leaves {@code out}
     * untouched - when the ray misses.
     */
    public float onShell(Vector3f n, Vector3f out) {
        // The vector overload uses the camera as origin, so t is a distance from the camera along
        // unit direction n.
        float t = ShellMath.rayToShell(o, n, rr);
        if (t < 0f) t = Float.NaN; // the shell lies behind the camera
        if (!Float.isNaN(t)) {
            out.set(o.x + n.x * t, o.y + n.y * t, o.z + n.z * t);
        }
        return t;
    }

    /**
     * A far body seen in direction {@code n}, drawn as a disc of angular
     * radius {@code angRadius} (radians) on the shell. Returns false when the ray misses
     * or the point is below the clip height.
     */
    public boolean atInfinity(Batch b, Vector3f n, float angRadius, int rgb, float alpha,
                              boolean soft) {
        float t = onShell(n, tmp);
        // The 0.05 margin keeps discs from sitting right on the clip line, where half of them
        // would be cut.
        if (Float.isNaN(t) || tmp.y < yClip + 0.05F) {
            return false;
        }
        // Scaling angular radius by the hit distance keeps the apparent size constant; for example
        // 0.01 rad at t = 50 gives a world radius of 0.5.
        disc(b, tmp, n, angRadius * t, rgb, alpha, soft);
        return true;
    }

    /**
     * A body at {@code pv}, drawn at that point when it is inside the shell, otherwise
     * where the ray from the camera towards it meets the shell, scaled down accordingly.
     * Returns false when the ray misses or the point is below the clip height.
     */
    public boolean beyondWall(Batch b, Vector3f pv, float size, int rgb, float alpha,
                              boolean soft) {
        // A fresh vector is needed here because tmp is not used and project must not write into o
        // or pv.
        Vector3f at = new Vector3f();
        float k = ShellMath.project(o, pv, rr, at);
        if (Float.isNaN(k) || at.y < yClip + 0.05F) {
            return false;
        }
        // The disc faces the camera ray, so it is seen face-on wherever it lands on the shell.
        Vector3f n = new Vector3f(at).sub(o).normalize();
        disc(b, at, n, size * k, rgb, alpha, soft);
        return true;
    }

    /**
     * A point on a floor plane. Intersects the ray {@code (o, n)} with {@code y = planeY};
     * restricted to within the shell's radius so nothing spills past the wall.
     */
    public boolean onFloor(Batch b, Vector3f n, float angRadius, int rgb, float alpha,
                           float planeY, boolean soft) {
        // Plane y = planeY, camera at o (domain-local). Solve o.y + t*n.y = planeY.
        float t = ShellMath.rayToPlane(o.y, n.y, planeY);
        if (Float.isNaN(t)) {
            return false; // horizontal, or plane behind the camera
        }
        Vector3f at = new Vector3f(o.x + n.x * t, planeY, o.z + n.z * t);
        // Confine to within the shell's radius.
        if (at.x * at.x + at.z * at.z > rr * rr) {
            return false;
        }
        // Using angRadius times t keeps a constant angular size, as atInfinity does.
        disc(b, at, n, angRadius * t, rgb, alpha, soft);
        return true;
    }

    /**
     * Paints a 360-degree panorama over the dome, tessellated as a {@code lon x lat} grid.
     * Each grid corner is placed where its view direction meets the shell. Cells with a
     * corner that misses the shell or falls below the clip height are skipped.
     *
     * <p>{@code yawDeg} rotates the panorama; every vertex uses the colour {@code argb}.
     */
    public void panorama(Batch b, int argb, float yawDeg, int lon, int lat) {
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        // Pre-allocated corners reused across cells.
        Vector3f[] p = new Vector3f[4];
        float[][] uv = new float[4][2];
        for (int i = 0; i < 4; i++) {
            p[i] = new Vector3f();
        }
        Vector3f n = new Vector3f();
        // Lowest direction y still drawn: the clip height relative to the radius, less a margin.
        float minY = (yClip / Math.max(1f, rr)) - 0.1F;
        for (int i = 0; i < lat; i++) {
            // Row i = latitude band [theta0, theta1].
            for (int j = 0; j < lon; j++) {
                // Column j = longitude wedge [phi0, phi1].
                // The cell is dropped if any of its corners is culled.
                boolean skip = false;
                for (int k = 0; k < 4; k++) {
                    // Corners 0 to 3 walk (i,j), (i+1,j), (i+1,j+1), (i,j+1), a loop around the
                    // cell, so the four vertices form one quad.
                    int ii = i + (k == 1 || k == 2 ? 1 : 0);
                    int jj = j + (k >= 2 ? 1 : 0);
                    // theta runs from 0 at the top, where y = cos 0 = 1, to pi at the bottom.
                    float th = (float) Math.PI * ii / lat;
                    float phR = Mth.TWO_PI * jj / lon + yaw;
                    n.set(Mth.sin(th) * Mth.cos(phR), Mth.cos(th), Mth.sin(th) * Mth.sin(phR));
                    if (n.y < minY) {
                        skip = true;
                    }
                    if (Float.isNaN(onShell(n, p[k]))) {
                        skip = true;
                    }
                    // UV ignores yaw, so yawDeg turns the panorama on the dome and not the texture
                    // coordinates.
                    uv[k][0] = (float) jj / lon;
                    uv[k][1] = (float) ii / lat;
                }
                if (skip) {
                    continue;
                }
                // Vertices are written only after every corner has passed, so the batch only ever
                // grows by whole quads.
                for (int k = 0; k < 4; k++) {
                    b.vertex(p[k].x, p[k].y, p[k].z, uv[k][0], uv[k][1], argb);
                }
            }
        }
    }

    // ------------------------------------------------------------------ primitives

    /**
     * A disc at {@code c}, world radius {@code radius}, perpendicular to {@code n}.
     * {@code soft} fades the rim to transparent.
     */
    public void disc(Batch b, Vector3f c, Vector3f n, float radius, int rgb, float alpha,
                     boolean soft) {
        // A near-zero alpha or a non-positive radius would add invisible geometry, so nothing is
        // emitted.
        if (alpha <= 0.01F || radius <= 0f) {
            return;
        }
        ShellMath.basis(n, u, w);
        int ci = argb(rgb, alpha);
        int co = soft ? argb(rgb, 0f) : ci;
        // The facet count depends on radius relative to rr; for example with rr 40, any radius
        // above 1 gets 16 segments.
        int seg = radius * 40f > rr ? 16 : 6; // larger discs get more facets
        for (int k = 0; k < seg; k++) {
            double a0 = 2.0 * Math.PI * k / seg;
            double a1 = 2.0 * Math.PI * (k + 1) / seg;
            float c0 = (float) Math.cos(a0) * radius;
            float s0 = (float) Math.sin(a0) * radius;
            float c1 = (float) Math.cos(a1) * radius;
            float s1 = (float) Math.sin(a1) * radius;
            // Fan from the centre so the interior is solid; rim vertices carry the fade.
            b.vertex(c.x, c.y, c.z, ci);
            b.vertex(c.x + u.x * c0 + w.x * s0, c.y + u.y * c0 + w.y * s0, c.z + u.z * c0 + w.z * s0, co);
            b.vertex(c.x + u.x * c1 + w.x * s1, c.y + u.y * c1 + w.y * s1, c.z + u.z * c1 + w.z * s1, co);
            b.vertex(c.x, c.y, c.z, ci);
        }
    }

    /**
     * A single quad with per-corner colours.
     */
    public void quad(Batch b, Vector3f v0, Vector3f v1, Vector3f v2, Vector3f v3,
                     int c0, int c1, int c2, int c3) {
        b.vertex(v0.x, v0.y, v0.z, c0);
        b.vertex(v1.x, v1.y, v1.z, c1);
        b.vertex(v2.x, v2.y, v2.z, c2);
        b.vertex(v3.x, v3.y, v3.z, c3);
    }

    public static int argb(int rgb, float a) {
        // Alpha is clamped to 0..255 and the top byte of rgb is masked off, so alpha above 1 or
        // below 0 cannot bleed into the colour bits.
        return (Mth.clamp((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * A buffered run of quads for one {@link RenderType}: position, optional UV, ARGB.
     * Growable.
     */
    public static final class Batch {
        final RenderType type;
        final int order;
        final boolean textured;
        private float[] xyz;
        private float[] uv;
        private int[] color;
        private int n;

        Batch(RenderType type, int order, boolean textured) {
            this.type = type;
            this.order = order;
            this.textured = textured;
            this.xyz = new float[256 * 3];
            if (textured) {
                uv = new float[256 * 2];
            }
            this.color = new int[256];
        }

        public void vertex(float x, float y, float z, int argb) {
            vertex(x, y, z, 0f, 0f, argb);
        }

        public void vertex(float x, float y, float z, float u, float v, int argb) {
            // The vertex count is tracked by color.length; xyz and uv grow in step, doubling each
            // time from 256 vertices.
            if (n == color.length) {
                xyz = Arrays.copyOf(xyz, n * 6);
                color = Arrays.copyOf(color, n * 2);
                if (textured) {
                    uv = Arrays.copyOf(uv, n * 4);
                }
            }
            xyz[n * 3] = x;
            xyz[n * 3 + 1] = y;
            xyz[n * 3 + 2] = z;
            // UVs are only stored for textured batches.
            if (textured) {
                uv[n * 2] = u;
                uv[n * 2 + 1] = v;
            }
            color[n++] = argb;
        }

        public int size() {
            return n;
        }

        void submit(PoseStack poseStack, SubmitNodeCollector collector) {
            // Only whole quads are submitted; a trailing partial quad is dropped.
            int count = n - n % 4;
            if (count == 0) {
                return;
            }
            // The arrays are captured now because a later vertex call may replace them when
            // growing, and the lambda may run after flush.
            float[] p = xyz;
            float[] t = uv;
            int[] c = color;
            collector.order(order).submitCustomGeometry(poseStack, type, (pose, buffer) -> {
                for (int i = 0; i < count; i++) {
                    VertexConsumer v = buffer.addVertex(pose, p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
                    if (t != null) {
                        v.setUv(t[i * 2], t[i * 2 + 1]);
                    }
                    v.setColor(c[i]);
                }
            });
        }
    }
}
