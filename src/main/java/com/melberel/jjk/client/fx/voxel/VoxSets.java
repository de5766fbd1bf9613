package com.melberel.jjk.client.fx.voxel;

import com.melberel.jjk.client.fx.BlockFx;
import com.melberel.jjk.client.fx.FxBudget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Voxel set pieces: the flame jet, lightning bolts and a star burst. Budget-scaled,
 * {@code dt}-based motion.
 */
public final class VoxSets {

    // ============================================================ JET

    private static final Map<Integer, Long> LAST = new HashMap<>();
    /** {@link System#nanoTime()} of the last time the jet poured voxels. */
    public static long jetPouredAt;
    /** Running count of jet voxels poured. */
    public static int jetVoxels;

    /** Emits this frame's share of the flame jet from the living entity {@code ownerId}. */
    public static void flameJet(Minecraft mc, int ownerId, float reach, float age, float pt, int core, int edge) {
        // Only the first 4.5 units of age pour, and a non-positive frame delta emits nothing.
        if (age > 4.5f || Vox.dt <= 0f) return;
        if (!(mc.level.getEntity(ownerId) instanceof LivingEntity le) || !le.isAlive()) return;

        Vec3 look = le.getViewVector(pt);
        Vec3 eye = le.getEyePosition(pt);
        boolean mine = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        // In first person the nozzle is pushed further out and lower, so the stream starts in view
        // rather than inside the camera.
        Vec3 from = eye.add(look.scale(mine ? 1.9 : 0.95)).add(0, mine ? -0.55 : -0.32, 0);
        double length = reach * 1.15;
        BlockHitResult bhr = mc.level.clip(new ClipContext(from, from.add(look.scale(length)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, le));
        double dist = bhr.getType() == HitResult.Type.BLOCK
                ? Math.max(0.6, bhr.getLocation().distanceTo(from)) : length;

        Vec3 right = VoxShapes.perp(look);
        Vec3 up = look.cross(right).normalize();

        // ---- the stream: drag-damped fire voxels spread in a gaussian cone around the look direction
        float perSec = (FxBudget.high() ? 130 : FxBudget.low() ? 55 : 90);
        // Rate is per second scaled by dt/20; adding a random 0..1 before truncating makes
        // fractional counts average out over frames, e.g. 90/s at dt 1 gives 4.5, so 4 or 5.
        int billows = (int) (perSec / 20f * Vox.dt + VoxShapes.R.nextFloat());
        jetPouredAt = System.nanoTime();
        jetVoxels += billows;
        float spreadDecay = 0.86f; // drag factor of every stream voxel
        for (int i = 0; i < billows; i++) {
            float life = VoxShapes.rf(10, 15);
            // gaussian spread cone — most flame hugs the axis, a few billows stray wide
            double sA = VoxShapes.R.nextGaussian() * 0.12, sB = VoxShapes.R.nextGaussian() * 0.12;
            Vec3 v = look.add(right.scale(sA)).add(up.scale(sB)).normalize();
            // start speed so the drag-damped travel over the voxel's life ends near the hit distance
            double speed = dist * (0.75 + 0.35 * VoxShapes.R.nextDouble())
                    * (1f - spreadDecay) / (1f - Math.pow(spreadDecay, life));
            Vec3 start = from.add(right.scale(VoxShapes.R.nextGaussian() * 0.05))
                    .add(up.scale(VoxShapes.R.nextGaussian() * 0.05));
            // about a third are larger, paler core voxels
            boolean hot = VoxShapes.R.nextFloat() < 0.35f;
            float size = (float) ((0.07 + 0.018 * reach) * (hot ? 1.2 : VoxShapes.rf(0.5f, 1.0f)));
            Vox.at(start).vel(v.scale(speed))
               .size(size * 0.4f, size).col(VoxShapes.vary(hot ? 0xFFF4C0 : 0xFFC830, 0.04f),
                       VoxShapes.vary(core, 0.08f), VoxShapes.vary(0xB02A08, 0.12f))
               .mid(VoxShapes.rf(0.14f, 0.28f)).tile(1).grav(-0.16f)
               .drag(spreadDecay).life(life).alpha(1f, 0.72f).glow(hot ? 0.5f : 0.25f).flat(0.8f).ink().spawn();
        }

        // ---- seven fire sprites drifting along the stream
        double phase = (mc.level.getGameTime() + pt) * 0.09;
        for (int b = 0; b < 7; b++) {
            // Each sprite cycles along 18%–86% of the stream; the owner id offsets phase so
            // several jets don't move in step.
            double u = 0.18 + 0.68 * ((phase + b / 7.0 + ownerId * 0.13) % 1.0);
            double h = (0.28 + 0.07 * reach * u) * (0.85 + 0.3 * VoxTech.hash(ownerId, b));
            Vec3 c = from.add(look.scale(dist * u)).add(up.scale(Math.sin(b * 2.3 + phase * 6) * 0.08));
            BlockFx.fireSprite(c.add(0, -h * 0.4, 0), h * 0.8, h);
        }

        // the bursts below run at most once per game tick for each owner
        long gt = mc.level.getGameTime();
        Long lastAt = LAST.get(ownerId);
        // Bursts run once per game tick even though this is called every frame.
        if (lastAt != null && lastAt >= gt) return;
        LAST.put(ownerId, gt);
        // Map is wiped wholesale past 64 owners; afterwards each owner may burst once more in the
        // same tick.
        if (LAST.size() > 64) LAST.clear();
        Vec3 far = from.add(look.scale(dist * 0.8));
        // two embers along the stream
        for (int s = 0; s < 2; s++)
            VoxShapes.ember(from.add(look.scale(dist * VoxShapes.rf(0.2f, 0.8f))),
                    look.scale(VoxShapes.rf(0.2f, 0.4f)).add(VoxShapes.rnd().scale(0.08)).add(0, 0.05, 0),
                    core, 0.02f, VoxShapes.rf(10, 18), 0.4f, true);
        // smoke rising near the far end of the stream
        if (VoxShapes.R.nextFloat() < 0.7f)
            Vox.at(far.add(VoxShapes.rnd().scale(0.4)).add(0, 0.5, 0))
                    .vel(look.scale(0.04).add(0, VoxShapes.rf(0.04f, 0.07f), 0))
                    .size(0.12f, 0.36f).col(VoxShapes.vary(0x4E4440, 0.08f), 0x302A28, 0x1C1918)
                    .tile(2).grav(-0.03f).drag(0.93f).life(VoxShapes.rf(26, 40))
                    .alpha(0.9f, 0.45f).lit().wobble().flat(0.08f).spawn();

        if (bhr.getType() == HitResult.Type.BLOCK) {
            // spray fanning out over the hit surface
            Vec3 at = bhr.getLocation();
            Direction face = bhr.getDirection();
            Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            // a and b span the hit face, so the spray fans across the surface with a small push
            // along the normal.
            Vec3 a = VoxShapes.perp(n), b = n.cross(a);
            for (int i = 0; i < 4; i++) {
                double an = VoxShapes.R.nextDouble() * Math.PI * 2, r = VoxShapes.rf(0.08f, 0.2f);
                Vec3 out = a.scale(Math.cos(an)).add(b.scale(Math.sin(an))).scale(r).add(n.scale(0.05)).add(0, 0.04, 0);
                float size = VoxShapes.rf(0.06f, 0.12f) * (0.7f + 0.03f * reach);
                Vox.at(at.add(n.scale(0.1))).vel(out).size(size, size * 0.3f)
                        .col(0xFFE04A, VoxShapes.vary(core, 0.08f), 0x5A1404).mid(0.35f)
                        .tile(1).grav(-0.1f).drag(0.85f).life(VoxShapes.rf(8, 14))
                        .alpha(1f, 0.7f).glow(0.3f).flat(0.8f).ink().spawn();
            }
        }
    }

    /** True for a quarter second after the jet last poured voxels. */
    public static boolean jetPouring() {
        // Uses wall-clock nanoTime, not game ticks, so it keeps working while the game is paused.
        return System.nanoTime() - jetPouredAt < 250_000_000L; // ¼ s
    }

    // ============================================================ QUEUE

    /** Deferred draws, run and cleared by {@link #flush()}; at most 256 are kept pending. */
    private static final List<Runnable> QUEUE = new ArrayList<>();

    static void queue(Runnable r) {
        // Calls beyond 256 pending are dropped silently until the next flush.
        if (QUEUE.size() < 256) QUEUE.add(r);
    }

    static void flush() {
        // Queued runnables must not call queue during flush, since that would modify the list
        // while it is iterated.
        for (Runnable r : QUEUE) r.run();
        QUEUE.clear();
    }

    // ============================================================ VOLT BOLT

    /** A jagged bolt from {@code a} to {@code b} with a few random forks; its shape re-rolls every
     *  two units of {@code age} and it fades out as {@code t} goes to 1. Queued. */
    public static void volt(Vec3 a, Vec3 b, float size, float jag, long seed0, float age, float t, int color, int accent) {
        queue(() -> {
            // Seed steps once every 2 units of age, so the bolt holds one shape for that span then
            // jumps to a new one.
            long seed = seed0 + (long) (age / 2f) * 31L;
            // Late in the fade about one seed in five dims to 35%, giving a flicker.
            float flick = VoxTech.hash(seed, 7) < 0.2 && t > 0.3f ? 0.35f : 1f;
            float alpha = (1f - t * t) * flick;
            if (alpha < 0.03f) return;
            // Width never drops below 0.025 and is 40% thicker during the first 15% of t.
            float w = (float) Math.max(0.025, size * (t < 0.15f ? 1.4 : 1.0) * 0.6);
            List<Vec3> main = zigzag(a, b, jag, seed);
            boltBoxes(main, w, color, alpha);
            // 2 to 4 forks, from a hash in 0..1 times 3.
            int forks = 2 + (int) (VoxTech.hash(seed, 3) * 3.0);
            for (int k = 0; k < forks; k++) {
                // Fork origins are chosen only among interior points, never a or b.
                int at = 1 + (int) (VoxTech.hash(seed, 11 + k) * (main.size() - 2));
                if (at > 0 && at < main.size() - 1) {
                    Vec3 o = main.get(at);
                    Vec3 dir = b.subtract(a).normalize()
                            .add(new Vec3(VoxTech.hash(seed, 20 + k) - 0.5, VoxTech.hash(seed, 30 + k) - 0.5,
                                    VoxTech.hash(seed, 40 + k) - 0.5).scale(1.6));
                    double len = a.distanceTo(b) * (0.15 + 0.2 * VoxTech.hash(seed, 50 + k));
                    boltBoxes(zigzag(o, o.add(dir.normalize().scale(len)), jag * 0.7f, seed + k * 13),
                            w * 0.55f, color, alpha * 0.85f);
                }
            }
            if (age < 3f) Vox.halo(b.x, b.y, b.z, w * 9f, 0xFFFFFF, 0.7f);
        });
    }

    /** Points from {@code a} to {@code b}, pushed sideways most in the middle of the line. */
    static List<Vec3> zigzag(Vec3 a, Vec3 b, float jag, long seed) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        List<Vec3> pts = new ArrayList<>();
        pts.add(a);
        // Points closer than 0.001 give just the start point, which draws no segment.
        if (len < 0.001) return pts;
        // One joint per 0.7 units, clamped to 2..40 segments; a 7-unit bolt gets 10.
        int n = Mth.clamp((int) (len / 0.7), 2, 40);
        Vec3 u = d.scale(1.0 / len);
        Vec3 p1 = VoxShapes.perp(u);
        Vec3 p2 = u.cross(p1);
        // Jag has a floor of 0.1 and is scaled down for bolts shorter than 3 units, so short bolts
        // stay nearly straight.
        double j = Math.max(0.1, jag) * Math.min(1.0, len / 3.0);
        for (int i = 1; i < n; i++) {
            // sin(πi/n) is 0 at both ends, so the zigzag always meets a and b exactly.
            double k = Math.sin(Math.PI * i / n);
            pts.add(a.add(d.scale((double) i / n)).add(p1.scale((VoxTech.hash(seed, i) - 0.5) * j * 1.2 * k))
                    .add(p2.scale((VoxTech.hash(seed, i + 99) - 0.5) * j * 1.2 * k)));
        }
        pts.add(b);
        return pts;
    }

    /** A coloured rod with a thinner white core along each segment, with halos at the joints. */
    private static void boltBoxes(List<Vec3> pts, float w, int color, float alpha) {
        for (int i = 0; i < pts.size() - 1; i++) {
            Vec3 p = pts.get(i);
            Vec3 q = pts.get(i + 1);
            Vox.rod(p, q, w, color, alpha * 0.5f, false, 9, 15728880, 0.9f);
            Vox.rod(p, q, w * 0.42f, 0xFFFFFF, alpha, false, 9, 15728880, 1f);
            // No halo at the first point; joints from index 1 on get one.
            if (i > 0) Vox.halo(p.x, p.y, p.z, w * 4f, color, 0.45f * alpha);
        }
    }

    // ============================================================ STAR

    private static final String[] STAR = {
            "...#...", "...#...", "#######", ".#####.", "..###..", ".##.##.", "##...##" };

    /** A star of cubes at world {@code at}, turned about the vertical axis by {@code timeToRise},
     *  with a paler heart. Queued. */
    public static void star(Vec3 at, float size, int color, float timeToRise) {
        queue(() -> {
            float cube = size / 3.2f;
            float hs = cube * 0.5f;
            // turn about the vertical axis, so the 3D form shows
            double a = timeToRise * 0.9;
            Vec3 sx = new Vec3(Math.cos(a), 0, Math.sin(a)), sy = new Vec3(0, 1, 0);
            Vec3 sz = sx.cross(sy);
            for (int r = 0; r < 7; r++)
                for (int c = 0; c < 7; c++) {
                    if (STAR[r].charAt(c) != '#') continue;
                    // Rows 2–3, columns 2–4 form the paler heart of the star pattern.
                    boolean core = r >= 2 && r <= 3 && c >= 2 && c <= 4;
                    // Column 3 and row 3 are the centre; rows count downward, so 3 − r puts row 0
                    // on top.
                    Vec3 p = at.add(sx.scale((c - 3) * cube)).add(sy.scale((3 - r) * cube));
                    // Depth is 70% of the face size, giving a shallow 3D slab.
                    Vox.box(p.x, p.y, p.z, sx.scale(hs), sy.scale(hs), sz.scale(hs * 0.7),
                            core ? VoxShapes.mix(color, 0xFFFFFF, 0.7f) : color, 1f,
                            true, 0, 15728880, 0.5f);
                }
            Vox.halo(at.x, at.y, at.z, size * 2.2f, color, 0.35f);
        });
    }

    private VoxSets() {}
}
