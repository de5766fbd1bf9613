/*
 * Queues toon primitives between begin and flush, turning world positions into camera-relative
 * floats as each is added, so begin must be called with the current camera before any add helper.
 * Each add helper fills a Prim, attaches its paint and appends it to the solid list; glass moves
 * an already queued Prim to the glassy list, and glow stores halos as plain float arrays. flush
 * copies each non-empty list to an array, submits it as one geometry job per material and clears
 * the list. Solid and glass primitives get a painted body pass and then an ink hull pass.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

/**
 * Batched toon geometry: primitives are collected as positions relative to the current camera and submitted as
 * custom-geometry jobs per material (solid, glass, additive glow) instead of one submit per primitive.
 */
final class ToonBatch {
    /**
     * Kind codes read by Prim.draw; any value other than TUBE, BALL or ROCK falls through to the
     * lathe branch.
     */
    static final int TUBE = 0, BALL = 1, ROCK = 2, LATHE = 3;

    /** One queued primitive (camera-relative), written by the add helpers and consumed at draw time. */
    static final class Prim {
        /**
         * n is the count of used entries in xs, ys, zs and rs; sides and rings are the
         * tessellation counts handed to Toon3D.
         */
        int kind, n, sides = 8, seed, rings = 14;
        float[] xs, ys, zs, rs;
        /**
         * x, y, z is the anchor whose camera distance sets the ink width in setup; for tubes it is
         * the nearest point with a nonzero radius.
         */
        float x, y, z, r, spin, flat = 1f, twist, roll, ax, ay = 1f, az;
        int[] paint;
        /**
         * When inkK and inkAdd are both zero or negative, flush skips this primitive's hull pass.
         */
        float shadow = -0.25f, hi = 0.82f, core = 0.5f, wob, wobFreq = 2f, inkK = 1f, inkAdd;
        int inkC = 0x14121A;
        float gIn = 1f, gMid = 1f, gRim = 1f;
        boolean glass;

        Prim bands(float s, float h, float c) {
            shadow = s;
            hi = h;
            core = c;
            return this;
        }

        Prim wob(float amp, float freq, int sd) {
            wob = amp;
            wobFreq = freq;
            seed = sd;
            return this;
        }

        Prim ink(float k, int rgb) {
            inkK = k;
            inkC = rgb;
            return this;
        }

        Prim inkAdd(float w) {
            inkAdd = w;
            return this;
        }

        Prim roll(float a) {
            roll = a;
            return this;
        }

        Prim twist(float a) {
            twist = a;
            return this;
        }

        Prim sides(int s) {
            sides = s;
            return this;
        }

        /**
         * Toon3D holds one set of shading state for the whole job, so every field is pushed again
         * before each draw. paint must have at least four entries. The hull pass sets ink width
         * from the anchor plus inkAdd, while the body pass sets ink to zero.
         */
        void setup(boolean hull, float time) {
            Toon3D.paint(paint[0], paint[1], paint[2], paint[3]);
            Toon3D.bands(shadow, hi, core);
            Toon3D.wobble(wob, wobFreq, time, seed);
            Toon3D.roll(roll);
            Toon3D.glass(gIn, gMid, gRim);
            if (hull)
                Toon3D.ink(Toon3D.inkWidth(x, y, z, inkK) + inkAdd, inkC);
            else
                Toon3D.ink(0f);
        }

        /**
         * For lathes, xs carries the profile offsets along the axis rather than x coordinates.
         */
        void draw(VertexConsumer b, PoseStack.Pose p) {
            switch (kind) {
                case TUBE -> Toon3D.tube(b, p, xs, ys, zs, rs, n, sides, flat, twist);
                case BALL -> Toon3D.sphere(b, p, x, y, z, r, false, rings, sides);
                case ROCK -> Toon3D.chunk(b, p, x, y, z, r, spin, seed);
                default -> Toon3D.lathe(b, p, x, y, z, ax, ay, az, xs, rs, n, sides);
            }
        }
    }

    /**
     * A Prim sits in only one of these lists after glass runs, because glass removes it from solid
     * before adding it to glassy.
     */
    private final ArrayList<Prim> solid = new ArrayList<>(), glassy = new ArrayList<>();
    private final ArrayList<float[]> glows = new ArrayList<>(); // x,y,z,r,rgb,alpha (camera-relative)
    Vec3 cam = Vec3.ZERO;
    float time;
    /**
     * Never reset in this class, so it accumulates over every flush.
     */
    int drawn; // diagnostic: count of primitives submitted

    /**
     * Does not clear the queues; anything left from before flush is still submitted.
     */
    void begin(Vec3 camera, float t) {
        cam = camera;
        time = t;
    }

    private Prim add(Prim q, int[] paint) {
        q.paint = paint;
        solid.add(q);
        return q;
    }

    /** A tapered tube through world positions; clipped to at most 40 points. */
    Prim tube(Vec3[] pts, float[] rs, int n, float flat, int[] paint) {
        Prim q = new Prim();
        q.kind = TUBE;
        // pts and rs must hold at least the capped n entries.
        n = Math.min(n, 40);
        q.n = n;
        q.xs = new float[n];
        q.ys = new float[n];
        q.zs = new float[n];
        q.rs = new float[n];
        // Holds a squared distance. If every point lies within 0.3 of the camera, the anchor keeps
        // its default 0,0,0, which is the camera itself. For example, points at distance 0.2 and 2
        // give radius 0 to the first point, so the anchor becomes the second point.
        float best = Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            q.xs[i] = (float) (pts[i].x - cam.x);
            q.ys[i] = (float) (pts[i].y - cam.y);
            q.zs[i] = (float) (pts[i].z - cam.z);
            float d2 = q.xs[i] * q.xs[i] + q.ys[i] * q.ys[i] + q.zs[i] * q.zs[i];
            // Compares squared values, so the 0.3 threshold is 0.09 and no square root is needed.
            q.rs[i] = d2 < 0.3f * 0.3f ? 0f : rs[i]; // points right at the camera get zero radius
            if (d2 < best && q.rs[i] > 0f) {
                best = d2;
                q.x = q.xs[i];
                q.y = q.ys[i];
                q.z = q.zs[i];
            }
        }
        q.flat = flat;
        return add(q, paint);
    }

    Prim ball(Vec3 c, float r, int[] paint) {
        Prim q = new Prim();
        q.kind = BALL;
        q.x = (float) (c.x - cam.x);
        q.y = (float) (c.y - cam.y);
        q.z = (float) (c.z - cam.z);
        q.r = r;
        // Overrides the Prim defaults of 8 sides and 14 rings.
        q.sides = 16;
        q.rings = 12;
        return add(q, paint);
    }

    Prim rock(Vec3 c, float s, float spin, int seed, int[] paint) {
        Prim q = new Prim();
        q.kind = ROCK;
        q.x = (float) (c.x - cam.x);
        q.y = (float) (c.y - cam.y);
        q.z = (float) (c.z - cam.z);
        q.r = s;
        q.spin = spin;
        q.seed = seed;
        return add(q, paint);
    }

    /** A lathed solid: profile pairs (offAlongAxis, radius) from one end to the other around unit axis (ax,ay,az). */
    Prim lathe(Vec3 c, Vec3 axis, float[] off, float[] rad, int n, int sides, int[] paint) {
        Prim q = new Prim();
        q.kind = LATHE;
        q.x = (float) (c.x - cam.x);
        q.y = (float) (c.y - cam.y);
        q.z = (float) (c.z - cam.z);
        q.ax = (float) axis.x;
        q.ay = (float) axis.y;
        q.az = (float) axis.z;
        // The profiles are cloned, so later edits by the caller do not change the queued shape; n
        // is not checked against their lengths.
        q.xs = off.clone();
        q.rs = rad.clone();
        q.n = n;
        q.sides = sides;
        return add(q, paint);
    }

    /** A torus band as a closed tube track: radius big around c in the plane normal to axis, tube radius r. */
    Prim ring(Vec3 c, Vec3 axis, double big, float r, int segs, int[] paint) {
        Vec3 u = BlockFx.side(axis), v = axis.cross(u).normalize();
        // Caps at 39 so that segs+1 points fit under tube's 40-point limit. The last point, at
        // angle 2π, repeats the first and closes the loop. For example, 100 segments become 39
        // segments and 40 points.
        segs = Math.min(segs, 39);
        Vec3[] pts = new Vec3[segs + 1];
        float[] rs = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            double a = Math.PI * 2 * i / segs;
            pts[i] = c.add(u.scale(Math.cos(a) * big)).add(v.scale(Math.sin(a) * big));
            rs[i] = r;
        }
        return tube(pts, rs, segs + 1, 1f, paint).sides(6);
    }

    /** Render this primitive in the translucent glass material instead. Chainable. */
    Prim glass(Prim q, float in, float mid, float rim) {
        solid.remove(q);
        q.glass = true;
        q.gIn = in;
        q.gMid = mid;
        q.gRim = rim;
        glassy.add(q);
        return q;
    }

    /** A soft additive halo, fan-based, submitted in the glow material. */
    void glow(Vec3 c, float r, int rgb, float k) {
        if (k <= 0.01f || r <= 0.01f)
            return;
        // rgb is stored as a float and turned back with an int cast in flush; a float holds
        // integers exactly up to 2^24, so a 24-bit RGB value comes back unchanged.
        glows.add(new float[]{(float) (c.x - cam.x), (float) (c.y - cam.y), (float) (c.z - cam.z), r, rgb, k});
    }

    void flush(SubmitNodeCollector out, PoseStack ps) {
        // Copied into a local so the lambdas use this flush's time.
        float t = time;
        if (!solid.isEmpty()) {
            // The lambda keeps its own array, so clearing the list below does not empty what it
            // draws.
            Prim[] list = solid.toArray(new Prim[0]);
            drawn += list.length;
            out.submitCustomGeometry(ps, Toon3D.SOLID, (pose, buf) -> {
                Toon3D.begin(pose);
                for (Prim q : list) { // pass 1: painted body
                    q.setup(false, t);
                    q.draw(buf, pose);
                }
                for (Prim q : list) { // pass 2: one ink hull per primitive
                    // Written as a negated <= so that the hull is drawn when either value is
                    // positive.
                    if (!(q.inkK <= 0f) || !(q.inkAdd <= 0f)) {
                        q.setup(true, t);
                        q.draw(buf, pose);
                    }
                }
                // Resets the ink width so that later Toon3D users do not inherit the last hull
                // width.
                Toon3D.ink(0f);
            });
            solid.clear();
        }
        if (!glassy.isEmpty()) {
            Prim[] list = glassy.toArray(new Prim[0]);
            drawn += list.length;
            FxRender.afterTerrain(out, ps, Toon3D.GLASS, (pose, buf) -> {
                Toon3D.begin(pose);
                for (Prim q : list) {
                    q.setup(false, t);
                    q.draw(buf, pose);
                }
            });
            // The glass hulls go in the opaque SOLID material as a separate job, placed with
            // order(1) after the glass bodies.
            FxRender.afterTerrain(out.order(1), ps, Toon3D.SOLID, (pose, buf) -> {
                Toon3D.begin(pose);
                for (Prim q : list) {
                    if (!(q.inkK <= 0f) || !(q.inkAdd <= 0f)) {
                        q.setup(true, t);
                        q.draw(buf, pose);
                    }
                }
                Toon3D.ink(0f);
            });
            glassy.clear();
        }
        if (!glows.isEmpty()) {
            float[][] list = glows.toArray(new float[0][]);
            // Each halo is a 20-segment fan fading from alpha g[5] at the centre to 0 at the rim;
            // halos do not add to drawn.
            FxRender.afterTerrain(out, ps, Toon3D.GLOW, (pose, buf) -> {
                AnimeTechFx.basis();
                for (float[] g : list)
                    AnimeTechFx.fan(buf, pose, g[0], g[1], g[2], g[3], 20,
                            AnimeTechFx.light((int) g[4], g[5]), AnimeTechFx.light((int) g[4], 0f));
            });
            glows.clear();
        }
    }

}
