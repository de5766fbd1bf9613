package com.melberel.jjk.client.fx.voxel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.FxBudget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Pooled voxel particle engine.
 *     - at(x, y, z) ... .spawn()       one pooled voxel (SoA arena, swap-remove recycle)
 *     - cube / box / rod / halo        one-shot primitives drawn for the current frame
 *     - + VoxTech                      per-frame technique scenery
 *
 * Voxels are drawn into a cube batch; glowing ones add a camera-facing billboard in a second, additive pass.
 * The live cap adapts to the user's FX-budget factor, and the Voxel Effects setting is read every frame.
 */
public final class Vox {
    // ---- feature flags ------------------------------------------------------------------------
    /** Ink outline stroke. */
    public static final int INK = 1 << 0;
    /** Sample world light every ~8 frames (lava glows, caves darken). */
    public static final int LIT = 1 << 1;
    /** Rest on and bounce off the top of solid blocks. */
    public static final int COLLIDE = 1 << 2;
    /** Endpoint attractor (start point kept in the velocity slots; arc toward the target). */
    public static final int ATTRACT = 1 << 3;
    /** Colour/glow shimmer. */
    public static final int FLICKER = 1 << 4;
    /** Elongate along velocity (directional piece). */
    public static final int STRETCH = 1 << 5;
    /** Axis-angle tumble (time-varying basis). */
    public static final int TUMBLE = 1 << 6;
    /** Sinusoidal velocity wander (swarms). */
    public static final int WOBBLE = 1 << 7;
    /** Tumbling voxel with a thin third axis (flat chip). */
    public static final int FLATTEN = 1 << 8;
    /** Render along fixed axis (axx,axy,axz), not velocity — ring blades. */
    public static final int AXIS = 1 << 9;
    /** Squashed cube: a quarter-height flat slab. */
    public static final int SQUASH = 1 << 10;
    /**
     * Runtime-only state set and cleared by collide(); kept far above the public flag bits so
     * callers cannot set it through Spec.
     */
    private static final int GROUNDED = 1 << 16;

    /** Hard arena ceiling (static arrays = zero per-frame allocation at full load). */
    static final int MAX = 6000;

    // ---- pool (SoA, parallel primitive arrays) ------------------------------------------------
    private static final double[] X = new double[MAX], Y = new double[MAX], Z = new double[MAX];
    private static final double[] TX = new double[MAX], TY = new double[MAX], TZ = new double[MAX];
    private static final float[] VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX];
    private static final float[] AGE = new float[MAX], LIFE = new float[MAX], DELAY = new float[MAX];
    private static final float[] H0 = new float[MAX], H1 = new float[MAX];
    private static final float[] ALPHA = new float[MAX], FADE = new float[MAX];
    private static final float[] GRAV = new float[MAX], LNDRAG = new float[MAX], SPIN = new float[MAX];
    private static final float[] ANG = new float[MAX];          // accumulated spin angle (preallocated!)
    private static final float[] RAX = new float[MAX], RAY = new float[MAX], RAZ = new float[MAX];
    private static final float[] STRETCHK = new float[MAX], GLOW = new float[MAX], FLAT = new float[MAX];
    private static final float[] MID = new float[MAX], SEED = new float[MAX], GROUND = new float[MAX];
    private static final float[] BASELEN = new float[MAX];       // intrinsic length (STRETCH)
    private static final int[] C0 = new int[MAX], C1 = new int[MAX], C2 = new int[MAX];
    private static final int[] FLAGS = new int[MAX], TILE = new int[MAX], LIGHT = new int[MAX];
    private static final long[] KEY = new long[MAX];
    private static int count;
    private static int spawnSeq;

    // ---- counters / time ----------------------------------------------------------------------
    public static int live;
    public static int quads;
    public static int peakQuads;
    public static int peakLive;
    public static int spawned;
    public static long lastNanos;
    public static long peakNanos;
    public static long peakTechNanos;
    /** Sum of per-frame tick+build time — divide by frames for the average. */
    public static long sumNanos;
    public static int frames;

    // ---- frame scratch (exposed for VoxTech/VoxSets) ------------------------------------------
    static final VoxDraw.Buf WORLD = new VoxDraw.Buf();
    static final VoxDraw.Buf GLOWS = new VoxDraw.Buf();
    static double camX, camY, camZ;
    static float lookX, lookY, lookZ;
    static float time;   // fractional game tick — spins and shimmers need it smooth on high refresh rates
    static float pt;     // partial tick (0..1)
    static float dt;     // this frame's tick progress capped for integration
    private static long last;
    private static int frame;
    private static boolean enabled = true;

    private Vox() {}

    /** True when voxels should build this frame: not in legacy mode and the config toggle is on.
     *     The toggle is read every frame; turning it off clears the engine. */
    public static boolean on() {
        return !legacy && enabled;
    }

    /** True when the live pool is past 55% of its cap — effects with continuous/ambient spawns should
     *     back off there rather than churn the full pool. */
    public static boolean crowded() {
        return count > cap() * 0.55F;
    }

    /** Live-cap after the user's FX-budget factor (low graphics settings => fewer voxels). */
    public static int cap() {
        // Cap runs from 2300 (factor floored at 0.25) to 5000 at factor 1.0, and never exceeds
        // MAX, so pool indices always stay within the arrays.
        return Math.min(MAX, (int) (1400F + 3600F * Math.max(0.25F, FxBudget.factor())));
    }

    /** When set, the voxel engine stays off. */
    public static boolean legacy;

    // ---- spawning -----------------------------------------------------------------------------
    private static final Spec S = new Spec();

    /** Start a pooled voxel at world pos. Cheap, returns the chainable spec. */
    public static Spec at(double x, double y, double z) {
        return S.reset(x, y, z);
    }

    public static Spec at(Vec3 p) {
        return S.reset(p.x, p.y, p.z);
    }

    /** Chainable spawn spec — single threaded by contract, one object reused forever. */
    public static final class Spec {
        double x, y, z, tx, ty, tz;
        float vx, vy, vz, h0, h1, life, delay, a, fade, grav, drag, spin;
        float stretch, glow, flat, mid, len0, axx, axy, axz;
        int c0, c1, c2, flags, tile;

        Spec reset(double x, double y, double z) {
            this.x = x; this.y = y; this.z = z;
            this.vx = this.vy = this.vz = 0; this.h0 = h1 = 0.06F; h1 = 0.06F;
            life = 20; delay = 0; a = 1F; fade = 0.7F; grav = 0;
            drag = 0.96F; spin = 0; stretch = 0; len0 = 0; glow = 0; flat = 0;
            mid = 0.3F; c0 = 0xFFFFFF; c1 = c2 = -1; flags = 0; tile = 0;
            return this;
        }

        public Spec vel(double x, double y, double z) { vx = (float) x; vy = (float) y; vz = (float) z; return this; }
        public Spec vel(Vec3 v) { return vel(v.x, v.y, v.z); }
        public Spec size(float from, float to) { h0 = from; h1 = to; return this; }
        /** Lifetime in TICKS. */
        public Spec life(float ticks) { life = Math.max(1, ticks); return this; }
        /** Wait this many ticks before moving/drawing — lets one handler seed a whole wavefront. */
        public Spec delay(float ticks) { delay = Math.max(0.0F, ticks); return this; }
        /** 3-stop lifetime gradient: birth -> (mid) -> death. A negative middle/death reuses the previous stop. */
        public Spec col(int birth, int middle, int death) { c0 = birth; c1 = middle; c2 = death; return this; }
        public Spec col(int c) { return col(c, c, c); }
        /** Position of the middle colour stop, 0..1 (default 0.3 — fast heat-up). */
        public Spec mid(float m) { mid = Mth.clamp(m, 0.02F, 0.98F); return this; }
        /** Global alpha with a fade window: alpha stays until fadeFrom, then falls linearly to 0. */
        public Spec alpha(float alpha, float fadeFrom) { this.a = alpha; this.fade = fadeFrom; return this; }
        public Spec grav(float g) { this.grav = g; return this; }
        public Spec drag(float d) { this.drag = Mth.clamp(d, 0.05F, 1.0F); return this; }
        /** Atlas tile index. */
        public Spec tile(int t) { this.tile = t; return this; }

        public Spec ink() { flags |= INK; return this; }
        public Spec lit() { flags |= LIT; return this; }
        public Spec collide() { flags |= COLLIDE; return this; }
        /** Additive halo strength; also raises flat to at least 0.55. */
        public Spec glow(float k) { glow = k; flat = Math.max(flat, 0.55F); return this; }
        /** Face shading flatness 0..1. */
        public Spec flat(float f) { flat = f; return this; }
        public Spec flicker() { flags |= FLICKER; return this; }
        public Spec wobble() { flags |= WOBBLE; return this; }
        public Spec stretch(float k) { stretch = k; flags |= STRETCH; return this; }
        /** Stretched-but-steady cube along its VELOCITY (fire licks, sparks): base length + velocity*k. */
        public Spec stretch(float k, float baseLen) { len0 = baseLen; return stretch(k); }
        /** Stretched-but-steady cube along a FIXED axis (ring blades): axis*halfLength. */
        public Spec axis(double x, double y, double z, float halfLen) {
            double l = Math.sqrt(x * x + y * y + z * z);
            if (l < 1.0E-6) return this;
            axx = (float) (x / l); axy = (float) (y / l); axz = (float) (z / l);
            len0 = halfLen; flags |= AXIS; return this;
        }
        /** Tumble about the voxel's random axis at radPerTick. */
        public Spec tumble(float radPerTick) { spin = radPerTick; flags |= TUMBLE; return this; }
        /** Tumbling flat chip (thin third axis). */
        public Spec flatten() { flags |= TUMBLE | FLATTEN; return this; }
        public Spec squash() { flags |= SQUASH; return this; }
        /** Fly from the spawn point to (x, y, z) along an eased, swaying path. */
        public Spec attract(double x, double y, double z) { tx = x; ty = y; tz = z; flags |= ATTRACT; return this; }

        /** Claim a pool slot (or overwrite at cap — the NEWEST voxel always shows). */
        public void spawn() {
            if (!Vox.on() || Minecraft.getInstance().level == null) return;
            int i;
            if (count < Vox.cap()) {
                i = count++;
            } else {
                // At cap: overwrite a deterministic pseudo-random live slot so the pool thins evenly.
                i = Math.floorMod(spawnSeq * 7919, count);
            }
            spawnSeq++;
            spawned++;
            X[i] = x; Y[i] = y; Z[i] = z;
            TX[i] = x; TY[i] = y; TZ[i] = z;
            if ((flags & ATTRACT) != 0) {
                TX[i] = tx; TY[i] = ty; TZ[i] = tz;
                VX[i] = (float) x; VY[i] = (float) y; VZ[i] = (float) z; // velocity slots hold the start point
            } else {
                VX[i] = vx; VY[i] = vy; VZ[i] = vz;
            }
            AGE[i] = 0;
            LIFE[i] = life;
            DELAY[i] = delay;
            H0[i] = h0; H1[i] = h1;
            ALPHA[i] = a; FADE[i] = fade;
            GRAV[i] = grav;
            // Drag is stored as its log so step() can apply drag^dt with one exp for any
            // fractional dt; drag() clamps it to 0.05..1 so the log is finite and not positive.
            LNDRAG[i] = (float) Math.log(drag);
            SPIN[i] = spin;
            // Per-voxel stable seeds: spin phase + fixed random spin AXIS (spherical).
            float sd = (float) ((spawnSeq * 0.618034D) % 1.0D);
            SEED[i] = sd;
            ANG[i] = sd * 6.28F;
            // ph stays in [0, 3.14) so (sin ph cos th, cos ph, sin ph sin th) is a near-unit
            // vector over the sphere; it is the tumble axis for Rodrigues rotation.
            float th = sd * 37.7F, ph = (sd * 91.3F) % 3.14F;
            RAX[i] = Mth.sin(ph) * Mth.cos(th);
            RAY[i] = Mth.cos(ph);
            RAZ[i] = Mth.sin(ph) * Mth.sin(th);
            STRETCHK[i] = stretch;
            BASELEN[i] = len0;
            // AXIS reuses the spin-axis slots for the fixed render axis, so a voxel carrying both
            // AXIS and TUMBLE would spin about that fixed axis.
            if ((flags & AXIS) != 0) { RAX[i] = axx; RAY[i] = axy; RAZ[i] = axz; }
            GLOW[i] = glow;
            FLAT[i] = flat;
            MID[i] = mid;
            C0[i] = c0;
            // A negative middle or death stop copies the stop before it, so col(c, -1, -1) holds c
            // for the whole life.
            C1[i] = c1 < 0 ? c0 : c1;
            C2[i] = c2 < 0 ? C1[i] : c2;
            FLAGS[i] = flags;
            TILE[i] = tile;
            // Full light until the first draw samples the world (LIT voxels only).
            LIGHT[i] = 0x00F000F0;
            // Long.MIN_VALUE matches no block key, so the first collide() always looks the block
            // up; a recycled slot must not inherit the previous voxel's cached ground.
            KEY[i] = Long.MIN_VALUE;
            GROUND[i] = Float.NaN;
        }
    }

    // ---- frame hook ---------------------------------------------------------------------------

    /** SubmitCustomGeometryEvent hook: fill the batches and submit them. */
    public static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("Vox.submit", event.getPoseStack(), event, Vox::submitBody);
    }

    private static void submitBody(SubmitCustomGeometryEvent event) {
        long t0 = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        WORLD.clear();
        GLOWS.clear();
        quads = 0;
        enabled = ClientConfig.get(ClientConfig.VOXEL_EFFECTS);
        // Off or no level: drop the pool and technique state, reset frame timing.
        if (level == null || !on()) {
            count = 0;
            live = 0;
            VoxTech.clear();
            VoxSets.flush();
            last = 0;
            return;
        }
        // The first frame after a reset assumes 0.05 s (one tick); gaps are clamped to 0.25 s, so
        // a hitch advances physics at most 5 ticks and nothing tunnels or explodes.
        float frameS = last == 0 ? 0.05F : Math.min(0.25F, (t0 - last) / 1e9F);
        last = t0;
        frame++;
        // Real-time frame delta drives physics; fractional game time drives spins and shimmers.
        dt = frameS * 20F;
        pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        time = (level.getGameTime() % 24000L) + pt;
        // Camera position comes from the camera render state.
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        Camera camera = mc.gameRenderer.mainCamera();
        Vector3fc left = camera.leftVector();
        Vector3fc up = camera.upVector();
        // Negated left gives the camera's right vector; the billboard basis is right/up.
        VoxDraw.basis(-left.x(), -left.y(), -left.z(), up.x(), up.y(), up.z());
        Vector3f look = camera.rotation().transform(new Vector3f(0, 0, -1));
        lookX = look.x();
        lookY = look.y();
        lookZ = look.z();
        // Draw origin is zero because every caller subtracts camX/camY/camZ itself, keeping floats
        // small far from the world origin.
        VoxDraw.camera(0, 0, 0); // positions are camera-relative from here on

        long tt = System.nanoTime();
        VoxTech.frame(mc, level);
        // Flush sets after VoxTech has queued them this frame and before step() builds the pool,
        // so their geometry lands in the same batches.
        VoxSets.flush();
        long tTech = System.nanoTime() - tt;
        peakTechNanos = Math.max(peakTechNanos, tTech);

        step(level);

        PoseStack ps = event.getPoseStack();
        SubmitNodeCollector out = event.getSubmitNodeCollector();
        quads = WORLD.quads() + GLOWS.quads();
        // Cubes first, then the additive glow pass on top.
        WORLD.submit(out.order(0), ps, VoxDraw.CUBES, false);
        GLOWS.submit(out.order(1), ps, VoxDraw.GLOW, false);

        long dt2 = System.nanoTime() - t0;
        live = count;
        peakLive = Math.max(peakLive, count);
        peakQuads = Math.max(peakQuads, quads);
        lastNanos = dt2;
        peakNanos = Math.max(peakNanos, dt2);
        if (quads > 0) {
            sumNanos += dt2;  // idle frames would average the cost toward zero — count only real work
            frames++;
        }
    }

    // ---- tick + build -------------------------------------------------------------------------
    private static final BlockPos.MutableBlockPos MP = new BlockPos.MutableBlockPos();

    private static void step(ClientLevel level) {
        for (int i = 0; i < count; i++) {
            AGE[i] += dt;
            // Age counts from spawn including the delay, so a voxel's total lifetime is DELAY +
            // LIFE ticks.
            float age = AGE[i] - DELAY[i];
            if (age > LIFE[i]) {
                // kill() swap-removes the last slot into i; decrementing i re-runs this index so
                // the moved voxel is still ticked this frame.
                kill(i--);
                continue;
            }
            if (age < 0) continue; // seeded wavefront waits for its cue — no physics, no draw
            float t = age / LIFE[i];
            int fl = FLAGS[i];

            if ((fl & ATTRACT) != 0) {
                // Eased lerp from the start point to the endpoint, plus a seeded sinusoidal sway.
                float k = t * t;
                double sw = Math.sin(t * Math.PI) * 0.12;
                X[i] = Mth.lerp(k, VX[i], TX[i]) + Math.cos(SEED[i] * 40 + t * 6) * sw;
                Y[i] = Mth.lerp(k, VY[i], TY[i]);
                Z[i] = Mth.lerp(k, VZ[i], TZ[i]) + Math.sin(SEED[i] * 40 + t * 6) * sw;
            } else {
                // Grounded voxels skip gravity.
                boolean grounded = (fl & GROUNDED) != 0;
                // 0.04 per tick times the grav factor, scaled by dt so the fall rate is frame-rate
                // independent.
                if (!grounded) VY[i] -= 0.04F * GRAV[i] * dt;
                float dk = (float) Math.exp(LNDRAG[i] * dt);
                VX[i] *= dk; VY[i] *= dk; VZ[i] *= dk;
                if ((fl & WOBBLE) != 0) {
                    VX[i] += Mth.sin(time * 0.13F + SEED[i] * 30) * 0.0012F * dt;
                    VZ[i] += Mth.cos(time * 0.11F + SEED[i] * 21) * 0.0012F * dt;
                }
                X[i] += VX[i] * dt;
                Y[i] += VY[i] * dt;
                Z[i] += VZ[i] * dt;
                if ((fl & COLLIDE) != 0) collide(level, i);
            }

            // Grounded tumbling slows to a tenth, so resting chips settle rather than spin in
            // place.
            if ((fl & TUMBLE) != 0) ANG[i] += SPIN[i] * dt * ((FLAGS[i] & GROUNDED) != 0 ? 0.1F : 1F);
            draw(level, i, t);
        }
    }

    private static void kill(int i) {
        int j = --count;
        // Removing the last slot needs no copy; every parallel array must be listed below or a
        // moved voxel would keep a dead voxel's field.
        if (i == j) return;
        X[i] = X[j]; Y[i] = Y[j]; Z[i] = Z[j];
        TX[i] = TX[j]; TY[i] = TY[j]; TZ[i] = TZ[j];
        VX[i] = VX[j]; VY[i] = VY[j]; VZ[i] = VZ[j];
        AGE[i] = AGE[j]; LIFE[i] = LIFE[j]; DELAY[i] = DELAY[j]; H0[i] = H0[j]; H1[i] = H1[j];
        ALPHA[i] = ALPHA[j]; FADE[i] = FADE[j]; GRAV[i] = GRAV[j]; LNDRAG[i] = LNDRAG[j];
        SPIN[i] = SPIN[j]; ANG[i] = ANG[j]; RAX[i] = RAX[j]; RAY[i] = RAY[j]; RAZ[i] = RAZ[j];
        STRETCHK[i] = STRETCHK[j]; BASELEN[i] = BASELEN[j]; GLOW[i] = GLOW[j]; FLAT[i] = FLAT[j]; MID[i] = MID[j];
        SEED[i] = SEED[j]; GROUND[i] = GROUND[j];
        C0[i] = C0[j]; C1[i] = C1[j]; C2[i] = C2[j]; FLAGS[i] = FLAGS[j];
        TILE[i] = TILE[j]; LIGHT[i] = LIGHT[j]; KEY[i] = KEY[j];
    }

    /** Ground contact against the collision top of the block under the voxel (cached per block). */
    private static void collide(ClientLevel level, int i) {
        // Size here uses linear age, while draw() eases it, so the contact height can lag the
        // drawn size slightly.
        float hs = Mth.lerp(Mth.clamp(AGE[i] / Math.max(1, LIFE[i]), 0, 1), H0[i], H1[i]);
        int bx = Mth.floor(X[i]);
        // Probes the block just beneath the voxel's bottom face, 0.01 below it.
        int by = Mth.floor(Y[i] - hs - 0.01);
        int bz = Mth.floor(Z[i]);
        long key = BlockPos.asLong(bx, by, bz);
        // The block lookup is cached by block key and repeated only when the voxel moves into
        // another block.
        if (key != KEY[i]) {
            KEY[i] = key;
            MP.set(bx, by, bz);
            BlockState state = level.getBlockState(MP);
            float top = Float.NaN;
            if (!state.isAir()) {
                VoxelShape shape = state.getCollisionShape(level, MP);
                if (!shape.isEmpty()) top = (float) (by + shape.max(Direction.Axis.Y));
            }
            GROUND[i] = top;
        }
        float top = GROUND[i];
        // Contact only within 0.6 below the top, so a voxel that has already fallen deeper through
        // a block is not snapped up onto it.
        if (!Float.isNaN(top) && Y[i] - hs < top && Y[i] - hs > top - 0.6) {
            Y[i] = top + hs;
            // Faster than 0.09 per tick downward bounces with 28% speed; slower lands and sets
            // GROUNDED.
            if (VY[i] < -0.09F) {
                VY[i] = -VY[i] * 0.28F;  // bounce
            } else {
                VY[i] = 0;
                FLAGS[i] |= GROUNDED;
            }
            // Ground friction on contact.
            float fr = (float) Math.pow(0.55, dt);
            VX[i] *= fr; VZ[i] *= fr;
        } else {
            // Leaving the surface clears GROUNDED so gravity applies again.
            FLAGS[i] &= ~GROUNDED;
        }
    }

    private static int lerpRgb(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 255, (b >> 16) & 255);
        int g = (int) Mth.lerp(t, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Each channel is scaled separately and clamped to 0..255 so brightening cannot carry into the
     * next byte.
     */
    private static int scaleRgb(int c, float k) {
        return (Mth.clamp((int) (((c >> 16) & 255) * k), 0, 255) << 16)
                | (Mth.clamp((int) (((c >> 8) & 255) * k), 0, 255) << 8)
                | Mth.clamp((int) ((c & 255) * k), 0, 255);
    }

    private static void draw(ClientLevel level, int i, float t) {
        float x = (float) (X[i] - camX), y = (float) (Y[i] - camY), z = (float) (Z[i] - camZ);
        float d2 = x * x + y * y + z * z;
        if (d2 > 140F * 140F) return;
        // t*(2-t) eases out: at t = 0.5 the size is already 75% of the way from H0 to H1.
        float h = Mth.lerp(t < 1F ? t * (2F - t) : 1F, H0[i], H1[i]); // ease-out scale
        float age = AGE[i] - DELAY[i];
        // Over the first 1.2 ticks size grows from 35% to full so voxels do not pop in at final
        // size.
        if (age < 1.2F) h *= 0.35F + 0.65F * age / 1.2F;              // spawn ramp
        if (h <= 0.004F) return;
        // Culls points behind the view plane, with a margin of three half-sizes plus 0.5 so large
        // voxels near the edge still draw.
        if (x * lookX + y * lookY + z * lookZ < -h * 3F - 0.5F) return; // behind camera
        float dist = (float) Math.sqrt(d2);
        if (dist < h * 3.5F + 0.35F) return;     // inside / face to face -> don't draw (no self occlusion)
        // 3-stop colour ramp: birth->mid over [0,MID], mid->death over [MID,1]; alpha fades after FADE.
        float m = MID[i];
        // m is clamped to 0.02..0.98 by mid(), so neither division can be by zero.
        int rgb = t < m ? lerpRgb(C0[i], C1[i], t / m) : lerpRgb(C1[i], C2[i], (t - m) / (1F - m));
        // FADE at or above 1 means no fade; the 0.01 floor guards the division when FADE is just
        // below 1.
        float a = ALPHA[i] * (t > FADE[i] ? 1F - (t - FADE[i]) / Math.max(0.01F, 1F - FADE[i]) : 1F);
        // Fade voxels in over the last block before the near cutoff so nothing snaps in at close range.
        float near = h * 3.5F + 0.35F;
        if (dist < near + 1.0F) a *= Mth.clamp(dist - near, 0F, 1F);
        int fl = FLAGS[i];
        float fk = 1F;  // flicker factor: a warm shimmer, never a strobe
        if ((fl & FLICKER) != 0) {
            fk = 0.78F + 0.22F * Mth.sin(time * 1.9F + SEED[i] * 40) * Mth.sin(time * 0.71F + SEED[i] * 13);
            rgb = scaleRgb(rgb, 0.85F + 0.15F * fk);
        }
        if (GLOW[i] > 0) rgb = scaleRgb(rgb, 1.12F); // heat lifts glowing voxels into brightness
        // Full-bright packed light unless LIT.
        int light = 0x00F000F0;
        if ((fl & LIT) != 0) {
            // Sample on first draw, then every eighth frame, staggered by slot.
            if (LIGHT[i] == 0x00F000F0 || ((frame + i) & 7) == 0) {
                LIGHT[i] = LightCoordsUtil.getLightCoords(level, MP.set(Mth.floor(X[i]), Mth.floor(Y[i]), Mth.floor(Z[i])));
            }
            light = LIGHT[i];
        }
        float ink = (fl & INK) != 0 && dist < 56F ? VoxDraw.inkWidth(h, dist) : 0F;
        // STRETCH (velocity) / AXIS (fixed) -> narrow oriented rod.
        if ((fl & (STRETCH | AXIS)) != 0) {
            float sp = (float) Math.sqrt(VX[i] * VX[i] + VY[i] * VY[i] + VZ[i] * VZ[i]);
            // The base length shrinks and grows with the size.
            float shrink = H0[i] > 1.0E-5F ? h / H0[i] : 1F;
            float ux, uy, uz, len;
            if ((fl & AXIS) != 0) {
                ux = RAX[i]; uy = RAY[i]; uz = RAZ[i];      // fixed axis, fixed length (rings/blades)
                len = Math.max(h, BASELEN[i] * shrink);
            } else if (sp > 1.0E-4F) {
                ux = VX[i] / sp; uy = VY[i] / sp; uz = VZ[i] / sp;
                len = Math.max(h, BASELEN[i] * shrink) + sp * STRETCHK[i];  // velocity stretch (fire licks)
            } else {
                ux = 0; uy = 1; uz = 0;
                len = Math.max(h, BASELEN[i] * shrink);
            }
            // Build the perpendicular cross-section from the axis.
            float px = -uz, pz = ux; // cross(u, UP) with UP=(0,1,0) -> (-uz, 0, ux)
            float pl = (float) Math.sqrt(px * px + pz * pz);
            if (pl < 1.0E-4F) { px = 1F; pz = 0F; pl = 1F; }
            px /= pl; pz /= pl;
            // q = u x p completes an orthogonal frame with u and p.
            float qx = uy * pz, qy = uz * px - ux * pz, qz = -uy * px;
            VoxDraw.box(WORLD, x, y, z,
                    ux * len, uy * len, uz * len,
                    px * h, 0F, pz * h,
                    qx * h, qy * h, qz * h, rgb, a, ink, TILE[i], light, FLAT[i]);
        } else if ((fl & TUMBLE) != 0) {
            // Rotation about the voxel's fixed random axis (Rodrigues basis).
            float c = Mth.cos(ANG[i]), s = Mth.sin(ANG[i]), k1 = 1F - c;
            float kx = RAX[i], ky = RAY[i], kz = RAZ[i];
            float e1x = c + kx * kx * k1, e1y = kz * s + ky * kx * k1, e1z = -ky * s + kz * kx * k1;
            float e2x = -kz * s + kx * ky * k1, e2y = c + ky * ky * k1, e2z = kx * s + kz * ky * k1;
            float e3x = ky * s + kx * kz * k1, e3y = -kx * s + ky * kz * k1, e3z = c + kz * kz * k1;
            // Seeded per-voxel proportions; FLATTEN makes the third axis thin.
            float hb = h * (0.70F + 0.5F * SEED[i]);
            float hf = (fl & FLATTEN) != 0 ? h * 0.32F : h * (0.85F + 0.30F * ((SEED[i] * 7F) % 1F));
            VoxDraw.box(WORLD, x, y, z,
                    e1x * h, e1y * h, e1z * h, e2x * hb, e2y * hb, e2z * hb,
                    e3x * hf, e3y * hf, e3z * hf, rgb, a, ink, TILE[i], light, FLAT[i]);
        } else if ((fl & SQUASH) != 0) {
            VoxDraw.box(WORLD, x, y, z, h, 0, 0, 0, h * 0.25F, 0, 0, 0, h, rgb, a, ink, TILE[i], light, FLAT[i]);
        } else {
            VoxDraw.cube(WORLD, x, y, z, h, rgb, a, ink, TILE[i], light, FLAT[i]);
        }
        // Only glowing voxels get a halo.
        if (GLOW[i] > 0) {
            VoxDraw.halo(GLOWS, x, y, z, h * 3.4F + 0.04F, rgb, GLOW[i] * a * fk * 0.55F);
        }
    }

    // ---- public one-shot primitives ------------------------------------------------------------

    /** One counted cube straight from caller space. */
    public static void cube(double x, double y, double z, float hs, int rgb, float a, boolean ink, int tile,
                            int light, float flat) {
        float rx = (float) (x - camX), ry = (float) (y - camY), rz = (float) (z - camZ);
        float d2 = rx * rx + ry * ry + rz * rz;
        if (d2 > 140F * 140F || rx * lookX + ry * lookY + rz * lookZ < -hs * 3F - 0.5F) return;
        float dist = (float) Math.sqrt(d2);
        // Near cutoff here is hs*4+0.3, not the 3.5 factor used by pooled voxels, and there is no
        // fade-in band.
        if (dist < hs * 4F + 0.3F) return; // inside/face-to-face: no self occlusion
        VoxDraw.cube(WORLD, rx, ry, rz, hs, rgb, a, ink && dist < 56F ? VoxDraw.inkWidth(hs, dist) : 0F,
                tile, light, flat);
    }

    /** One counted OBB in caller space. */
    public static void box(double x, double y, double z, Vec3 A, Vec3 B, Vec3 F, int rgb, float a,
                           boolean ink, int tile, int light, float flat) {
        float rx = (float) (x - camX), ry = (float) (y - camY), rz = (float) (z - camZ);
        float d2 = rx * rx + ry * ry + rz * rz;
        double big = Math.max(A.length(), Math.max(B.length(), F.length()));
        // Uses the longest half-axis as the cull margin so elongated boxes are not culled while
        // still partly in view.
        if (d2 > 140F * 140F || rx * lookX + ry * lookY + rz * lookZ < -big * 2 - 0.5) return;
        float dist = (float) Math.sqrt(d2);
        float ink2 = ink && dist < 56F ? VoxDraw.inkWidth(
                (float) Math.min(A.length(), Math.min(B.length(), F.length())) * 2.2F, dist) : 0F;
        VoxDraw.box(WORLD, rx, ry, rz, (float) A.x, (float) A.y, (float) A.z,
                (float) B.x, (float) B.y, (float) B.z, (float) F.x, (float) F.y, (float) F.z,
                rgb, a, ink2, tile, light, flat);
    }

    /** Oriented rod p->q of square width w (range bands, soft wires, blades, bindings). */
    public static void rod(Vec3 p, Vec3 q, float w, int rgb, float a, boolean ink, int tile, int light,
                           float flat) {
        Vec3 d = q.subtract(p);
        double len = d.length();
        if (len < 1.0E-4) return;
        Vec3 u = d.scale(1.0 / len);
        // Swaps the helper axis to x when the rod is near vertical so the cross product does not
        // collapse.
        Vec3 s = u.cross(Math.abs(u.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 r = u.cross(s);
        Vec3 c = p.add(q).scale(0.5);
        // Half-length gets w*0.3 extra so touching rods overlap at their joints.
        box(c.x, c.y, c.z, u.scale(len / 2.0 + w * 0.3), s.scale(w), r.scale(w), rgb, a, ink, tile,
                light, flat);
    }

    /** Camera-facing glow billboard (additive second pass). */
    public static void halo(double x, double y, double z, float r, int rgb, float k) {
        VoxDraw.halo(GLOWS, (float) (x - camX), (float) (y - camY), (float) (z - camZ), r, rgb, k);
    }

    /** World light at a position (packed, block|sky) — for batches you bind yourself. */
    public static int light(Vec3 p) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, returns full-bright light.
        return level == null ? 0x00F000F0
                : LightCoordsUtil.getLightCoords(level, MP.set(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z)));
    }

    /** Current frame's camera position (for manual culling/looks). */
    public static Vec3 camera() {
        return new Vec3(camX, camY, camZ);
    }

    public static void clear() {
        // Does not flush VoxSets or reset timing, unlike the off path in submitBody.
        count = 0;
        VoxTech.clear();
    }
}
