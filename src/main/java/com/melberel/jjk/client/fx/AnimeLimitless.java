package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Renders for the Limitless techniques: the blue, red and purple orbs,
 * the Infinity lens, the red-charge spark corona and the full-screen red wash.
 */
public final class AnimeLimitless {

    private AnimeLimitless() {}

    static final int RED_LIT = 0xE3122C, RED_SHADE = 0x7A0418;
    static final int BLUE_LIT = 0x2F6BFF, BLUE_SHADE = 0x0A1E9C;
    static final int ARM_LIT = 0x7CC6FF, ARM_SHADE = 0x2552D8;
    static final int ARM_CORE = 0xD2F4FF;
    // Purple palette.
    static final int VIOLET = 0xB24DFF;
    static final int PURPLE_DEEP = 0x4E0FA8;
    static final int LILAC = 0xE6C2FF;

    public static int orbs;
    public static int lenses;

    // --- Limitless orbs ---

    /** Draws a Limitless orb of radius r at camera-relative (x, y, z):
     *  kind 0 blue, 1 red, anything else purple. The solid body is skipped
     *  when the camera is inside or close to the orb. */
    public static void orb(SubmitNodeCollector out, PoseStack ps,
                           float x, float y, float z, float r, int kind,
                           float time, double camDist) {
        // Orbs at or below this radius are dropped entirely and are not counted in orbs.
        if (r <= 0.005F) return;
        // The solid body is drawn only when the camera is more than 1.25 r + 0.15 from the centre.
        // For example, with r = 1 the cutoff is 1.4. The glow and sparks are still drawn inside
        // that range.
        boolean body = camDist > r * 1.25 + 0.15;
        float t = time;
        orbs++;
        switch (kind) {
            case 0 -> {
                if (body) out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
                    // Toon sphere with its spiral arms, then the same geometry
                    // again as the ink outline.
                    Toon3D.begin(pose);
                    Toon3D.paint(BLUE_LIT, BLUE_SHADE, 0xFFFFFF, -1);
                    Toon3D.bands(0.02F, 0.9F, 2.0F);
                    Toon3D.sphere(buf, pose, x, y, z, r, false);
                    blueArms(buf, pose, x, y, z, r, t);
                    Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.2F) + r * 0.04F);
                    Toon3D.sphere(buf, pose, x, y, z, r, false);
                    blueArms(buf, pose, x, y, z, r, t); // arm ribbons carry the ink too
                });
                FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
                    AnimeTechFx.basis();
                    AnimeTechFx.fan(buf, pose, x, y, z, r * 3.4F, 24,
                            AnimeTechFx.light(0x2458FF, 0.55F),
                            AnimeTechFx.light(0x0A1A80, 0.0F));
                    // Streaks flowing into the core.
                    for (int i = 0; i < 16; i++) {
                        float f = AnimeTechFx.fract(t * 0.05F + AnimeTechFx.hash(i));
                        float a = AnimeTechFx.hash(i + 50) * 6.2831855F + f * 0.6F;
                        float rr = Mth.lerp(f * f, r * 5.0F, r * 1.2F);
                        AnimeTechFx.ray(buf, pose, x, y, z, a,
                                rr + r * (1.1F - 0.7F * f), rr, r * 0.02F, r * 0.05F,
                                AnimeTechFx.light(0x5AA8FF, 0.0F),
                                AnimeTechFx.light(0xCFF2FF, 0.9F * f));
                    }
                });
            }
            case 1 -> {
                if (body) out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
                    Toon3D.begin(pose);
                    Toon3D.paint(RED_LIT, RED_SHADE, 0xFFFFFF, -1);
                    Toon3D.bands(0.02F, 0.9F, 2.0F);
                    Toon3D.sphere(buf, pose, x, y, z, r, false);
                    Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.3F) + r * 0.05F);
                    Toon3D.sphere(buf, pose, x, y, z, r, false);
                });
                FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
                    AnimeTechFx.basis();
                    float flick = 0.88F + 0.12F * Mth.sin(t * 5.3F) * Mth.sin(t * 2.1F);
                    AnimeTechFx.fan(buf, pose, x, y, z, r * 2.8F * flick, 24,
                            AnimeTechFx.light(0xFF1A2A, 0.6F),
                            AnimeTechFx.light(0x600010, 0.0F));
                });
                // Spark arcs around the orb.
                FxRender.afterTerrain(out, ps, Toon3D.ALPHA, (pose, buf) -> {
                    Toon3D.begin(pose);
                    sparks(buf, pose, x, y, z, r * 1.2F, r * 2.4F, 6, t, 0xB0101E,
                            Math.max(0.006F, r * 0.022F));
                });
            }
            default -> purple(out, ps, x, y, z, r, t, body);
        }
    }

    /// Purple: a white core with tumbling debris, layered glass shells with a
    /// funnel opening toward the camera, and a glow pulled toward the camera.
    private static void purple(SubmitNodeCollector out, PoseStack ps,
                               float x, float y, float z, float r, float t, boolean body) {
        float l = Mth.sqrt(x * x + y * y + z * z);
        // glow centre pulled toward the camera, at most 80% of the way there
        float k = l < 0.001F ? 0F : Math.min(r * 1.05F, l * 0.8F) / l;
        float gx = x - x * k, gy = y - y * k, gz = z - z * k;

        // Core and debris, then the debris again as ink outline.
        if (body) {
            out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
                Toon3D.begin(pose);
                Toon3D.paint(0xFFFFFF, 0xF6E8FF, 0xFFFFFF, -1);
                Toon3D.bands(-0.6F, 2.0F, 2.0F);
                Toon3D.sphere(buf, pose, x, y, z, r * 0.3F, false, 12, 18);
                debris(buf, pose, x, y, z, r, t, false);
                Toon3D.ink(Toon3D.inkWidth(x, y, z, 1.0F));
                debris(buf, pose, x, y, z, r, t, true);
            });
        }
        // Glass shells: inner sphere, camera-facing funnel, then two wobbling
        // striped shells.
        if (body) FxRender.afterTerrain(out, ps, Toon3D.GLASS, (pose, buf) -> {
            Toon3D.begin(pose);
            Toon3D.paint(0xF0DCFF, 0xF0DCFF, 0xFFFFFF, -1);
            Toon3D.glass(0.42F, 0.42F, 0.5F);
            Toon3D.sphere(buf, pose, x, y, z, r * 0.5F, true, 14, 28);
            float vx = Toon3D.ex - x, vy = Toon3D.ey - y, vz = Toon3D.ez - z;
            float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            if (vl > 0.001F) {
                // This builds a 12-point funnel profile. Its offset goes from 0.30 r to -1.1 r and
                // its radius narrows from 0.92 r to 0.12 r, with the lathe axis pointed at the
                // eye.
                for (int k1 = 0; k1 < 12; k1++) {
                    float u = k1 / 11F;
                    FO[k1] = r * (0.30F - 1.4F * u);
                    FR[k1] = r * (0.92F - 0.8F * (float) Math.pow(u, 0.6F));
                }
                Toon3D.paint(0xC47CFF, 0x7428D4, 0xFFFFFF, -1);
                Toon3D.glass(0.34F, 0.48F, 0.62F);
                Toon3D.stripes(6, 2.6F, -t * 0.09F);
                Toon3D.lathe(buf, pose, x, y, z, vx / vl, vy / vl, vz / vl,
                             FO, FR, 12, 36);
                // The stripes are reset so that the next shell sets its own pattern and does not
                // inherit the funnel's.
                Toon3D.stripes(0, 0f, 0f);
            }
            Toon3D.paint(0xA850F4, 0x9440E8, 0xFFFFFF, -1);
            Toon3D.glass(0.06F, 0.08F, 0.3F);
            Toon3D.stripes(5, 2.3F, -t * 0.065F);
            Toon3D.wobble(r * 0.02F, 1.6F / r, t * 0.2F, 3);
            Toon3D.sphere(buf, pose, x, y, z, r * 0.78F, true, 20, 40);
            Toon3D.paint(0x5A22B0, 0x34127A, 0xFFFFFF, -1);
            Toon3D.glass(0.03F, 0.05F, 0.62F);
            Toon3D.stripes(6, 2.9F, -t * 0.035F);
            Toon3D.wobble(r * 0.045F, 1.2F / r, t * 0.15F, 7);
            Toon3D.sphere(buf, pose, x, y, z, r, true, 24, 48);
            // The stripes are cleared after the last shell so the state does not carry into later
            // Toon3D draws.
            Toon3D.stripes(0, 0f, 0f);
        });

        FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
            AnimeTechFx.basis();
            AnimeTechFx.fan(buf, pose, gx, gy, gz, r * 2.6F, 32,
                    AnimeTechFx.light(0x9A30FF, 0.55F), AnimeTechFx.light(0x30005A, 0.0F));
            AnimeTechFx.fan(buf, pose, gx, gy, gz, r * 1.15F, 28,
                    AnimeTechFx.light(0xFFFFFF, 0.95F), AnimeTechFx.light(0xC070FF, 0.05F));
            AnimeTechFx.fan(buf, pose, gx, gy, gz, r * 0.5F, 20,
                    AnimeTechFx.light(0xFFFFFF, 1.0F), AnimeTechFx.light(0xFFFFFF, 0.5F));
            // Nine spiral arcs winding inward.
            for (int i = 0; i < 9; i++) {
                float a = i * 6.2831855F / 9F - t * 0.05F;
                float pr = r * 0.98F, pa = a;
                for (int st = 1; st <= 7; st++) {
                    float f = st / 7F, rr = r * (0.98F - 0.68F * f), aa = a + f * 1.9F;
                    AnimeTechFx.arc(buf, pose, gx, gy, gz, pa, pr, aa, rr,
                                    r * 0.02F * (1F - f) + 0.005F, r * 0.02F * (1F - f) + 0.005F,
                                    AnimeTechFx.light(0xF0D8FF, 0.4F + 0.45F * f),
                                    AnimeTechFx.light(0xF0D8FF, 0.4F + 0.45F * f));
                    pr = rr;
                    pa = aa;
                }
            }
            // Drifting specks.
            int frame = (int) (t * 0.5F);
            for (int i = 0; i < 170; i++) {
                float a2 = AnimeTechFx.hash(i * 7 + 3) * 6.2831855F
                        - t * (0.04F + 0.05F * AnimeTechFx.hash(i));
                float d = r * 0.98F * AnimeTechFx.hash(i * 11 + 5);
                int c = (i % 3 == 0) ? 0xFFB8F4 : 0xFFFFFF;
                AnimeTechFx.fan(buf, pose, AnimeTechFx.px(gx, a2, d),
                                AnimeTechFx.py(gy, a2, d), AnimeTechFx.pz(gz, a2, d),
                        r * (0.009F + 0.016F * AnimeTechFx.hash(i + 70)), 5,
                        AnimeTechFx.light(c, 1F), AnimeTechFx.light(c, 0.7F));
            }
            // Four-point sparkles, re-rolled with each frame step.
            for (int i = 0; i < 16; i++) {
                // The sparkle positions depend only on i and the frame step, so they stay fixed
                // between steps and then re-roll.
                float a2 = AnimeTechFx.hash(i * 3 + frame * 41) * 6.2831855F;
                // The square root spreads the sparkles evenly over the disc area instead of
                // crowding them at the centre.
                float d = r * 0.9F * Mth.sqrt(AnimeTechFx.hash(i * 5 + frame * 17));
                float sx = AnimeTechFx.px(gx, a2, d), sy = AnimeTechFx.py(gy, a2, d),
                        sz = AnimeTechFx.pz(gz, a2, d);
                float sz2 = r * (0.03F + 0.05F * AnimeTechFx.hash(i + frame * 7));
                for (int q = 0; q < 4; q++)
                    AnimeTechFx.ray(buf, pose, sx, sy, sz, q * 1.5707964F + 0.4F, 0F,
                        sz2 * (q % 2 == 0 ? 1.6F : 1F), sz2 * 0.25F, 0F,
                        AnimeTechFx.light(0xFFFFFF, 1F), AnimeTechFx.light(0xF0D0FF, 0F));
            }
            // Outward rays, lengths changing with each frame step.
            for (int i = 0; i < 18; i++) {
                float a2 = (i + AnimeTechFx.hash(i * 9 + frame)) * 6.2831855F / 18F;
                float r0 = r * (0.3F + 0.3F * AnimeTechFx.hash(i * 13 + frame * 3));
                float len = r * (0.8F + 1.1F * AnimeTechFx.hash(i * 7 + frame * 5));
                AnimeTechFx.ray(buf, pose, gx, gy, gz, a2, r0, r0 + len, r * 0.018F, 0F,
                        AnimeTechFx.light(0xFFF4FF, 0.85F), AnimeTechFx.light(0xB060FF, 0F));
            }
        });
    }

    // Scratch buffers for the arm tube spines.
    private static final float[] XS = new float[16], YS = new float[16], ZS = new float[16], RS = new float[16];

    /** Four tapered spiral arms wound around a slowly tilting axis. */
    private static void blueArms(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float r, float t) {
        Toon3D.paint(ARM_LIT, ARM_SHADE, 0xFFFFFF, ARM_CORE);
        Toon3D.bands(-0.1F, 0.95F, 0.75F);
        // axis + orthonormal basis (u, w) of the spin plane
        float ax = Mth.sin(t * 0.021F) * 0.5F, ay = 1F, az = Mth.cos(t * 0.017F) * 0.5F;
        float al = Mth.sqrt(ax * ax + ay * ay + az * az);
        ax /= al; ay /= al; az /= al;
        // u lies in the horizontal plane and is perpendicular to the axis. It is never
        // zero-length, because ay is always positive after normalising.
        float ux = ay, uy = -ax, uz = 0F, ul = Mth.sqrt(ux * ux + uy * uy);
        ux /= ul; uy /= ul;
        float vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        int n = 14;
        for (int s = 0; s < 4; s++) {
            // The four arm planes are tilted a quarter of a half-turn apart, starting at 0.3
            // radians.
            float ta = s * 3.1415927F / 4F + 0.3F, ct = Mth.cos(ta), st = Mth.sin(ta);
            float wx = vx * ct + ax * st, wy = vy * ct + ay * st, wz = vz * ct + az * st;
            float base = s * 1.6F + t * 0.42F;
            for (int i = 0; i < n; i++) {
                float f = i / (float) (n - 1);
                float rho = r * (2.1F - 1.05F * f); // shrinking inward spiral
                float ang = base + f * 3.6F;
                float c = Mth.cos(ang), sn = Mth.sin(ang);
                XS[i] = x + (ux * c + wx * sn) * rho;
                YS[i] = y + (uy * c + wy * sn) * rho;
                ZS[i] = z + (uz * c + wz * sn) * rho;
                // The arm thickens toward the core from 0.02 r to 0.22 r, with the last ring
                // trimmed to 70% to blunt the tip.
                RS[i] = r * (0.02F + 0.2F * f * f) * (i == n - 1 ? 0.7F : 1F);
            }
            // XS to RS are shared scratch arrays that are overwritten for each arm. This is safe
            // only because tube reads them before the next arm is built, and n must stay at 16 or
            // below.
            Toon3D.tube(buf, pose, XS, YS, ZS, RS, n, 8, 0.6F, 1.2F);
        }
    }

    /** Tumbling chunks spiralling outward around the purple core. With
     *  {@code hull} set only the geometry is emitted, keeping the current paint. */
    private static void debris(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z, float r, float t,
                               boolean hull) {
        AnimeTechFx.basis();
        for (int i = 0; i < 28; i++) {
            float f = AnimeTechFx.fract(t * 0.022F + AnimeTechFx.hash(i * 3));
            float a = AnimeTechFx.hash(i) * 6.2831855F + f * 3.2F;
            float d = r * (1.08F + 2.2F * f);
            float depth = (AnimeTechFx.hash(i + 30) - 0.5F) * r * 1.6F * (1F - f);
            // offset along the view direction, in front of or behind the core
            float fx = Toon3D.ex - x, fy = Toon3D.ey - y, fz = Toon3D.ez - z;
            float fl = Mth.sqrt(fx * fx + fy * fy + fz * fz);
            if (fl > 0.0001F) {
                fx /= fl; fy /= fl; fz /= fl;
            }
            float cx = AnimeTechFx.px(x, a, d) + fx * depth;
            float cy = AnimeTechFx.py(y, a, d) + fy * depth;
            float cz = AnimeTechFx.pz(z, a, d) + fz * depth;
            float s = r * (0.05F + 0.1F * AnimeTechFx.hash(i + 60)) * (1F - 0.4F * f);
            // The ink pass skips paint so that the outline colour set by ink is kept for every
            // chunk.
            if (!hull) {
                boolean shard = i % 3 == 0;
                Toon3D.paint(shard ? 0x3A3448 : 0x9A5A3A, shard ? 0x15121C : 0x4A2616,
                        shard ? 0x8A80A0 : 0xD08A5A, -1);
                Toon3D.bands(0F, 0.85F, 2F);
            }
            Toon3D.chunk(buf, pose, cx, cy, cz, s, t * (0.15F + 0.2F * AnimeTechFx.hash(i + 90)), i * 31 + 5);
        }
    }

    private static final float[] FO = new float[12], FR = new float[12];

    // === Screen wash ===

    /// highest wash requested since the last painted frame
    private static float washTarget;
    /// eased wash actually painted by renderWash
    private static float wash;
    private static long washLast;

    /** Jagged spark arcs between radii r0 and r1 around (x, y, z),
     *  re-rolled every few ticks. */
    static void sparks(VertexConsumer buf, PoseStack.Pose pose,
                        float x, float y, float z, float r0, float r1,
                        int n, float t, int edge, float w) {
        // All the random values are derived from this frame step, so the arcs hold still and then
        // jump to a new pattern about every 2.2 time units.
        int frame = (int) (t * 0.45F);
        for (int b = 0; b < n; b++) {
            int s = b * 97 + frame * 131;
            float th = AnimeTechFx.hash(s) * 6.2831855F;
            float ph = (AnimeTechFx.hash(s + 1) - 0.5F) * 3.1415927F;
            float sweep = 0.5F + 0.9F * AnimeTechFx.hash(s + 2);
            float px = 0F, py = 0F, pz = 0F;
            for (int i = 0; i <= 9; i++) {
                float a = th + sweep * i / 9F;
                float e = ph + (AnimeTechFx.hash(s + 10 + i) - 0.5F) * 0.45F;
                float rr = Mth.lerp(AnimeTechFx.hash(s + 20 + i), r0, r1);
                float qx = x + Mth.cos(e) * Mth.cos(a) * rr,
                      qy = y + Mth.sin(e) * rr,
                      qz = z + Mth.cos(e) * Mth.sin(a) * rr;
                if (i > 0) {
                    // wide tinted strip under a thin white line
                    AnimeTechFx.line(buf, pose, px, py, pz, qx, qy, qz,
                            w * 2F, w * 2F, AnimeTechFx.argb(edge, 0.55F),
                            AnimeTechFx.argb(edge, 0.55F),
                            Toon3D.ex, Toon3D.ey, Toon3D.ez);
                    AnimeTechFx.line(buf, pose, px, py, pz, qx, qy, qz, w, w,
                            -1, -1, Toon3D.ex, Toon3D.ey, Toon3D.ez);
                    // occasional short forked branch
                    if (AnimeTechFx.hash(s + 40 + i) < 0.22F) {
                        float hx = qx + (AnimeTechFx.hash(s + 50 + i) - 0.5F) * (r1 - r0) * 0.6F;
                        float hy = qy + (AnimeTechFx.hash(s + 60 + i) - 0.5F) * (r1 - r0) * 0.6F;
                        // The branch keeps the z of the joint and only spreads in x and y. Its
                        // width tapers to 0 at the tip.
                        AnimeTechFx.line(buf, pose, qx, qy, qz, hx, hy, qz,
                                w * 0.7F, 0F, -1, -1,
                                Toon3D.ex, Toon3D.ey, Toon3D.ez);
                    }
                }
                // The previous point is carried forward so that each segment starts where the last
                // one ended. Nothing is drawn for i = 0.
                px = qx; py = qy; pz = qz;
            }
        }
    }

    /** Red charge: raises the screen wash by charge and distance and, unless
     *  this is the viewer's own first-person view, draws spark crowns around
     *  the charging entity. */
    static void redCharge(SubmitNodeCollector out, PoseStack ps, Vec3 cam,
                           LivingEntity le, float p, float pt, boolean ownFp) {
        Vec3 feet = le.getPosition(pt);
        float d = (float) feet.distanceTo(cam);
        // the nearer the charging entity, the stronger the red wash
        washTarget = Math.max(washTarget,
                Mth.clamp(p * 1.3F, 0F, 1F) * Mth.clamp(1.4F - d / 24F, 0F, 1F));
        // The wash is raised before this early return, so the viewer's own charge still tints the
        // screen even though no sparks are drawn.
        if (ownFp) return;
        float x = (float) (feet.x - cam.x), y = (float) (feet.y - cam.y),
                z = (float) (feet.z - cam.z);
        float h = le.getBbHeight(), w = le.getBbWidth(), time = le.tickCount + pt;
        // The crowns never shrink below 20% of full size, so a fresh charge still shows sparks.
        // Full size is reached at p = 2/3.
        float k = Mth.clamp(p * 1.5F, 0.2F, 1F);
        FxRender.afterTerrain(out, ps, Toon3D.ALPHA, (pose, buf) -> {
            Toon3D.begin(pose);
            // an upper crown and a smaller lower ring, growing with the charge
            sparks(buf, pose, x, y + h * 0.62F, z, w * 0.75F + 0.1F, w * 0.75F + 0.45F * k,
                    3 + (int) (5F * k), time, 0xB0101E, 0.0065F);
            sparks(buf, pose, x, y + h * 0.30F, z, w * 0.60F + 0.1F, w * 0.60F + 0.30F * k,
                    2 + (int) (3F * k), time + 37F, 0xB0101E, 0.006F);
        });
    }


    /** Fills the screen wash at once when {@code at} is within 32 blocks of the camera. */
    public static void pulse(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null
                || at.distanceTo(mc.gameRenderer.mainCamera().position()) > 32.0) return;
        // Math.max lifts the wash to full without lowering a stronger value. renderWash then eases
        // it down toward whatever target is requested.
        wash = Math.max(wash, 1F);
    }

    /** The current wash amount. */
    public static float wash() { return wash; }

    /** Eases the wash toward the requested target and paints it as a red tint
     *  with darker bands at the top and bottom, scaled by the screen-flash setting. */
    public static void renderWash(GuiGraphicsExtractor g, int w, int h, DeltaTracker delta) {
        long now = System.nanoTime();
        // The first frame after a reset assumes a 0.05 s step, and later steps are capped at 0.1 s
        // so that a stall cannot make the wash jump. For example, a 0.5 s pause still moves the
        // wash by at most 0.3 up or 0.16 down.
        float dt = washLast == 0L ? 0.05F : Math.min(0.1F, (now - washLast) / 1e9F);
        washLast = now;
        float target = washTarget;
        // The target is consumed on every painted frame, so a wash lasts only while redCharge
        // keeps re-raising it. Once the requests stop, the target is zero and the wash fades out.
        washTarget = 0F;
        // The wash rises at 3 per second and falls at 1.6 per second, and it never overshoots the
        // target in either direction. At 60 fps a full rise from 0 to 1 takes about 20 frames.
        wash = target > wash ? Math.min(target, wash + dt * 3F) : Math.max(target, wash - dt * 1.6F);
        if (wash <= 0.01F) return;
        float a = wash * (float) ((Double) ClientConfig.get(
                (ModConfigSpec.ConfigValue<?>) ClientConfig.SCREEN_FLASHES)).doubleValue();
        if (a <= 0.01F) return;
        // The alpha is packed into the top byte, so the largest tint alpha is 70 of 255 when a is
        // 1. The caller must keep a within 0 to 1, or the shift would run into the colour bits.
        g.fill(0, 0, w, h, (int) (a * 70F) << 24 | 0xD0101E);
        // Each band is a fifth of the screen height but never less than 8 pixels. For example, h =
        // 30 gives 8-pixel bands, and h = 1080 gives 216-pixel bands.
        int band = Math.max(8, h / 5);
        g.fillGradient(0, 0, w, band, (int) (a * 90F) << 24 | 0x60000A, 0x60000A);
        g.fillGradient(0, h - band, w, h, 0x60000A, (int) (a * 90F) << 24 | 0x60000A);
    }

    /** Glass lens cap on a sphere around (cx, cy, cz), facing (x, y, z), with
     *  up to two bright rings sweeping across it; t runs from 0 to 1. */
    static void infinityLens(VertexConsumer buf, PoseStack.Pose pose,
                              float x, float y, float z, float cx, float cy, float cz,
                              float s, float t, int seed) {
        Toon3D.begin(pose);
        float nx = x - cx, ny = y - cy, nz = z - cz,
                R = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // When the lens centre lies within 0.3 of the impact point, the cap is rebuilt on a sphere
        // of radius 1.4 whose centre sits behind the point, facing the eye.
        if (R < 0.3F) {
            // too close to the centre: bend around a point behind, facing the eye
            nx = Toon3D.ex - x; ny = Toon3D.ey - y; nz = Toon3D.ez - z;
            float l = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            R = 1.4F; nx /= l; ny /= l; nz /= l;
            cx = x - nx * R; cy = y - ny * R; cz = z - nz * R;
        } else { nx /= R; ny /= R; nz /= R; }
        // quick fade in, long fade out
        float in = t < 0.15F ? t / 0.15F : 1F - (t - 0.15F) / 0.85F;
        // The cap half-angle is the arc length over the radius, clamped between 0.15 and 1.2
        // radians.
        float cap = Mth.clamp(s * (0.6F + 0.6F * t) / R, 0.15F, 1.2F);
        {
            int rings = 7;
            float[] off = OFF, rad = RAD;
            for (int k = 0; k < rings; k++) {
                float th = cap * (1F - k / (rings - 1F));
                off[k] = R * Mth.cos(th);
                // The last ring closes the cap at the pole with a radius of 0.
                rad[k] = k == rings - 1 ? 0F : R * Mth.sin(th);
            }
            Toon3D.paint(0xBFEFFF, 0x6FB8E8, 0xFFFFFF, -1);
            Toon3D.bands(-2F, 0.9F, 2F); // inverted: glass membrane
            Toon3D.glass(0.12F * in, 0.4F * in, 0.85F * in);
            Toon3D.wobble(0.02F, 6F, t * 30F, seed);
            Toon3D.lathe(buf, pose, cx, cy, cz, nx, ny, nz, off, rad, rings, 28);
            Toon3D.glass(in, in, in);
            Toon3D.paint(0xFFFFFF, 0xDDF6FF, 0xFFFFFF, -1);
            // sweeping rings
            for (int q = 0; q < 2; q++) {
                float f = Mth.clamp(t * 1.5F - q * 0.25F, 0F, 1F);
                // Each ring is shown only while it is partway through its sweep. The second ring
                // starts a quarter-step later.
                if (f <= 0F || f >= 1F) continue;
                float th = cap * (0.15F + 0.85F * f);
                float w = (0.03F + 0.03F * (1F - f)) * Math.min(1F, cap * 1.6F);
                off[0] = R * Mth.cos(th + w) - 0.004F; rad[0] = R * Mth.sin(th + w);
                off[1] = R * Mth.cos(th - w) + 0.006F; rad[1] = R * Mth.sin(th - w) + 0.006F;
                Toon3D.lathe(buf, pose, cx, cy, cz, nx, ny, nz, off, rad, 2, 32);
            }
        }
    }

    // lathe profile scratch
    private static final float[] OFF = new float[8], RAD = new float[8];

    /** Centre of the nearest living entity within 2.5 blocks of {@code at},
     *  or null when there is none or no level is loaded. */
    static Vec3 infinityCentre(Vec3 at) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return null;
        LivingEntity best = null;
        // The search compares squared distances, so the starting bound is 6.25.
        double bd = 2.5 * 2.5;
        for (LivingEntity e : lvl.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(at, at).inflate(2.5))) {
            double d = e.getBoundingBox().getCenter().distanceToSqr(at);
            if (d < bd) { bd = d; best = e; }
        }
        // The lens counter goes up on every call, including calls that find no entity.
        lenses++;
        return best == null ? null : best.getBoundingBox().getCenter();
    }
}
