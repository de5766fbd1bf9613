package com.melberel.jjk.technique.limitless.client;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellMath;
import com.melberel.jjk.domain.client.shell.ShellPainter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shell painter for the unlimited void: a hyperdrive rush while the domain
 * expands, then a night sky on the shell (stars, nebulae, galaxies, spirals),
 * paint splats, a black hole with its accretion disc, meteor streaks, drifting
 * motes and footstep ripples on a near-black mirrored floor.
 */
public final class VoidPainter implements ShellPainter {
    /** Light-speed points shared by the hyperdrive and the info rush. */
    private static final int HYPER_N = 900;
    private static final int SPLATS = 30, STARS = 2300, BAND = 900, BRIGHT = 48,
        FAR = 420, MOTES = 70, NEBULAE = 18, GALAXIES = 4;
    /** Normal of the plane holding the star band. */
    private static final Vector3f BAND_N = new Vector3f(0.35F, 0.62F, 0.7F)
        .normalize();
    /** Angular radius of the black hole's shadow. */
    static final float BH = 0.125F;

    /** Per-seed sky data (shared by every void of a seed). All directions are
     * unit vectors. */
    private static final class Sky {
        /** stars: x,y,z,size,bri,colour,phase (3200×7). */
        final float[] star = new float[(STARS + BAND) * 7];
        /** bright stars: x,y,z,size,bri,phase (48×6). */
        final float[] bright = new float[BRIGHT * 6];
        /** faint far dust: x,y,z,lift,size (420×5). */
        final float[] far = new float[FAR * 5];
        /** nebula lobes: x,y,z,radius,bri,tint (54×6). */
        final float[] nebula = new float[NEBULAE * 3 * 6];
        /** galaxies: x,y,z,size,tilt,spin,roll (4×7). */
        final float[] galaxy = new float[GALAXIES * 7];
        /** drifting motes: x,y,z,distance,size,phase (70×6). */
        final float[] mote = new float[MOTES * 6];
        /** streak seeds: x,y,z,offset,rate (160×5). */
        final float[] streak = new float[160 * 5];
        /** light-speed points: angle,radius,depth,speed,hue (900×5). */
        final float[] hyper = new float[HYPER_N * 5];
        final Splat[] splats = new Splat[SPLATS];
    }

    /** One paint splat: a wobbled, lobed blob with drips around it. */
    private static final class Splat {
        final Vector3f n = new Vector3f();
        float size, roll, wob1, wob2;
        /** 9 lobes: angle, strength, tightness. */
        final float[] lobe = new float[9 * 3];
        /** 16 drips: angle, distance (× size), radius (× size). */
        final float[] drop = new float[16 * 3];
    }

    private static final Map<Long, Sky> SKIES = new HashMap<>();
    private ShellCtx ctx;

    /**
     * Not synchronised; called only from paint.
     */
    private static Sky sky(long seed) {
        // Small per-seed cache, cleared wholesale once it holds more than four
        // skies (cleared here, not inside computeIfAbsent, which forbids it).
        if (SKIES.size() > 4 && !SKIES.containsKey(seed)) SKIES.clear();
        return SKIES.computeIfAbsent(seed, s -> {
            // Everything is drawn from one Random seeded by the domain seed, so the sky is the
            // same for every client and domain with that seed; changing the order of draws below
            // changes every sky.
            Random r = new Random(s);
            Sky k = new Sky();
            // bu is the x axis with its BAND_N part removed, so bu and bv span the band's plane;
            // if BAND_N were parallel to x this would fail.
            Vector3f bu = new Vector3f(1, 0, 0)
                .sub(new Vector3f(BAND_N).mul(BAND_N.x)).normalize();
            Vector3f bv = new Vector3f(BAND_N).cross(bu);
            for (int i = 0; i < STARS + BAND; i++) {
                Vector3f p;
                if (i < STARS) {
                    p = upper(r, -0.2F); // mostly upward, some below
                } else {
                    double ph = r.nextGaussian() * 1.3;
                    double off = r.nextGaussian() * 0.06;
                    p = new Vector3f(bu).mul((float) Math.cos(ph))
                        .add(new Vector3f(bv).mul((float) Math.sin(ph)))
                        .add(new Vector3f(BAND_N).mul((float) off))
                        .normalize();
                    // Band stars below y = -0.2 are flipped upward, so the band shows mostly above
                    // the horizon.
                    if (p.y < -0.2F) p.y = -p.y;
                    p.normalize();
                }
                float big = r.nextFloat();
                int o = i * 7;
                k.star[o] = p.x;
                k.star[o + 1] = p.y;
                k.star[o + 2] = p.z;
                // Cubing big makes most stars small: big = 0.5 gives 0.0006 + 0.0013 × 0.125 ≈
                // 0.00076.
                k.star[o + 3] = i < STARS
                    ? 0.0006F + 0.0013F * big * big * big
                    : 0.0005F + 0.0006F * big;
                k.star[o + 4] = 0.35F + 0.65F * r.nextFloat()
                    * r.nextFloat() + (i < STARS ? 0 : 0.10F);
                // About 6% of stars get -1, which paint reads as the warm colour.
                k.star[o + 5] = r.nextFloat() < 0.06F ? -1 : r.nextFloat();
                k.star[o + 6] = r.nextFloat() * 6.28F;
            }
            for (int i = 0; i < BRIGHT; i++) {
                Vector3f p = upper(r, -0.1F);
                int o = i * 6;
                k.bright[o] = p.x;
                k.bright[o + 1] = p.y;
                k.bright[o + 2] = p.z;
                k.bright[o + 3] = 0.0022F + 0.003F * r.nextFloat();
                k.bright[o + 4] = 0.6F + 0.4F * r.nextFloat();
                k.bright[o + 5] = r.nextFloat() * 6.28F;
            }
            for (int i = 0; i < FAR; i++) {
                Vector3f p = upper(r, -0.05F);
                int o = i * 5;
                // Lift: how far beyond the shell the dust sits (parallax).
                k.far[o] = p.x;
                k.far[o + 1] = p.y;
                k.far[o + 2] = p.z;
                k.far[o + 3] = 1.6F + 9.0F * r.nextFloat() * r.nextFloat();
                k.far[o + 4] = 0.08F + 0.22F * r.nextFloat();
            }
            // Nebulae: half along the band, the rest free.
            for (int i = 0; i < NEBULAE; i++) {
                Vector3f c = i < NEBULAE / 2
                    ? alongBand(r, bu, bv) : upper(r, 0.05F);
                float size = (float) Math.toRadians(5 + 18 * r.nextFloat());
                float tint = r.nextFloat();
                for (int j = 0; j < 3; j++) { // 3 overlapping lobes per cloud
                    Vector3f p = new Vector3f(c).add(
                        (float) r.nextGaussian() * size * 0.5F,
                        (float) r.nextGaussian() * size * 0.35F,
                        (float) r.nextGaussian() * size * 0.5F).normalize();
                    int o = (i * 3 + j) * 6;
                    k.nebula[o] = p.x;
                    k.nebula[o + 1] = p.y;
                    k.nebula[o + 2] = p.z;
                    k.nebula[o + 3] = size * (0.55F + 0.5F * r.nextFloat());
                    k.nebula[o + 4] = 0.035F + 0.06F * r.nextFloat();
                    k.nebula[o + 5] = tint;
                }
            }
            for (int i = 0; i < GALAXIES; i++) {
                Vector3f p = upper(r, 0.12F);
                int o = i * 7;
                k.galaxy[o] = p.x;
                k.galaxy[o + 1] = p.y;
                k.galaxy[o + 2] = p.z;
                k.galaxy[o + 3] = (float) Math.toRadians(2.5 + 5 * r.nextFloat());
                k.galaxy[o + 4] = 0.35F + 0.6F * r.nextFloat(); // tilt
                k.galaxy[o + 5] = r.nextFloat() * 6.28F; // spin
                k.galaxy[o + 6] = r.nextFloat() * 6.28F; // roll
            }
            for (int i = 0; i < MOTES; i++) {
                Vector3f p = upper(r, 0.05F);
                int o = i * 6;
                k.mote[o] = p.x;
                k.mote[o + 1] = p.y;
                k.mote[o + 2] = p.z;
                k.mote[o + 3] = 0.25F + 0.6F * r.nextFloat();
                k.mote[o + 4] = 0.04F + 0.07F * r.nextFloat();
                k.mote[o + 5] = r.nextFloat() * 6.28F;
            }
            for (int i = 0; i < 160; i++) {
                Vector3f p = upper(r, -0.1F);
                int o = i * 5;
                k.streak[o] = p.x;
                k.streak[o + 1] = p.y;
                k.streak[o + 2] = p.z;
                k.streak[o + 3] = r.nextFloat() * 10.0F;
                k.streak[o + 4] = 0.0012F + 0.002F * r.nextFloat();
            }
            for (int i = 0; i < HYPER_N; i++) {
                int o = i * 5;
                k.hyper[o] = r.nextFloat() * 6.2832F;
                k.hyper[o + 1] = 1.4F
                    + 30.0F * (float) Math.pow(r.nextFloat(), 1.7);
                k.hyper[o + 2] = r.nextFloat();
                k.hyper[o + 3] = 0.6F + 0.8F * r.nextFloat();
                k.hyper[o + 4] = r.nextFloat();
            }
            // Splats: up to 20 tries for a direction clear of earlier splats.
            Vector3f tmp = new Vector3f();
            for (int i = 0; i < SPLATS; i++) {
                Splat sp = new Splat();
                // After 20 failed tries the last direction is kept even if it is within about 10°
                // (dot 0.985) of another splat.
                for (int tries = 0; tries < 20; tries++) {
                    sp.n.set(upper(r, 0.04F));
                    boolean clear = true;
                    for (int j = 0; j < i && clear; j++)
                        if (k.splats[j].n.dot(sp.n) > 0.985F)
                            clear = false;
                    if (clear) break;
                }
                sp.size = 0.02F + 0.04F * r.nextFloat() * r.nextFloat()
                    + (i % 7 == 0 ? 0.03F : 0);
                sp.roll = r.nextFloat() * 6.28F;
                sp.wob1 = r.nextFloat() * 6.28F;
                sp.wob2 = r.nextFloat() * 6.28F;
                for (int j = 0; j < 9; j++) {
                    sp.lobe[j * 3] = r.nextFloat() * 6.28F;
                    sp.lobe[j * 3 + 1] = j < 5
                        ? 0.3F + 0.6F * r.nextFloat()
                        : 0.1F + 0.25F * r.nextFloat();
                    sp.lobe[j * 3 + 2] = 4 + 10 * r.nextFloat(); // tightness
                }
                for (int j = 0; j < 16; j++) {
                    sp.drop[j * 3] = r.nextFloat() * 6.28F;
                    sp.drop[j * 3 + 1] = 1.5F + 2.2F * r.nextFloat();
                    sp.drop[j * 3 + 2] = 0.05F + 0.16F * r.nextFloat()
                        * r.nextFloat();
                }
                k.splats[i] = sp;
            }
            return k;
        });
    }

    /** A random direction with y in [minY, 1]. */
    private static Vector3f upper(Random r, float minY) {
        // Uniform in y on a sphere is uniform in area, so directions spread evenly over the cap y
        // ≥ minY.
        double u = minY + r.nextDouble() * (1.0F - minY);
        double ph = r.nextDouble() * Math.PI * 2;
        double sq = Math.sqrt(1 - u * u);
        return new Vector3f((float) (sq * Math.cos(ph)), (float) u,
            (float) (sq * Math.sin(ph)));
    }

    /** A direction on the band circle, kept above y = 0.05. */
    private static Vector3f alongBand(Random r, Vector3f bu, Vector3f bv) {
        double ph = r.nextDouble() * Math.PI * 2;
        Vector3f p = new Vector3f(bu).mul((float) Math.cos(ph))
            .add(new Vector3f(bv).mul((float) Math.sin(ph))).normalize();
        // Points below 0.05 are raised to 0.05 + |y| before renormalising.
        if (p.y < 0.05F) p.y = 0.05F + Math.abs(p.y);
        return p.normalize();
    }

    // Per-paint scratch vectors, reused to avoid allocations per frame.
    private final Vector3f u = new Vector3f(), w = new Vector3f(),
        p = new Vector3f(), q = new Vector3f(), tmp = new Vector3f();

    /** The black hole's direction: pinned from params 0 and 1 (yaw, pitch)
     * when param 2 is set, otherwise slightly above the domain's facing. */
    static Vector3f blackHole(DomainClient.ClientDomain d) {
        // param 2 above 0.5 selects the pinned direction; angles are in radians here, unlike
        // lookYaw in degrees.
        if (d.param(2) > 0.5F) {
            float yaw = d.param(0), pitch = d.param(1);
            return new Vector3f(Mth.cos(pitch) * Mth.cos(yaw),
                Mth.sin(pitch), Mth.cos(pitch) * Mth.sin(yaw)).normalize();
        }
        Vector3f f = facing(d);
        return f.add(0, 0.16F, 0).normalize();
    }

    /** Horizontal unit facing from the domain's look yaw. */
    static Vector3f facing(DomainClient.ClientDomain d) {
        float yaw = d.lookYaw * ((float) Math.PI / 180F);
        // Yaw 0 faces +z, 90° faces -x, matching the game's yaw convention.
        return new Vector3f(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    /** The shell point along direction n, pulled {@code pull} toward the eye
     * (never closer than 0.5), written to out. Returns its distance, or NaN
     * if the ray misses the shell. */
    private float at(Vector3f n, float pull, Vector3f out) {
        float t = ShellMath.rayToShell(ctx.o, n, ctx.rr);
        if (Float.isNaN(t) || t < 0f) return Float.NaN;
        // Pull moves the point toward the eye so layers drawn later can sit in front; the 0.5
        // floor keeps it from reaching the eye.
        t = Math.max(0.5F, t - pull);
        out.set(ctx.o.x + n.x * t, ctx.o.y + n.y * t, ctx.o.z + n.z * t);
        return t;
    }

    /** A square of half-size {@code half} at c, lying in the plane facing n. */
    private void dot(ShellCtx.Batch b, Vector3f c, Vector3f n,
                     float half, int argb) {
        ShellMath.basis(n, u, w);
        float ux = u.x * half, uy = u.y * half, uz = u.z * half;
        float wx = w.x * half, wy = w.y * half, wz = w.z * half;
        b.vertex(c.x - ux - wx, c.y - uy - wy, c.z - uz - wz, argb);
        b.vertex(c.x + ux - wx, c.y + uy - wy, c.z + uz - wz, argb);
        b.vertex(c.x + ux + wx, c.y + uy + wy, c.z + uz + wz, argb);
        b.vertex(c.x - ux + wx, c.y - uy + wy, c.z - uz + wz, argb);
    }

    /** A segment from a to b widened perpendicular to the eye ray, with
     * half-widths and colours given per end. */
    private void line(ShellCtx.Batch bt, Vector3f a, Vector3f b,
                      float halfA, float halfB, int ca, int cb) {
        tmp.set(b).sub(a);
        q.set(a).sub(ctx.o);
        // Widened along the cross of the segment and the eye ray, so it faces the viewer.
        Vector3f side = new Vector3f(tmp).cross(q);
        // When the eye lies on the segment's line, the cross product is near zero and the segment
        // is dropped instead of normalising a zero vector.
        if (side.lengthSquared() < 1.0e-8F) return; // eye on the line's axis
        side.normalize();
        bt.vertex(a.x + side.x * halfA, a.y + side.y * halfA,
            a.z + side.z * halfA, ca);
        bt.vertex(a.x - side.x * halfA, a.y - side.y * halfA,
            a.z - side.z * halfA, ca);
        bt.vertex(b.x - side.x * halfB, b.y - side.y * halfB,
            b.z - side.z * halfB, cb);
        bt.vertex(b.x + side.x * halfB, b.y + side.y * halfB,
            b.z + side.z * halfB, cb);
    }

    /** n offset by (x, y) in the bu/bw tangent plane, normalized into out. */
    private static Vector3f off(Vector3f n, Vector3f bu, Vector3f bw,
                                float x, float y, Vector3f out) {
        return out.set(n).add(bu.x * x + bw.x * y,
            bu.y * x + bw.y * y, bu.z * x + bw.z * y).normalize();
    }

    static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0, 1);
        // Alpha is discarded; the result has only RGB, and callers add alpha separately.
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        // Smoothstep: 0 at t ≤ 0, 1 at t ≥ 1, eased between.
        return t * t * (3 - 2 * t);
    }

    /** The hyperdrive's duration in ticks: param 3 if set, else 80. */
    static float hyperTicks(DomainClient.ClientDomain d) {
        // A param of zero or below falls back to 80 ticks.
        return d.param(3) > 0 ? d.param(3) : 80;
    }

    @Override
    public void paint(ShellCtx c) {
        ctx = c;
        DomainClient.ClientDomain d = c.d;
        Sky k = sky(d.seed);
        // While the domain is neither closing nor popping, full opacity is used regardless of
        // c.vis.
        float fade = d.closing < 0 && d.pop < 0 ? 1.0F : c.vis;
        if (fade <= 0.01F) return;

        float hyper = hyperTicks(d);
        float sinceSeal = c.time - d.burstTick - d.expandTicks;
        // The sky fades in over 8 ticks as the hyperdrive ends.
        float p2 = smooth((sinceSeal - hyper + 3) / 8.0F) * fade;
        Vector3f bh = blackHole(d);
        Vector3f face = facing(d);
        float bhCos = Mth.cos(BH * 1.05F);
        float wave = 10.0F;
        float bloom = smooth((sinceSeal - hyper) / 14.0F);
        // In fast mode every other star and far-dust point is skipped.
        int step = c.fast ? 2 : 1;
        float floorY = c.yClip + 0.02F;
        // Radius of the floor disc where the plane y = yClip cuts the sphere, less 0.2 to keep it
        // inside the wall; zero when the plane misses the sphere.
        float floorR = (float) Math.sqrt(
            Math.max(0, c.rr * c.rr - c.yClip * c.yClip)) - 0.2F;
        // The floor and its reflections are drawn only when the eye is above the clip plane.
        boolean onFloor = c.o.y > c.yClip;
        ShellCtx.Batch glow = c.glow(), flat = c.flat();

        // The floor: a near-black disc out to the shell wall.
        if (onFloor && floorR > 1) {
            int seg = 96, col = 0xFF010206; // near black, opaque
            for (int i = 0; i < seg; i++) {
                double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
                // Each slice is sent as a four-vertex quad whose last vertex repeats the centre,
                // making a triangle.
                flat.vertex(0, floorY, 0, col);
                flat.vertex((float) Math.cos(a0) * floorR, floorY,
                    (float) Math.sin(a0) * floorR, col);
                flat.vertex((float) Math.cos(a1) * floorR, floorY,
                    (float) Math.sin(a1) * floorR, col);
                flat.vertex(0, floorY, 0, col);
            }
        }

        // Height of the mirrored sky on the floor.
        float mirrorY = c.yClip + 0.045F;

        hyperdrive(k, d, glow, c.time - d.burstTick, d.expandTicks, hyper, fade);
        // Everything past here is the sky; returning early leaves the hyperdrive alone in the
        // frame.
        if (p2 <= 0.01F) return; // the hyperdrive owns the frame until the sky fades in

        if (AnimeStyle.on(AnimeStyle.Category.DOMAINS)) infoRush(k, glow, bh, p2);
        // From here on fade means the sky's fade-in, not the shell visibility.
        fade = p2;

        // Nebulae: soft coloured discs.
        for (int i = 0; i < NEBULAE * 3; i++) {
            int o = i * 6;
            p.set(k.nebula[o], k.nebula[o + 1], k.nebula[o + 2]);
            float a = k.nebula[o + 4] * fade;
            if (a <= 0.005F) continue;
            float t = at(p, 0.0F, q);
            if (Float.isNaN(t)) continue;
            if (q.y < c.yClip + 0.05F) continue;
            int rgb = lerp(0xF2F5FF, 0xA8BCFF, k.nebula[o + 5]);
            c.disc(glow, q, p, k.nebula[o + 3] * t, rgb, a, true);
        }

        for (int i = 0; i < GALAXIES; i++) galaxy(k, i, glow, face, wave, fade, c.time);

        // Spiral lines and expanding rings around the black hole.
        trippy(bh, glow, c.time, fade);

        // Stars on the shell, skipping the black hole's disc.
        for (int i = 0; i < STARS + BAND; i += step) {
            int o = i * 7;
            p.set(k.star[o], k.star[o + 1], k.star[o + 2]);
            // bhCos uses 1.05 × BH, so stars slightly outside the shadow are also hidden.
            if (p.dot(bh) > bhCos) continue;
            float tw = 0.75F + 0.25F * Mth.sin(c.time * 0.07F
                + k.star[o + 6]);            // twinkle
            float a = Math.min(1.0F, k.star[o + 4] * tw) * fade;
            // Mostly white to pale blue, a few warm.
            int rgb = k.star[o + 5] < 0 ? 0xFFE9C8
                : lerp(0xFFFFFF, 0x9DB6FF, k.star[o + 5]);
            float t = at(p, 0.0F, q);
            if (!Float.isNaN(t) && q.y > c.yClip + 0.05F)
                dot(glow, q, p, k.star[o + 3] * t, ShellCtx.argb(rgb, a));
            // Every other upper star is mirrored, dimmer, in the floor.
            if (onFloor && p.y > 0.04F && (i & 1) == 0) {
                tmp.set(p.x, -p.y, p.z);
                // The mirror ray points down toward the plane at mirrorY; a NaN (no hit) skips the
                // reflection.
                float tf = ShellMath.rayToPlane(c.o.y, tmp.y, mirrorY);
                if (!Float.isNaN(tf)) {
                    q.set(c.o.x + tmp.x * tf, mirrorY, c.o.z + tmp.z * tf);
                    // Reflections beyond the floor disc are dropped so they stay on the floor.
                    if (q.x * q.x + q.z * q.z < floorR * floorR)
                        dot(glow, q, new Vector3f(tmp), k.star[o + 3] * tf,
                            ShellCtx.argb(rgb, a * 0.32F));
                }
            }
        }
        // Bright stars: soft glow, white core and a cross of spikes.
        for (int i = 0; i < BRIGHT; i++) {
            int o = i * 6;
            p.set(k.bright[o], k.bright[o + 1], k.bright[o + 2]);
            if (p.dot(bh) > bhCos) continue;
            float a = k.bright[o + 4] * (0.8F + 0.2F * Mth.sin(c.time * 0.05F
                + k.bright[o + 5])) * fade;
            if (a <= 0.01F) continue;
            float t = at(p, 0.0F, q);
            if (Float.isNaN(t) || q.y < c.yClip + 0.05F) continue;
            float s = k.bright[o + 3] * t;
            c.disc(glow, q, p, s * 2.6F, 0xBFD2FF, a * 0.35F, true);
            dot(glow, q, p, s * 0.45F, ShellCtx.argb(0xFFFFFF, a));
            ShellMath.basis(p, u, w);
            Vector3f u0 = new Vector3f(u), w0 = new Vector3f(w);
            spike(glow, q, u0, s * 6.0F, s * 0.08F, a * 0.7F);
            spike(glow, q, w0, s * 6.0F, s * 0.08F, a * 0.7F);
        }
        // Far dust: points beyond the shell, projected onto it.
        for (int i = 0; i < FAR; i += step) {
            int o = i * 5;
            // Lift places dust between 1.6 and 10.6 shell radii out, so it shifts against the
            // stars as the eye moves.
            Vector3f pv = new Vector3f(k.far[o], k.far[o + 1],
                k.far[o + 2]).mul(c.rr * k.far[o + 3]);
            float s = ShellMath.project(c.o, pv, c.rr - 0.2F, q);
            if (Float.isNaN(s) || q.y < c.yClip + 0.05F) continue;
            // The cull uses the projected direction rather than the stored one, since parallax
            // moves the dust.
            p.set(q).sub(c.o).normalize(); // where it renders
            if (p.dot(bh) > bhCos) continue;
            float a = 0.55F * fade;
            if (a > 0.01F) dot(glow, q, p, k.far[o + 4] * s,
                ShellCtx.argb(0xDDE6FF, a));
        }

        // t2 counts ticks since the hyperdrive ended, so splats appear only after it.
        splats(k, d, flat, bh, sinceSeal - hyper, fade);

        // Glow rings scale by bloom, which grows over 14 ticks after the hyperdrive; the shadow
        // uses fade alone.
        blackHole(bh, flat, glow, c.time, bloom * fade, fade, onFloor, mirrorY, floorR);

        streaks(d, glow, c.time, fade);

        motes(k, glow, c.time, fade);
        if (onFloor) ripples(d, glow, c.time, mirrorY + 0.005F, floorR);
    }

    /** A footstep ripple: offset from the domain centre and birth tick. */
    private record Ripple(float x, float z, float born) {}

    /** Hyperdrive speed: slow, ramping up over the 8 ticks before expansion
     * ends, full speed, then easing down over the last 14 ticks. */
    static float hyperSpeed(float u, float expand, float hyper) {
        // Speeds are relative: 0.015 while idling, rising to 1.0 over the last 8 expansion ticks.
        if (u < expand - 8) return 0.015F;
        if (u < expand) // accelerate
            return 0.015F + 0.985F * smooth((u - expand + 8) / 8.0F);
        float end = expand + hyper;
        if (u < end - 14) return 1.0F; // cruising
        // Deceleration runs over 12 of the last 14 ticks and never drops below 0.03, so streaks
        // keep moving until they fade.
        return Math.max(0.03F,                 // decelerate
            1.0F - smooth((u - end + 14) / 12.0F));
    }

    /** Light-speed lines streaming away from the black hole. */
    private void infoRush(Sky k, ShellCtx.Batch glow, Vector3f from, float fade) {
        Vector3f f = new Vector3f(from).negate(); // the hole stands behind
        Vector3f bu = new Vector3f(), bw = new Vector3f();
        ShellMath.basis(f, bu, bw);
        final float L = 150F, NEAR = -8F;
        float travel = ctx.time * 0.3F;
        float stretch = 9F;
        Vector3f head = new Vector3f(), tail = new Vector3f(),
            ph = new Vector3f(), pt = new Vector3f();
        int n = ctx.fast ? HYPER_N / 6 : HYPER_N / 3;
        for (int i = 0; i < n; i++) {
            int o = i * 5;
            float th = k.hyper[o], rho = k.hyper[o + 1] * 1.6F;
            float sm = k.hyper[o + 3];
            // Here z runs from -L up toward NEAR and then wraps, and the tail lies behind the
            // head, so the lines stream from behind the eye forward, away from the hole; only a
            // third of the points are used, a sixth in fast mode.
            float z = -L + (k.hyper[o + 2] * (L - NEAR)
                + travel * 6.5F * sm) % (L - NEAR);
            float zt = z - stretch * sm;          // the trailing tail
            float cx = Mth.cos(th) * rho, cy = Mth.sin(th) * rho;
            head.set(ctx.o).add(f.x * z + bu.x * cx + bw.x * cy,
                f.y * z + bu.y * cx + bw.y * cy, f.z * z + bu.z * cx + bw.z * cy);
            tail.set(ctx.o).add(f.x * zt + bu.x * cx + bw.x * cy,
                f.y * zt + bu.y * cx + bw.y * cy, f.z * zt + bu.z * cx + bw.z * cy);
            float kh = reproject(head, ph), kt = reproject(tail, pt);
            if (Float.isNaN(kh) || Float.isNaN(kt)) continue;
            float dh = ph.distance(ctx.o), dtl = pt.distance(ctx.o);
            // Brightest near the eye, fading with depth.
            float a = fade * 0.5F * (1 - Mth.clamp(Math.abs(z) / L, 0, 1));
            if (a <= 0.01F) continue;
            int rgb = Mth.hsvToRgb((k.hyper[o + 4] + ctx.time * 0.004F) % 1.0F,
                0.3F, 1.0F);
            line(glow, pt, ph, 0.004F * dtl, 0.007F * dh,
                ShellCtx.argb(rgb, 0), ShellCtx.argb(rgb, a * 0.6F));
            // White core.
            line(glow, pt, ph, 0.001F * dtl, 0.002F * dh,
                ShellCtx.argb(0xFFFFFF, 0), ShellCtx.argb(0xFFFFFF, Math.min(1, a * 1.2F)));
        }
    }

    /** Moves a world point onto the shell (or the floor plane when heading
     * down) if it lies beyond it. Returns the scale factor, or NaN. */
    private float reproject(Vector3f pt, Vector3f out) {
        float dx = pt.x - ctx.o.x, dy = pt.y - ctx.o.y, dz = pt.z - ctx.o.z;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.001F) return Float.NaN;
        dx /= dist; dy /= dist; dz /= dist;
        // The distance is capped at the shell radius minus 0.6, so points past the shell are drawn
        // just inside it.
        float t = Math.min(dist, ShellMath.rayToShell(ctx.o.x, ctx.o.y, ctx.o.z,
            dx, dy, dz, ctx.rr - 0.6F));
        // Downward rays are also capped at a plane 0.07 above the floor clip, so nothing is drawn
        // beneath the floor.
        if (dy < 0) { // clip to the floor
            float tf = ShellMath.rayToPlane(ctx.o.y, dy, ctx.yClip + 0.07F);
            if (!Float.isNaN(tf)) t = Math.min(t, tf);
        }
        // A NaN from rayToShell passes through Math.min and is rejected here, as are points within
        // 0.05 of the eye.
        if (Float.isNaN(t) || t <= 0.05F) return Float.NaN;
        out.set(ctx.o.x + dx * t, ctx.o.y + dy * t, ctx.o.z + dz * t);
        // The returned ratio is under 1 when the point was pulled in; callers check it only for
        // NaN.
        return t / dist;
    }

    private final Map<Integer, float[]> travel = new HashMap<>(); // id → {progress, lastTime}

    /** The hyperdrive: rainbow streaks rushing toward the camera along its
     * view direction, a pulsing star ahead, and white flashes at the start
     * and end of the cruise. */
    private void hyperdrive(Sky k, DomainClient.ClientDomain d,
            ShellCtx.Batch glow, float u, float expand, float hyper, float fade) {
        float end = expand + hyper;
        // Fades in over the first 6 ticks and out over the 6 ticks ending 4 ticks after the
        // cruise; the outer fade multiplies in.
        float vis = smooth(u / 6.0F) * (1 - smooth((u - end + 2) / 6.0F)) * fade;
        // The entry is created with lastTime = u, so the first frame for a domain advances
        // progress by zero.
        float[] tr = travel.computeIfAbsent(d.id, id -> new float[]{0, u});
        // The time step is clamped to [0, 2] ticks so a stall or time jump cannot lurch the
        // streaks, and a backward step never reverses them.
        float dt = Mth.clamp(u - tr[1], 0.0F, 2.0F);
        // lastTime is updated before the visibility test so hidden frames do not pile up into one
        // large step later.
        tr[1] = u;
        if (vis <= 0.01F) return;
        float spd = hyperSpeed(u, expand, hyper);
        // Progress integrates speed over time, so speed changes alter the rate smoothly instead of
        // jumping the streak positions as time * speed would.
        tr[0] += dt * spd;
        Minecraft mc = Minecraft.getInstance();
        Vector3f f = new Vector3f(mc.gameRenderer.mainCamera().forwardVector()).normalize();
        Vector3f bu = new Vector3f(), bw = new Vector3f();
        ShellMath.basis(f, bu, bw);
        final float L = 150F, NEAR = -8F;
        // Stretch grows with the square of speed, so streaks stay short until cruising.
        float stretch = 2.0F + 60.0F * spd * spd;
        Vector3f head = new Vector3f(), tail = new Vector3f(),
            ph = new Vector3f(), pt = new Vector3f();
        int n = ctx.fast ? HYPER_N / 2 : HYPER_N;
        float hueShift = ctx.time * 0.006F;
        for (int i = 0; i < n; i++) {
            int o = i * 5;
            float th = k.hyper[o], rho = k.hyper[o + 1];
            float sm = k.hyper[o + 3];
            // z wraps within (NEAR, L] = (-8, 150]; the span 158 is L - NEAR. Points with z below
            // 0.5 are behind or at the eye and are skipped.
            float z = L - (k.hyper[o + 2] * (L - NEAR)
                + tr[0] * 6.5F * sm) % (L - NEAR);
            if (z < 0.5F) continue;
            // The tail sits further ahead than the head, so streaks trail away from the viewer and
            // lengthen with speed: stretch is 2 at rest and 62 at full speed.
            float zt = z + stretch * sm;
            float cx = Mth.cos(th) * rho, cy = Mth.sin(th) * rho;
            head.set(ctx.o).add(f.x * z + bu.x * cx + bw.x * cy,
                f.y * z + bu.y * cx + bw.y * cy, f.z * z + bu.z * cx + bw.z * cy);
            tail.set(ctx.o).add(f.x * zt + bu.x * cx + bw.x * cy,
                f.y * zt + bu.y * cx + bw.y * cy, f.z * zt + bu.z * cx + bw.z * cy);
            float kh = reproject(head, ph), kt = reproject(tail, pt);
            if (Float.isNaN(kh) || Float.isNaN(kt)) continue;
            float dh = ph.distance(ctx.o), dtl = pt.distance(ctx.o);
            float near = 1 - Mth.clamp(z / L, 0, 1);
            float a = vis * (0.35F + 0.65F * near) * (0.55F + 0.45F * spd);
            int rgb = Mth.hsvToRgb((k.hyper[o + 4] * 0.35F + th / 6.2832F + hueShift) % 1.0F,
                0.8F, 1.0F);
            int core = lerp(rgb, 0xFFFFFF, 0.55F); // whiter core
            line(glow, pt, ph, 0.0075F * dtl, 0.011F * dh,
                ShellCtx.argb(rgb, 0), ShellCtx.argb(rgb, a * 0.55F));
            line(glow, pt, ph, 0.0015F * dtl, 0.0032F * dh,
                ShellCtx.argb(core, 0), ShellCtx.argb(core, Math.min(1, a * 1.3F)));
        }
        // A pulsing star straight ahead.
        float tc = at(f, 0.5F, q);
        if (!Float.isNaN(tc)) {
            float pulse = 0.85F + 0.15F * Mth.sin(ctx.time * 0.9F);
            float g = vis * (0.25F + 0.75F * spd) * pulse;
            ctx.disc(glow, q, f, 0.030F * tc, 0xFFFFFF, g, true);
            ctx.disc(glow, q, f, 0.090F * tc, Mth.hsvToRgb(ctx.time * 0.010F % 1.0F, 0.6F, 1.0F),
                g * 0.45F, true);
            ctx.disc(glow, q, f, 0.220F * tc, Mth.hsvToRgb((ctx.time * 0.010F + 0.5F) % 1.0F, 0.7F, 1.0F),
                g * 0.18F, true);
        }
        // White flash near the end of expansion and at the end of the cruise.
        float flash = Math.max(1 - Math.abs(u - expand) / 4.0F,
            1 - Math.abs(u - end + 1) / 5.0F);
        if (flash > 0) {
            // Drawn 1.2 blocks in front of the eye rather than on the shell, so it fills the view.
            q.set(ctx.o).add(f.x * 1.2F, f.y * 1.2F, f.z * 1.2F);
            ctx.disc(glow, q, f, 4.0F, 0xFFFFFF, 0.9F * flash * fade, false);
        }
    }

    /** Paint splats: each appears 6.5 ticks after the previous one, lands
     * with a small overshoot and slowly grows; flat fans plus drips. Splats
     * near the black hole are skipped. */
    private void splats(Sky k, DomainClient.ClientDomain d, ShellCtx.Batch flat,
                        Vector3f bh, float t2, float fade) {
        // Splats are drawn only once the sky is at least half faded in, so they are not
        // half-transparent.
        if (fade < 0.5F) return;
        Vector3f ru = new Vector3f(), rw = new Vector3f(),
            dir = new Vector3f(), a = new Vector3f(), b = new Vector3f(),
            cc = new Vector3f();
        float bhAvoid = Mth.cos(0.525F);
        int seg = 44;
        for (int i = 0; i < SPLATS; i++) {
            Splat sp = k.splats[i];
            // Splat i appears at 2 + 6.5i ticks; the last of 30 appears 190.5 ticks after the
            // hyperdrive.
            float born = 2.0F + i * 6.5F;
            float age = t2 - born;
            if (age <= 0) continue;
            // Splats within 0.525 rad of the black hole are skipped so they do not cover it.
            if (sp.n.dot(bh) > bhAvoid) continue;
            float land = age < 5 ? backOut(age / 5.0F) : 1.0F;
            // Growth is linear up to 2.2× at age 264 and stays there.
            float grow = 1 + Math.min(1.2F, age / 220.0F);
            float s = sp.size * land * grow;
            if (s <= 1e-4F) continue;
            ShellMath.basis(sp.n, ru, rw);
            float cr = Mth.cos(sp.roll), sr = Mth.sin(sp.roll);
            Vector3f u0 = new Vector3f(ru).mul(cr).add(new Vector3f(rw).mul(sr));
            Vector3f w0 = new Vector3f(rw).mul(cr).sub(new Vector3f(ru).mul(sr));
            // Near-white, every fifth one warmer.
            int col = 0xFF000000 | (i % 5 == 0 ? 0xFFFDF6 : 0xF3F5FA);
            // The 0.6 pull sets splats in front of the stars and glows behind them.
            float tb = at(sp.n, 0.6F, cc);
            if (Float.isNaN(tb)) continue;
            Vector3f centre = new Vector3f(cc);
            for (int j = 0; j < seg; j++) {
                float a0 = 6.2832F * j / seg, a1 = 6.2832F * (j + 1) / seg;
                off(sp.n, u0, w0, Mth.cos(a0) * s * shape(sp, a0), Mth.sin(a0) * s * shape(sp, a0), dir);
                if (Float.isNaN(at(dir, 0.6F, a))) continue;
                off(sp.n, u0, w0, Mth.cos(a1) * s * shape(sp, a1), Mth.sin(a1) * s * shape(sp, a1), dir);
                if (Float.isNaN(at(dir, 0.6F, b))) continue;
                flat.vertex(centre.x, centre.y, centre.z, col);
                flat.vertex(a.x, a.y, a.z, col);
                flat.vertex(b.x, b.y, b.z, col);
                // Repeating the centre turns the quad into a triangle; the flat batch takes quads.
                flat.vertex(centre.x, centre.y, centre.z, col); // degenerate fan quad
            }
            // Drips: a disc each, every third joined to the blob by a tapered line.
            for (int j = 0; j < 16; j++) {
                float ang = sp.drop[j * 3];
                float dist = sp.drop[j * 3 + 1] * s * (0.7F + 0.3F * land);
                float rad = sp.drop[j * 3 + 2] * s;
                off(sp.n, u0, w0, Mth.cos(ang) * dist, Mth.sin(ang) * dist, dir);
                if (Float.isNaN(at(dir, 0.6F, a))) continue;
                float t = a.distance(ctx.o);
                ctx.disc(flat, a, dir, rad * t, col & 0xFFFFFF, 1.0F, false);
                if (j % 3 == 0) {
                    off(sp.n, u0, w0, Mth.cos(ang) * dist * 0.72F,
                        Mth.sin(ang) * dist * 0.72F, dir);
                    if (!Float.isNaN(at(dir, 0.6F, b)))
                        line(flat, b, a, rad * t * 0.15F, rad * t * 0.8F, col, col);
                }
            }
        }
    }

    /** A splat's rim radius at angle ang: wobble plus lobes. */
    private static float shape(Splat sp, float ang) {
        float r = 1.0F + 0.16F * Mth.sin(3 * ang + sp.wob1)
            + 0.10F * Mth.sin(7 * ang + sp.wob2);
        for (int j = 0; j < 9; j++) {
            float c = Mth.cos(ang - sp.lobe[j * 3]);
            // Each lobe adds a bump peaking at its angle; a higher exponent makes it narrower.
            if (c > 0) r += sp.lobe[j * 3 + 1] * (float) Math.pow(c, sp.lobe[j * 3 + 2]);
        }
        return r;
    }

    /** Overshooting ease-out: the splat lands with a little bounce. */
    private static float backOut(float t) {
        // At t = 0.5: shifted t = -0.5, result 1 + 0.25 × 0.35 ≈ 1.09, a 9% overshoot that settles
        // to 1 at t = 1.
        t = Mth.clamp(t, 0, 1) - 1;
        return 1 + t * t * (2.7F * t + 1.7F);
    }

    /** Two counter-rotating sets of logarithmic spiral lines around the black
     * hole, plus rings expanding outward from it. */
    private void trippy(Vector3f bh, ShellCtx.Batch glow, float time, float fade) {
        Vector3f ru = new Vector3f(), rw = new Vector3f(),
            d0 = new Vector3f(), d1 = new Vector3f(),
            a = new Vector3f(), b = new Vector3f();
        ShellMath.basis(bh, ru, rw);
        int arms = ctx.fast ? 12 : 20, segs = 34;
        float rMin = BH * 1.7F, rMax = 1.25F;
        for (int set = 0; set < 2; set++) {
            float spin = (set == 0 ? 1 : -1) * time * 0.0045F;
            float twist = set == 0 ? 2.6F : -2.6F;
            for (int arm = 0; arm < arms; arm++) {
                float base = 6.2832F * arm / arms + spin;
                for (int j = 0; j < segs; j++) {
                    float f0 = j / (float) segs, f1 = (j + 1) / (float) segs;
                    // Radii grow geometrically from 1.7 BH to 1.25 rad, giving a logarithmic
                    // spiral.
                    float r0 = rMin * (float) Math.pow(rMax / rMin, f0);
                    float r1 = rMin * (float) Math.pow(rMax / rMin, f1);
                    float a0 = base + twist * f0 * 3, a1 = base + twist * f1 * 3;
                    off(bh, ru, rw, Mth.cos(a0) * r0, Mth.sin(a0) * r0, d0);
                    off(bh, ru, rw, Mth.cos(a1) * r1, Mth.sin(a1) * r1, d1);
                    float t0 = at(d0, 0, a), t1 = at(d1, 0, b);
                    if (Float.isNaN(t0) || Float.isNaN(t1)) continue;
                    if (a.y < ctx.yClip + 0.1F || b.y < ctx.yClip + 0.1F) continue;
                    // Alpha is zero at both arm ends and peaks in the middle.
                    float al = 0.07F * fade * Mth.sin(f0 * Mth.PI);
                    line(glow, a, b, 0.0022F * t0, 0.0022F * t1,
                        ShellCtx.argb(0xC8D6FF, al), ShellCtx.argb(0xC8D6FF, al));
                }
            }
        }
        // Nine rings expanding from the hole, fading in and out.
        for (int i = 0; i < 9; i++) {
            // Rings start small and grow; ph wraps to [0, 1) and negatives are shifted back up.
            float ph = (i / 9.0F - time * 0.0035F) % 1.0F;
            if (ph < 0) ph += 1.0F;
            float rad = rMin + (rMax * 0.8F - rMin) * ph * ph;
            float al = 0.14F * fade * Mth.sin(ph * Mth.PI);
            ring(glow, bh, ru, rw, rad, rad * 1.012F + 0.002F, 1.0F, 1.0F,
                 0xE8F0FF, 0xE8F0FF, al, al, 0.0F, 72, time, false);
        }
    }

    /** Reveal factor for direction n as a wave of angular radius
     * {@code wave} sweeps out from face; fully shown once wave reaches 4. */
    private static float appear(Vector3f n, Vector3f face, float wave) {
        // Above 4 rad every direction is shown; paint passes wave = 10, so galaxies are always
        // fully revealed there.
        if (wave >= 4) return 1.0F;
        float ang = (float) Math.acos(Mth.clamp(
            n.x * face.x + n.y * face.y + n.z * face.z, -1, 1));
        // Directions within the wave angle fade in over a 0.45 rad edge.
        return smooth((wave - ang) / 0.45F);
    }

    /** A tapered spike through at along dir, fading toward both tips. */
    private void spike(ShellCtx.Batch b, Vector3f at, Vector3f dir, float len, float half, float a) {
        Vector3f c = new Vector3f(at);
        Vector3f a0 = new Vector3f(c).sub(new Vector3f(dir).mul(len));
        Vector3f a1 = new Vector3f(c).add(new Vector3f(dir).mul(len));
        int ce = ShellCtx.argb(0xE8F0FF, a), ed = ShellCtx.argb(0xE8F0FF, 0);
        line(b, a0, c, 0, half, ed, ce);
        line(b, c, a1, half, 0, ce, ed);
    }

    /** One galaxy: a glowing core and two spiral arms of discs. */
    private void galaxy(Sky k, int i, ShellCtx.Batch glow, Vector3f face, float wave, float fade, float time) {
        int o = i * 7;
        Vector3f n = new Vector3f(k.galaxy[o], k.galaxy[o + 1], k.galaxy[o + 2]);
        float a0 = appear(n, face, wave) * fade;
        if (a0 <= 0.01F) return;
        float size = k.galaxy[o + 3], tilt = k.galaxy[o + 4];
        float spin = k.galaxy[o + 5] + time * 0.00025F;
        float roll = k.galaxy[o + 6];
        Vector3f bu = new Vector3f(), bw = new Vector3f();
        ShellMath.basis(n, bu, bw);
        float cr = Mth.cos(roll), sr = Mth.sin(roll);
        Vector3f ru = new Vector3f(bu).mul(cr).add(new Vector3f(bw).mul(sr));
        Vector3f rw = new Vector3f(bw).mul(cr).sub(new Vector3f(bu).mul(sr));
        float t = at(n, 0F, q);
        if (Float.isNaN(t) || q.y < ctx.yClip + 0.05F) return;
        // Core: bright nucleus and wider diffuse bulge.
        ctx.disc(glow, q, n, size * 0.25F * t, 0xF4F0FF, 0.55F * a0, true);
        ctx.disc(glow, q, n, size * 0.60F * t, 0xC8D4FF, 0.14F * a0, true);
        // Arms: two spirals of discs, dimmer toward the rim.
        Vector3f d = new Vector3f();
        for (int arm = 0; arm < 2; arm++) {
            for (int j = 0; j < 26; j++) {
                float th = j * 0.24F + arm * Mth.PI + spin;
                float rho = size * (0.12F + 0.034F * j);
                // Tilt below 1 flattens the arm along rw, making the galaxy look inclined.
                off(n, ru, rw, Mth.cos(th) * rho, Mth.sin(th) * rho * tilt, d);
                float tt = at(d, 0F, p);
                if (Float.isNaN(tt)) continue;
                float fall = 1 - j / 26.0F;
                ctx.disc(glow, p, d, size * (0.09F + 0.05F * fall) * tt,
                    j % 3 == 0 ? 0xFFFFFF : 0xAFC2FF, 0.10F * fall * a0 + 0.02F * a0, true);
            }
        }
    }

    /** The black hole: halo glow, a black shadow disc, bright edge rings, a
     * squashed accretion disc, a photon ring, and reflections on the floor. */
    private void blackHole(Vector3f n, ShellCtx.Batch flat, ShellCtx.Batch glow,
                           float time, float bloom, float shadowOn, boolean onFloor,
                           float mirrorY, float floorR) {
        if (shadowOn <= 0.01F) return;
        Vector3f bu = new Vector3f(), bw = new Vector3f();
        ShellMath.basis(n, bu, bw);
        // A fixed slight roll of the disc.
        float roll = -0.14F;
        float cr = Mth.cos(roll), sr = Mth.sin(roll);
        Vector3f ru = new Vector3f(bu).mul(cr).add(new Vector3f(bw).mul(sr));
        Vector3f rw = new Vector3f(bw).mul(cr).sub(new Vector3f(bu).mul(sr));
        Vector3f d0 = new Vector3f(), d1 = new Vector3f(),
            d2 = new Vector3f(), d3 = new Vector3f(),
            a = new Vector3f(), b = new Vector3f(), c = new Vector3f(),
            e = new Vector3f();
        // Pulled 1.2 toward the eye, so the shadow covers stars and splats behind it.
        float tc = at(n, 1.2F, a);
        if (Float.isNaN(tc) || a.y < ctx.yClip + 0.05F) return;
        Vector3f centre = new Vector3f(a);
            float tn = at(n, 0F, q);
            // Halo: two soft glows around the hole.
            ctx.disc(glow, q, n, 0.875F * tn, 0x9FB6FF, 0.07F * bloom, true);
            ctx.disc(glow, q, n, 0.40F * tn, 0xDCE6FF, 0.10F * bloom, true);
        int seg = 64, black = 0xFF000000;
        for (int j = 0; j < seg; j++) {
            float t0 = (float) (2 * Math.PI * j / seg), t1 = (float) (2 * Math.PI * (j + 1) / seg);
            off(n, ru, rw, Mth.cos(t0) * BH, Mth.sin(t0) * BH, d0);
            off(n, ru, rw, Mth.cos(t1) * BH, Mth.sin(t1) * BH, d1);
            if (Float.isNaN(at(d0, 1.2F, b)) || Float.isNaN(at(d1, 1.2F, c))) continue;
            flat.vertex(centre.x, centre.y, centre.z, black);
            flat.vertex(b.x, b.y, b.z, black);
            flat.vertex(c.x, c.y, c.z, black);
            flat.vertex(centre.x, centre.y, centre.z, black);
        }
        // The shadow is drawn before the bloom check, so it shows even while bloom is zero.
        if (bloom <= 0.01F) return;
        // Bright edge ring round the shadow.
         ring(glow, n, ru, rw, BH, BH * 1.06F, 1.0F, 0.6F,
             0xFFFFFF, 0xE8F0FF, 0.95F * bloom, 0.95F * bloom, 0.9F, 96, time, false);
         // Pale lensed rim, brighter toward the top.
         ring(glow, n, ru, rw, BH * 1.06F, BH * 1.4F, 1.0F, 0.6F,
             0xDCE6FF, 0x6E86E0, 0.45F * bloom, 0.0F, 0.0F, 96, time, true);
        // Accretion disc: a ring squashed along its vertical axis; its lower
        // half is pulled in further toward the eye.
        float squash = 0.2F;
        int rows = 5, segs = 120;
        float rin = BH * 1.45F, rout = BH * 3.8F;
        for (int j = 0; j < rows; j++) {
            float r0 = Mth.lerp(j / (float) rows, rin, rout);
            float r1 = Mth.lerp((j + 1) / (float) rows, rin, rout);
            for (int i = 0; i < segs; i++) {
                float t0 = (float) (2 * Math.PI * i / segs);
                float t1 = (float) (2 * Math.PI * (i + 1) / segs);
                // The lower half of the disc, where sin < 0, is pulled 2.4 toward the eye so it
                // crosses in front of the shadow.
                float pull0 = Mth.sin(t0) < 0 ? 2.4F : 0F;
                float pull1 = Mth.sin(t1) < 0 ? 2.4F : 0F;
                // Both ends of a quad share one pull; a quad straddling the switch would otherwise
                // tear.
                if (pull0 != pull1) pull1 = pull0; // one pull per quad
                off(n, ru, rw, Mth.cos(t0) * r0, Mth.sin(t0) * r0 * squash, d0);
                off(n, ru, rw, Mth.cos(t0) * r1, Mth.sin(t0) * r1 * squash, d1);
                off(n, ru, rw, Mth.cos(t1) * r1, Mth.sin(t1) * r1 * squash, d2);
                off(n, ru, rw, Mth.cos(t1) * r0, Mth.sin(t1) * r0 * squash, d3);
                if (Float.isNaN(at(d0, pull0, a)) || Float.isNaN(at(d1, pull0, b))
                    || Float.isNaN(at(d2, pull1, c)) || Float.isNaN(at(d3, pull1, e))) continue;
                glow.vertex(a.x, a.y, a.z, diskColor(t0, r0, rin, rout, time, bloom));
                glow.vertex(b.x, b.y, b.z, diskColor(t0, r1, rin, rout, time, bloom));
                glow.vertex(c.x, c.y, c.z, diskColor(t1, r1, rin, rout, time, bloom));
                glow.vertex(e.x, e.y, e.z, diskColor(t1, r0, rin, rout, time, bloom));
            }
        }
        // Photon ring circling the shadow.
        ring(glow, n, ru, rw, BH * 1.10F, BH * 1.55F, 1.0F, 1.0F,
             0xF4F8FF, 0x5A70D0, 0.75F * bloom, 0.0F, 1.0F, 96, time, true);
        // Reflection on the floor: a column of fading discs below the
        // mirrored direction.
        if (onFloor) {
            Vector3f m = new Vector3f(n.x, -n.y, n.z);
            for (int k = 0; k < 7; k++) {
                // Each disc sits 0.035 lower in direction, making a streak down the floor that
                // shrinks and dims.
                Vector3f mk = new Vector3f(m.x, m.y - k * 0.035F, m.z).normalize();
                float tf = ShellMath.rayToPlane(ctx.o.y, mk.y, mirrorY);
                if (Float.isNaN(tf)) continue;
                q.set(ctx.o.x + mk.x * tf, mirrorY, ctx.o.z + mk.z * tf);
                if (q.x * q.x + q.z * q.z > floorR * floorR) continue;
                ctx.disc(glow, q, new Vector3f(0, 1, 0), BH * (1.6F - k * 0.12F) * tf,
                    k == 0 ? 0xE8F0FF : 0x8FA6F0, // pale at the top
                         (0.22F - k * 0.025F) * bloom, true);
            }
        }
    }

    /** Accretion disc colour: brighter on the Doppler-boosted side and toward
     * the inner edge, with moving bands. */
    private static int diskColor(float th, float r, float rin, float rout,
                                 float time, float bloom) {
        float doppler = 0.5F + 0.5F * Mth.cos(th);
        // Squaring sharpens the bright side: cos θ = 0 gives 0.25 rather than 0.5.
        doppler *= doppler;
        // Inner edge 1, outer edge 0; alpha scales by it, so the outer rim fades out.
        float f = 1 - (r - rin) / (rout - rin);          // 1 at the inner edge
        float bands = 0.82F + 0.18F * Mth.sin(r / BH * 9 - time * 0.09F + th * 3);
        float k = Mth.clamp((0.25F + 0.75F * doppler) * (0.25F + 0.75F * f)
            * bands, 0, 1);
        int rgb = lerp(0x3A55C8, 0xF2F7FF, k); // blue → near white
        float a = (0.12F + 0.88F * k) * f * bloom;
        return ShellCtx.argb(rgb, Math.min(1.0F, a * 1.15F));
    }

    /** A ring band between radii r0 and r1 (scaled by sx, sy), coloured c0
     * inside and c1 outside. When lensed, {@code topBias} weights the alpha
     * toward the ring's upper half. */
    private void ring(ShellCtx.Batch glow, Vector3f n, Vector3f ru, Vector3f rw,
                      float r0, float r1, float sx, float sy, int c0, int c1,
                      float baseAlpha, float tipAlpha, float topBias, int segs,
                      float time, boolean lensed) {
        Vector3f d0 = new Vector3f(), d1 = new Vector3f(),
            d2 = new Vector3f(), d3 = new Vector3f(),
            a = new Vector3f(), b = new Vector3f(), c = new Vector3f(),
            e = new Vector3f();
        for (int i = 0; i < segs; i++) {
            float t0 = (float) (2 * Math.PI * i / segs);
            float t1 = (float) (2 * Math.PI * (i + 1) / segs);
            // Lensed alpha is strongest on the upper half (sin > 0) and brightest toward cos = 1;
            // topBias 0 gives a flat ring.
            float k0 = lensed
                ? (1 - topBias + topBias * (0.25F + 0.75F * Math.max(0, Mth.sin(t0)))
                    * (0.6F + 0.4F * (0.5F + 0.5F * Mth.cos(t0))))
                : 1.0F;
            float k1 = lensed
                ? (1 - topBias + topBias * (0.25F + 0.75F * Math.max(0, Mth.sin(t1)))
                    * (0.6F + 0.4F * (0.5F + 0.5F * Mth.cos(t1))))
                : 1.0F;
            off(n, ru, rw, Mth.cos(t0) * r0 * sx, Mth.sin(t0) * r0 * sy, d0);
            off(n, ru, rw, Mth.cos(t0) * r1 * sx, Mth.sin(t0) * r1 * sy, d1);
            off(n, ru, rw, Mth.cos(t1) * r1 * sx, Mth.sin(t1) * r1 * sy, d2);
            off(n, ru, rw, Mth.cos(t1) * r0 * sx, Mth.sin(t1) * r0 * sy, d3);
            if (Float.isNaN(at(d0, 0F, a)) || Float.isNaN(at(d1, 0F, b))
                || Float.isNaN(at(d2, 0F, c)) || Float.isNaN(at(d3, 0F, e))) continue;
            glow.vertex(a.x, a.y, a.z, ShellCtx.argb(c0, baseAlpha * k0));
            glow.vertex(b.x, b.y, b.z, ShellCtx.argb(c1, tipAlpha * k0));
            glow.vertex(c.x, c.y, c.z, ShellCtx.argb(c1, tipAlpha * k1));
            glow.vertex(e.x, e.y, e.z, ShellCtx.argb(c0, baseAlpha * k1));
        }
    }

    /** Meteor streaks: 14 arcs gliding along seeded great circles, each
     * fading in and out over its own period. */
    private void streaks(DomainClient.ClientDomain d, ShellCtx.Batch glow,
                         float time, float vis) {
        if (vis <= 0.01F) return;
        // A fresh Random from the seed on every frame yields the same 14 streaks each frame, so
        // they move only with time.
        Random r = new Random(d.seed ^ 0x5DEECE66DL);
        Vector3f a = new Vector3f(), b = new Vector3f(),
            pa = new Vector3f(), pb = new Vector3f();
        for (int s = 0; s < 14; s++) {
            Vector3f axis = new Vector3f(
                (float) r.nextGaussian(), (float) r.nextGaussian() * 0.5F,
                (float) r.nextGaussian()).normalize();
            // Fallback to x when the axis is near parallel to z.
            Vector3f x = new Vector3f(axis.y, -axis.x, 0.0F)
                .add(0, 0, axis.x * 0.1F); // a vector roughly ⟂ the axis
            if (x.lengthSquared() < 1e-4F) x.set(1, 0, 0);
            x.normalize();
            Vector3f z = new Vector3f(axis).cross(x);
            float period = 60 + r.nextInt(80);
            float speed = 0.02F + r.nextFloat() * 0.03F;
            float offT = r.nextFloat() * period;
            // Each streak has its own period of 60–139 ticks and phase, and shows only while its
            // envelope is above 0.05.
            float phase = (time + offT) % period / period;
            float env = Mth.sin(phase * Mth.PI); // fade in/out over the period
            // The random draws stay before the env check so the sequence stays aligned for later
            // streaks.
            double head = r.nextFloat() * 6.28 + (time + offT) * speed;
            float len = 0.35F + r.nextFloat() * 0.4F;     // radians of arc
            float width = 0.0018F + r.nextFloat() * 0.0016F;
            if (env < 0.05F) continue;
            int segs = 10;
            for (int i = 0; i < segs; i++) {
                double f0 = head - len * i / segs;
                double f1 = head - len * (i + 1) / segs;
                a.set(x).mul((float) Math.cos(f0)).add(new Vector3f(z)
                    .mul((float) Math.sin(f0)));
                b.set(x).mul((float) Math.cos(f1)).add(new Vector3f(z)
                    .mul((float) Math.sin(f1)));
                float ta = at(a, 0F, pa), tb = at(b, 0F, pb);
                if (Float.isNaN(ta) || Float.isNaN(tb)) continue;
                if (pa.y < ctx.yClip + 0.1F || pb.y < ctx.yClip + 0.1F) continue;
                float al0 = env * (1 - i / (float) segs) * 0.8F * vis;
                float al1 = env * (1 - (i + 1) / (float) segs) * 0.8F * vis;
                line(glow, pa, pb, width * ta, width * tb,
                    ShellCtx.argb(0xF2F6FF, al0), ShellCtx.argb(0xB8C8FF, al1));
            }
        }
    }

    /** Motes drifting inside the domain, each a soft glow with a hard core. */
    private void motes(Sky k, ShellCtx.Batch glow, float time, float vis) {
        if (vis <= 0.01F) return;
        for (int i = 0; i < MOTES; i++) {
            int o = i * 6;
            float dist = ctx.rr * k.mote[o + 3]; // 0.25–0.85 of radius
            float ph = k.mote[o + 5];
            p.set(k.mote[o] * dist + Mth.sin(time * 0.01F + ph) * 1.5F,
                Math.max(ctx.yClip + 1.5F, k.mote[o + 1] * dist * 0.6F + 1.5F)
                    + Mth.sin(time * 0.013F + ph * 2) * 0.8F,
                k.mote[o + 2] * dist + Mth.cos(time * 0.011F + ph) * 1.5F);
            if (p.x * p.x + p.y * p.y + p.z * p.z > (ctx.rr - 1) * (ctx.rr - 1))
                continue; // too close to the shell
            q.set(p).sub(ctx.o);
            float far = q.length();
            // Motes within 3 blocks of the eye are skipped and fade in from 3 to 7 blocks.
            if (far < 3) continue; // never right in front of the eye
            q.div(far);
            float a = vis * (0.45F + 0.35F
                * Mth.sin(time * 0.09F + ph)) * Math.min(1, (far - 3) / 4.0F);
            ctx.disc(glow, p, q, k.mote[o + 4] * 2.5F,
                0xBFD2FF, a * 0.4F, true); // soft
            dot(glow, p, q, k.mote[o + 4] * 0.5F,
                ShellCtx.argb(0xFFFFFF, a)); // hard core
        }
    }

    private final Map<Integer, List<Ripple>> ripples = new HashMap<>();

    /** Expanding footstep rings on the floor, each living 36 ticks. */
    private void ripples(DomainClient.ClientDomain d, ShellCtx.Batch glow,
                         float time, float y, float floorR) {
        List<Ripple> list = ripples.get(d.id);
        if (list == null) return;
        Vector3f n = new Vector3f();
        for (Ripple rp : list) {
            float k = (time - rp.born) / 36.0F;
            if (k < 0 || k > 1) continue;
            // Ease-out: radius goes from 0.4 to 4.0 over the 36 ticks, fast at first.
            float rad = 0.4F + 3.6F * (1 - (1 - k) * (1 - k));
            float a = 0.42F * (1 - k);
            // Ripples centred off the floor disc are skipped.
            if (rp.x * rp.x + rp.z * rp.z > floorR * floorR) continue;
            int seg = 28;
            for (int i = 0; i < seg; i++) {
                double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                float ri = rad - 0.12F, ro = rad + 0.12F;
                int ci = ShellCtx.argb(0x7A8CC8, 0), cm = ShellCtx.argb(0x9FB2EE, a);
                // Each segment draws two quads, inner and outer, each fading out from the middle
                // radius.
                glow.vertex(rp.x + c0 * ri, y, rp.z + s0 * ri, ci);
                glow.vertex(rp.x + c0 * rad, y, rp.z + s0 * rad, cm);
                glow.vertex(rp.x + c1 * rad, y, rp.z + s1 * rad, cm);
                glow.vertex(rp.x + c1 * ri, y, rp.z + s1 * ri, ci);
                glow.vertex(rp.x + c0 * rad, y, rp.z + s0 * rad, cm);
                glow.vertex(rp.x + c0 * ro, y, rp.z + s0 * ro, ci);
                glow.vertex(rp.x + c1 * ro, y, rp.z + s1 * ro, ci);
                glow.vertex(rp.x + c1 * rad, y, rp.z + s1 * rad, cm);
            }
        }
    }

    @Override public void tick(DomainClient.ClientDomain d, boolean cameraInside) {
        // Drop state of domains that no longer exist.
        ripples.keySet().removeIf(id -> DomainClient.domains().stream()
            .noneMatch(x -> x.id == id));
        travel.keySet().removeIf(id -> DomainClient.domains().stream()
            .noneMatch(x -> x.id == id));
        // Called before the camera check below so the look lock is applied even on ticks that add
        // no ripples.
        holdView(d);
        // Ripples start only while the camera is inside, once the domain is sealed or halfway
        // through its expansion.
        if (!cameraInside || (!d.sealed() && d.age < d.burstTick + d.expandTicks / 2))
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        List<Ripple> list = ripples.computeIfAbsent(d.id, k -> new ArrayList<>());
        float now = d.age;
        // Ripples older than 40 ticks are pruned here, a little past the 36-tick span that
        // ripples() draws.
        list.removeIf(r -> now - r.born > 40);
        double floor = d.floorTop();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (Entity e : mc.level.entitiesForRendering()) {
            // The list is capped at 48 live ripples; once full, every remaining entity is skipped
            // this tick.
            if (!(e instanceof LivingEntity) || list.size() >= 48) continue;
            if (Math.abs(e.getY() - floor) > 0.35) continue; // standing on the floor
            if (e.distanceToSqr(cam) > 48 * 48) continue;    // within 48 blocks
            double dx = e.getX() - e.xo, dz = e.getZ() - e.zo; // motion
            // 0.0016 is 0.04 squared, so an entity counts as moving once it has covered more than
            // 0.04 blocks horizontally since the last tick.
            boolean moving = dx * dx + dz * dz > 0.0016;
            // Moving entities ripple every 7 ticks, standing ones every 60.
            if (!moving && (d.age + e.getId() * 7) % 60 != 0) continue;
            // Both tests must pass, so a standing entity (id e) ripples only on ticks where age +
            // 7e and age + e are both multiples of 60, which holds only when 6e is a multiple of
            // 60; for other ids a standing entity never ripples.
            if ((d.age + e.getId()) % (moving ? 7 : 60) != 0) continue;
            list.add(new Ripple((float) (e.getX() - d.center.x),
                (float) (e.getZ() - d.center.z), now));
        }
    }

    /** Look captured per domain while the hyperdrive runs: {yaw, pitch}. */
    private final Map<Integer, float[]> held = new HashMap<>();

    /** Locks a non-owner player's view during the hyperdrive while inside
     * the domain. */
    private void holdView(DomainClient.ClientDomain d) {
        held.keySet().removeIf(id -> DomainClient.domains().stream()
            .noneMatch(x -> x.id == id));
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer pl = mc.player;
        // The owner, spectators and unsealed domains are never locked.
        if (pl == null || pl.getId() == d.ownerId || pl.isSpectator() || !d.sealed()) return;
        float since = d.age - d.burstTick - d.expandTicks, hyper = hyperTicks(d);
        // The view is held only from the seal until one tick before the hyperdrive ends, and only
        // for players within the radius and no more than one block below the floor top.
        if (since < 0 || since >= hyper - 1
            || pl.position().distanceTo(d.center) > d.radius
            || pl.getY() < d.floorTop() - 1) return;
        // The look is captured once per domain, on the first held tick, and reused on later ticks
        // so the view does not follow input while locked.
        float[] at = held.computeIfAbsent(d.id, k -> new float[]{pl.getYRot(), pl.getXRot()});
        // Lock length covers the remaining hyperdrive ticks plus one; a lock already running is
        // left as it is.
        if (!LookLock.active()) LookLock.fixed(at[0], at[1], (int) (hyper - since) + 1);
    }
}
