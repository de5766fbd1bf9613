package com.melberel.jjk.technique.limitless;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.veil.VeilManager;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Limitless reach helpers.
 *
 * <ol>
 *   <li><b>preload</b> — put a radius-1 chunk ticket on the chunk around a focus point.</li>
 *   <li><b>the reach sweep</b> — a budgeted server-tick integrator that erases queued blocks at
 *       up to {@link #BUDGET} blocks per tick. Each queued block is re-checked with
 *       {@link Aim#erasable} and domain ownership before it is removed.</li>
 * </ol>
 *
 * Sweeps only queue anything where {@link Aim#canGrief} allows it.
 */
@EventBusSubscriber(modid = "jjk")
public final class LimitlessReach {

    /** The budgeted integrator's per-tick cap. */
    static final int BUDGET = 1500;

    /** Per-dimension erasure jobs. */
    private record Job(ServerLevel level, LongArrayFIFOQueue queue) {}
    /**
     * Jobs are visited in creation order, so an early level's queue can use the whole tick budget
     * before later levels run.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    /** Reusable cursor — one mutable pos instead of allocating per block. */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    /** Server-lifetime running total of reach-erased blocks. */
    public static long erasedTotal;

    /* ——— the reach surface (block erasure) —————————————————————————————————————————————— */

    /** Adds a radius-1 chunk ticket around {@code at}; no grief gate applies. */
    public static void preload(ServerLevel level, Vec3 at) {
        ChunkPos c = ChunkPos.containing(BlockPos.containing(at));
        level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL, c, 1);
    }

    /**
     * Queue the sphere shell swept since the last firing — every loaded, non-air block whose
     * centre is inside radius {@code r} of {@code c} AND was outside radius {@code prevR} of
     * {@code prev}. Pass {@code prevR = 0} for a fresh sphere. Blocks behind a veil wall from
     * {@code c} are skipped. Returns how many blocks were newly queued.
     */
    public static int sweep(ServerLevel level, Vec3 c, double r, Vec3 prev, double prevR) {
        if (!Aim.canGrief(level) || r < 0.5) return 0;
        Job job = null;
        // At most one job per level; a new level's queue starts sized for 4096 positions.
        for (int i = 0, n = JOBS.size(); i < n; i++) if (JOBS.get(i).level() == level) { job = JOBS.get(i); break; }
        if (job == null) { job = new Job(level, new LongArrayFIFOQueue(4096)); JOBS.add(job); }

        // The scan box spans ceil(r) around the floored centre; the per-block distance test trims
        // it to the sphere.
        int ri = (int) Math.ceil(r);
        int cx = (int) Math.floor(c.x), cy = (int) Math.floor(c.y), cz = (int) Math.floor(c.z);
        double r2 = r * r, p2 = prevR * prevR;
        int minY = level.getMinY(), maxY = level.getMaxY();
        int queued = 0;
        // veil walls are only checked when the level has any veils
        boolean veils = !VeilManager.veils(level).isEmpty();
        for (int x = cx - ri; x <= cx + ri; x++) {
            double dx = x + 0.5 - c.x, px = x + 0.5 - prev.x;
            // Y is clamped to the build height, so a sphere past the top or bottom scans only
            // valid layers.
            for (int y = Math.max(minY, cy - ri); y <= Math.min(maxY, cy + ri); y++) {
                double dy = y + 0.5 - c.y, py = y + 0.5 - prev.y;
                for (int z = cz - ri; z <= cz + ri; z++) {
                    double dz = z + 0.5 - c.z;
                    if (dx * dx + dy * dy + dz * dz > r2) continue;          // outside the new sphere
                    if (prevR > 0) {
                        double pz = z + 0.5 - prev.z;
                        // Blocks inside the previous sphere were queued by an earlier call and are
                        // skipped to avoid duplicates.
                        if (px * px + py * py + pz * pz <= p2) continue;      // already swept
                    }
                    CURSOR.set(x, y, z);
                    if (!level.isLoaded(CURSOR) || level.getBlockState(CURSOR).isAir()) continue;
                    // never erase through a veil wall between the centre and the block
                    if (veils && VeilManager.walled(level, c, Vec3.atCenterOf(CURSOR))) continue;
                    // The position is stored as a long, so reusing the cursor afterwards does not
                    // alter queued entries.
                    job.queue().enqueue(CURSOR.asLong());
                    queued++;
                }
            }
        }
        return queued;
    }

    /** Blocks queued but not yet erased. */
    public static int pending() {
        int n = 0;
        for (Job j : JOBS) n += j.queue().size();
        return n;
    }

    /* ——— the server-tick integrator ——————————————————————————————————————————————————— */

    private static void tick() {
        int budget = BUDGET;
        for (int i = 0; i < JOBS.size() && budget > 0; i++) {
            Job job = JOBS.get(i);
            ServerLevel level = job.level();
            LongArrayFIFOQueue q = job.queue();
            BlockState air = Blocks.AIR.defaultBlockState();
            while (budget > 0 && !q.isEmpty()) {
                // Blocks are checked again at erase time because the world may have changed since
                // they were queued.
                CURSOR.set(q.dequeueLong());
                // skip unloaded, no longer erasable, or domain-owned positions
                if (!level.isLoaded(CURSOR) || !Aim.erasable(level, CURSOR) || DomainManager.ownsBlock(level, CURSOR)) continue;
                // flag 2: send to clients without neighbour updates
                level.setBlock(CURSOR, air, 2);
                erasedTotal++;
                budget--;
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The inner catch logs and swallows failures so one bad block does not escape the tick
        // event.
        Guard.accept("LimitlessReach.onServerTick", event, ev -> onServerTickBody(ev));
    }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        try {
            tick();
        } catch (Exception e) {
            JJK.LOGGER.error("Limitless erasure tick failed", e);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Jobs hold level references, so clearing them also drops the old server's levels.
        JOBS.clear(); // a queue is per-server; never carry one into the next world
    }

    private LimitlessReach() {}
}
