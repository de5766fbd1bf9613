package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.voxel.Vox;
import com.melberel.jjk.client.fx.voxel.VoxSets;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.technique.npconly.LoveRendezvousTechnique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3fc;

/**
 * Client side of Love Rendezvous: stars over marked entities and at standalone nodes, dashed
 * route lines from a mark to the next star of its chain, and solid bond lines between marks
 * that share a star.
 */
public final class LoveStarsFx {

    /**
     * Full-bright packed light, so stars and lines ignore block and sky light.
     */
    private static final int FULL = 0xF000F0;

    /** A star shown above a marked entity. */
    static final class Mark {
        /**
         * kirara is the id of the entity that anchors the chain, star is an index into STAR_COLOR,
         * and route is the star this mark leads on from.
         */
        int kirara, star, route;
        long until;
    }

    /** A star shown at a fixed point in the world. */
    static final class Node {
        Vec3 pos = Vec3.ZERO;
        int kirara, star;
        long until;
    }

    private static final Map<Integer, Mark> MARKS = new HashMap<>();
    /**
     * The count is multiplied by 16, so two nodes of one kirara only stay apart while count is
     * below 16.
     */
    private static final Map<Long, Node> NODES = new HashMap<>();  // keyed by kirara * 16 + count

    /** Counts of what the last frame drew; moments keeps accumulating. */
    public static int stars, routes, bonds, moments;

    public static void add(FxPayload p) {
        // b.x picks the kind. b.y is clamped to 0..4 because it indexes STAR_COLOR.
        final int kind = (int) p.b().x, star = Mth.clamp((int) p.b().y, 0, 4);
        // size is a lifetime in seconds, for example 2.5 gives now + 2_500_000_000 ns. Expired
        // entries are pruned in submit().
        final long until = System.nanoTime() + (long) (p.size() * 1e9);
        switch (kind) {
            case 0 -> {
                // Marks are keyed by entity id (count), so a repeat payload for the same entity
                // overwrites its mark and refreshes its lifetime.
                final Mark m = MARKS.computeIfAbsent(p.count(), k -> new Mark());
                m.kirara = (int) p.a().x;
                m.star = star;
                m.route = (int) p.b().z;
                m.until = until;
            }
            case 1 -> {
                final int kirara = (int) p.b().z;
                // A repeated kirara and count pair moves the existing node instead of adding a
                // second one.
                final Node n = NODES.computeIfAbsent(kirara * 16L + p.count(), k -> new Node());
                n.pos = p.a();
                n.kirara = kirara;
                n.star = star;
                n.until = until;
            }
            // Any kind other than 0 or 1 is a one-off flash and is not stored.
            default -> moment(p.a(), star, (int) p.b().z, p.size());
        }
    }

    /**
     * A one-off star flash drawn just in front of a point; {@code what} picks the variant and
     * {@code s} scales it.
     */
    private static void moment(Vec3 at, int star, int what, float s) {
        // Flashes that are not near the viewer are dropped before they are counted.
        if (!Emit.near(at)) return;
        moments++;
        final int c = LoveRendezvousTechnique.STAR_COLOR[star];
        final Vec3 f = PenStrokes.front(at, 0.3);
        switch (what) {
            case 1 -> {
                PenStrokes.star(f, 0.36f * s, 5, c, 0.4f);
                PenStrokes.star(f, 0.15f * s, 5, 0xFFFFFF, 0.32f);
                PenStrokes.burst(f, 0.35f * s, 0.8f * s, 5, 0.035f, c, 0.35f);
            }
            case 2 -> {
                PenStrokes.star(f, 0.34f * s, 7, c, 0.3f);
                PenStrokes.star(f, 0.17f * s, 6, 0xFFFFFF, 0.24f);
                PenStrokes.burst(f, 0.30f * s, 0.9f * s, 7, 0.04f, 0xFFFFFFFF, 0.25f);
            }
            case 3 -> {
                PenStrokes.star(f, 0.22f * s, 5, c, 0.22f);
                PenStrokes.star(f, 0.10f * s, 5, 0xFFFFFF, 0.18f);
            }
            default -> {
                PenStrokes.star(f, 0.28f * s, 5, c, 0.32f);
                PenStrokes.star(f, 0.12f * s, 5, 0xFFFFFF, 0.26f);
            }
        }
    }

    /**
     * Called when no level is loaded, so marks and nodes never outlive the world they came from.
     */
    static void clear() {
        MARKS.clear();
        NODES.clear();
    }

    // Per-frame state captured in submit() for the render callback.
    private static Vec3 cam = Vec3.ZERO;
    private static float pt, time;                 // partialTick; nanotime in seconds
    private static final List<Object[]> SPOTS = new ArrayList<>();   // {Vec3 pos, int star, int kirara, int route, boolean node, Entity}

    public static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("LoveStarsFx.submit", event.getPoseStack(), event, ev -> {
            final Minecraft mc = Minecraft.getInstance();
            // The counters are reset even on frames that return early, so they read zero when
            // nothing is drawn.
            bonds = routes = stars = 0;
            if (mc.level == null) {
                clear();
                return;
            }
            final long now = System.nanoTime();
            MARKS.values().removeIf(m -> m.until < now);
            NODES.values().removeIf(n -> n.until < now);
            if (MARKS.isEmpty() && NODES.isEmpty()) return;

            cam = ev.getLevelRenderState().cameraRenderState.pos;
            pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // Taking the time modulo one hour keeps the float seconds small enough that the
            // sin-driven bob and spin stay smooth.
            time = (now % 3_600_000_000_000L) / 1_000_000_000f;

            // Geometry is only queued here. render() runs later and reads cam, pt and time
            // captured above.
            FxRender.afterTerrain(ev.getSubmitNodeCollector(), ev.getPoseStack(), PenStrokes.STROKE, LoveStarsFx::render);
        });
    }

    private static void render(PoseStack.Pose pose, VertexConsumer buf) {
        final Minecraft mc = Minecraft.getInstance();
        final Entity camE = mc.getCameraEntity();
        final boolean fp = mc.options.getCameraType().isFirstPerson();

        // Phase 1: draw every star and collect the line endpoints.
        SPOTS.clear();
        for (Map.Entry<Integer, Mark> e : MARKS.entrySet()) {
            // The entity is looked up every frame, so a mark whose entity is unloaded or dead is
            // skipped but kept until it expires.
            final Entity ent = mc.level.getEntity(e.getKey());
            if (ent == null || !ent.isAlive()) continue;
            final Mark m = e.getValue();
            // The star floats 0.55 blocks above the bounding box. The entity id is used as a phase
            // so neighbouring stars do not bob in step.
            final Vec3 at = ent.getPosition(pt).add(0, ent.getBbHeight() + 0.55 + 0.05 * Mth.sin(time * 2.2f + ent.getId()), 0);
            final boolean kirara = ent.getId() == m.kirara;
            // A mark on its own kirara gets route -1, so it never starts a route line or a bond.
            SPOTS.add(new Object[]{at, m.star, m.kirara, kirara ? -1 : m.route, false, ent});
            // The spot is still recorded so that lines from the viewer's own mark are drawn.
            if (ent == camE && fp) continue;   // no star over the camera entity in first person
            star(buf, pose, at, kirara ? 0.25f : 0.20f, m.star, time * 0.7f + ent.getId());
        }

        for (Node n : NODES.values()) {
            final Vec3 at = n.pos.add(0, 0.12 * Mth.sin(time * 1.6f + n.star), 0);
            SPOTS.add(new Object[]{at, n.star, n.kirara, -1, true, null});
            star(buf, pose, at, 0.42f, n.star, time * 0.45f + n.star);
        }

        // Phase 2: lines. A route line goes to a spot holding the next star; otherwise two marks
        // with the same star get one bond line (drawn once, for i < j).
        for (int i = 0; i < SPOTS.size(); i++) {
            final Object[] a = SPOTS.get(i);
            final int route = (int) a[3];
            for (int j = 0; j < SPOTS.size(); j++) {
                if (i == j) continue;
                final Object[] b = SPOTS.get(j);
                // Lines only join spots that belong to the same kirara.
                if ((int) a[2] != (int) b[2]) continue;       // same Kirara only
                final Vec3 from = start(a, camE, fp), to = (Vec3) b[0];
                // Distance squared is compared against 1024, which is 32 squared.
                if (from.distanceToSqr(to) > 1024) continue;  // 32 blocks

                // A route line is drawn for every spot holding the next star, for example route 2
                // connects to star 3.
                if (route >= 0 && (int) b[1] == route + 1) {
                    dashes(buf, pose, from, to, LoveRendezvousTechnique.STAR_COLOR[(int) b[1]]);
                    routes++;
                } else if (route >= 0 && !(boolean) a[4] && !(boolean) b[4]
                        && j > i && (int) b[3] >= 0 && (int) a[1] == (int) b[1]) {
                    line(buf, pose, from, start(b, camE, fp), 0.05f, LoveRendezvousTechnique.STAR_COLOR[(int) a[1]], 0f, 1f);
                    bonds++;
                }
            }
        }
    }

    /** In first person a line from the viewer's own mark starts in front of and below the eye. */
    private static Vec3 start(Object[] s, Entity camE, boolean fp) {
        // The camE null check matters because s[5] is also null for node spots.
        if (s[5] == camE && fp && camE != null) {
            final Vec3 look = camE.getViewVector(pt);
            return camE.getEyePosition(pt).add(look.x * 0.8, -0.55, look.z * 0.8);
        }
        return (Vec3) s[0];
    }

    /** A scrolling dashed line, trimmed a little at both ends. */
    private static void dashes(VertexConsumer buf, PoseStack.Pose pose, Vec3 from, Vec3 to, int c) {
        final double len = from.distanceTo(to);
        if (len < 0.5) return;
        final float dash = 0.45f, gap = 0.3f, period = dash + gap;
        // off grows with time and wraps at period, so the dashes scroll from start to end.
        final float off = time * 1.4f % period;
        // These trims are fractions of the length, for example a 5-block line loses 0.07 at the
        // start and 0.1 at the end.
        final float eat = 0.35f / (float) len, q = 0.5f / (float) len;   // trim at the start and at the end
        // The loop starts one period early, so a dash that is partly before the start still shows
        // its visible tail.
        for (float d = -period + off; d < len; d += period) {
            final float u0 = Math.max(eat, d / (float) len), u1 = Math.min(1f - q, (d + dash) / (float) len);
            if (u1 <= u0) continue;
            line(buf, pose, from, to, 0.04f, c, u0, u1);
        }
    }

    /**
     * Values below 1 scale a vertex toward the camera origin, drawing it slightly in front of an
     * overlapping pass.
     */
    private static float pull = 1f;   // scales vertex positions in vtx()

    /**
     * Draws the part of a-&gt;b between u0 and u1 as a camera-facing strip: a dark, wider and
     * longer ink quad, then the coloured core pulled slightly toward the camera.
     */
    private static void line(VertexConsumer buf, PoseStack.Pose pose, Vec3 a, Vec3 b, float w, int c,
            float u0, float u1) {
        // Positions are made camera-relative to match the pose.
        final Vec3 pA = a.lerp(b, u0).subtract(cam), pB = a.lerp(b, u1).subtract(cam);
        final Vec3 dir = pB.subtract(pA), mid = pA.add(pB).scale(0.5);
        // Perpendicular to both the line and the view ray.
        Vec3 side = dir.cross(mid);
        // When the line points straight at the camera there is no side direction, so nothing is
        // drawn.
        if (side.lengthSqr() < 1e-10) return;
        side = side.normalize();

        // Ink width grows with distance so the outline keeps a visible screen width.
        final float ink = Math.max(w * 0.4f, (float) mid.length() * 0.0024f);
        final Vec3 along = dir.normalize();

        for (int pass = 0; pass < 2; pass++) {
            final float hw = (w + (pass == 0 ? ink * 2f : 0f)) * 0.5f;
            final Vec3 ext = pass == 0 ? along.scale(ink) : Vec3.ZERO;
            // Pass 1 is pulled nearer so the coloured core covers the ink quad instead of
            // z-fighting with it.
            pull = pass == 0 ? 1f : 0.9985f;
            final float r = pass == 0 ? 0x23 / 255f : ((c >> 16) & 0xFF) / 255f;
            final float g = pass == 0 ? 0x21 / 255f : ((c >> 8) & 0xFF) / 255f;
            final float bl = pass == 0 ? 0x2A / 255f : (c & 0xFF) / 255f;
            final Vec3 q0 = pA.subtract(ext), q1 = pB.add(ext), s = side.scale(hw);
            vtx(buf, pose, q0.subtract(s), r, g, bl);
            vtx(buf, pose, q0.add(s), r, g, bl);
            vtx(buf, pose, q1.add(s), r, g, bl);
            vtx(buf, pose, q1.subtract(s), r, g, bl);
        }
        // pull is shared state, so it is reset before the method returns.
        pull = 1f;
    }

    /**
     * A camera-facing five-pointed star in three passes: dark ink outline, coloured body and
     * white core, each pulled slightly nearer the camera than the one before.
     */
    private static void star(VertexConsumer buf, PoseStack.Pose pose, Vec3 at, float radius, int st, float spin) {
        if (!Emit.near(at)) return;
        stars++;
        // In anime style the star is counted and then handed off, so none of the quads below are
        // emitted.
        if (AnimeTechFx.on()) {   // the anime style draws its own 3D star
            AnimeMoves3D.star(at, radius, LoveRendezvousTechnique.STAR_COLOR[st], spin);
            return;
        }
        final Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        final Vector3fc up = cam.upVector(), left = cam.leftVector();
        final Vec3 p = at.subtract(LoveStarsFx.cam);

        final float dist = (float) p.length();
        final float rad = radius * (1f + 0.07f * Mth.sin(time * 3.1f + spin));
        final float rot = Mth.sin(spin * 0.5f) * 0.35f;   // an oscillation, not an accumulation
        final float ink = Math.max(rad * 0.16f, dist * 0.0024f);
        final int col = LoveRendezvousTechnique.STAR_COLOR[st];

        final boolean anime = AnimeTechFx.on();
        if (!anime && Vox.on()) {
            VoxSets.star(at, radius, col, spin);
            return;
        }

        for (int pass = 0; pass < 3; pass++) {
            final float outer = pass == 0 ? rad + ink * 1.6f : pass == 1 ? rad : rad * 0.34f;
            final float inner = outer * 0.45f + (pass == 0 ? ink * 0.3f : 0f);
            // For dist of 1 or more the pull is 1 - 0.0015 * pass, for example 0.997 on pass 2.
            // Closer stars get a stronger pull, with dist floored at 0.05.
            pull = 1f - 0.0015f * pass * Math.max(1f, dist) / Math.max(0.05f, dist);
            final float r = pass == 0 ? 0x23 / 255f : pass == 2 ? 1f : ((col >> 16) & 0xFF) / 255f;
            final float g = pass == 0 ? 0x21 / 255f : pass == 2 ? 1f : ((col >> 8) & 0xFF) / 255f;
            final float b = pass == 0 ? 0x2A / 255f : pass == 2 ? 1f : (col & 0xFF) / 255f;

            // Ten segments alternating outer and inner radius, each a quad with two vertices at the centre.
            for (int i = 0; i < 10; i++) {
                // 1.5707964 is pi/2, so the first outer point is at the top, and 6.2831855 is
                // 2*pi.
                final float a0 = rot + 1.5707964f + 6.2831855f * i / 10f;
                final float a1 = rot + 1.5707964f + 6.2831855f * (i + 1) / 10f;
                final float r0 = i % 2 == 0 ? outer : inner, r1 = i % 2 == 0 ? inner : outer;
                final float x0 = Mth.cos(a0) * r0, y0 = Mth.sin(a0) * r0;
                final float x1 = Mth.cos(a1) * r1, y1 = Mth.sin(a1) * r1;
                final float f = (pass == 1 && i % 2 == 1 && anime) ? 0.7f : 1f;
                // The centre vertex is emitted twice so that each quad collapses into a triangle
                // fan slice.
                vtx(buf, pose, p, r * f, g * f, b * f);
                vtx(buf, pose, p, r * f, g * f, b * f);
                vtx(buf, pose, p.add(left.x() * x0 + up.x() * y0, left.y() * x0 + up.y() * y0, left.z() * x0 + up.z() * y0), r * f, g * f, b * f);
                vtx(buf, pose, p.add(left.x() * x1 + up.x() * y1, left.y() * x1 + up.y() * y1, left.z() * x1 + up.z() * y1), r * f, g * f, b * f);
            }
        }
        // Reset so later line() or vtx() calls start unscaled.
        pull = 1f;
    }

    private static void vtx(VertexConsumer buf, PoseStack.Pose pose, Vec3 v, float r, float g, float b) {
        buf.addVertex(pose, (float) v.x * pull, (float) v.y * pull, (float) v.z * pull)
                .setUv(0.5f, 0.5f).setColor(r, g, b, 1f).setLight(FULL);
    }

    private LoveStarsFx() { }
}
