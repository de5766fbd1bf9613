package com.melberel.jjk.client.fx;

import com.melberel.jjk.client.fx.voxel.VoxParticles;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Builder entry point + a pool of spawn helpers for routines doing their own physics. */
public final class Emit {

    /**
     * One shared random source for every helper here; it is meant for the client thread.
     */
    public static final RandomSource R = RandomSource.create();

    private Emit() {
    }

    public static FxOptions.Builder b(FxKind kind) {
        return FxOptions.builder(kind);
    }

    // -------- density budget --------

    /** The budget for this frame: the particle setting scaled by the adaptive governor. */
    public static float budget() {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // ALL gives 1, DECREASED gives 0.5, and any other setting gives 0.25, all before the
        // governor's factor is applied.
        float base = status == ParticleStatus.ALL ? 1f
                : status == ParticleStatus.DECREASED ? 0.5f : 0.25f;
        return base * FxBudget.factor();
    }

    /** Scales a count by the budget; at least 1 so nothing vanishes. */
    public static int n(float full) {
        if (full <= 0f) return 0;
        // Once the frame's budget is spent, each request drops to a single particle rather than
        // none.
        if (FxBudget.spent()) return 1;
        // Example: 20 particles on DECREASED with factor 1 gives 10, and 1 with base 0.25 still
        // gives 1.
        return Math.max(1, Math.round(full * budget()));
    }

    /** Within the budget distance of the camera (squared-distance cull). */
    public static boolean near(Vec3 pos) {
        Minecraft mc = Minecraft.getInstance();
        double r = FxBudget.range();
        return mc.gameRenderer.mainCamera().position().distanceToSqr(pos) < r * r;
    }

    // -------- spawning --------

    /** Spawn a particle sprited for the kind with the given options. Returns it (or null if failed). */
    public static @Nullable FxParticle spawn(FxOptions o, Vec3 pos, Vec3 vel) {
        return spawn(o, pos.x, pos.y, pos.z, vel.x, vel.y, vel.z);
    }

    public static @Nullable FxParticle spawn(FxOptions o, Vec3 pos) {
        return spawn(o, pos.x, pos.y, pos.z, 0, 0, 0);
    }

    public static @Nullable FxParticle spawn(FxOptions o, double x, double y, double z,
                                             double vx, double vy, double vz) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        SpriteSet sprites = FxClientSetup.sprites(o.kind());
        if (level == null || sprites == null) return null;
        // The particle is built before the visibility and budget checks, so callers get a particle
        // back even when it is not shown.
        FxParticle p = new FxParticle(level, x, y, z, vx, vy, vz, CeVision.dull(o), sprites);
        // Not shown, thinned out by the budget, or taken over by the voxel renderer.
        if (!CeVision.shows(o) || FxBudget.thin(x, y, z)
                || VoxParticles.take(CeVision.dull(o), x, y, z, vx, vy, vz)) {
            // Created (so routines with their own physics keep their call) but not
            // registered - it joins the world as nothing.
            p.remove();
            return p;
        }
        mc.particleEngine.add(p);
        FxBudget.count();
        return p;
    }

    // -------- misc per-routine physics helpers --------

    public static Vec3 randomDir() {
        // u is uniform on -1..1 for the height and t is a uniform angle, which gives directions
        // spread evenly over the unit sphere.
        double u = R.nextDouble() * 2 - 1;
        double t = R.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - u * u);
        return new Vec3(s * Math.cos(t), u, s * Math.sin(t));
    }

    /** A normalised vector perpendicular to {@code v}. */
    public static Vec3 perpendicular(Vec3 v) {
        // The axis is swapped when v is close to vertical so the cross product is not near zero. A
        // zero v still gives a zero cross product, and normalize() of that yields a zero vector.
        Vec3 other = Math.abs(v.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return v.cross(other).normalize();
    }

    public static float rf(float min, float max) {
        return min + R.nextFloat() * (max - min);
    }

    /** RGB lerp (alpha dropped): t=0 -> from, t=1 -> to. */
    public static int mix(int from, int to, float t) {
        // Channel values come from the 0..255 range and are not clamped; a t outside 0..1 can
        // spill into the next channel.
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    // -------- deferred calls (for multi-stage routines) --------

    private record Later(int[] ticks, Runnable run) {
    }

    private static final List<Later> LATER = new ArrayList<>();

    /** Run {@code run} after {@code ticks} client ticks; right away if {@code ticks <= 0}. */
    public static void later(int ticks, Runnable run) {
        if (ticks <= 0) run.run(); else LATER.add(new Later(new int[]{ticks}, run));
    }

    private static final List<Later> DUE = new ArrayList<>();

    /** Counts down the deferred calls and runs the ones that are due. */
    static void tick() {
        if (LATER.isEmpty()) return;
        if (Minecraft.getInstance().level == null) {
            LATER.clear();
            return;
        }
        LATER.removeIf(l -> {
            // Counts down in place; a task made with ticks=1 runs on the next tick().
            if (--l.ticks()[0] <= 0) {
                DUE.add(l);
                return true;
            }
            return false;
        });
        if (DUE.isEmpty()) return;
        // Run after removal, from a copy - a due task may call {@link #later}.
        Later[] due = DUE.toArray(new Later[0]);
        DUE.clear();
        // Runs after the list has been emptied, so a task that calls later() adds to LATER safely
        // and is first counted down on the following tick.
        for (Later l : due) l.run().run();
    }

    /** Drops all deferred calls. */
    static void clear() {
        LATER.clear();
    }
}
