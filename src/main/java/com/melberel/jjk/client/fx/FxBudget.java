package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * The single graphics budget that every effect consults: a per-mod quality preset, a particle
 * amount and an effect distance, all read from {@link ClientConfig}.
 *
 * <p>The tick loops decide whether to emit at all, this decides <em>how much</em> to emit, and the
 * render sites decide <em>whether to draw at all</em>.
 *
 * <p>{@link #tick()} is driven from the client tick and re-reads the config. At the {@code HIGH}
 * preset the checks reduce to "draw everything".
 */
public final class FxBudget {

    /**
     * Defaults match the fallback in tick(), so effects behave as HIGH with full amount until the
     * first client tick reads the config.
     */
    private static ClientConfig.FxQuality quality = ClientConfig.FxQuality.HIGH;
    private static float amount = 1.0f;
    private static double distance = 112.0;

    /** Particles spent this client tick; reset in {@link #tick()}. */
    private static int spent;
    /** True when the game was launched with {@code -Djjk.autotest.mode}: enables the per-tick FX
     * metrics that {@link #probeTick()} reports. Off in a real game, the adds are skipped entirely. */
    private static final boolean PROBE = System.getProperty("jjk.autotest.mode") != null;
    /** Nanoseconds spent inside instrumented {@link #begin}/{@link #end} windows since the last
     * report. */
    private static long probeNanos;
    /**
     * Start time of the outermost open probe window; only meaningful while probeDepth is above
     * zero.
     */
    private static long probeStart;
    /**
     * Ticks counted since startup; never reset, so the report fires on every 200th tick overall.
     */
    private static long probeTicks;
    /**
     * Particles counted since the last report, through both allow() and count(), so denied allow()
     * calls are included.
     */
    private static long probeParticles;
    /**
     * Largest spent value seen at the start of a tick; sampled before spent is reset, so it holds
     * the previous tick's total.
     */
    private static long probePeakTick;
    /**
     * Longest single outermost window since the last report, in nanoseconds.
     */
    private static long probeMaxNanos;
    /** Nesting depth of instrumented {@link #begin}/{@link #end} windows; only the outermost one is
     * timed. */
    private static int probeDepth;

    /** Live particles on the client's world, read once per client tick in {@link #tick()} so
     * {@link #thin} costs nothing per emission. */
    private static int live;

    /** Particle count at which distant emissions start thinning. */
    static final int CROWD = 3000;
    /** Emissions nearer than this many blocks to the camera always survive {@link #thin}. */
    static final int NEAR = 24;

    /** Re-reads the config and resets the per-tick spawn counter. Called once every client tick. */
    static void tick() {
        // If the config can't be read, fall back to the defaults.
        try {
            quality = ClientConfig.FX_QUALITY.get();
            amount = (float) ClientConfig.PARTICLE_AMOUNT.get().doubleValue();
            distance = ClientConfig.EFFECT_DISTANCE.get().doubleValue();
        } catch (Exception ignored) {
            quality = ClientConfig.FxQuality.HIGH;
            amount = 1.0f;
            distance = 112.0;
        }
        // The probe runs before spent is reset so probeTick() sees the finished tick's count.
        if (PROBE) {
            probeTick();
        }
        spent = 0;
        // Read once here; thin() compares against this value for the whole tick even as particles
        // are added.
        live = liveParticles();
    }

    /** The selected quality preset. */
    public static ClientConfig.FxQuality quality() {
        return quality;
    }

    /** True at the HIGH preset. */
    public static boolean high() {
        return quality == ClientConfig.FxQuality.HIGH;
    }

    /** True at the LOW or POTATO preset. {@link #extras()} is its complement. */
    public static boolean low() {
        return quality == ClientConfig.FxQuality.LOW || quality == ClientConfig.FxQuality.POTATO;
    }

    /** Combined quality factor: the preset multiplier times the configured particle amount. */
    public static float factor() {
        // Amount multiplies the preset, so an amount of 0.5 at MEDIUM gives 0.35, and an amount
        // above 1 can lift factor() past 1.
        float f = amount * switch (quality) {
            case HIGH -> 1.0f;
            case MEDIUM -> 0.7f;
            case LOW -> 0.4f;
            case POTATO -> 0.2f;
        };
        return f;
    }

    /** Scales a per-tick particle/emission count by {@link #factor()}, never dropping a request that is
     * already positive to zero. */
    public static int scale(int n) {
        // A factor of 1 or more returns n unchanged, so configured amounts above 1 never raise
        // integer counts.
        if (n <= 0 || factor() >= 1.0f) {
            return n;
        }
        // Example: 3 at POTATO with amount 1 gives round(0.6) = 1; 1 at POTATO gives round(0.2) =
        // 0, raised back to 1.
        return Math.max(1, Math.round(n * factor()));
    }

    /** Scales a continuous emission chance/rate by {@link #factor()}. */
    public static float scale(float rate) {
        return rate * factor();
    }

    /** Whether the optional "extra" effect layers show: on at HIGH/MEDIUM, off at LOW/POTATO. */
    public static boolean extras() {
        return !low();
    }

    /** The effect draw distance in blocks, from {@link ClientConfig#EFFECT_DISTANCE}. */
    public static double range() {
        return distance;
    }

    /**
     * The squared-distance cap for aura/ambient effects at the active quality: the cheaper presets
     * cap the given HIGH range at 40, 24 or 12 blocks.
     */
    public static double auraRangeSqr(double highRange) {
        double r = switch (quality) {
            case HIGH -> highRange;
            case MEDIUM -> Math.min(highRange, 40.0);
            case LOW -> Math.min(highRange, 24.0);
            case POTATO -> Math.min(highRange, 12.0);
        };
        // Squared so callers compare against squared distances; 24 blocks at LOW gives 576.
        return r * r;
    }

    /**
     * The near-camera gate for aura/ambient effects: within {@link #auraRangeSqr} at the active
     * quality.
     */
    public static boolean auraNear(Entity e, Vec3 cam, double highRange) {
        return e.position().distanceToSqr(cam) <= auraRangeSqr(highRange);
    }

    /**
     * Camera gate for the big render-path effects: true when the world point is roughly in front of
     * the camera, or close enough that the effect's {@code radius} may surround the camera. HIGH
     * always passes.
     */
    public static boolean inView(Vec3 pos, double radius) {
        if (quality == ClientConfig.FxQuality.HIGH) {
            return true;
        }
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 to = pos.subtract(cam.position());
        double d2 = to.lengthSqr();
        // Always draw something right on top of / inside the effect's bubble — a near-overlap would
        // otherwise pass a dot threshold that itself collapses as the distance approaches zero.
        if (d2 < (radius + 6.0) * (radius + 6.0)) {
            return true;
        }
        // Forward-hemisphere cone with a margin so edge-of-view effects are not clipped.
        Vector3fc f = cam.forwardVector();
        double dot = f.x() * to.x + f.y() * to.y + f.z() * to.z;
        // The dot is the forward component of the offset; it must exceed a quarter of the distance
        // less the radius, so a larger effect is accepted further off-axis, even behind the
        // camera.
        return dot > Math.sqrt(d2) * 0.25 - radius;
    }

    /** Current particle count, parsed from the engine's count text, or 0 if it can't be read. */
    private static int liveParticles() {
        try {
            String s = Minecraft.getInstance().particleEngine.countParticles();
            // Takes the text after the last space as the count; any parse or null failure falls
            // through to 0, which disables thinning.
            return Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Whether an emission at the world point should be dropped to bound the particle count. Only acts
     * when {@code live >= CROWD}. Emissions within {@link #NEAR} blocks of the camera always survive;
     * farther ones survive with probability falling as {@code 1/distance}.
     */
    public static boolean thin(double x, double y, double z) {
        if (live < CROWD) {
            return false;
        }
        // Measured from the camera.
        Minecraft mc = Minecraft.getInstance();
        double d2 = mc.gameRenderer.mainCamera().position().distanceToSqr(x, y, z);
        // Survival chance is roughly 24/distance past NEAR: an emission at 48 blocks survives
        // about half the time, at 96 about a quarter.
        return d2 > (double) (NEAR * NEAR)
                && Emit.R.nextFloat() * Math.sqrt(d2) > (float) NEAR;
    }

    /** The per-tick particle cap for the active quality. */
    public static int cap() {
        return switch (quality) {
            case HIGH -> Integer.MAX_VALUE;
            case MEDIUM -> 1500;
            case LOW -> 600;
            case POTATO -> 250;
        };
    }

    /**
     * Per-tick particle gate: bumps the spawn counter and returns whether another particle may be
     * spawned this tick. At HIGH the cap is {@link Integer#MAX_VALUE}.
     */
    public static boolean allow() {
        if (PROBE) {
            probeParticles++;
        }
        // The counter is bumped even when denied, so spent() stays true for the rest of the tick
        // once the cap is passed.
        return ++spent <= cap();
    }

    /**
     * Counts a particle against the per-tick budget without gating it on the cap. The count feeds the
     * {@code PROBE} metric and {@link #spent()}.
     */
    static void count() {
        if (PROBE) {
            probeParticles++;
        }
        spent++;
    }

    /** Whether the per-tick budget has been spent (so a loop can {@code break}). */
    public static boolean spent() {
        // Strictly greater, so exactly cap() particles may be spent before this reports true.
        return spent > cap();
    }

    /** Opens an instrumented window (paired with {@link #end()}). Only the outermost window
     * accumulates; nested windows are free. */
    public static void begin() {
        // Depth is raised on every call, but only the transition from zero records a start time.
        if (PROBE && probeDepth++ == 0) {
            probeStart = System.nanoTime();
        }
    }

    /** Closes an instrumented window opened by {@link #begin()}. */
    public static void end() {
        // The depth check keeps an unmatched end() from driving the depth negative.
        if (PROBE && probeDepth > 0 && --probeDepth == 0) {
            long ns = System.nanoTime() - probeStart;
            probeNanos += ns;
            probeMaxNanos = Math.max(probeMaxNanos, ns);
        }
    }

    /** Accounts one client tick and, every 200 ticks, logs the FX work time and particle counts, then
     * resets the counters. */
    private static void probeTick() {
        probeTicks++;
        probePeakTick = Math.max(probePeakTick, spent);
        if (probeTicks % 200 != 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Work time and particle rate are averaged over the 200-tick window; the maximum and peak
        // are single-tick values.
        JJK.LOGGER.info("[r6perf] fx={} fps={} fxWork={}ms/tick (max {}ms) particles={}/tick (peak {}) engine={}",
                quality, mc.getFps(),
                String.format("%.3f", probeNanos / 1e6 / 200), String.format("%.2f", probeMaxNanos / 1e6),
                probeParticles / 200, probePeakTick, mc.particleEngine.countParticles());
        probePeakTick = 0;
        probeParticles = 0;
        probeMaxNanos = 0;
        probeNanos = 0;
    }

    private FxBudget() {}
}
