package com.melberel.jjk.client.fx;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.bloodmanipulation.BloodManipulationTechnique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Piercing Blood visuals: the beam (toon or voxel), its supersonic effects, the charge
 * convergence orb at the palms, and the mouse slowdown while channeling.
 */
public final class BloodBeamFx {
    public static final String MOVE = "blood_manipulation/piercing_blood";
    static final int DARK = 0x8A0A16, HOTR = 0xC8142A, GLOSS = 0xFF8A92, DRY = 0x5A0610, INK = 0x1E0206;
    /** toon palette for the liquid blood parts. */
    static final int[] BLOOD = {0x9C0A18, 0x48040E, 0xFFE8EC, -1};
    /** brighter toon palette for the hot blood parts. */
    static final int[] BLOOD_HOT = {0xC01224, 0x620612, 0xFFFFFF, -1};
    /** toon palette for the beam body. */
    static final int[] JET = {0xA80C1C, 0x4A040E, 0xFFFFFF, 0xD82034};
    /** toon palette for air/shock effects. */
    static final int[] AIR = {0xFFFFFF, 0xDCE8F0, 0xFFFFFF, -1};
    /** toon palette for the vapour shroud. */
    static final int[] VAPOUR = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, -1};
    /**
     * Turn rate scales by this factor directly; 0.1 leaves a tenth of the normal turn speed.
     */
    public static final float AIM_SLOW = 0.1F; // mouse sensitivity factor while piercing (1.0 = off)
    static final float SHOOT = 5.0F;
    public static int pathFrames, machFrames, convergeFrames;
    /** the last path and hold time rendered for a live caster's beam. */
    public static List<Vec3> lastPath = List.of();
    public static float lastHeld;

    private BloodBeamFx() {}

    static Vec3 palms(LivingEntity le, float pt, boolean fp) {
        Vec3 look = le.getViewVector(pt), eye = le.getEyePosition(pt);
        if (fp) {
            Vec3 right = BlockFx.side(look), up = right.cross(look);
            // first person: in front of the eye, slung a little low
            return eye.add(look.scale(1.05)).subtract(up.scale(0.40));
        }
        return eye.add(look.scale(0.85)).add(0, -0.38, 0);
    }

    static List<Vec3> path(LivingEntity le, float pt, Vec3 look, Vec3 start, float flags) {
        // Trace origin: the feet position shifted one unit along the horizontal look, raised to
        // 62% of the body height plus 0.85 of the look's vertical part.
        Vec3 from = le.getPosition(pt).add(look.x, le.getBbHeight() * 0.62 + look.y * 0.85, look.z);
        List<Vec3> p = BloodManipulationTechnique
                .beamPath(le.level(), le, from, look, 400, flags >= 0.25F);
        // Moves the first point to the palms only when the traced segment after it starts more
        // than 1.2 blocks from the trace origin. Shorter first segments keep the traced origin.
        if (p.size() > 1 && p.get(1).distanceTo(from) > 1.2) p.set(0, start); // anchor the start at the palms
        // This loop gives the same result as cut(p, -flags). Note that with negative flags the
        // beamPath boolean above was false.
        if (flags < 0) { // negative flags: cut the path to that length
            double left = -flags;
            List<Vec3> c = new ArrayList<>();
            c.add(p.getFirst());
            for (int k = 1; k < p.size(); k++) {
                double l = p.get(k).distanceTo(p.get(k - 1));
                if (l >= left) { c.add(p.get(k - 1).lerp(p.get(k), left / Math.max(1e-6, l))); return c; }
                left -= l; c.add(p.get(k));
            }
            return c;
        }
        return p;
    }

    static double length(List<Vec3> p) {
        double s = 0;
        for (int k = 1; k < p.size(); k++) s += p.get(k).distanceTo(p.get(k - 1));
        return s;
    }

    /** first {@code len} blocks of the path, endpoint interpolated. */
    static List<Vec3> cut(List<Vec3> p, double len) {
        List<Vec3> c = new ArrayList<>();
        c.add(p.getFirst());
        double left = len;
        for (int k = 1; k < p.size(); k++) {
            double l = p.get(k).distanceTo(p.get(k - 1));
            if (l >= left) { c.add(p.get(k - 1).lerp(p.get(k), left / Math.max(1e-6, l))); return c; }
            left -= l;
            c.add(p.get(k));
        }
        return c;
    }

    /** point {@code s} blocks along the path (dir = unit tangent out-param). */
    static Vec3 along(List<Vec3> p, double s, Vec3[] dir) {
        for (int k = 1; k < p.size(); k++) {
            Vec3 a = p.get(k - 1), b = p.get(k);
            double l = b.distanceTo(a);
            // A distance past the path's end clamps onto the last point, and a negative distance
            // clamps onto the first. A zero-length segment reports the tangent (0, 0, 1).
            if (s <= l || k == p.size() - 1) {
                if (dir != null) dir[0] = l < 1e-6 ? new Vec3(0, 0, 1) : b.subtract(a).scale(1 / l);
                return a.lerp(b, Mth.clamp(s / Math.max(1e-6, l), 0, 1));
            }
            s -= l;
        }
        // Reached only for a single-point path.
        if (dir != null) dir[0] = new Vec3(0, 0, 1);
        return p.getFirst();
    }

    /**
     * Path densified with distance-adaptive steps (0.5 to 40 blocks, growing with camera
     * distance), at most {@code max} points; returns the point count.
     */
    private static int dense(List<Vec3> p, Vec3 cam, Vec3[] out, int max) {
        int n = 0;
        out[n++] = p.getFirst();
        for (int k = 1; k < p.size() && n < max; k++) {
            Vec3 a = p.get(k - 1), b = p.get(k);
            double l = b.distanceTo(a);
            Vec3 d = l < 1e-6 ? Vec3.ZERO : b.subtract(a).scale(1 / l);
            double s = 0;
            // Leaves one slot for every original vertex still ahead, so the inserted points never
            // crowd out corners. If the path has more vertices than max, the ones past max are
            // dropped.
            while (n < max - (p.size() - k)) {
                Vec3 c = a.add(d.scale(s));
                // Step size is 0.18 of the distance to the camera, clamped to 0.5..40 blocks.
                // Example: 10 blocks away gives 1.8-block steps, and 300 blocks away gives the
                // 40-block cap.
                double step = Mth.clamp(c.distanceTo(cam) * 0.18, 0.5, 40);
                s += step;
                // Stops short of b by 0.05 so no near-duplicate of the vertex written next is
                // added.
                if (s >= l - 0.05) break;
                out[n++] = a.add(d.scale(s));
            }
            out[n++] = b;
        }
        return n;
    }

    static void piece(Minecraft mc, Vec3 a, Vec3 b, float size, int id, float speed, int life,
            float age, int c1, int c2, float held, long seed, float pt, Vec3 cam,
            SubmitCustomGeometryEvent ev) {
        boolean anime = AnimeStyle.on(AnimeStyle.Category.BLOOD);
        long gt = mc.level.getGameTime();
        float time = (gt % 24000L) + pt;
        // Fades over the last few ticks of life as (life + 1 - age) / 3. With life = 10: age 9
        // gives 2/3, age 10 gives 1/3, and age 11 gives 0.
        float fade = age > life - 2 ? Math.max(0, (life + 1 - age) / 3f) : 1;
        TOON.begin(cam, time);

        // --- resolve the beam geometry: a replay piece (speed >= 1.5) is a straight segment,
        // skipped while its caster is alive; otherwise the live caster's beam is traced ---
        List<Vec3> path;
        Vec3 look;
        LivingEntity caster = null;
        boolean fp = false;
        if (speed >= 1.5f) {
            // A replay piece gives its caster's id as -id / 16 (integer division). While that
            // caster is alive, the live traced beam is drawn instead, so the replay is skipped to
            // avoid drawing the beam twice.
            if (mc.level.getEntity(-id / 16) instanceof LivingEntity le && le.isAlive()) return;
            path = List.of(a, b);
            look = b.subtract(a).normalize();
        } else if (mc.level.getEntity(id) instanceof LivingEntity le && le.isAlive()) {
            caster = le;
            fp = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            look = le.getViewVector(pt);
            // speed is passed on as path()'s flags. Negative values cut the beam to that length,
            // and values of 0.25 or more set beamPath's boolean argument.
            path = path(le, pt, look, palms(le, pt, fp), speed);
            BEAM_SEEN.put(id, gt + (double) pt);
            pathFrames++;
            lastPath = path;
            lastHeld = held;
        } else return;
        double total = length(path);
        if (total < 0.1) return;
        // Live beam in its first 8 held ticks.
        boolean fresh = caster != null && held < 8;
        // --- the lash: eased growth to full length over 5 ticks ---
        double reach = caster == null ? total : total * BlockFx.ease(Math.min(1, held / 5f));
        // The cut never goes below 0.3 blocks, so the first frames still draw a stub.
        List<Vec3> shown = reach < total ? cut(path, Math.max(0.3, reach)) : path;

        // =========================================================== THE BEAM ===========
        if (anime) {
            toonBeam(shown, path, look, held, fade, fp, caster != null, (int) seed, time);
        } else {
            voxelBeam(shown, path, look, held, fade, fp, caster != null, (int) seed, time);
        }
        if (caster != null) {
            supersonic(anime, shown, path, reach, total, look, held, fade, fp, (int) seed, fresh);
        }
        if (anime) TOON.flush(ev.getSubmitNodeCollector(), ev.getPoseStack());

    }

    // ============================================================= ANIMATED TOON ========
    /**
     * Toon beam: cel tubes with ink outlines and cel blobs. Width is distance-adaptive so
     * the beam stays visible far away.
     */
    private static void toonBeam(List<Vec3> shown, List<Vec3> full, Vec3 look,
            float held, float fade, boolean fp, boolean own, int seed, float time) {
        Vec3[] pts = new Vec3[40];
        // Passes max 38 into a 40-slot array, which dense() never exceeds.
        int n = dense(shown, TOON.cam, pts, 38);
        float[] r = new float[n];
        for (int i = 0; i < n; i++) {
            double dc = pts[i].distanceTo(TOON.cam);
            // Radius is at least 0.0014 of the camera distance (0.14 at 100 blocks), so the far
            // beam keeps a visible width. In first person the near floor shrinks to dc * 0.004,
            // clamped to 0.004..0.030.
            r[i] = (float) Math.max(fp ? Mth.clamp(dc * 0.004, 0.004, 0.030) : 0.030, dc * 0.0014) * fade;
        }
        if (n >= 2) TOON.tube(pts, r, n, 1f, JET)
                .sides(8).bands(-0.05f, 0.80f, 0.86f).ink(0.35f, INK);
        Vec3 from = shown.getFirst();
        double len = length(shown);

        // muzzle: wobbling hot orb at the palms
        if (own && !fp) {
            float kr = (fp ? 0.022f : 0.085f) * (1f + 0.08f * Mth.sin(held * 1.9f)) * fade;
            TOON.ball(from, kr, BLOOD_HOT).wob(kr * 0.18f, 9f, seed).ink(0.9f, INK);
        }
        // globules riding the current
        double run = Math.min(len, 26);
        Vec3[] d = new Vec3[1];
        for (int j = 0; j < 5 && own; j++) {
            double s = AnimeTechFx.fract(held * 0.07f + j / 5f) * run;
            // Globules too near the muzzle are skipped: 2.5 blocks in first person, otherwise 0.6.
            if (s < (fp ? 2.5 : 0.6)) continue;
            Vec3 c = along(shown, s, d);
            double dc = c.distanceTo(TOON.cam);
            float pr = (float) Math.max(fp ? 0.030 : 0.048, dc * 0.0022) * fade;
            Vec3 q0 = c.subtract(d[0].scale(0.30)), q1 = c, q2 = c.add(d[0].scale(0.30));
            Vec3[] q = {q0, q1, q2};
            TOON.tube(q, new float[]{pr * 0.62f, pr, pr * 0.62f}, 3, 1f, BLOOD_HOT)
                    .sides(8).bands(-0.05f, 0.7f, 2.0f).ink(0.5f, INK);
        }
        // two helical tendrils curling around the near end (own third person only)
        if (own && !fp) for (int s = 0; s < 2; s++) {
            int m = 22;
            Vec3[] hp = new Vec3[m];
            float[] hr = new float[m];
            Vec3 u = BlockFx.side(look), v = look.cross(u);
            for (int i = 0; i < m; i++) {
                double f = i / (m - 1.0), a = f * 10 - held * 0.9 + s * Math.PI;
                double rad = 0.09 * Math.sin(Math.PI * f) + 0.02;
                hp[i] = from.add(look.scale(f * Math.min(len, 2.6)))
                        .add(u.scale(Math.cos(a) * rad)).add(v.scale(Math.sin(a) * rad));
                hr[i] = (float) (0.014 * Math.sin(Math.PI * f)) * fade;
            }
            TOON.tube(hp, hr, m, 1f, BLOOD).sides(5).ink(0.5f, INK);
        }
        // detached droplets shed off the beam and falling
        double shed = Math.min(len, 22);
        for (int j = 0; j < 14 && own; j++) {
            float ph = AnimeTechFx.fract(held * 0.045f + AnimeTechFx.hash(j * 7 + seed));
            // Each droplet's spot along the beam changes only when its phase wraps, so a droplet
            // falls from one place per cycle.
            Vec3 c = along(shown, 0.5 + AnimeTechFx.hash(j * 3 + (int) (held * 0.045f + AnimeTechFx.hash(j * 7 + seed))) * shed, d);
            Vec3 side = BlockFx.side(d[0]).scale((AnimeTechFx.hash(j * 11) - 0.5) * 0.6 * ph);
            // A parabolic fall: 2.25 blocks down over one phase cycle.
            Vec3 p = c.add(side).add(0, -2.2 * ph * ph - 0.05 * ph, 0);
            TOON.ball(p, (float) (0.028 * (1 - 0.4 * ph)) * fade, BLOOD).ink(0.6f, INK);
        }
        // impact spray at the end of a fully shown, blocked beam
        if (shown == full && length(full) < 398) {
            Vec3 end = shown.getLast();
            spray(end, end.subtract(shown.get(shown.size() - 2)).normalize(), held, fade, seed, 12, true);
        }
        // Only interior vertices, the corners, spray; both ends are skipped.
        for (int k = 1; k + 1 < shown.size(); k++) // corners spit a few
            spray(shown.get(k), shown.get(k).subtract(shown.get(k - 1)).normalize(), held, fade, seed + k * 31, 5, true);
    }

    /** droplets flying back from a point with baked gravity. anime: cel balls; voxel: cubes. */
    private static void spray(Vec3 at, Vec3 in, float held, float fade, int seed, int count, boolean anime) {
        Vec3 u = BlockFx.side(in), v = in.cross(u);
        for (int j = 0; j < count; j++) {
            // Each droplet's phase cycles once every 10 held ticks, offset per droplet by its
            // hash.
            float ph = AnimeTechFx.fract(held * 0.10f + AnimeTechFx.hash(seed + j * 13));
            double a = AnimeTechFx.hash(seed + j * 17) * Math.PI * 2;
            double sp = 0.6 + 1.4 * AnimeTechFx.hash(seed + j * 19);
            // Droplets fly mostly back against the incoming direction, with a sideways spread, and
            // travel further as the phase grows.
            Vec3 out = in.scale(-0.8).add(u.scale(Math.cos(a) * 0.9)).add(v.scale(Math.sin(a) * 0.9)).normalize().scale(sp * ph);
            Vec3 p = at.add(out).add(0, -1.6 * ph * ph, 0);
            if (anime) TOON.ball(p, (float) (0.035 * (1 - 0.6 * ph)) * fade,
                    (j % 3 == 0) ? BLOOD_HOT : BLOOD).ink(0.6f, INK);
            else BlockFx.cube(p, 0.035 * (1 - 0.6 * ph) * fade,
                    (j % 3 == 0) ? HOTR : DARK, 1f, -1f);
        }
    }

    // ============================================================= VOXEL ================
    /** voxel beam: boxes along each segment plus cube particles. */
    private static void voxelBeam(List<Vec3> shown, List<Vec3> full, Vec3 look,
            float held, float fade, boolean fp, boolean own, int seed, float time) {
        {
            double hw = (fp ? 0.030 : 0.13) * fade;
            for (int k = 1; k < shown.size(); k++) {
                Vec3 a = shown.get(k - 1), b = shown.get(k);
                Vec3 dd = b.subtract(a);
                double l = dd.length();
                if (l < 0.02) continue;
                Vec3 f = dd.scale(1 / l);
                Vec3 ua = BlockFx.side(f), ub = f.cross(ua);
                // Half-length extends hw * 0.72 past each end so neighbouring segment boxes
                // overlap at joints.
                BlockFx.box(a.add(dd.scale(0.5)), ua, ub, f, hw * 0.72, hw * 0.72, l / 2 + hw * 0.72, HOTR, 1f, -1f);
                if (!fp) {
                    // dark translucent outer layer (dropped in first person)
                    BlockFx.box(a.add(dd.scale(0.5)), ua, ub, f, hw, hw, l / 2 + hw, DARK, 0.45f, 0f);
                }
                // bright glossy strip on the upward-facing side
                Vec3 top = Vec3.ZERO.add(0, 1, 0).subtract(f.scale(f.y));
                // For a vertical segment the projection vanishes, so the box's own cross axis is
                // used instead.
                top = top.lengthSqr() < 1e-4 ? ub : top.normalize();
                // The gloss strip is shortened by hw so it stays inside the core at joints.
                BlockFx.box(a.add(dd.scale(0.5)).add(top.scale(hw * 0.55)), ua, ub, f,
                        hw * 0.28, hw * 0.28, l / 2 - hw, GLOSS, 1f, 0f);
            }

            Vec3 from = shown.getFirst();
            double len = length(shown);
            Vec3[] d = new Vec3[1];
            if (own && !fp) {
                // muzzle: a hot cube at the palms with orbiting cubes (own third person only)
                double kb = fp ? 0.035 : 0.060;
                BlockFx.cube(from, kb * fade, HOTR, 1f, -1f);
                for (int j = 0; j < 7; j++) {
                    double a = held * (0.5 + 0.1 * j) + j * 0.9;
                    double rr = kb * (1.2 + 0.4 * AnimeTechFx.hash(j));
                    Vec3 u = BlockFx.side(look), v = look.cross(u);
                    BlockFx.cube(from.add(u.scale(Math.cos(a) * rr)).add(v.scale(Math.sin(a) * rr)),
                            kb * (0.45 + 0.2 * AnimeTechFx.hash(j + 3)) * fade, (j % 2 == 0) ? DARK : HOTR, 1f, -1f);
                }
                // chunks riding the current along the path
                double run = Math.min(len, 26);
                for (int j = 0; j < 5; j++) {
                    double s = AnimeTechFx.fract(held * 0.07f + j / 5f) * run;
                    if (s < 0.6) continue;
                    Vec3 c = along(shown, s, d);
                    Vec3 ua = BlockFx.side(d[0]);
                    BlockFx.box(c, ua, d[0].cross(ua), d[0],
                            hw * 1.35, hw * 1.35, 0.20, HOTR, 1f, -1f);
                }
                // detached droplets shed off the beam and falling
                double shed = Math.min(len, 22);
                for (int j = 0; j < 16; j++) {
                    float ph = AnimeTechFx.fract(held * 0.045f + AnimeTechFx.hash(j * 7 + seed));
                    Vec3 c = along(shown, 0.5 + AnimeTechFx.hash(j * 3 + (int) (held * 0.045f + AnimeTechFx.hash(j * 7 + seed))) * shed, d);
                    Vec3 p = c.add(BlockFx.side(d[0]).scale((AnimeTechFx.hash(j * 11) - 0.5) * 0.6 * ph))
                            .add(0, -2.2 * ph * ph - 0.05 * ph, 0);
                    BlockFx.cube(p, 0.026 * (1 - 0.4 * ph) * fade, (j % 4 == 0) ? HOTR : DARK, 1f, -1f);
                }
            }
            if (shown == full && length(full) < 398) { // impact
                Vec3 end = shown.getLast();
                spray(end, end.subtract(shown.get(shown.size() - 2)).normalize(), held, fade, seed, 14, false);
                BlockFx.glowDisc(end, 0.6, BlockFx.argb(0xFF3040, 0.35f * fade), BlockFx.argb(0x600010, 0f));
            }
            for (int k = 1; k + 1 < shown.size(); k++) // corners: a few droplets each
                spray(shown.get(k), shown.get(k).subtract(shown.get(k - 1)).normalize(), held, fade, seed + k * 31, 6, false);

        }
    }

    // ------------------------------------- SUPERSONIC SECTION ----------------------------
    /** supersonic effects of a live beam: (1) the mach cone at the beam head while it
     * grows, (2) boom lines at the muzzle, (3) the vapour shroud with two shock rings,
     * (4) repeating shock rings travelling along the beam once it is held. */
    private static void supersonic(boolean anime, List<Vec3> shown,
            List<Vec3> full, double reach, double total, Vec3 look, float held,
            float fade, boolean fp, int seed, boolean fresh) {
        Vec3 from = full.getFirst();
        Vec3[] d = new Vec3[1];
        if (held < 7) {
            // Example: held 6 gives k = 0.5, and held 7 ends the cone.
            float k = held < 5 ? 1f : 1f - (held - 5) / 2f; // full until tick 5, fading out by tick 7
            Vec3 front = along(full, Math.max(0.3, reach), d); // the beam head
            Vec3 back = d[0].scale(-1);
            machFrames++;
            machCone(anime, front, back, (fp ? 0.9 : 1.6) * k + 0.2, (fp ? 0.55 : 0.85) * k + 0.1, k, seed);
        }
        // (2) boom lines fanning out near the muzzle
        if (held < 6) boomLines(anime, from.add(look.scale(fp ? 1.2 : 0.35)), look, held / 6f, seed, fp);
        // (3) the vapour shroud off the palms, fading out over 14 ticks
        if (held < 14) {
            float k = held / 14f;
            float a = (1f - k) * fade;
            Vec3 c = from.add(look.scale(fp ? 1.5 : 0.3 + 0.8 * BlockFx.ease(k)));
            double big = (fp ? 0.30 : 0.55) * (0.4 + 0.6 * BlockFx.ease(Math.min(1f, k * 2.5f)));
            vapour(anime, c, look, big, a, k, seed);
            // two expanding shock rings, staggered by 2.5 ticks
            for (int j = 0; j < 2; j++) {
                // Each ring is drawn only while 0 < kj < 1: ring 0 during held 0..10, ring 1
                // during held 2.5..12.5. Both windows end before the 14-tick gate closes.
                float kj = Mth.clamp((held - j * 2.5f) / 10f, 0, 1);
                if (kj <= 0 || kj >= 1) continue;
                double rr = (fp ? 0.25 : 0.20) + (fp ? 0.5 : 0.85) * BlockFx.ease(kj);
                shockRing(anime, from.add(look.scale((fp ? 1.2 : 0.35) + 1.2 * kj + j * 0.45)),
                        look, rr, (1f - kj) * fade, seed + j);
            }
        }
        // (4) a shock ring travelling up to 18 blocks along the beam every 20 ticks
        if (held > 10) {
            // ph runs 0..1 every 20 ticks. The ring moves from 0.8 blocks to 0.8 + min(length, 18)
            // blocks, growing and fading as it goes.
            float ph = (held % 20f) / 20f;
            double s = 0.8 + ph * Math.min(length(shown), 18);
            Vec3 c = along(shown, s, d);
            shockRing(anime, c, d[0], 0.22 + 0.7 * ph, (1f - ph) * fade, seed + 7);
        }
    }

    /** cone from an apex along a direction: lathe film (anime only), rays and an end ring. */
    private static void machCone(boolean anime, Vec3 apex, Vec3 back, double len, double rad,
            float k, int seed) {
        Vec3 u = BlockFx.side(back), v = back.cross(u);
        if (anime) {
            float[] off = {0, (float) (len * 0.12), (float) (len * 0.55), (float) len};
            float[] r = {0, (float) (rad * 0.14), (float) (rad * 0.60), (float) rad};
            var q = TOON.lathe(apex, back, off, r, 4, 24, AIR).ink(0.6f, 0x9AAAB8);
            TOON.glass(q, 0.12f * k, 0.35f * k, 0.75f * k);
        }
        // rays in both modes
        int rays = 10;
        for (int j = 0; j < rays; j++) {
            // The seed shifts the ray fan by that many radians.
            double a = Math.PI * 2 * j / rays + seed;
            Vec3 o = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            Vec3 tip = apex.add(back.scale(0.06));
            Vec3 end = apex.add(back.scale(len * (0.9 + 0.3 * AnimeTechFx.hash(j + seed))))
                    .add(o.scale(rad * (1.02 + 0.1 * AnimeTechFx.hash(j * 3 + seed))));
            if (anime) {
                Vec3[] p = {tip, tip.lerp(end, 0.5), end};
                TOON.tube(p, new float[]{0.004f, 0.03f * k + 0.004f, 0.006f},
                        3, 1f, AIR).sides(4).ink(0.6f, 0x6A7A88);
            } else for (int s = 0; s <= 8; s++) {
                Vec3 p = tip.lerp(end, s / 8.0);
                BlockFx.cube(p, (0.016 + 0.022 * Math.sin(Math.PI * s / 8.0)) * k + 0.006,
                        (s % 2 == 0) ? 0xFFFFFF : 0xDDE6EE, 1f, -1f);
            }
        }
        Vec3 rc = apex.add(back.scale(len));
        if (anime) TOON.ring(rc, back, rad, 0.04f * k + 0.006f, 26, AIR).ink(0.7f, 0x6A7A88);
        else for (int j = 0; j < 44; j++) {
            double a = Math.PI * 2 * j / 44.0;
            BlockFx.cube(rc.add(u.scale(Math.cos(a) * rad)).add(v.scale(Math.sin(a) * rad)),
                    0.035 * k + 0.020, 0xFFFFFF, 1f, -1f);
        }
    }

    /** the vapour shroud: anime draws a wobbling glass lathe with a glow; voxel draws two
     * rings of white cubes with a glow disc. */
    private static void vapour(boolean anime, Vec3 c, Vec3 dir, double big, float a, float k, int seed) {
        // Too faint to draw.
        if (a <= 0.02f) return;
        Vec3 back = dir.scale(-1);
        if (anime) {
            int n = 7;
            float[] off = new float[n], rad = new float[n];
            for (int i = 0; i < n; i++) {
                float s = i / (n - 1f);
                off[i] = (float) (s * big * 0.9);
                // Radius grows with sqrt of the offset, so the shroud flares quickly near its
                // apex.
                rad[i] = (float) (big * (0.12 + 0.88 * Math.sqrt(s)));
            }
            // A zero first radius closes the lathe into a point.
            rad[0] = 0f;
            var q = TOON.lathe(c, back, off, rad, n, 24, VAPOUR)
                    .wob((float) (big * 0.05), (float) (2.5 / big), seed).ink(0f, 0);
            TOON.glass(q, 0.0f, 0.10f * a, 0.42f * a);
            TOON.glow(c, (float) (big * 1.6), 0xFFFFFF, 0.5f * a);
        } else {
            Vec3 u = BlockFx.side(back), v = back.cross(u);
            for (int ring = 0; ring < 2; ring++) {
                double s = ring; // near ring small, far ring wider
                double rr = big * (0.35 + 0.65 * s);
                // The far ring has more cubes: 18 against 10. The half-step offset staggers it
                // against the near ring.
                int m = 10 + ring * 8;
                for (int j = 0; j < m; j++) {
                    double ang = Math.PI * 2 * (j + 0.5 * ring) / m;
                    Vec3 p = c.add(back.scale(s * big * 0.9)).add(u.scale(Math.cos(ang) * rr))
                            .add(v.scale(Math.sin(ang) * rr));
                    BlockFx.cube(p, (0.045 - 0.012 * ring) * a + 0.008, (ring == 0) ? 0xFFFFFF : 0xE4ECF2, 0.85f, 0f);
                }
            }
            BlockFx.glowDisc(c, big * 1.8, BlockFx.argb(0xFFFFFF, 0.55f * a), BlockFx.argb(0xFFD0D8, 0f));
        }
    }

    /** one shock ring around an axis. */
    private static void shockRing(boolean anime, Vec3 c, Vec3 axis, double rr, float a, int seed) {
        // Too faint to draw.
        if (a <= 0.03f) return;
        if (anime) {
            TOON.ring(c, axis, rr, (float) (0.06 * a + 0.014), 30, AIR).ink(0.9f, 0x6A7A88);
        } else {
            Vec3 u = BlockFx.side(axis), v = axis.cross(u);
            // Cube count grows with the ring radius, 56 per block, with at least 18.
            int m = Math.max(18, (int) (rr * 56));
            for (int j = 0; j < m; j++) {
                double ang = Math.PI * 2 * j / m;
                BlockFx.cube(c.add(u.scale(Math.cos(ang) * rr)).add(v.scale(Math.sin(ang) * rr)),
                        0.04 * a + 0.022, (j % 3 == 0) ? 0xE4ECF2 : 0xFFFFFF, 1f, -1f);
            }
        }
    }

    /** boom lines fanning outward around the axis as {@code k} goes from 0 to 1. anime:
     * toon tubes; voxel: rows of cubes. */
    private static void boomLines(boolean anime, Vec3 c, Vec3 axis, float k, int seed, boolean fp) {
        Vec3 u = BlockFx.side(axis), v = axis.cross(u);
        int n = 9;
        for (int j = 0; j < n; j++) {
            double a = Math.PI * 2 * (j + 0.4 * AnimeTechFx.hash(seed + j)) / n;
            Vec3 o = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            double r0 = (fp ? 0.25 : 0.20) + (fp ? 0.5 : 0.9) * k;
            double r1 = r0 + (fp ? 0.3 : 0.55) * (1f - k) + 0.1;
            Vec3 p0 = c.add(o.scale(r0)), p1 = c.add(o.scale(r1)).subtract(axis.scale(0.15));
            if (anime) {
                Vec3[] p = {p0, p0.lerp(p1, 0.5), p1};
                TOON.tube(p, new float[]{0.004f, 0.026f * (1f - k) + 0.004f, 0.004f},
                        3, 1f, AIR).sides(4).ink(0.6f, 0x6A7A88);
            } else for (int s = 0; s <= 4; s++) {
                Vec3 p = p0.lerp(p1, s / 4.0);
                BlockFx.cube(p, 0.022 * (1f - k) + 0.006, 0xFFFFFF, 1f, -1f);
            }
        }
    }

    // ========================================================== CHARGE CONVERGENCE ======
    private static final ToonBatch TOON = new ToonBatch();
    private static final Map<Integer, Double> BEAM_SEEN = new HashMap<>();
    private static final Map<Integer, double[]> CONVERGE = new HashMap<>();

    /**
     * Blood streams from both hands into an orb at the palms, growing over 14 ticks and then
     * jittering. Skipped while the entity's beam was drawn within the last 3 ticks.
     */
    static void converge(Minecraft mc, LivingEntity le, float pt, Vec3 cam,
            SubmitCustomGeometryEvent ev) {
        long gt = mc.level.getGameTime();
        float time = (gt % 24000L) + pt;
        // time wraps each day for the animation; the charge is timed on the whole game time.
        double now = gt + (double) pt;
        Double seen = BEAM_SEEN.get(le.getId());
        // A beam drawn within the last 3 ticks hides the orb and drops its record, so the charge
        // restarts from zero afterwards.
        if (seen != null && now - seen < 3) { CONVERGE.remove(le.getId()); return; }
        // st[0] is when this charge started and st[1] when it was last drawn.
        double[] st = CONVERGE.computeIfAbsent(le.getId(), k -> new double[]{now, now});
        // A break of more than 3 ticks between draws restarts the growth.
        if (now - st[1] > 3) st[0] = now; // restart after a gap
        st[1] = now;
        // keep the map small: drop every other entity's record
        if (CONVERGE.size() > 32) CONVERGE.keySet().removeIf(id -> id != le.getId());
        // Growth reaches full size after 14 ticks.
        float prog = Mth.clamp((float) (now - st[0]) / 14f, 0, 1);
        boolean anime = AnimeStyle.on(AnimeStyle.Category.BLOOD);
        boolean fp = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        Vec3 look = le.getViewVector(pt);
        Vec3 orb = fp ? le.getEyePosition(pt).add(look.scale(1.0)).add(0, -0.34, 0) : palms(le, pt, false);
        int seed = le.getId() * 31;
        convergeFrames++;

        TOON.begin(cam, time);
        float r = (fp ? 0.6f : 1f) * (0.035f + 0.100f * BlockFx.ease(prog));
        // Once fully grown, the orb jitters up to 0.006 on each axis, with a new offset three
        // times per tick.
        Vec3 jit = prog >= 1 ? new Vec3(AnimeTechFx.hash((int) (time * 3)) - 0.5, AnimeTechFx.hash((int) (time * 3) + 9) - 0.5,
                AnimeTechFx.hash((int) (time * 3) + 17) - 0.5).scale(0.012) : Vec3.ZERO;
        Vec3 c = orb.add(jit);
        // streams from each hand — anime: toon tubes; voxel: cube runs
        for (int hnd = 0; hnd < 2; hnd++) {
            Vec3 f = HandFlames.fist(le.getId(), hnd);
            if (f == null || fp) f = orb.add(BlockFx.side(look).scale(hnd == 0 ? 0.28 : -0.28))
                    .add(look.scale(-0.30)).add(0, -0.12, 0);
            int m = 12;
            Vec3[] p = new Vec3[m];
            float[] rr = new float[m];
            Vec3 mid = f.lerp(c, 0.5).add(0, -0.12, 0);
            for (int i = 0; i < m; i++) {
                double s = i / (m - 1.0);
                // A quadratic Bezier from the hand through a sagging midpoint to the orb.
                Vec3 q = f.lerp(mid, s).lerp(mid.lerp(c, s), s);
                double wave = Math.sin(s * 12 - time * 0.9 + hnd) * 0.012;
                p[i] = q.add(0, wave, 0);
                rr[i] = (float) ((0.008 + 0.016 * s) * (0.7 + 0.6 * Math.max(0, Math.sin(s * 10 - time * 1.1)))
                        * (1 - prog * 0.6));
            }
            if (anime) TOON.tube(p, rr, m, 1f, BLOOD).sides(5).ink(0.5f, INK);
            else for (int i = 0; i < m; i++) BlockFx.cube(p[i], rr[i] * 1.1 + 0.006,
                    (i % 3 == 0) ? HOTR : DARK, 1f, -1f);
        }
        // the orb plus a shrinking ring repeating every 6 ticks
        float sq = AnimeTechFx.fract(time / 6f);
        // The ring shrinks from 4.7r to 1.2r, then restarts every 6 ticks.
        double ring = r * (1.2 + 3.5 * (1 - sq));
        if (anime) {
            // Wobble frequency falls as the orb grows. The 0.02 floor on r * 8 bounds it at 350.
            TOON.ball(c, r, BLOOD_HOT).wob(r * 0.16f, 7f / Math.max(0.02f, r * 8), seed).ink(1f, INK);
            TOON.ring(c, look, ring, 0.012f * (0.3f + sq), 24, BLOOD_HOT).ink(0.5f, INK);
            TOON.glow(c, r * 4f, 0xD01828, 0.4f * prog);
            TOON.flush(ev.getSubmitNodeCollector(), ev.getPoseStack());
            return;
        }
        BlockFx.cube(c, r * 0.75, HOTR, 1f, -1f);
        for (int j = 0; j < 12; j++) {
            double th = AnimeTechFx.hash(j * 5 + seed) * Math.PI * 2 + time * 0.2;
            double cz = AnimeTechFx.hash(j * 7 + seed) * 2 - 1;
            // A uniform cz in [-1, 1] with rxy = sqrt(1 - cz^2) places points evenly on the
            // sphere.
            double rxy = Math.sqrt(1 - cz * cz);
            Vec3 p = c.add(new Vec3(Math.cos(th) * rxy, cz, Math.sin(th) * rxy).scale(r * 0.8));
            BlockFx.cube(p, r * (0.32 + 0.15 * AnimeTechFx.hash(j)), (j % 3 == 0) ? GLOSS : (j % 2 == 0 ? DARK : HOTR), 1f, -1f);
        }
        Vec3 u = BlockFx.side(look), v = look.cross(u);
        for (int j = 0; j < 16; j++) {
            double a = Math.PI * 2 * j / 16.0;
            BlockFx.cube(c.add(u.scale(Math.cos(a) * ring)).add(v.scale(Math.sin(a) * ring)), 0.01 + 0.012 * sq, DARK, 1f, -1f);
        }
        BlockFx.glowDisc(c, r * 4f, BlockFx.argb(0xD01828, 0.3f * prog), BlockFx.argb(0x400008, 0f));
    }

    // ---                            SMOOTH THROTTLE (mouse)                           -
    private static float aimK = 1;
    private static long aimNs;
    /** current mouse-sensitivity factor, eased toward the piercing slowdown. */
    public static float aimScale() { return aimK; }

    static void onTurn(CalculatePlayerTurnEvent event) {
        Minecraft mc = Minecraft.getInstance();
        float want = 1f;
        if (mc.player != null && mc.player.isAlive() && mc.level != null) {
            SorcererData d = mc.player.getExistingDataOrNull(ModAttachments.SORCERER);
            if (d != null && MOVE.equals(d.channeling())) want = AIM_SLOW;
        }
        long now = System.nanoTime();
        // Frame time in seconds, clamped to [0, 1] so a long pause cannot overshoot. The first
        // call, with aimNs still 0, takes one full second and so jumps most of the way to the
        // target.
        float dt = aimNs == 0 ? 1f : Mth.clamp((now - aimNs) / 1e9f, 0f, 1f);
        aimNs = now;
        if (mc.player == null) aimK = 1;
        else aimK += (want - aimK) * (1f - (float) Math.exp(-dt / (want < aimK ? 0.18f : 0.06f)));
        // scale in vanilla's sensitivity space (value * 0.6 + 0.2, cubed into turn speed):
        // the cube root makes the effective turn rate scale by aimK
        if (Math.abs(aimK - 1) < 0.002f) { aimK = 1; return; }
        double f = event.getMouseSensitivity() * 0.6 + 0.2;
        // Vanilla turns the sensitivity s into f = s * 0.6 + 0.2 and cubes f into turn speed, so
        // scaling f by cbrt(aimK) scales the turn rate by exactly aimK. Example: s = 0.5 gives f =
        // 0.5; with aimK = 0.1, cbrt is about 0.464, f becomes 0.232, and the new s is (0.232 -
        // 0.2) / 0.6, about 0.054.
        event.setMouseSensitivity((Math.cbrt(aimK) * f - 0.2) / 0.6);
    }
}
