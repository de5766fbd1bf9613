package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Limitless charge orbs (Blue, Red, Hollow Purple) in front of the caster's
 * hands while a Limitless technique is charging.
 *
 * <p>Each orb is a rotating cube in the flat pipeline, plus an additive glow shell and a
 * camera-aware halo sphere in the glow pipelines.
 */
public final class LimitlessOrbs {

    /**
     * Kind indices select the row of COLORS; draw clamps any other value into 0..2, so an
     * out-of-range kind renders as Blue or Purple.
     */
    public static final int BLUE = 0;
    public static final int RED = 1;
    public static final int PURPLE = 2;

    // Flat pipeline for the orb body; the halos use the additive glow pipelines.
    static final RenderType SOLID = RenderType.create("jjk_orb_solid",
            RenderSetup.builder(DomainShellRenderer.FLAT_PIPELINE).createRenderSetup());
    // Additive halos, without and with depth testing. PURPLE uses HALO, the others HALO_DEPTH.
    static final RenderType HALO = RenderType.create("jjk_orb_halo",
            RenderSetup.builder(DomainShellRenderer.GLOW_PIPELINE).createRenderSetup());
    /**
     * HALO_DEPTH is depth tested, so Blue and Red glow is hidden behind terrain; Purple uses HALO
     * and shows through.
     */
    static final RenderType HALO_DEPTH = RenderType.create("jjk_orb_halo_depth",
            RenderSetup.builder(DomainShellRenderer.GLOW_DEPTH_PIPELINE).createRenderSetup());

    // Sphere tessellation for the halo, unit offsets computed once.
    private static final int LAT = 12, LON = 18;
    /**
     * One extra entry each so index LAT and LON close the sphere: index 0 and LON hold the same
     * angle, so the seam meets exactly.
     */
    private static final float[] SIN_T = new float[LAT + 1], COS_T = new float[LAT + 1];
    private static final float[] SIN_P = new float[LON + 1], COS_P = new float[LON + 1];
    static {
        for (int i = 0; i <= LAT; i++) {
            // Theta runs 0..pi from pole to pole; with LAT 12 each ring step is 15 degrees.
            double t = Math.PI * i / LAT;
            SIN_T[i] = (float) Math.sin(t);
            COS_T[i] = (float) Math.cos(t);
        }
        for (int j = 0; j <= LON; j++) {
            // Phi runs the full circle; with LON 18 each step is 20 degrees, so the halo has 12*18
            // = 216 quads.
            double p = Math.PI * 2.0 * j / LON;
            SIN_P[j] = (float) Math.sin(p);
            COS_P[j] = (float) Math.cos(p);
        }
    }

    // {core, edge, glow}
    private static final int[][] COLORS = {
            {0x8FE4FF, 0x0050FF, 0x2E9BFF},
            {0xFF9A7A, 0xFF0A1E, 0xFF2A2A},
            {0xF0A8FF, 0x8A00FF, 0xC040FF}};

    // Cube: 8 corners, 6 faces
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, // -z, +z
            {0, 4, 5, 1}, {2, 3, 7, 6}, // -y, +y
            {0, 2, 6, 4}, {1, 5, 7, 3}}; // -x, +x
    /**
     * Unit normals in the same order as FACES, rotated with the cube to find how much each face
     * points at the camera.
     */
    private static final float[][] FACE_N = {
            {0, 0, -1}, {0, 0, 1}, {0, -1, 0},
            {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Fixed per-face brightness so faces stay distinct when their colors match; +y is full
     * brightness, -y darkest.
     */
    private static final float[] FACE_SHADE = {0.92f, 0.92f, 0.78f, 1f, 0.85f, 0.85f};

    // Orb size multiplier: smaller in first person.
    private static float fpScale = 1f;

    public static void draw(SubmitNodeCollector collector, PoseStack ps,
                            float x, float y, float z, float radius, int kind,
                            Vec3 toCam, float time) {
        // Orbs at or below this radius are skipped entirely, including glow and halo.
        if (radius <= 0.01f) return;
        int[] c = COLORS[Mth.clamp(kind, 0, 2)];

        // Only Red flickers, between 0.8 and 1.0 as the product of two sines; it scales face
        // color, glow and halo size.
        final float flick = kind == RED ? 0.9f + 0.1f * Mth.sin(time * 5.3f) * Mth.sin(time * 2.1f) : 1f;

        // Slow rotation around all three axes; Red spins faster and the other way.
        float sp = kind == BLUE ? 1.0f : kind == RED ? -1.25f : 0.8f;
        // Rotation is created once per call and shared by the corners and the face normals so both
        // stay in step.
        final Quaternionf rot = new Quaternionf()
                .rotateY(time * 0.95f * sp).rotateX(time * 0.7f * sp).rotateZ(time * 0.45f * sp);

        // 8 cube corners, rotated around the orb center.
        float[][] corners = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the sign of x, y and z, matching the corner numbering in
            // FACES.
            Vector3f v = new Vector3f((i & 1) == 0 ? -radius : radius, (i & 2) == 0 ? -radius : radius,
                    (i & 4) == 0 ? -radius : radius);
            rot.transform(v);
            corners[i] = new float[]{x + v.x, y + v.y, z + v.z};
        }
        collector.submitCustomGeometry(ps, SOLID, (pose, buf) -> {
            for (int f = 0; f < 6; f++) {
                Vector3f n = new Vector3f(FACE_N[f][0], FACE_N[f][1], FACE_N[f][2]);
                rot.transform(n);
                // Each face blends from the edge color toward the core color the more
                // it points at the camera.
                float hot = (float) Math.pow(Mth.clamp(
                        (float) (n.x * toCam.x + n.y * toCam.y + n.z * toCam.z), 0f, 1f), 1.4);
                float shade = FACE_SHADE[f];
                // Blend factor stays in 0.1..0.65 before flicker, so faces never reach the full
                // core color. Example: hot 1 gives 0.65.
                int col = scale(lerp(c[1], c[0], Mth.clamp(0.1f + 0.55f * hot, 0f, 1f) * flick), shade);
                for (int k = 0; k < 4; k++) {
                    float[] corner = corners[FACES[f][k]];
                    // Alpha is forced opaque because scale and lerp return only 24-bit RGB.
                    buf.addVertex(pose, corner[0], corner[1], corner[2]).setColor(0xFF000000 | col);
                }
            }
        });

        // Glow shell: the same cube scaled up around its center, drawn additively
        // in the dimmed glow color.
        float gs = 1.28f;
        // Glow shell reuses the rotated corners, so it must be built after them and stays aligned
        // with the cube.
        int glow = c[2];
        // order(1) makes the glow submit after the solid cube.
        FxRender.afterTerrain(collector.order(1), ps, kind == PURPLE ? HALO : HALO_DEPTH,
                (pose, buf) -> {
                    for (int f = 0; f < 6; f++) {
                        for (int k = 0; k < 4; k++) {
                            float[] corner = corners[FACES[f][k]];
                            // Each corner is pushed away from the center by gs; 1.28 gives a shell
                            // 28% larger than the cube.
                            buf.addVertex(pose, x + (corner[0] - x) * gs, y + (corner[1] - y) * gs, z + (corner[2] - z) * gs)
                                    .setColor(0xFF000000 | scale(glow, 0.55f * flick));
                        }
                    }
                });

        // Halo: a UV sphere whose vertices fade as their normal lines up with the view
        // direction, so it glows brightest at the rim and stays round from any angle.
        float hr = radius * (kind == PURPLE ? 2.4f : 2.0f) * flick;
        int halo = c[2];
        // View direction is copied into floats so haloVert can do its dot product without doubles.
        float vx = (float) toCam.x;
        float vy = (float) toCam.y;
        float vz = (float) toCam.z;
        FxRender.afterTerrain(collector.order(1), ps, kind == PURPLE ? HALO : HALO_DEPTH, (pose, buf) -> {
            for (int lat = 0; lat < LAT; lat++) {
                for (int lon = 0; lon < LON; lon++) {
                    // Four corners in the order (lat,lon),(lat+1,lon),(lat+1,lon+1),(lat,lon+1)
                    // form one quad of the sphere.
                    haloVert(buf, pose, x, y, z, hr, lat, lon, vx, vy, vz, halo);
                    haloVert(buf, pose, x, y, z, hr, lat + 1, lon, vx, vy, vz, halo);
                    haloVert(buf, pose, x, y, z, hr, lat + 1, lon + 1, vx, vy, vz, halo);
                    haloVert(buf, pose, x, y, z, hr, lat, lon + 1, vx, vy, vz, halo);
                }
            }
        });
    }

    /**
     * Multiplies each channel by k and truncates; k above 1 can overflow a channel into its
     * neighbour, so callers keep k at or below 1.
     */
    private static int scale(int rgb, float k) {
        return (((int) ((rgb >> 16 & 0xFF) * k)) << 16)
             | (((int) ((rgb >> 8 & 0xFF) * k)) << 8)
             | (int) ((rgb & 0xFF) * k);
    }

    private static void haloVert(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                                 float r, int latIdx, int lonIdx, float vx, float vy, float vz,
                                 int color) {
        float nx = SIN_T[latIdx] * COS_P[lonIdx];
        float ny = COS_T[latIdx];
        float nz = SIN_T[latIdx] * SIN_P[lonIdx];
        // Absolute value treats front and back the same, so both sides of the sphere fade toward
        // the center of view.
        float facing = Math.abs(nx * vx + ny * vy + nz * vz);
        // Squared falloff peaks at 0.7 on the rim. Example: facing 0.5 gives 0.7*0.25 = 0.175.
        float fade = 0.7f * (1f - facing) * (1f - facing);
        int rr = (int) ((color >> 16 & 0xFF) * fade);
        int gg = (int) ((color >> 8 & 0xFF) * fade);
        int bb = (int) ((color & 0xFF) * fade);
        buf.addVertex(pose, x + nx * r, y + ny * r, z + nz * r).setColor(0xFF000000 | (rr << 16) | (gg << 8) | bb);
    }

    /**
     * Per-channel linear blend of two RGB colors; t 0 gives a, t 1 gives b.
     */
    private static int lerp(int a, int b, float t) {
        int ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return (int) (ar + (br - ar) * t) << 16 | (int) (ag + (bg - ag) * t) << 8 | (int) (ab + (bb - ab) * t);
    }

    // === Submit ===================================================

    static void submit(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        // The body runs through ClientGuard with the pose stack.
        com.melberel.jjk.client.ClientGuard.pose("LimitlessOrbs.submit", event.getPoseStack(), event, ev -> submitBody(ev));
    }

    private static void submitBody(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
        net.minecraft.client.renderer.SubmitNodeCollector out = event.getSubmitNodeCollector();

        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
            // Entities beyond 96 blocks from the camera are skipped; compared squared to avoid a
            // square root.
            if (le.distanceToSqr(cam) > 96.0 * 96.0) continue;
            SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
            if (d == null) continue;
            String key = d.charging();
            // Only charging keys with the limitless/ prefix reach the switch below.
            if (key.isEmpty() || !key.startsWith("limitless/")) continue;

            float p = d.chargeProgress();
            // Partial tick is added so the spin moves smoothly between ticks.
            float time = le.tickCount + pt;
            Vec3 look = le.getViewVector(pt);
            boolean fp = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            // First person: orbs sit in front of the eye at half size.
            // Third person anchors them to the hands at full size.
            fpScale = fp ? 0.5f : 1f;
            Vec3 left, right;
            if (fp) {
                Vec3 eye = le.getEyePosition(pt);
                // Side is perpendicular to look and world up; looking straight up or down makes it
                // near zero, so +x is used instead.
                Vec3 side = look.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
                Vec3 up = side.cross(look).normalize();
                // 0.40 ahead of the eye and 0.24 below it, then 0.30 to each side, keeps the orbs
                // in view.
                Vec3 base = eye.add(look.scale(0.40)).subtract(up.scale(0.24));
                right = base.add(side.scale(0.30));
                left = base.subtract(side.scale(0.30));
            } else {
                right = hand(le, true, pt);
                left = hand(le, false, pt);
            }

            switch (key) {
                case "limitless/blue" -> orb(out, ps, cam, right.add(look.scale(0.55)),
                        0.03f + 0.06f * ease(p), BLUE, time);
                case "limitless/max_blue" -> orb(out, ps, cam,
                        right.add(look.scale(0.60)).add(0, 0.12 * p, 0),
                        0.12f + 0.30f * ease(p), BLUE, time);
                case "limitless/red", "limitless/max_red" -> {
                    boolean max = key.equals("limitless/max_red");
                    orb(out, ps, cam, right.add(look.scale(max ? 0.65 : 0.60)),
                            max ? 0.04f + 0.08f * ease(p) : 0.03f + 0.06f * ease(p), RED, time);
                    // Anime style: extra Red charge effect.
                    if (AnimeStyle.on(AnimeStyle.Category.ORBS)) {
                        AnimeLimitless.redCharge(out, ps, cam, le, p, pt, fp);
                    }
                }
                case "limitless/purple" -> purple(out, ps, cam, le, pt, left, right, look, d, time);
                default -> {
                    // other Limitless techniques draw no orb here
                }
            }
        }
    }

    /** Hollow Purple: Blue and Red appear at the hands, converge in front, then merge into one orb. */
    private static void purple(SubmitNodeCollector out,
                               com.mojang.blaze3d.vertex.PoseStack ps, Vec3 cam, LivingEntity le,
                               float pt, Vec3 left, Vec3 right, Vec3 look, SorcererData d, float time) {
        // Progress times chargeMax gives elapsed charge in ticks, which the thresholds below use.
        float t = d.chargeProgress() * d.chargeMax();
        Vec3 front = le.getEyePosition(pt).add(look.scale(1.8)).add(0, -0.2, 0);

        // Ticks 0..78: Blue appears at tick 6, Red at 26, both converge between 46 and 78. After
        // 78 one Purple orb grows over 30 ticks.
        if (t < 78f) {
            // Convergence: each orb flies from its hand to the front, orbiting a bit,
            // swelling as it appears.
            float merge = Mth.clamp((t - 46f) / 32f, 0f, 1f);
            float e = ease(merge);
            double spin = t * 0.5;
            Vec3 swirl = new Vec3(
                    Math.cos(spin), Math.sin(spin) * 0.4, Math.sin(spin)
            ).scale(0.5 * Math.sin(Math.PI * e));
            if (t >= 6) {
                float g = ease((t - 6f) / 14f);
                orb(out, ps, cam, lerp(left.add(look.scale(0.3)), front, e).add(swirl),
                        0.03f + 0.06f * g, BLUE, time);
            }
            if (t >= 26) {
                float g = ease((t - 26f) / 12f);
                orb(out, ps, cam, lerp(right.add(look.scale(0.3)), front, e).subtract(swirl),
                        0.03f + 0.06f * g, RED, time);
            }
        } else {
            // Hollow Purple formed: a single pulsing orb held in front.
            float grow = ease((t - 78f) / 30f);
            float pulse = 1f + 0.08f * Mth.sin(time * 0.7f);
            orb(out, ps, cam, front, (0.08f + 0.05f * grow) * pulse, PURPLE, time);
        }
    }

    private static void orb(SubmitNodeCollector out,
                            com.mojang.blaze3d.vertex.PoseStack ps, Vec3 cam, Vec3 at,
                            float r, int kind, float time) {
        // fpScale is set per entity in submitBody before any orb call, so the scale applies only
        // to that entity's orbs.
        r *= fpScale;
        // Anime style replaces the cube orb and its light show with its own effect.
        if (AnimeStyle.on(AnimeStyle.Category.ORBS)) {
            AnimeTechFx.limitlessOrb(out, ps,
                    (float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z),
                    r * (kind == PURPLE ? 5f : 2.5f), kind, time, at.distanceTo(cam));
            return;
        }
        Vec3 toCam = cam.subtract(at);
        // Camera at the orb center would make normalize fail; +z is used as a fallback direction.
        toCam = toCam.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : toCam.normalize();
        draw(out, ps, (float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z),
                r, kind, toCam, time);
        LightShow.orb(out, ps,
                (float) (at.x - cam.x),
                (float) (at.y - cam.y), (float) (at.z - cam.z),
                kind, LightShow.reachFor(kind, r), time, at.distanceTo(cam), 0.85f);
    }

    private static Vec3 hand(LivingEntity e, boolean right, float pt) {
        // Body yaw, not head yaw, so the hands follow the torso.
        float yaw = (float) Math.toRadians(Mth.rotLerp(pt, e.yBodyRotO, e.yBodyRot));
        // Right is negative here because of how the yaw cosine and sine map onto this side offset.
        double side = right ? -0.38 : 0.38;
        Vec3 look = e.getViewVector(pt);
        // Beside the body at hand height, pushed forward along the look direction.
        return e.getPosition(pt).add(
                Math.cos(yaw) * side + look.x * 0.45,
                e.getBbHeight() * 0.62 + look.y * 0.3,
                Math.sin(yaw) * side + look.z * 0.45);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.add(b.subtract(a).scale(t));
    }

    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Smoothstep: clamped to 0..1, zero slope at both ends. Example: t 0.5 gives 0.5, t 0.25
        // gives about 0.156.
        return t * t * (3f - 2f * t);
    }

    private LimitlessOrbs() {
    }
}
