/*
 * Runs a scripted performance pass over the colony city: plan queues every action through the step
 * callback, as a tick delay and a runnable, and returns at once, so all work happens later in
 * queue order. The helpers fps, mspt and meshed each queue a run of sampling steps plus one
 * reporting step, and they pass results between steps through small arrays captured by the
 * lambdas. The scene runs in this order: reset and enter the colony, drop from height, stand at
 * street level with and without the colony's fighters, fly across the city, take the aerial view,
 * then restore client settings. Server-side work goes through server(), and check feeds the pass
 * and fail totals logged at the end.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyCityFeature;
import com.melberel.jjk.colony.ColonyData;
import com.melberel.jjk.games.CullingGames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/** b14_colperf: measures the colony city's performance. Client FPS while
 *  dropping in, at street level and from the air, server MSPT
 *  (getCurrentSmoothedTickTime) with and without the fighters, and the cost of
 *  generating the city's chunks. The census checks card 14.70: no block
 *  entities and nothing that grows or decays in the city. */
public final class B14ColperfAutoTest {

    /**
     * Tallied by check across every step and printed in the final DONE line.
     */
    static int pass, fail;
    static final int BASE = 64;
    /** Street level, looking down a street. */
    static final Vec3 STREET = new Vec3(4.5, BASE + 2.0, -70.0);
    /**
     * Seen from STREET this target lies 140 blocks further along z and higher up, so look gives
     * yaw 0 and a slight upward pitch down the street.
     */
    static final Vec3 STREET_LOOK = new Vec3(4.5, BASE + 30.0, 70.0);
    /** The drop spot and the aerial view. */
    static final Vec3 AIR = new Vec3(-90.5, BASE + 211.0, -90.5);
    /**
     * From AIR at y 275 this point, (60.5, 64, 60.5), lies below and diagonally inward, so the
     * aerial camera pitches steeply downward.
     */
    static final Vec3 AIR_LOOK = new Vec3(BASE - 3.5, BASE, BASE - 3.5);

    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) {
                // An exception is a failure like any other.
                JJK.LOGGER.error("[R13] step failed", e);
                // The exception is caught here and not rethrown, so it only counts as a failure.
                check("step ran", false, e.toString());
            }
        });
    }

    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void info(String what, Object detail) {
        JJK.LOGGER.info("[R13] info perf {} ({})", what, detail);
    }

    static ServerLevel colony(ServerPlayer p) {
        return Colony.level(p.level().getServer());
    }

    static void look(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 target) {
        // The direction runs from the eye, not the feet, so the target sits at the centre of the
        // view; yaw = atan2(-dx, dz) is 0 when facing +z and pitch is negated so that looking up
        // is negative.
        Vec3 d = target.subtract(feet.add(0, p.getEyeHeight(), 0));
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // The empty set makes the position and rotation absolute rather than relative.
        p.teleportTo(level, feet.x, feet.y, feet.z, Set.of(), yaw, pitch, true);
    }

    /** Samples the client FPS every 20 ticks, then reports average and minimum. */
    static void fps(BiConsumer<Integer, Runnable> step, String where, int n) {
        // Holds the sum, the count and the minimum; the minimum starts at 999, so a run with no
        // samples reports min 999, and the average divides by at least 1.
        int[] sum = {0, 0, 999};
        for (int i = 0; i < n; i++) {
            // Each of the n steps waits 20 ticks before sampling, so n = 10 covers 200 ticks.
            step.accept(20, () -> {
                int f = Minecraft.getInstance().getFps();
                sum[0] += f;
                sum[1]++;
                sum[2] = Math.min(sum[2], f);
            });
        }
        step.accept(1, () -> info("client FPS " + where,
                String.format("avg %.0f, min %d", (double) sum[0] / Math.max(1, sum[1]), sum[2])));
    }

    /** getCurrentSmoothedTickTime, sampled server-side; the average goes to out[0]. */
    static void mspt(BiConsumer<Integer, Runnable> step, String where, int n, double[] out) {
        // Holds the sum, the count and the maximum; the caller reads out[0] only in a step queued
        // after the reporting step below, because it is written there.
        double[] sum = {0.0, 0.0, 0.0};
        for (int i = 0; i < n; i++) {
            // The sample hops onto the server through server(), so a failure becomes a FAIL
            // instead of being lost.
            step.accept(20, () -> server(p -> {
                double t = p.level().getServer().getCurrentSmoothedTickTime();
                sum[0] += t;
                sum[1]++;
                sum[2] = Math.max(sum[2], t);
            }));
        }
        step.accept(1, () -> server(p -> {
            out[0] = sum[0] / Math.max(1.0, sum[1]);
            info("server MSPT " + where, String.format("avg %.2f ms, max %.2f ms (%d colony entities)",
                out[0], sum[2], count(colony(p))));
        }));
    }

    static int count(ServerLevel c) {
        int n = 0;
        // Null entries are skipped, as in kinds and census.
        for (var e : c.getAllEntities()) if (e != null) n++;
        return n;
    }

    static String kinds(ServerLevel c) {
        Map<String, Integer> m = new TreeMap<>();
        for (var e : c.getAllEntities()) {
            if (e == null) continue;
            // Strips the "entity." prefix from each description id and tallies by type; the
            // TreeMap keeps the printout sorted.
            m.merge(e.getType().getDescriptionId().replace("entity.", ""), 1, Integer::sum);
        }
        return m.toString();
    }

    /** How long the terrain takes to get onto the screen when we arrive. */
    static void meshed(BiConsumer<Integer, Runnable> step, String where) {
        int[] t = {0, -1, 0, 0}; // elapsed, when, fps sum, fps count
        // 120 steps of 5 ticks give the 600-tick limit named in the report.
        for (int i = 0; i < 120; i++) {
            step.accept(5, () -> {
                var mc = Minecraft.getInstance();
                // Once t[1] is set, the remaining queued steps do nothing, so the FPS average
                // covers only the loading period.
                if (t[1] >= 0) return;
                t[0] += 5;
                t[2] += mc.getFps();
                t[3]++;
                // The sections are not accepted as done before 40 ticks; until then, and while
                // they are incomplete, regraph is called every 20 ticks.
                if (t[0] >= 40 && mc.levelRenderer.hasRenderedAllSections())
                    t[1] = t[0];
                else if (t[0] % 20 == 0)
                    B14Colony3AutoTest.regraph(mc);
            });
        }
        step.accept(1, () -> info("loading " + where,
            (t[1] < 0 ? "NOT all meshed after 600 ticks" : "all meshed after " + t[1] + " ticks")
            + String.format(", FPS meanwhile avg %.0f", (double) t[2] / Math.max(1, t[3]))));
    }

    /** Census the colony chunks around the player: block entities, random-ticking
     *  blocks, light emitters and entities, by type. */
    static void census(ServerPlayer p, int r, String where) {
        ServerLevel c = colony(p);
        int chunks = 0, be = 0, ticking = 0, lights = 0, tickSections = 0, solid = 0, glass = 0, sections = 0;
        Map<String, Integer> tick = new TreeMap<>();
        Map<String, Integer> bes = new TreeMap<>();
        Map<String, Integer> lit = new TreeMap<>();
        // A shift by 4 turns block coordinates into chunk coordinates; r = 12 spans a 25 by 25
        // grid, at most 625 chunks.
        int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
        for (int cx = pcx - r; cx <= pcx + r; cx++) for (int cz = pcz - r; cz <= pcz + r; cz++) {
            // getChunkNow returns null for chunks that are not loaded, so only loaded chunks enter
            // the counts.
            LevelChunk ch = c.getChunkSource().getChunkNow(cx, cz);
            if (ch == null) continue;
            chunks++;
            for (BlockEntity e : ch.getBlockEntities().values()) {
                be++;
                bes.merge(e.getBlockState().getBlock().getDescriptionId(), 1, Integer::sum);
            }
            for (LevelChunkSection s : ch.getSections()) {
                if (s.hasOnlyAir()) continue;
                sections++;
                if (s.isRandomlyTicking()) tickSections++;
                // Walks all 4096 positions of each non-empty section.
                for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                    BlockState st = s.getBlockState(x, y, z);
                    if (st.isAir()) continue;
                    solid++;
                    // Glass, panes and bars are counted separately.
                    if (st.getBlock() instanceof TransparentBlock
                        || st.getBlock() instanceof IronBarsBlock) glass++;
                    if (st.isRandomlyTicking()) {
                        ticking++;
                        tick.merge(st.getBlock().getDescriptionId(), 1, Integer::sum);
                    }
                    if (st.getLightEmission() > 0) {
                        lights++;
                        lit.merge(st.getBlock().getDescriptionId(), 1, Integer::sum);
                    }
                }
            }
        }
        // The per-chunk figures use integer division, so fractions are dropped.
        info("census " + where, chunks + " chunks, " + sections + " non-empty sections, "
            + solid / Math.max(1, chunks) + " blocks per chunk (" + glass / Math.max(1, chunks) + " glass / panes / bars): "
            + be + " block entities " + bes + "; "
            + ticking + " random-ticking blocks in " + tickSections + " sections " + tick + "; "
            + lights + " light emitters " + lit + "; scheduled block ticks "
            + c.getBlockTicks().count() + ", fluid ticks " + c.getFluidTicks().count()
            + "; " + count(c) + " entities " + kinds(c));
        // Only the street census asserts card 14.70; the aerial census only reports.
        if (where.startsWith("street")) {
            // The 14.70 structural half: no block entities and nothing that
            // grows or decays in the city.
            check("14.70: no block entities in the city (no barrels, bells, chests...)",
                be == 0, be + " in " + chunks + " chunks " + bes);
            int growing = 0;
            // Matches substrings of description ids among the random-ticking kinds, so any id
            // containing "leaves" or "stem" counts toward growing.
            for (var e : tick.entrySet()) if (e.getKey().matches(
                ".*(wheat|carrots|potatoes|beetroots|farmland|leaves|sapling|stem|bamboo|cane|kelp|cactus).*"))
                growing += e.getValue();
            check("14.70: no crops, farmland or leaves in the city (nothing that grows or decays)",
                growing == 0, growing + " " + tick);
        }
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        // Snapshots of the generation chunk count and nanosecond total, taken before entering the
        // colony so that the later deltas cover only this visit.
        long[] gen = new long[2];
        double[] withF = {0.0};
        double[] without = {0.0};
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode survival @s"));
        // Fixed settings make the FPS numbers comparable: render distance 12, no vsync, cap 260,
        // throttled only when minimized.
        step.accept(5, () -> {
            Options o = Minecraft.getInstance().options;
            o.renderDistance().set(12);
            o.enableVsync().set(false);
            o.framerateLimit().set(260);
            o.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        });
        // The plan owns the scene; the player may have been anywhere.
        step.accept(5, () -> server(p -> {
            // Leaves any old colony state and joins the games before entering, so the run always
            // starts from a fresh entry.
            if (Colony.in(p)) Colony.out(p);
            ColonyData.get(p.level().getServer()).end(p.getUUID());
            CullingGames g = CullingGames.get(p.level().getServer());
            if (!g.in(p.getUUID())) g.join(p, false);
            gen[0] = ColonyCityFeature.CHUNKS.get();
            gen[1] = ColonyCityFeature.NANOS.get();
            // Reset the worst chunk and take deltas from here on.
            ColonyCityFeature.WORST.set(0L);
            Colony.enter(p, p.position(), p.getYRot());
            look(p, colony(p), AIR, AIR_LOOK); // fall spot, high and away
        }));

        // The drop from height: sample the FPS while falling.
        int[] f = {0, 0, 999};
        for (int i = 0; i < 30; i++) {
            step.accept(10, () -> {
                var mc = Minecraft.getInstance();
                // Samples only while the player is airborne and below the start height; 30 steps
                // of 10 ticks cover 300 ticks, and steps outside the fall are skipped.
                if (mc.player == null || mc.player.getY() > BASE + 210.0 || mc.player.onGround()) return;
                f[0] += mc.getFps(); f[1]++; f[2] = Math.min(f[2], mc.getFps());
            });
        }
        step.accept(1, () -> info("client FPS during the drop from y " + (BASE + 211),
            String.format("avg %.0f, min %d over %d samples", (double) f[0] / Math.max(1, f[1]), f[2], f[1])));
        step.accept(5, () -> server(p -> {
            info("landed", String.format("y %.1f on ground %s", p.getY(), p.onGround()));
        }));
        // Creative after landing keeps the later camera moves from falling or taking damage.
        step.accept(5, () -> command.accept("gamemode creative @s"));

        // The street, looking far down it.
        step.accept(5, () -> server(p -> look(p, colony(p), STREET, STREET_LOOK)));
        meshed(step, "the street");
        // A 300-tick settle before the census and sampling.
        step.accept(300, () -> {});

        step.accept(5, () -> server(p -> census(p, 12, "street (r 12)")));
        fps(step, "at street level, fighters about", 10);
        mspt(step, "at street level, fighters about", 15, withF);
        // Average = nanosecond delta / 1e6 / chunk delta; for example 1e9 ns over 200 chunks gives
        // 1000 ms / 200 = 5.00 ms.
        step.accept(5, () -> server(p -> info("chunk generation", String.format(
            "%d chunks, avg %.2f ms, worst %.2f ms",
            ColonyCityFeature.CHUNKS.get() - gen[0],
            (ColonyCityFeature.NANOS.get() - gen[1]) / 1e6
                / Math.max(1, ColonyCityFeature.CHUNKS.get() - gen[0]),
            ColonyCityFeature.WORST.get() / 1e6))));
        step.accept(5, () -> command.accept("gamemode spectator @s"));
        step.accept(5, () -> server(p -> {
            // Remove the colony's own entities.
            List<Entity> ours = new ArrayList<>();
            // Collects first and discards afterwards, so the entity collection is not changed
            // while it is being iterated; only entities tagged jjk_colony are removed.
            for (var e : colony(p).getAllEntities())
                if (e != null && e.getPersistentData().getBooleanOr("jjk_colony", false)) ours.add(e);
            ours.forEach(Entity::discard);
        }));
        step.accept(100, () -> {});
        fps(step, "at street level, no fighters", 10);
        mspt(step, "at street level, no fighters", 15, without);
        // The fighters' share of the same ticks.
        step.accept(1, () -> info("the fighters' share of the tick",
            String.format("%.2f ms", withF[0] - without[0])));
        step.accept(5, () -> shot.accept("r13_b14perf_street"));

        // Sweep across the whole city, then a fixed aerial view.
        step.accept(5, () -> server(p -> look(p, colony(p),
            new Vec3(-320.5, BASE + 40.0, -200.5), new Vec3(400.0, BASE + 20.0, -200.5))));
        step.accept(40, () -> {});
        int[] fl = {0, 0, 999};
        double[] fm = {0.0};
        // 160 steps of 2 ticks, moving 4 blocks each time, take x from -320.5 to 315.5 over 320
        // ticks.
        for (int i = 0; i < 160; i++) {
            final int ii = i;
            step.accept(2, () -> {
                server(p -> {
                    look(p, colony(p), new Vec3(-320.5 + ii * 4, BASE + 40.0, -200.5),
                        new Vec3(400.0, BASE + 20.0, -200.5));
                    // Keeps the highest smoothed tick time seen during the flight.
                    fm[0] = Math.max(fm[0], p.level().getServer().getCurrentSmoothedTickTime());
                });
                int fpsNow = Minecraft.getInstance().getFps();
                fl[0] += fpsNow; fl[1]++; fl[2] = Math.min(fl[2], fpsNow);
            });
        }
        step.accept(1, () -> info("flight across the city (640 blocks in 16 s)",
            String.format("client FPS avg %.0f, min %d; server MSPT (smoothed) max %.2f ms",
                (double) fl[0] / Math.max(1, fl[1]), fl[2], fm[0])));
        // Raised to 16 for the aerial view only and set back to 12 after the screenshot.
        step.accept(5, () -> Minecraft.getInstance().options.renderDistance().set(16));
        step.accept(5, () -> server(p -> look(p, colony(p), AIR, AIR_LOOK)));
        meshed(step, "the aerial view (render distance 16)");
        step.accept(100, () -> {});
        fps(step, "aerial at y " + (BASE + 211) + " (render distance 16)", 10);
        // A fresh one-element array, because this average is not used afterwards.
        mspt(step, "aerial at y " + (BASE + 211), 10, new double[1]);
        step.accept(5, () -> server(p -> census(p, 12, "aerial (r 12)")));
        step.accept(5, () -> shot.accept("r13_b14perf_aerial"));
        step.accept(5, () -> Minecraft.getInstance().options.renderDistance().set(12));
        // With no fighter in the city the server tick stays well under budget.
        step.accept(5, () -> server(p -> {
            // without[0] is the no-fighter street average from the mspt run queued earlier.
            check("14.70: server tick in the colony stays well under budget (no fighters < 25 ms)",
                without[0] < 25.0, String.format("%.2f ms", without[0]));
            if (Colony.in(p)) Colony.out(p);
        }));
        // Give the player his client settings back.
        step.accept(5, () -> {
            Options o = Minecraft.getInstance().options;
            o.renderDistance().set(8);
            o.enableVsync().set(true);
            o.framerateLimit().set(120);
            o.inactivityFpsLimit().set(InactivityFpsLimit.AFK);
        });
        step.accept(5, () -> command.accept("gamemode survival @s"));
        // The 20-tick delay lets earlier queued checks finish before the totals are logged.
        step.accept(20, () -> JJK.LOGGER.info("[R13] b14_colperf DONE pass={} fail={}", pass, fail));
    }
}
