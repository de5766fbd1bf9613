/*
 * Keeps one ground ring per caster id, fed by FX payloads, and draws each one every frame as flat
 * coloured bands with hanging paper strips. add() creates or refreshes an Area, and a negative
 * level starts its fade-out. submit() drops expired areas, stores the camera position, and then
 * passes render() to the after-terrain pass. render() works out alpha from age and time since the
 * last update, then builds geometry through ring(), shide() and quad(), which all write
 * camera-relative vertices. The static cam, now and pt fields are set in submit and read by every
 * drawing method, so drawing must happen only after submit has set them.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.voxel.VoxDraw;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.network.FxPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3fc;

/** Forbidden-area/domain FX. 0 = caster ground, 1 = visible domain, 2 = expanding domain. */
public final class ForbiddenAreaFx {
    /**
     * Packed light value given to setLight on every vertex.
     */
    private static final int FULL = 0x00F000F0;
    /**
     * Segment count for a full circle; a partial sweep uses round(SEG * sweep), so sweep 0.5 gives
     * 36 segments.
     */
    private static final int SEG = 72;
    /**
     * Number of strip slots around the ring. Slot angles stay spaced 2π/SHIDE even when fewer are
     * drawn, so a level-2 sweep fills the slots in order.
     */
    private static final int SHIDE = 8;

    /**
     * born is set only when an Area is created and update on every payload; end stays -1 while
     * active, otherwise it holds the nanoTime when fade-out began.
     */
    static final class Area {
        int caster;
        int level;        // 0 ground, 1 visible, 2 expanding
        Vec3 centre = Vec3.ZERO;
        float radius;
        float life;
        long born;
        long update;
        long end = -1L;
    }

    /**
     * Keyed by payload count, which is also stored as caster, so each caster has at most one area.
     */
    private static final Map<Integer, Area> LIVE = new HashMap<>();
    /** Number of areas drawn this frame. */
    public static int drawn;

    public static void add(FxPayload payload) {
        long now = System.nanoTime();
        // The level travels in the y component of vector b and is rounded to an int.
        int lvl = (int) Math.round(payload.b().y);
        int id = payload.count();
        Area area = LIVE.get(id);
        if (lvl < 0) {
            // The end time is set only once, so repeated end messages don't restart the fade.
            if (area != null && area.end < 0) area.end = now;
            return;
        }
        // A new Area, with fresh born and fade-in, is made when none exists, when the old one has
        // ended, or when the level changes. A drop from level 2 to 1 keeps the old Area; a rise
        // from 1 to 2 makes a new one, which restarts the sweep.
        if (area == null || area.end >= 0 || (area.level != lvl && !(area.level == 2 && lvl == 1))) {
            area = new Area();
            area.born = now;
            LIVE.put(id, area);
        }
        area.caster = id;
        area.level = lvl;
        area.centre = payload.a();
        area.radius = payload.size();
        area.update = now;
        // Converts speed from ticks to seconds with a 2-tick floor: speed 40 gives 2 s, and speed
        // 0 gives 0.1 s.
        area.life = Math.max(2f, payload.speed()) / 20f;
    }

    /** Reset all live marks. */
    static void clear() { LIVE.clear(); }

    private static Vec3 cam = Vec3.ZERO;
    private static long now;
    private static float pt;

    public static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("ForbiddenAreaFx.submit", event.getPoseStack(), event, ev -> {
            // Reset before the early returns so the count reads 0 on frames with nothing drawn.
            drawn = 0;
            if (LIVE.isEmpty()) return;
            var mc = Minecraft.getInstance();
            // Without a loaded level, every area is discarded.
            if (mc.level == null) { LIVE.clear(); return; }
            now = System.nanoTime();
            pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            Iterator<Area> it = LIVE.values().iterator();
            while (it.hasNext()) {
                Area area = it.next();
                float since = (now - area.update) / 1e9f;
                // An ended area goes 0.5 s after its end; an active one goes 0.5 s after its life
                // runs out with no refresh. These windows match the alpha fades in render.
                if (area.end >= 0 ? (now - area.end) / 1e9f > 0.5f : since > area.life + 0.5f) it.remove();
            }
            if (LIVE.isEmpty()) return;
            // Stored before the draw callback because ring, quad and shide all subtract cam.
            cam = ev.getLevelRenderState().cameraRenderState.pos;
            FxRender.afterTerrain(ev.getSubmitNodeCollector(), ev.getPoseStack(), VoxDraw.CUBES, ForbiddenAreaFx::render);
        });
    }

    private static void render(PoseStack.Pose pose, VertexConsumer buf) {
        var mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        Vector3fc up = camera.upVector();
        Vector3fc left = camera.leftVector();

        for (Area area : LIVE.values()) {
            Vec3 ctr = area.centre;
            if (area.level == 0) { // ground tier follows the caster
                Entity entity = mc.level.getEntity(area.caster);
                // The ground tier tracks the caster at the partial tick; if the entity isn't
                // found, the stored centre is used.
                if (entity != null) ctr = entity.getPosition(pt);
            }
            // cull by distance to camera
            if (!Emit.near(ctr) && cam.distanceTo(ctr) > 48f + area.radius) continue;
            float age = (now - area.born) / 1e9f;
            float since = (now - area.update) / 1e9f;
            // Example: an area that ended 0.25 s ago gets alpha 0.5, and an active one last
            // refreshed life + 0.25 s ago also gets 0.5.
            float alpha = area.end >= 0
                    ? 1f - Mth.clamp((now - area.end) / 1e9f / 0.5f, 0f, 1f)
                    : (since > area.life ? Mth.clamp(1f - (since - area.life) / 0.5f, 0f, 1f) : 1f);
            // At age 0.175 s this halves alpha.
            alpha *= Mth.clamp(age / 0.35f, 0f, 1f); // fade in on appear
            if (alpha <= 0.01f) continue;

            // Each later layer is lifted a little higher so it sits above the one before.
            double y = ctr.y + 0.07;
            float radius = area.radius;
            // Level 2 sweeps over max(0.5, life * 0.8) seconds; with life 2 s that is 1.6 s, so at
            // age 0.8 s half the circle shows.
            float sweep = area.level == 2 ? Mth.clamp(age / Math.max(0.5f, area.life * 0.8f), 0f, 1f) : 1f;
            float width = area.level == 1 ? 0.36f : 0.26f;
            float ink = 0.08f;

            // a broad sealed band + one bright crest
            ring(buf, pose, ctr, y, radius, width + ink * 2, 0x23212A, alpha, sweep);
            // The dark band underneath is 2 * ink wider, which leaves a 0.08 border on each side
            // of the red band.
            ring(buf, pose, ctr, y + 0.01, radius, width, 0xD8343C, alpha, sweep);
            boolean anime = AnimeTechFx.on();
            if (anime) { // crimson highlight and white crest inside the main band
                ring(buf, pose, ctr, y + 0.012, radius + width * 0.3f, width * 0.4f,
                        CePalette.mix(0xD8343C, 0x400008, 0.45f), alpha, sweep);
                ring(buf, pose, ctr, y + 0.014, radius - width * 0.12f, width * 0.16f, 0xFFFFFF, alpha, sweep);
            }

            // one inner counter-ring only at the tighter (level>=1) tiers
            if (area.level >= 1) {
                ring(buf, pose, ctr, y, radius * 0.62f, 0.12f + ink * 2, 0x23212A, alpha * 0.9f, sweep);
                ring(buf, pose, ctr, y + 0.01, radius * 0.62f, 0.12f, 0xFFF4E8, alpha * 0.9f, sweep);
            }

            // one travelling pulse from the centre out to the bound
            float beat = (age % 0.75f) / 0.75f;
            // beat repeats every 0.75 s; at age 0.375 beat is 0.5, so the pulse sits halfway
            // between 0.6 and the bound.
            float beatRadius = Mth.lerp(beat, 0.6f, radius);
            // anime mode holds the pulse bright and fades it only at the end
            float beatAlpha = alpha * (anime ? (beat < 0.8f ? 0.95f : (1f - beat) * 4.75f) : (1f - beat) * 0.85f);
            // The anime curve holds 0.95 until beat 0.8, then (1 - beat) * 4.75 falls from 0.95 to
            // 0 with no jump. Sweep 1 keeps the pulse a full circle even while a domain is
            // expanding.
            ring(buf, pose, ctr, y + 0.02, beatRadius, 0.13f, 0x23212A, beatAlpha, 1f);
            ring(buf, pose, ctr, y + 0.03, beatRadius, 0.09f, 0xD8343C, beatAlpha, 1f);

            if (area.level >= 1) { // corner shide (domains) — never on the ground tier
                // With sweep 0.5 the first 4 of 8 strips show.
                int swayCount = area.level == 2 ? Math.round(SHIDE * sweep) : SHIDE;
                for (int i = 0; i < swayCount; i++) {
                    double a = Math.PI * 2.0 * i / SHIDE;
                    // Each strip hangs from a point on the ring radius, 1.5 blocks above the band.
                    Vec3 top = new Vec3(ctr.x + Math.cos(a) * radius, y + 1.5, ctr.z + Math.sin(a) * radius);
                    // The index offsets the phase so strips sway out of step.
                    shide(buf, pose, top, left, up, alpha, age * 1.6f + i);
                }
            }
            drawn++;
        }
    }

    private static void ring(VertexConsumer buf, PoseStack.Pose pose, Vec3 centre, double y, float radius,
                             float width, int rgb, float alpha, float sweep) {
        if (alpha <= 0.01f || sweep <= 0f) return;
        float red = ((rgb >> 16) & 0xFF) / 255f;
        float green = ((rgb >> 8) & 0xFF) / 255f;
        float blue = (rgb & 0xFF) / 255f;
        // The floor of 1 means even a tiny positive sweep draws one segment.
        int segments = Math.max(1, Math.round(SEG * sweep));
        float inner = radius - width / 2f;
        float outer = radius + width / 2f;
        float localY = (float) (y - cam.y);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / SEG;
            // The last segment's end is clipped to SEG * sweep: sweep 0.51 gives 37 segments, the
            // last ending at 36.72 segment widths.
            double a1 = Math.PI * 2.0 * Math.min(i + 1, SEG * sweep) / SEG;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float x = (float) (centre.x - cam.x), z = (float) (centre.z - cam.z);
            // Vertex order is inner a0, inner a1, outer a1, outer a0, giving one quad per segment.
            putVertex(buf, pose, x + c0 * inner, localY, z + s0 * inner, red, green, blue, alpha);
            putVertex(buf, pose, x + c1 * inner, localY, z + s1 * inner, red, green, blue, alpha);
            putVertex(buf, pose, x + c1 * outer, localY, z + s1 * outer, red, green, blue, alpha);
            putVertex(buf, pose, x + c0 * outer, localY, z + s0 * outer, red, green, blue, alpha);
        }
    }

    private static void shide(VertexConsumer buf, PoseStack.Pose pose, Vec3 top,
                              Vector3fc left, Vector3fc up, float alpha, float phase) {
        // Multiplied by the glyph index below, so lower glyphs swing further.
        float sway = 0.08f * Mth.sin(phase);
        // a thin hanging cord with a small stacked glyph beside it
        quad(buf, pose, top, left, up, 0f, -0.80f, 0.05f, 0.84f, 0x23212A, alpha);
        // Render the ink behind the glyph, then a bright slightly advanced glyph in front.
        Vec3 front = cam.subtract(top).normalize().scale(0.02);
        // Pass 0 is a dark copy enlarged by 0.035 on each side. Pass 1 is the bright glyph moved
        // 0.02 toward the camera so it sits in front.
        for (int pass = 0; pass < 2; pass++) {
            int rgb = pass == 0 ? 0x23212A : 0xFFF4E8;
            float grow = pass == 0 ? 0.035f : 0f;
            Vec3 at = pass == 0 ? top : top.add(front);
            for (int i = 0; i < 5; i++) {
                // x alternates 0.13 and 0.25, and y steps down by 0.22 from -0.12 to -1.0.
                float x = ((i % 2 == 0) ? 0.13f : 0.25f) + sway * i;
                float y = -0.12f - i * 0.22f;
                quad(buf, pose, at, left, up, x, y, 0.10f + grow, 0.12f + grow, rgb, alpha);
            }
        }
    }

    private static void quad(VertexConsumer buf, PoseStack.Pose pose, Vec3 at,
                             Vector3fc left, Vector3fc up, float dx, float dy, float hx, float hy, int rgb, float alpha) {
        // Billboard quad: (dx, dy) offsets the centre along left/up, and hx, hy are half-extents.
        float bx = (float) (at.x - cam.x);
        float by = (float) (at.y - cam.y);
        float bz = (float) (at.z - cam.z);
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float x0 = dx - hx, x1 = dx + hx, y0 = dy - hy, y1 = dy + hy;
        putVertex(buf, pose, bx + left.x() * x0 + up.x() * y0, by + left.y() * x0 + up.y() * y0, bz + left.z() * x0 + up.z() * y0, r, g, b, alpha);
        putVertex(buf, pose, bx + left.x() * x0 + up.x() * y1, by + left.y() * x0 + up.y() * y1, bz + left.z() * x0 + up.z() * y1, r, g, b, alpha);
        putVertex(buf, pose, bx + left.x() * x1 + up.x() * y1, by + left.y() * x1 + up.y() * y1, bz + left.z() * x1 + up.z() * y1, r, g, b, alpha);
        putVertex(buf, pose, bx + left.x() * x1 + up.x() * y0, by + left.y() * x1 + up.y() * y0, bz + left.z() * x1 + up.z() * y0, r, g, b, alpha);
    }

    private static void putVertex(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                                  float r, float g, float b, float alpha) {
        // UV is fixed at the centre and alpha is clamped, since the fade maths can pass values
        // outside 0..1.
        buf.addVertex(pose, x, y, z).setUv(0.5f, 0.5f).setColor(r, g, b, Mth.clamp(alpha, 0f, 1f)).setLight(FULL);
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ForbiddenAreaFx() {}
}
