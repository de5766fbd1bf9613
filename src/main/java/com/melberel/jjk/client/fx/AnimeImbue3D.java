package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * An energy aura around a caster: three toon-shaded ribbons whipping out along
 * the body's long axis and drifting up, plus small dark sparks streaming along it.
 */
public final class AnimeImbue3D {
    private AnimeImbue3D() { }

    /** Number of auras submitted. */
    public static int drawn;

    /** Scratch vectors reused across calls. */
    private static final Vector3f LIGHT = new Vector3f();
    private static final Vector3f TMP = new Vector3f();
    private static final Quaternionf ROT = new Quaternionf();

    /**
     * @param body        body-local points, packed as x, y, z triples
     * @param upX         body-local up (the ribbons drift this way)
     * @param firstPerson whether the body is drawn in first person
     */
    public static void ribbons(SubmitNodeCollector out, PoseStack ps, float[] body, int seed,
                               float upX, float upY, float upZ, boolean firstPerson, int c) {
        // The aura runs from the point with the smallest x + y to the one with the largest.
        int m = body.length / 3;
        // At least two points are needed to define an axis. A length that is not a multiple of
        // three ignores the trailing values.
        if (m < 2) {
            return;
        }
        int lo = 0, hi = 0;
        for (int i = 1; i < m; i++) {
            // Points are ranked by x + y, not by y alone. Ties keep the earliest index.
            float y = body[i * 3] + body[i * 3 + 1];
            if (y > body[hi * 3] + body[hi * 3 + 1]) {
                hi = i;
            }
            if (y < body[lo * 3] + body[lo * 3 + 1]) {
                lo = i;
            }
        }
        float ox = body[lo * 3], oy = body[lo * 3 + 1], oz = body[lo * 3 + 2];
        float aX = body[hi * 3], aY = body[hi * 3 + 1], aZ = body[hi * 3 + 2];
        float dx = aX - ox, dy = aY - oy, dz = aZ - oz;
        float h = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // The aura is skipped when the two extremes are closer than 0.05, since the axis direction
        // would be unstable.
        if (h < 0.05F) {
            return;
        }
        float fx = dx / h, fy = dy / h, fz = dz / h;
        // Light from the camera's upper left, tilted toward the viewer.
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3fc cl = camera.leftVector();
        Vector3fc cu = camera.upVector();
        Vector3fc cf = camera.forwardVector();
        LIGHT.set(cl.x() * 0.55F + cu.x() * 0.72F - cf.x() * 0.42F,
                cl.y() * 0.55F + cu.y() * 0.72F - cf.y() * 0.42F,
                cl.z() * 0.55F + cu.z() * 0.72F - cf.z() * 0.42F);
        // In first person the body is drawn without the view rotation: undo it on the light.
        if (firstPerson) {
            camera.rotation().conjugate(ROT).transform(LIGHT);
        }
        // The transpose of the normal matrix takes the camera-space light into body-local space,
        // which is where the ribbon points live.
        ps.last().normal().transformTranspose(LIGHT);
        // A light that vanishes after the transforms falls back to the body's up vector, so
        // normalize never divides by zero.
        if (LIGHT.lengthSquared() < 1.0E-6F) {
            LIGHT.set(upX, upY, upZ);
        }
        LIGHT.normalize();
        float lx = LIGHT.x, ly = LIGHT.y, lz = LIGHT.z;
        float time = AnimeTechFx.clock();
        // A shorter reach in first person keeps the ribbons from crowding the view.
        float reach = firstPerson ? 0.7F : 1.5F;
        int lit = Toon3D.mix(c, 0xFFFFFF, 0.35F);
        int shade = Toon3D.mix(c, 0, 0.35F);
        int core = Toon3D.mix(c, 0xFFFFFF, 0.72F);
        drawn++;
        // Light and colours are captured into locals here, but the shared Toon3D state is only set
        // inside the callback, when the geometry is actually emitted.
        out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
            Toon3D.begin(pose);
            Toon3D.lx = lx;
            Toon3D.ly = ly;
            Toon3D.lz = lz;
            // First pass paints the ribbons, second pass draws their outline.
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    Toon3D.paint(lit, shade, 0xFFFFFF, core);
                    Toon3D.bands(-0.20F, 2.0F, 0.7F);
                } else {
                    Toon3D.ink(0.022F, AnimeTech3D.ink(c));
                    // The outline wobbles over time.
                    Toon3D.wobble(0.03F, 9.0F, time * 0.3F, seed);
                }
                for (int r = 0; r < 3; r++) {
                    ribbon(buf, pose, ox, oy, oz, fx, fy, fz, h, upX, upY, upZ, r, reach, time, seed);
                }
                // Reset the wobble after each pass.
                Toon3D.wobble(0F, 1F, 0F, 0);
            }
            // Dark sparks streaming out along the aura.
            Toon3D.ink(0F);
            Toon3D.paint(0x14121A, 0x14121A, 0x3A3446, -1);
            Toon3D.bands(-2.0F, 0.92F, 2.0F);
            for (int k = 0; k < 7; k++) {
                float salt = AnimeTechFx.hash(seed + k * 13);
                float u = AnimeTechFx.fract(time * (0.06F + 0.03F * salt) + salt);
                int r = k % 3;
                // Spark k follows ribbon k % 3. It starts at that ribbon's root fraction, 0.30,
                // 0.55 or 0.80 of h, and travels h * reach as u runs from 0 to 1.
                float a = h * (0.30F + 0.50F * r / 2.0F) + u * h * reach;
                float lift = u * u * 0.35F * reach;
                float sx = ox + fx * a + upX * lift + (AnimeTechFx.hash(seed + k * 7) - 0.5F) * 0.12F;
                float sy = oy + fy * a + upY * lift + (AnimeTechFx.hash(seed + k * 5) - 0.5F) * 0.12F;
                float sz = oz + fz * a + upZ * lift;
                // Sparks shrink as they travel, from 0.043 at u = 0 to 0.008 at u = 1.
                float sp = 0.035F * (1.0F - u) + 0.008F;
                float tx2 = sx + fx * sp * 2.2F;
                float ty2 = sy + fy * sp * 2.2F;
                float tz2 = sz + fz * sp * 2.2F;
                Toon3D.capsule(buf, pose, sx, sy, sz, tx2, ty2, tz2, sp, sp * 0.6F, 6);
            }
        });
    }

    /** One ribbon tube out along the aura axis, lifted toward up and waving over time. */
    private static void ribbon(VertexConsumer buf, PoseStack.Pose pose, float ox, float oy, float oz,
                               float dx, float dy, float dz, float h, float upX, float upY, float upZ,
                               int r, float reach, float time, int seed) {
        int n = 14;
        // Roots sit at 0.15, 0.50 and 0.85 of h for r = 0, 1 and 2. Every ribbon ends at h + h *
        // reach along the axis.
        float root = h * (0.15F + 0.35F * r);
        float ph = time * 0.35F + r * 2.1F + seed;
        for (int i = 0; i < n; i++) {
            float s = i / (n - 1.0F);
            float a = root + s * (h - root + h * reach);
            float whip = Mth.sin(ph - s * 7.0F) * 0.07F * s;
            float drift = s * s * 0.25F * reach * (0.6F + 0.4F * r);
            // These are shared arrays in AnimeTech3D, so n must not exceed their length.
            AnimeTech3D.XS[i] = ox + dx * a + upX * (drift + whip);
            AnimeTech3D.YS[i] = oy + dy * a + upY * (drift + whip);
            // The z offset of (r - 1) * 0.05 separates the three ribbons by -0.05, 0 and +0.05.
            AnimeTech3D.ZS[i] = oz + dz * a + upZ * (drift + whip) + (r - 1) * 0.05F;
            // Radius follows a sine bump that peaks near s ≈ 0.35 and is clamped at π from s ≈
            // 0.73 onward. There it is zero, so the tube tapers to a point.
            AnimeTech3D.RS[i] = 0.075F * Mth.sin((float) Math.PI * Math.min(1.0F, s * 1.3F + 0.05F)) * (1.0F - 0.6F * s);
        }
        Toon3D.tube(buf, pose, AnimeTech3D.XS, AnimeTech3D.YS, AnimeTech3D.ZS, AnimeTech3D.RS, n, 6, 0.30F, 1.2F);
    }
}
