/*
 * Spawns and paints a domain's sky dome, blood pool, ground gashes and flying cuts on the client.
 * tick runs per domain: it drops storms whose id is no longer among the client's domains, and
 * while the domain is storming and the camera is inside, it fills that domain's Storm with cuts,
 * gashes and ripples and plays positional sounds. paint runs per frame and reads that state: the
 * sky and pool draw without a Storm, while gashes and cuts need one and a storming domain. All
 * stored geometry is relative to the domain center, and paint keeps the ShellCtx in a field that
 * taper and line read, so those two only work inside paint.
 */
package com.melberel.jjk.technique.shrine.client;

import com.melberel.jjk.client.fx.FxBudget;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainClient.ClientDomain;
import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellPainter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ShrineSkyPainter implements ShellPainter {
    static final int CRIMSON = 0xd4182b;     // cut lips and crescent glow
    static final int INK = 0x140003;         // dark cut core
    static final int BLOOD = 0x5a0008;
    /**
     * One cut slot, rewritten in place by spawn; born is in domain-age ticks so it can be compared
     * with both d.age and the frame time c.time.
     */
    private static final class Rip {
        float ax, ay, az, bx, by, bz;        // local (center-relative) tip to tip
        float nx, ny, nz;                    // unit normal perpendicular to the cut
        float born, life, width;             // life <= 0 == free slot
        int kind;                            // 0 rip, 1 crescent, 2 long rip
    }
    /**
     * A floor slash: center-relative position just above the surface, a unit direction (dx, dz)
     * from a yaw in [0, π), its full length and its birth age.
     */
    private record Gash(float x, float y, float z, float dx, float dz, float len, float born) {}
    /**
     * Per-domain transient state, created lazily by tick and discarded once the domain disappears
     * from the client list.
     */
    private static final class Storm {
        /**
         * Fixed ring of cuts; spawn always writes at head and advances it, so past 460 spawns the
         * oldest slot is overwritten even if still alive.
         */
        final Rip[] rips = new Rip[460];
        int head;
        /**
         * Each entry holds center-relative x, z, birth age and the ring's final added radius.
         */
        final List<float[]> ripples = new ArrayList<>(); // x, z, born, maxRadius
        final List<Gash> gashes = new ArrayList<>();
        /**
         * Tick countdowns for the two sounds; both start at 0, so the first storming tick plays
         * each once.
         */
        int nextSweep, nextChop;
        /**
         * Every slot starts with life -1 so storm and live skip it until spawn fills it.
         */
        Storm() { for (int i = 0; i < rips.length; i++) { rips[i] = new Rip(); rips[i].life = -1; } }
    }

    /**
     * Keyed by domain id; tick adds entries, paint and live only read them.
     */
    private final Map<Integer, Storm> storms = new HashMap<>();
    private final RandomSource rand = RandomSource.create();
    /**
     * Running count of cuts placed by spawn across all domains; nothing shown resets it.
     */
    public static int spawned;
    /**
     * Set at the top of paint; taper and line read c.o from it as the viewpoint.
     */
    private ShellCtx c;

    /** Open, neither closing nor popping, and past the burst tick. */
    private static boolean storming(ClientDomain d) {
        // closing and pop are negative while neither phase has begun.
        return d.closing < 0 && d.pop < 0 && d.age >= d.burstTick;
    }

    /** Whether the camera is inside the domain's dome. */
    static boolean within(ClientDomain d, Vec3 cam) {
        // A vertical cylinder test: horizontal distance under radius, and height between half a
        // radius below the floor top and one radius above the center. Example: radius 40, floor
        // top 60, center y 64 gives 40 < y < 104.
        double dx = cam.x - d.center.x, dz = cam.z - d.center.z;
        return dx * dx + dz * dz < d.radius * d.radius && cam.y > d.floorTop() - d.radius * 0.5
            && cam.y < d.center.y + d.radius;
    }

    @Override
    public void tick(ClientDomain d, boolean cameraInside) {
        // Pruning runs before any early return, so stale storms go even while this domain is not
        // storming.
        storms.keySet().removeIf(id -> DomainClient.domains().stream().noneMatch(x -> x.id == id));

        var mc = Minecraft.getInstance();
        if (mc.level == null || !storming(d)) return;

        // Only spawn while the camera is inside the domain.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        if (!within(d, cam)) return;

        // Storm is created only once cuts can spawn, which is why paint may find none.
        Storm s = storms.computeIfAbsent(d.id, k -> new Storm());
        float since = d.age - d.burstTick;
        // Dense right after the burst, then tapering off.
        float boost = since < 20 ? 4f : since < 30 ? 2f : 1f;
        float k = (FxBudget.low() ? 0.5f : 1f) * boost;
        Vec3 look = new Vec3(mc.gameRenderer.mainCamera().forwardVector());

        // Each call may place fewer than n because spawn rejects points too close, in view or
        // outside the radius.
        spawn(d, s, cam, look, 3, 22, Math.round(5 * k), 0); // close cuts
        spawn(d, s, cam, look, 22, 60, Math.round(4 * k), 0); // mid-range cuts
        spawn(d, s, cam, look, 60, 110, Math.round(2 * k), 0); // far cuts
        if (rand.nextFloat() < 0.35f * k) spawn(d, s, cam, look, 18, 70, 1, 2); // long rip

        // Spatial storm sounds on short random cooldowns.
        if (--s.nextSweep <= 0) {
            // Sweeps repeat every 1–2 ticks for the first 20 ticks, then every 3–7.
            s.nextSweep = since < 20 ? 1 + rand.nextInt(2) : 3 + rand.nextInt(5);
            double a = rand.nextDouble() * Math.PI * 2, dist = 4 + rand.nextDouble() * 16;
            // Placed on a ring 4–20 blocks around the camera with a Gaussian height offset, so the
            // sound comes from varying directions.
            mc.level.playLocalSound(cam.x + Math.cos(a) * dist, cam.y + rand.nextGaussian() * 2,
                cam.z + Math.sin(a) * dist, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE,
                0.12f + rand.nextFloat() * 0.13f, 1.4f + rand.nextFloat() * 0.6f, false);
        }
        if (--s.nextChop <= 0) {
            // A far impact every 20–40 ticks, 20–50 blocks away at camera height.
            s.nextChop = 20 + rand.nextInt(21);
            double  a = rand.nextDouble() * Math.PI * 2, dist = 20 + rand.nextDouble() * 30;
            // Distant impact.
            mc.level.playLocalSound(cam.x + Math.cos(a) * dist, cam.y,
                cam.z + Math.sin(a) * dist, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                SoundSource.HOSTILE, 0.12f, 1.5f, false);
        }

        // Ground gashes near the camera.
        if (rand.nextFloat() < 0.5f * k) {
            double a = rand.nextDouble() * Math.PI * 2, dist = 3 + rand.nextDouble() * 26;
            int x = Mth.floor(cam.x + Math.cos(a) * dist), z = Mth.floor(cam.z + Math.sin(a) * dist);
            // The heightmap top is the first free block above the highest solid block in that
            // column, so the gash lies on the surface.
            int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Columns more than 13 blocks above or below the domain floor, such as trees or pits,
            // get no gash.
            if (Math.abs(top - d.floorTop()) < 14) { // only near the domain floor
                double yaw = rand.nextDouble() * Math.PI;
                // Random offsets inside the block break up the grid, and the 0.015 lift keeps the
                // quad off the block face.
                s.gashes.add(new Gash((float) (x + rand.nextFloat() - d.center.x), (float) (top + 0.015 - d.center.y),
                    (float) (z + rand.nextFloat() - d.center.z), (float) Math.cos(yaw), (float) Math.sin(yaw),
                    1.2f + rand.nextFloat() * 3.2f, d.age));
            }
        }
        // Gashes live 70 ticks; gashes() fades them out between ages 40 and 70.
        s.gashes.removeIf(g -> d.age - g.born() > 70f);

        // param(3) is the pool radius and param(0..2) its center; a ripple is added every 5 ticks.
        if (d.param(3) > 0 && d.age % 5 == 0) { // ripples on the pool
            // The square root spreads points evenly over the disc area instead of crowding the
            // middle; the largest distance is two blocks inside the pool radius.
            double a = rand.nextDouble() * Math.PI * 2, dist = Math.sqrt(rand.nextDouble()) * (d.param(3) - 2);
            s.ripples.add(new float[]{(float) (d.param(0) - d.center.x + Math.cos(a) * dist),
                (float) (d.param(2) - d.center.z + Math.sin(a) * dist), d.age, 0.8f + rand.nextFloat() * 1.6f});
        }
        // The 30-tick lifetime matches the 0..1 ring progress computed in pool.
        s.ripples.removeIf(rp -> d.age - rp[2] > 30f);
    }

    /** Spawns up to n cuts at a random distance between min and max from the camera. */
    private void spawn(ClientDomain d, Storm s, Vec3 cam, Vec3 look, double min, double max, int n, int kind) {
        double floor = d.floorTop();
        for (int i = 0; i < n; i++) {
            // The square root biases distances toward max, so outer bands, which cover more area,
            // get more cuts.
            double a = rand.nextDouble() * Math.PI * 2, dist = min + (max - min) * Math.sqrt(rand.nextDouble());
            // Around eye height, but kept above the floor.
            double y = Math.max(floor + 0.30 + rand.nextDouble() * 1.5,
                cam.y + rand.nextGaussian() * (2.5 + dist * 0.12));
            Vec3 p = new Vec3(cam.x + Math.cos(a) * dist, y, cam.z + Math.sin(a) * dist);
            // Never right in the face, and mostly not close straight ahead.
            Vec3 to = p.subtract(cam);
            double len = to.length();
            if (len < 3.0) continue;
            // Within 7 blocks and less than 60° off the view direction (dot above 0.5), 80% of
            // cuts are dropped.
            if (len < 7.0 && look.lengthSqr() > 0 && to.scale(1 / len).dot(look) > 0.5 && rand.nextFloat() < 0.8f) continue;
            double dx = p.x - d.center.x, dz = p.z - d.center.z;
            if (dx * dx + dz * dz > d.radius * d.radius) continue; // stay inside the domain radius
            // Mixed bands roll kind 1 (crescent) with chance 1/6; other calls force their kind.
            int k = kind != 0 ? kind : rand.nextInt(6) == 0 ? 1 : 0;
            // Half-lengths: long rips 7–12, crescents 1–2.4, ordinary rips 1–3.6 blocks.
            float half = k == 2 ? 7 + rand.nextFloat() * 5 : k == 1 ? 1 + rand.nextFloat() * 1.4f : 1 + rand.nextFloat() * 2.6f;
            double yaw = rand.nextDouble() * Math.PI * 2;
            // Mostly near-horizontal, otherwise steeply inclined up or down.
            double pitch = rand.nextFloat() < 0.55f ? rand.nextGaussian() * 0.15
                : (rand.nextBoolean() ? 1 : -1) * (0.45 + rand.nextDouble() * 0.6);
            Vec3 dir = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                Math.sin(yaw) * Math.cos(pitch));
            // Slot is taken only after all rejections, so rejected points never consume the ring.
            Rip r = s.rips[s.head];
            s.head = (s.head + 1) % s.rips.length;
            Vec3 rel = p.subtract(d.center);
            r.ax = (float) (rel.x - dir.x * half); r.ay = (float) (rel.y - dir.y * half); r.az = (float) (rel.z - dir.z * half);
            r.bx = (float) (rel.x + dir.x * half); r.by = (float) (rel.y + dir.y * half); r.bz = (float) (rel.z + dir.z * half);
            // The fractional offset staggers cuts born in the same tick when drawn with frame
            // time.
            r.born = d.age + rand.nextFloat();
            // Long rips live 8 ticks, the rest 5–8.
            r.life = k == 2 ? 8 : 5 + rand.nextInt(4);
            r.kind = k;
            // Wider with distance; long rips wider still.
            r.width = (float) (k == 2 ? 0.04f + dist * 0.001f : 0.018f + dist * 0.0007f);
            // Crossing with a random Gaussian vector gives a random perpendicular; a nearly
            // parallel draw falls back to straight up.
            Vec3 nrm = dir.cross(new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()));
            if (nrm.lengthSqr() < 1e-4) nrm = new Vec3(0, 1, 0);
            nrm = nrm.normalize(); r.nx = (float) nrm.x; r.ny = (float) nrm.y; r.nz = (float) nrm.z;
            spawned++;
        }
    }

    @Override
    public void paint(ShellCtx c) {
        this.c = c;
        ClientDomain d = c.d;
        // While open the shell is fully shown; during closing or pop c.vis fades everything.
        float fade = d.closing < 0 && d.pop < 0 ? 1f : c.vis;
        if (fade <= 0.01f) return;

        // Uses frame time, so the wipe moves smoothly between ticks.
        float since = c.time - d.burstTick;
        sky(c, d, since, fade);
        pool(c, d, fade);
        var s = storms.get(d.id);
        if (s != null && storming(d)) {
            gashes(c, s, fade);
            storm(c, s, fade);
        }
    }

    /** Lerp a 0xRRGGBB by byte. */
    private static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        int r = (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255);
        int g = (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }

    private void sky(ShellCtx c, ClientDomain d, float since, float fade) {
        var mc = Minecraft.getInstance();
        // Just inside render distance.
        float rs = Mth.clamp(mc.options.getEffectiveRenderDistance() * 16 * 0.82f, 72, 260);
        // Opening wipe: the visible front sweeps down from the zenith after the burst; sealed shows all.
        float front = d.sealed() ? -90 : 90f - since / 30f * 130f;
        // The front reaches 90 or more only at or before the burst.
        if (front >= 90) return; // not opened yet
        int lat = 22, lon = c.fast ? 40 : 64;
        float elMin = -35;
        var b = c.translucent();
        var flat = c.flat();
        float time = c.time;
        float[] el = new float[lat + 1];
        int[] col = new int[(lat + 1) * (lon + 1)];
        float[] x = new float[(lat + 1) * (lon + 1)], y = new float[col.length], z = new float[col.length];
        // Height above the camera that the upper rings are flattened to.
        float under = Math.max(12f, 186f - (float) c.cam.y);
        for (int i = 0; i <= lat; i++) {
            el[i] = Mth.lerp((float) i / lat, elMin, 90f);
            float e = el[i] * Mth.DEG_TO_RAD, ce = Mth.cos(e), se = Mth.sin(e);
            // up is 0 at and below the horizon and 1 at the zenith.
            float up = Math.max(0, el[i]) / 90f;
            float ri = se > 0.02f ? Math.min(rs, under / se) : rs;
            // dark red at the horizon, near black toward the zenith, darker red below the horizon
            int base = el[i] >= 0 ? lerp(0x6e0c16, 0x120002, (float) Math.pow(up, 0.55))
                : lerp(0x6e0c16, 0x2a0306, -el[i] / 25f);
            float a = (el[i] >= 0 ? Mth.lerp(up, 0.90f, 0.97f) : 0.92f) * fade;
            // Rings ramp in over 14° above the front and stay hidden below it.
            a *= Mth.clamp((el[i] - front) / 14f, 0, 1); // only rings above the opening front show
            for (int j = 0; j <= lon; j++) {
                float az = (float) (Math.PI * 2 * j / lon);
                // lon + 1 columns duplicate the seam vertex at 0 and 2π so the last quad closes
                // the ring.
                int k = i * (lon + 1) + j;
                x[k] = c.o.x + Mth.cos(az) * ce * ri;
                y[k] = c.o.y + se * ri;
                z[k] = c.o.z + Mth.sin(az) * ce * ri;
                // two crossed sines give a slowly drifting darkening pattern
                float n = Mth.sin(az * 3 + time * 0.004f + el[i] * 0.06f)
                    * Mth.sin(az * 7 - time * 0.003f + el[i] * 0.17f);
                // Darkening reaches 28% near the horizon and 11.2% at the zenith, only where the
                // product is positive.
                float dark = 1f - 0.28f * Math.max(0, n) * (1f - up * 0.6f);
                // Lerping from black scales each channel by dark.
                col[k] = ShellCtx.argb(lerp(0, base, dark), a);
            }
        }
        for (int i = 0; i < lat; i++)
            for (int j = 0; j < lon; j++) {
                int k0 = i * (lon + 1) + j, k1 = k0 + lon + 1;
                // Quads whose two vertices in column j (rings i and i+1) are both fully
                // transparent are skipped.
                if ((col[k0] >>> 24) == 0 && (col[k1] >>> 24) == 0) continue;
                // Sealed, fully visible rings from the horizon up go to the flat batch.
                var bt = d.sealed() && fade >= 1 && el[i] >= -1 ? flat : b;
                bt.vertex(x[k0], y[k0], z[k0], col[k0]);
                bt.vertex(x[k1], y[k1], z[k1], col[k1]);
                bt.vertex(x[k1 + 1], y[k1 + 1], z[k1 + 1], col[k1 + 1]);
                bt.vertex(x[k0 + 1], y[k0 + 1], z[k0 + 1], col[k0 + 1]);
            }
    }

    /** The pool: a ragged disc of film quads, plus expanding ripple rings. */
    private void pool(ShellCtx c, ClientDomain d, float fade) {
        float R = d.param(3);
        if (R <= 0) return;
        float px = (float) (d.param(0) - d.center.x), py = (float) (d.param(1) - d.center.y),
            pz = (float) (d.param(2) - d.center.z);
        float dx = c.o.x - px, dz = c.o.z - pz;
        // Pools more than 160 blocks horizontally from the viewpoint are not drawn.
        if (dx * dx + dz * dz > 160 * 160) return; // too far away to draw
        float ph1 = d.param(4), ph2 = d.param(5), t = c.time;
        var b = c.translucent();
        // The ragged edge reaches at most R + 4 (2.5 + 1.5), so this grid of unit cells covers
        // every cell that can be inside.
        int n = (int) Math.ceil(R + 4);
        for (int i = -n; i < n; i++) for (int j = -n; j < n; j++) {
            float cx = i + 0.5f, cz = j + 0.5f;
            float dist = Mth.sqrt(cx * cx + cz * cz);
            // The edge radius varies with angle by up to ±4 blocks; the phases param(4) and
            // param(5) fix the shape per domain.
            double edge = R + 2.5 * Math.sin(3 * Math.atan2(cz, cx) + ph1) + 1.5 * Math.sin(5 * Math.atan2(cz, cx) + ph2);
            // A cell is drawn only if its center is 0.2 inside the edge.
            if (dist > edge - 0.2) continue;
            float x0 = px + i, x1 = x0 + 1, z0 = pz + j, z1 = z0 + 1;
            // Each corner is colored separately so highlights blend across cells.
            b.vertex(x0, py, z0, film(x0, z0, t, fade));
            b.vertex(x0, py, z1, film(x0, z1, t, fade));
            b.vertex(x1, py, z1, film(x1, z1, t, fade));
            b.vertex(x1, py, z0, film(x1, z0, t, fade));
        }
        var s = storms.get(d.id);
        if (s == null) return;
        for (var rp : s.ripples) {
            float k = (t - rp[2]) / 30f;
            if (k < 0 || k > 1) continue;
            // Ease-out: at k = 0.5 the ring has 75% of its added radius, 0.2 + 0.75·rp[3].
            float rad = 0.2f + rp[3] * (1f - (1f - k) * (1f - k)); // ease-out growth
            float a = 0.5f * (1f - k) * fade;
            // A hollow ring: opaque at rad, fading out inward and outward.
            int seg = 20, cm = ShellCtx.argb(0x9a1a22, a), ce = ShellCtx.argb(0x9a1a22, 0);
            for (int q = 0; q < seg; q++) {
                // Despite the names, these are the segment's start and end angles.
                double baseAlpha = Math.PI * 2 * q / seg, tipAlpha = Math.PI * 2 * (q + 1) / seg;
                float c0 = (float) Math.cos(baseAlpha), s0 = (float) Math.sin(baseAlpha);
                float c1 = (float) Math.cos(tipAlpha), s1 = (float) Math.sin(tipAlpha);
                float ri = rad - 0.1f, ro = rad + 0.1f, yy = py + 0.01f;
                b.vertex(rp[0] + c0 * ri, yy, rp[1] + s0 * ri, ce); // inner half
                b.vertex(rp[0] + c0 * rad, yy, rp[1] + s0 * rad, cm);
                b.vertex(rp[0] + c1 * rad, yy, rp[1] + s1 * rad, cm);
                b.vertex(rp[0] + c1 * ri, yy, rp[1] + s1 * ri, ce);
                b.vertex(rp[0] + c0 * rad, yy, rp[1] + s0 * rad, cm); // outer half
                b.vertex(rp[0] + c0 * ro, yy, rp[1] + s0 * ro, ce);
                b.vertex(rp[0] + c1 * ro, yy, rp[1] + s1 * ro, ce);
                b.vertex(rp[0] + c1 * rad, yy, rp[1] + s1 * rad, cm);
            }
        }
    }

    /** Pool color: dark red with moving brighter highlights. */
    private static int film(float x, float z, float t, float fade) {
        // The product of two sines lies in −1..1; only values above 0.55 brighten, mapped to 0..1
        // and squared for a sharp glint.
        float gl = Mth.sin(x * 0.9f + t * 0.05f + z * 0.3f) * Mth.sin(z * 0.7f - t * 0.04f - x * 0.2f);
        float k = Mth.clamp((gl - 0.55f) / 0.45f, 0, 1);
        return ShellCtx.argb(lerp(0x3a0006, 0xb03040, k * k), (0.9f + 0.06f * k) * fade);
    }

    /** Ground gashes: a red outer diamond with a dark inner one, opening and then fading out. */
    private void gashes(ShellCtx c, Storm s, float fade) {
        var ink = c.translucent();
        for (Gash g : s.gashes) {
            float age = c.time - g.born();
            if (age < 0) continue;
            float open = Mth.clamp(age / 2f, 0, 1); // length and width ease open
            // Alpha holds until age 40, then falls linearly to 0 at age 70.
            float a = fade * (1 - Mth.clamp((age - 40) / 30f, 0, 1));
            // The slash grows from 40% to full length and width 0.11 over its first two ticks.
            float L = g.len() * (0.4f + 0.6f * open), w = 0.11f * open;
            // (sx, sz) is the gash direction rotated 90°, the across-axis for the diamond's width.
            float sx = -g.dz(), sz = g.dx();
            // Red lip is a little longer and 2.2 times wider than the dark core, with transparent
            // tips.
            diamond(ink, g, L * 1.05f, w * 2.2f, sx, sz,
                ShellCtx.argb(0x7a0a14, 0.8f * a), ShellCtx.argb(0x7a0a14, 0)); // red lip
            diamond(ink, g, L, w, sx, sz,
                ShellCtx.argb(0x050000, 0.95f * a), ShellCtx.argb(0x050000, 0.4f * a)); // dark core
        }
    }

    /** A diamond: half-width w along (sx,sz) at the middle, tapering to the ends at L/2 along the axis. */
    private static void diamond(com.melberel.jjk.domain.client.shell.ShellCtx.Batch b, Gash g, float L, float w, float sx, float sz, int mid, int end) {
        float hx = g.dx() * L / 2, hz = g.dz() * L / 2;
        // Corners go tip, side, other tip, other side, so the quad stays convex.
        b.vertex(g.x() - hx, g.y(), g.z() - hz, end);
        b.vertex(g.x() + sx * w, g.y(), g.z() + sz * w, mid);
        b.vertex(g.x() + hx, g.y(), g.z() + hz, end);
        b.vertex(g.x() - sx * w, g.y(), g.z() - sz * w, mid);
    }

    private void storm(ShellCtx c, Storm s, float fade) {
        var glow = c.glow();
        var ink = c.translucent();
        var a = new Vector3f(); var b = new Vector3f(); var m = new Vector3f();
        var tip = new Vector3f(); var side = new Vector3f();
        for (var r : s.rips) {
            if (r.life <= 0) continue;
            float age = c.time - r.born;
            // born includes the spawn fraction, so a cut can be slightly in the future on its
            // first frames.
            if (age < 0 || age > r.life) continue;
            float k = age / r.life; // 0 -> 1 over the cut's life
            if (r.kind == 1) { crescent(glow, ink, r, age, k, fade); continue; }
            a.set(r.ax, r.ay, r.az); b.set(r.bx, r.by, r.bz);
            float w = r.width;
            // The cut draws from a to b over 1.5 ticks, and tip is the drawing end.
            float sweep = Mth.clamp(age / 1.5f, 0, 1); // the cut draws across from a to b
            tip.set(a).lerp(b, sweep);
            m.set(a).add(tip).mul(0.5f);

            // The hot stroke fades out linearly by age 2.2, overlapping the start of the wound.
            float hot = Math.max(0, 1f - age / 2.2f);
            if (hot > 0) { // hot while it draws: white core with a red halo
                taper(glow, a, m, tip, w * 0.9f, ShellCtx.argb(0xffffff, hot * fade), ShellCtx.argb(0xfff0f0, hot * 0.5f * fade));
                taper(glow, a, m, tip, w * 3.2f, ShellCtx.argb(0xff6070, hot * 0.35f * fade), ShellCtx.argb(0xff6070, 0));
            }
            if (sweep < 1) continue; // the wound opens only once fully drawn
            // the wound: dark core plus two crimson lips opening along the normal
            float gape = Mth.sin(Mth.clamp((age - 1.2f) / (r.life - 1.2f), 0, 1) * Mth.PI);
            // m was the midpoint of a and tip; once fully drawn it is reset to the true midpoint.
            m.set(a).add(b).mul(0.5f);
            side.set(r.nx, r.ny, r.nz).mul(w * 2.6f * gape);
            float al = (1 - k) * fade;
            // The core keeps a base width of 0.4 w even when closed, widening with gape.
            taper(ink, a, m, b, w * 1.8f * gape + w * 0.4f, ShellCtx.argb(INK, 0.85f * al), ShellCtx.argb(INK, 0));
            // Copies keep a and b intact for the second lip.
            Vector3f a1 = new Vector3f(a);
            Vector3f m1 = new Vector3f(m).add(side);
            Vector3f b1 = new Vector3f(b);
            Vector3f m2 = new Vector3f(m).sub(side);
            // The two lips bow out to either side of the core along the stored normal.
            taper(glow, a1, m1, b1, w * 0.7f, ShellCtx.argb(CRIMSON, 0.9f * al), ShellCtx.argb(CRIMSON, 0));
            taper(glow, a1, m2, b1, w * 0.7f, ShellCtx.argb(CRIMSON, 0.9f * al), ShellCtx.argb(CRIMSON, 0));
        }
    }

    /** Crescent: an arc bowed along the cut's side, drawn segment by segment with a bright leading tip. */
    private void crescent(com.melberel.jjk.domain.client.shell.ShellCtx.Batch glow, com.melberel.jjk.domain.client.shell.ShellCtx.Batch ink, Rip r, float age, float k, float fade) {
        Vector3f c0 = new Vector3f((r.ax + r.bx) / 2, (r.ay + r.by) / 2, (r.az + r.bz) / 2);
        Vector3f dir = new Vector3f(r.bx - r.ax, r.by - r.ay, r.bz - r.az);
        float half = dir.length() / 2;
        dir.normalize();
        Vector3f nrm = new Vector3f(r.nx, r.ny, r.nz);
        // side is perpendicular to both the cut and its normal, the direction the arc bows.
        Vector3f side = new Vector3f(nrm).cross(dir).normalize();
        int segs = 12;
        // The arc draws over 2 ticks; segments past sweep are not emitted yet.
        float sweep = Mth.clamp(age / 2f, 0, 1);
        float hot = Math.max(0, 1f - age / 2.5f);
        Vector3f prev = null;
        for (int i = 0; i <= segs; i++) {
            float f = (float) i / segs;
            if (f > sweep) break;
            float t = -1f + 2f * f; // -1..1 along the cut
            // Parabolic bow: 0 at both ends and half/2 at the middle.
            float bow = (1 - t * t) * half * 0.5f;
            Vector3f p = new Vector3f(c0).add(new Vector3f(dir).mul(t * half)).add(new Vector3f(side).mul(bow));
            if (prev != null) {
                // lead is 1 at the drawing front and 0 at segments 0.4 or more behind it.
                float lead = 1f - Mth.clamp((sweep - f) * 2.5f, 0, 1); // brightest at the drawing tip
                // Width peaks at the leading segment and narrows to 40% toward the ends; the 0.004
                // keeps a minimum.
                float wv = r.width * (1.2f + 3.0f * lead) * (1 - Math.abs(t) * 0.6f) + 0.004f;
                // While hot, the front shifts toward white; alpha takes the larger of the hot
                // front and a 0.7 body that fades with life.
                line(glow, prev, p, wv, ShellCtx.argb(hot > 0 ? lerp(CRIMSON, 0xffffff, hot * lead) : CRIMSON, Math.max(hot * lead, (1 - k) * 0.7f) * fade));
                // After a quarter of its life a wider dark trace is laid under the arc.
                if (k > 0.25f) line(ink, prev, p, wv * 1.5f, ShellCtx.argb(INK, (1 - k) * 0.6f * fade));
            }
            prev = p;
        }
    }

    /** Camera-facing ribbon a->b, widest (w) at m and tapering to points at a and b. */
    private void taper(com.melberel.jjk.domain.client.shell.ShellCtx.Batch bt, Vector3f a, Vector3f m, Vector3f b, float w, int cMid, int cEnd) {
        Vector3f d = new Vector3f(b).sub(a);
        Vector3f view = new Vector3f(m).sub(c.o);
        // Perpendicular to both the segment and the view ray, so the ribbon faces the viewer.
        Vector3f side = d.cross(view);
        // A segment seen end-on has no usable side and is skipped.
        if (side.lengthSquared() < 1e-10f) return;
        side.normalize().mul(w);
        // Two quads, each with a repeated end vertex, form triangles from a and from b to the
        // widened middle.
        bt.vertex(a.x, a.y, a.z, cEnd);
        bt.vertex(m.x + side.x, m.y + side.y, m.z + side.z, cMid);
        bt.vertex(m.x - side.x, m.y - side.y, m.z - side.z, cMid);
        bt.vertex(a.x, a.y, a.z, cEnd);
        bt.vertex(b.x, b.y, b.z, cEnd);
        bt.vertex(m.x - side.x, m.y - side.y, m.z - side.z, cMid);
        bt.vertex(m.x + side.x, m.y + side.y, m.z + side.z, cMid);
        bt.vertex(b.x, b.y, b.z, cEnd);
    }

    private void line(com.melberel.jjk.domain.client.shell.ShellCtx.Batch bt, Vector3f a, Vector3f b, float w, int col) {
        Vector3f d = new Vector3f(b).sub(a);
        // Uses a as the view point for the whole segment, enough for short crescent pieces.
        Vector3f view = new Vector3f(a).sub(c.o);
        Vector3f side = d.cross(view);
        if (side.lengthSquared() < 1e-10f) return;
        side.normalize().mul(w);
        bt.vertex(a.x + side.x, a.y + side.y, a.z + side.z, col);
        bt.vertex(a.x - side.x, a.y - side.y, a.z - side.z, col);
        bt.vertex(b.x - side.x, b.y - side.y, b.z - side.z, col);
        bt.vertex(b.x + side.x, b.y + side.y, b.z + side.z, col);
    }

    /** Number of live cuts for a domain. */
    public int live(ClientDomain d) {
        var s = storms.get(d.id);
        if (s == null) return 0;
        int n = 0;
        // Counts by tick age, not frame time, and ignores cuts born in the future.
        for (var r : s.rips) if (r.life > 0 && d.age - r.born <= r.life) n++;
        return n;
    }
}
