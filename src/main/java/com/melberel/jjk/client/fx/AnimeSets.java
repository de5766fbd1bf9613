package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Composite effect sets built on top of {@link AnimeMoves3D} and
 * {@link AnimeBolt3D}, plus a few self-contained ground and cel effects.
 */
public final class AnimeSets {
    private AnimeSets() {}

    /** Draws a free-standing Ice Formation crystal along an axis. */
    public static void crystal(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 base,
            Vec3 axis, double halfLen, double length, float alpha) {
        AnimeMoves3D.crystal(out, ps, cam, base, axis, halfLen, length, alpha);
    }

    // ---- Frost Sheet: translucent geometric ice under the feet ----

    private static final int ICE_HI = 0xEAF8FF, ICE_MID = 0xA8E4FF, ICE_DEEP = 0x4F94D0;

    private static void quad(VertexConsumer b, PoseStack.Pose p,
            float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz, int c) {
        b.addVertex(p, ax, ay, az).setColor(c);
        b.addVertex(p, bx, by, bz).setColor(c);
        b.addVertex(p, cx, cy, cz).setColor(c);
        b.addVertex(p, dx, dy, dz).setColor(c);
    }

    private static void poly(VertexConsumer b, PoseStack.Pose p, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int c) {
        quad(b, p, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, c);
    }

    /**
     * The Frost Sheet: ground ice laid from under {@code from} along the
     * horizontal cast direction. {@code grow} (0→1) sets how far along
     * {@code reach} it has advanced, and the sheet widens with distance;
     * {@code fade} dissolves it. A wider white sheet under a slightly lifted
     * ice-blue one gives the ice a bright outline.
     */
    public static void frost(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam,
            Vec3 from, Vec3 dir, double reach, float grow, float fade, long seed) {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // A cast straight up or down has no horizontal part, so the sheet falls back to +Z instead
        // of normalizing a near-zero vector.
        d = d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
        // Horizontal perpendicular to the cast direction, rotated a quarter turn about Y; the
        // sheet's width is laid along it.
        Vec3 perp = new Vec3(-d.z, 0, d.x);
        // The sheet sits 1.55 below from.y, and the extra 0.04 lift keeps it above the ground
        // surface.
        final double baseY = from.y - 1.55;
        final Vec3 o = new Vec3(from.x, baseY + 0.04, from.z).subtract(cam);
        final Vec3 fd = d, pp = perp;
        // Everything below scales with this, so grow 0 gives zero-length segments and grow 1
        // reaches the full reach; e.g. reach 8 at grow 0.5 gives ext 4.
        final double ext = reach * grow;                 // current growth distance

        FxRender.afterTerrain(out, ps, AnimeTechFx.ALPHA, (sp, b) -> {
            final int n = 14;
            for (int i = 0; i < n; i++) {
                // Fourteen segments split ext evenly, with each segment's far edge shared with the
                // next segment's near edge.
                double t0 = (double) i / n, t1 = (double) (i + 1) / n;
                double s0 = t0 * ext, s1 = t1 * ext;
                // widens with distance from the cast point
                double w0 = 0.30 + s0 * 0.45, w1 = 0.30 + s1 * 0.45;
                // Per-segment jitter in 0.9..1.1; segment i's far edge uses hash(seed+i+1), the
                // same value as segment i+1's near edge, so the outline stays continuous.
                float j0 = (float) (0.9 + 0.2 * AnimeTechFx.hash((int) seed + i));
                float j1 = (float) (0.9 + 0.2 * AnimeTechFx.hash((int) seed + i + 1));
                // Two nested sheets: a wider white one underneath, then the
                // ice-blue face lifted just above it, so a white rim shows.
                for (int pass = 0; pass < 2; pass++) {
                    // The white underlay is 12% wider so it shows as a rim around the ice-blue
                    // face.
                    double scale = pass == 0 ? 1.12 : 1.0;
                    int c = pass == 0 ? AnimeTechFx.argb(0xFFFFFF, 0.95f * fade)
                                      : AnimeTechFx.argb(ICE_MID, 0.85f * fade);
                    Vec3 la = o.add(fd.scale(s0)).add(pp.scale(-w0 * scale * j0));
                    Vec3 ra = o.add(fd.scale(s0)).add(pp.scale( w0 * scale * j0));
                    Vec3 lb = o.add(fd.scale(s1)).add(pp.scale(-w1 * scale * j1));
                    Vec3 rb = o.add(fd.scale(s1)).add(pp.scale( w1 * scale * j1));
                    // The second pass is raised 0.005 so the two coplanar sheets do not fight for
                    // depth.
                    float lift = pass * 0.005f;
                    quad(b, sp, (float) la.x, (float) la.y + lift, (float) la.z,
                            (float) ra.x, (float) ra.y + lift, (float) ra.z,
                            (float) rb.x, (float) rb.y + lift, (float) rb.z,
                            (float) lb.x, (float) lb.y + lift, (float) lb.z, c);
                }
            }
        });
    }

    // ---- Ice Mass Formation: eruption + ring of crystals ----

    public static void icefall(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam,
            Vec3 ground, double radius, float rise, float fade, long seed) {
        AnimeMoves3D.icefall(out, ps, cam, ground, radius, rise, fade);
        // The crystal ring is drawn only once the eruption has fully risen.
        if (rise >= 1f) {
            for (int i = 0; i < 9; i++) {
                // Nine evenly spaced angles, each pushed forward by up to half a slot (hash*0.5/9
                // of a turn), so crystals never reach the next slot.
                double a = Math.PI * 2 * (i + AnimeTechFx.hash((int) seed + i) * 0.5) / 9;
                // Axis tilted outward and up; horizontal 0.7 against vertical 1 gives about 35
                // degrees from vertical.
                Vec3 ax = new Vec3(Math.cos(a) * 0.7, 1, Math.sin(a) * 0.7).normalize();
                // Crystals stand at 35% of the radius, are 0.6 to 1.1 of the radius long, and each
                // takes a separate hash seed from its angle jitter.
                crystal(out, ps, cam,
                        ground.add(Math.cos(a) * radius * 0.35, 0, Math.sin(a) * radius * 0.35),
                        ax, radius * 0.16, radius * (0.6 + 0.5 * AnimeTechFx.hash((int) seed + i * 7)), fade);
            }
        }
    }

    // ---- Mass dent: dark well, gold rim, ink burst ----

    private static final int INKC     = 0x23212A;   // ink colour

    /** Two unit axes spanning the plane with normal n: {u.x, u.y, u.z, v.x, v.y, v.z}. */
    private static float[] plane(Vec3 n) {
        // The helper axis is chosen off Y unless the normal is nearly vertical, so it never
        // becomes parallel to n and normalizing it is well defined.
        double nx = n.x, ny = n.y, nz = n.z, ax, ay, az;
        if (Math.abs(ny) < 0.9) { ax = nz; ay = 0; az = -nx; } else { ax = 0; ay = -nz; az = ny; }
        double al = Math.sqrt(ax * ax + ay * ay + az * az); ax /= al; ay /= al; az /= al;
        // The second axis is n cross u, so it is unit length only when n is itself a unit vector.
        return new float[]{ (float) ax, (float) ay, (float) az,
                (float) (ny * az - nz * ay), (float) (nz * ax - nx * az), (float) (nx * ay - ny * ax) };
    }

    /**
     * Annulus in the plane given by q: r0 is the inner radius coloured c0 and r1 the outer radius
     * coloured c1, split into 40 quads.
     */
    private static void pring(VertexConsumer b, PoseStack.Pose p, float x, float y, float z,
            float[] q, float r0, float r1, int c0, int c1) {
        final int n = 40;
        for (int i = 0; i < n; i++) {
            float a0 = i * 6.2831855f / n, a1 = (i + 1) * 6.2831855f / n;
            b.addVertex(p, x + (q[0] * Mth.cos(a0) + q[3] * Mth.sin(a0)) * r0, y + (q[1] * Mth.cos(a0) + q[4] * Mth.sin(a0)) * r0, z + (q[2] * Mth.cos(a0) + q[5] * Mth.sin(a0)) * r0).setColor(c0);
            b.addVertex(p, x + (q[0] * Mth.cos(a1) + q[3] * Mth.sin(a1)) * r0, y + (q[1] * Mth.cos(a1) + q[4] * Mth.sin(a1)) * r0, z + (q[2] * Mth.cos(a1) + q[5] * Mth.sin(a1)) * r0).setColor(c0);
            b.addVertex(p, x + (q[0] * Mth.cos(a1) + q[3] * Mth.sin(a1)) * r1, y + (q[1] * Mth.cos(a1) + q[4] * Mth.sin(a1)) * r1, z + (q[2] * Mth.cos(a1) + q[5] * Mth.sin(a1)) * r1).setColor(c1);
            b.addVertex(p, x + (q[0] * Mth.cos(a0) + q[3] * Mth.sin(a0)) * r1, y + (q[1] * Mth.cos(a0) + q[4] * Mth.sin(a0)) * r1, z + (q[2] * Mth.cos(a0) + q[5] * Mth.sin(a0)) * r1).setColor(c1);
        }
    }

    /**
     * A dent spreading over the plane with normal {@code n}: a dark inner ring
     * inside a gold rim, both easing out to {@code R} and fading as {@code t}
     * runs 0→1, plus a burst of ink rays during the first 40% of {@code t}.
     */
    public static void massDent(OrderedSubmitNodeCollector out, PoseStack ps,
            Vec3 cam, Vec3 c, Vec3 n, double R, float t) {
        final float[] q = plane(n);
        Vec3 r = c.subtract(cam);
        // The dent is lifted 0.05 above c so it clears the surface it lies on.
        final float x = (float) r.x, y = (float) r.y + 0.05f, z = (float) r.z;
        // Ease-out: at t 0.5 the rings have already grown to 75% of R.
        final float e = 1f - (1f - t) * (1f - t);        // ease-out growth
        final float fadeOut = 1f - t;
        final float rr = (float) R;
        FxRender.afterTerrain(out, ps, AnimeTechFx.ALPHA, (pose, b) -> {
            AnimeTechFx.basis();
            // Dark band from 70% to 100% of the current radius; the gold rim then covers 100% to
            // 105%.
            pring(b, pose, x, y, z, q, rr * e * 0.7f, rr * e,
                    AnimeTechFx.argb(0x1A0B30, 0.9f * fadeOut), AnimeTechFx.argb(0x3A1A70, 0.9f * fadeOut));
            pring(b, pose, x, y, z, q, rr * e, rr * e * 1.05f,
                    AnimeTechFx.argb(0xFFC84A, fadeOut), AnimeTechFx.argb(0xFFE8A0, fadeOut));
            if (t < 0.4f) {
                // Ink alpha runs from 1 at t 0 down to 0 at t 0.4, and no rays are drawn after
                // that.
                float k = 1f - t / 0.4f;
                for (int i = 0; i < 14; i++) {
                    // Fourteen rays evenly spaced with up to one slot of jitter, reaching 0.9 to
                    // 1.3 of R; the hashes use i only, so every dent shares the same ray pattern.
                    AnimeTechFx.ray(b, pose, x, y + 0.5f, z, (i + AnimeTechFx.hash(i)) * 6.2831855f / 14f,
                            rr * 0.25f, rr * (0.9f + 0.4f * AnimeTechFx.hash(i * 3)), rr * 0.025f, 0f,
                            AnimeTechFx.argb(INKC, k), AnimeTechFx.argb(INKC, 0f));
                }
            }
        });
    }

    public static void photonRing(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam, Vec3 c, double radius) {
        AnimeMoves3D.photonRing(out, ps, cam, c, radius);
    }

    public static void amberBody(OrderedSubmitNodeCollector out, PoseStack ps, Vec3 cam,
            Vec3 c, double h, int color, float on, float time) {
        AnimeBolt3D.amberBody(out, ps, cam, c, h, color, on, time);
    }

    // ---- Stage boundary: rim ring + crackles ----

    /**
     * A stage boundary: a ring just outside {@code rad} shading from white to
     * the accent colour, and nine jagged white crackles running along it that
     * re-roll as {@code t} advances.
     */
    public static void amberStage(OrderedSubmitNodeCollector out, PoseStack ps,
            Vec3 cam, Vec3 c, double rad, int accent, float fade, float t) {
        Vec3 r = c.subtract(cam);
        final float x = (float) r.x, y = (float) r.y, z = (float) r.z, R = (float) rad;
        // The crackle seed steps once every 1/0.6 units of t, so the crackles jump to a new layout
        // instead of moving smoothly.
        final int base = (int) (t * 0.6f);
        FxRender.afterTerrain(out, ps, AnimeTechFx.ALPHA, (pose, b) -> {
            AnimeTechFx.basis();
            // boundary ring: white inner edge to accent outer edge
            AnimeTechFx.ring(b, pose, x, y, z, R * 1.03f, R * 1.08f, 48,
                    AnimeTechFx.argb(0xFFFFFF, fade), AnimeTechFx.argb(accent, fade), 0, 0);
            // short jagged crackles along the rim
            for (int k = 0; k < 9; k++) {
                // Each crackle starts at a random angle on the 1.05R line, in the middle of the
                // 1.03 to 1.08 ring band.
                float th = AnimeTechFx.hash(base * 11 + k) * 6.2831855f;
                float pxp = AnimeTechFx.px(x, th, R * 1.05f);
                float pyp = AnimeTechFx.py(y, th, R * 1.05f);
                float pzp = AnimeTechFx.pz(z, th, R * 1.05f);
                for (int s = 1; s <= 4; s++) {
                    // Four segments of 0.09 radians each, so a crackle spans about 0.36 radians of
                    // the rim.
                    float a = th + s * 0.09f;
                    // The radius wobbles within plus or minus 7% of R at every joint to give the
                    // jagged look.
                    float rr = R * 1.05f + (AnimeTechFx.hash(k * 17 + s + base * 5) - 0.5f) * R * 0.14f;
                    float px2 = AnimeTechFx.px(x, a, rr), py2 = AnimeTechFx.py(y, a, rr), pz2 = AnimeTechFx.pz(z, a, rr);
                    AnimeTechFx.line(b, pose, pxp, pyp, pzp, px2, py2, pz2,
                            R * 0.012f + 0.02f, R * 0.012f + 0.02f,
                            AnimeTechFx.argb(0xFFFFFF, fade), AnimeTechFx.argb(0xFFFFFF, fade), 0, 0, 0);
                    // Each segment starts where the one before ended, so the crackle forms one
                    // connected polyline.
                    pxp = px2; pyp = py2; pzp = pz2;
                }
            }
        });
    }

    /**
     * Draws every ghost frame from {@link ProjectionGhosts} as a flat cel
     * turned side-on to the camera: an ink frame with a pale inner border and
     * film-strip sprocket marks above and below.
     */
    static void naoya(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || ProjectionGhosts.TRAILS.isEmpty()) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // per cel: x, y, z, yaw, half-width, height, alpha
        List<float[]> cels = new ArrayList<>();
        // Filled by ProjectionGhosts.ghosts with a 0..255 alpha for each ghost slot, read back as
        // alpha[i].
        int[] alpha = new int[ProjectionGhosts.AGO.length];
        for (int id : ProjectionGhosts.TRAILS.keySet()) {
            Entity e = mc.level.getEntity(id);
            // Entities farther than 64 blocks (64 squared is 4096) from the camera are skipped.
            if (e == null || e.distanceToSqr(cam) > 4096.0) continue;
            Vec3[] g = ProjectionGhosts.ghosts(e, pt, alpha);
            if (g == null) continue;
            Vec3 here = e.getPosition(pt);
            for (int i = 0; i < g.length; i++) {
                if (g[i] == null) continue;
                Vec3 at = here.add(g[i]).subtract(cam);
                // Adding a quarter turn to the angle toward the camera gives a tangent, so the
                // cel's width runs across the line of sight.
                float yaw = (float) Math.atan2(at.z, at.x) + 1.5707964f;   // side-on to the camera
                // Alpha is doubled and clamped to 1 at draw time, so stored alpha 128 or more
                // draws fully opaque.
                cels.add(new float[]{ (float) at.x, (float) at.y, (float) at.z, yaw,
                        e.getBbWidth() * 0.5f + 0.35f, e.getBbHeight() + 0.4f, alpha[i] / 255f * 2f });
            }
        }
        if (cels.isEmpty()) return;
        FxRender.afterTerrain(event.getSubmitNodeCollector(), event.getPoseStack(), AnimeTechFx.ALPHA, (pose, b) -> {
            for (float[] c : cels) {
                float ux = Mth.cos(c[3]), uz = Mth.sin(c[3]);
                float w = c[4], h = c[5];
                float a = Math.min(1f, c[6]);
                float x = c[0], y = c[1] - 0.2f, z = c[2];
                float bw = 0.06f;
                // outer ink frame: top, bottom, left, right
                celRect(b, pose, x, y, z, ux, uz, -w - bw * 1.6f, h, w + bw * 1.6f, h + bw * 1.6f,
                        AnimeTechFx.argb(INKC, a));
                celRect(b, pose, x, y, z, ux, uz, -w - bw * 1.6f, -bw * 1.6f, w + bw * 1.6f, 0f,
                        AnimeTechFx.argb(INKC, a));
                celRect(b, pose, x, y, z, ux, uz, -w - bw * 1.6f, 0f, -w, h, AnimeTechFx.argb(INKC, a));
                celRect(b, pose, x, y, z, ux, uz, w, 0f, w + bw * 1.6f, h, AnimeTechFx.argb(INKC, a));
                // pale inner border, top and bottom
                celRect(b, pose, x, y, z, ux, uz, -w - bw, h, w + bw, h + bw, AnimeTechFx.argb(0xF8F8F4, a));
                celRect(b, pose, x, y, z, ux, uz, -w - bw, -bw, w + bw, 0f, AnimeTechFx.argb(0xF8F8F4, a));
                // sprocket marks above and below
                for (int hole = 0; hole < 5; hole++) {
                    // Five sprocket marks centred in equal slots across the cel's width.
                    float u = -w + (hole + 0.5f) * (2f * w / 5f);
                    celRect(b, pose, x, y, z, ux, uz, u - 0.04f, h + bw * 1.7f, u + 0.04f, h + bw * 2.6f,
                            AnimeTechFx.argb(INKC, a));
                    celRect(b, pose, x, y, z, ux, uz, u - 0.04f, -bw * 2.6f, u + 0.04f, -bw * 1.7f,
                            AnimeTechFx.argb(INKC, a));
                }
            }
        });
    }

    private static void celRect(VertexConsumer b, PoseStack.Pose p, float x, float y, float z,
            float ux, float uz, float u0, float v0, float u1, float v1, int c) {
        // The quad runs along the horizontal (ux, uz) direction and straight up in Y, so cels
        // always stand upright.
        quad(b, p, x + ux * u0, y + v0, z + uz * u0, x + ux * u1, y + v0, z + uz * u1,
                x + ux * u1, y + v1, z + uz * u1, x + ux * u0, y + v1, z + uz * u0, c);
    }
}
