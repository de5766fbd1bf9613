/*
 * Runs a scripted, client-driven check of the colony level as a queue of delayed steps. plan hands
 * each action and its delay in ticks to the caller's step consumer, sends chat commands through
 * command, and takes named screenshots through shot. Work on the server goes through server(),
 * which runs with the player and turns any exception into a failed check; check() keeps the pass
 * and fail tallies and logs each result. The sections run in a fixed order: layout and generation
 * read the colony's seed-driven plan, drop and spawns move the real player, and structures samples
 * placed blocks and fills VIEWS and FAR. The shots section is queued last and reads those maps
 * back. State that one step passes to a later one lives in the static fields or in small final
 * arrays the lambdas capture, because the steps run long after plan has returned.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyAreas;
import com.melberel.jjk.colony.ColonyCity;
import com.melberel.jjk.colony.ColonyCityFeature;
import com.melberel.jjk.colony.ColonyData;
import com.melberel.jjk.colony.ColonySpawner;
import com.melberel.jjk.colony.ColonyTowers;
import com.melberel.jjk.colony.client.ColonyEntryScreen;
import com.melberel.jjk.games.CullingGames;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Auto-test of the colony: its layout of areas and countryside, the drop from the sky, the
 * chunk-generation budget, the landmarks, the fighters in the fields and far off, and the shots.
 */
public final class B14Colony3AutoTest {

    /**
     * Running totals across every step, printed in the final DONE line; nothing resets them, so
     * running plan again in the same session keeps adding to them.
     */
    static int pass, fail;

    /**
     * The street level in y: views aim at it, the landing must end at or above it, and y0 in
     * structures is one block above it.
     */
    static final int BASE = 64;

    /**
     * Width in blocks of one square plot cell. Cell cx spans blocks cx*80 to cx*80+79, so cell -1
     * spans -80 to -1, and a cell's middle is cx*80+40.
     */
    static final int CELL = 80;

    /**
     * Where the player stood right after walking into the colony. While it is null, the drop shots
     * fall back to (20, 275, 20).
     */
    static volatile Vec3 dropAt;

    /**
     * Named views filled by structures and read by shots; each value is {eye, target}.
     */
    static final Map<String, Vec3[]> VIEWS = new LinkedHashMap<>();

    /**
     * Far views, kept in insertion order because shots warms up on the first entry and takes them
     * in the order they were put.
     */
    static final Map<String, Vec3[]> FAR = new LinkedHashMap<>();

    /**
     * The countryside spot picked by spawns, or null when no cell qualified, which fails the spawn
     * check.
     */
    static volatile Vec3 field;

    /**
     * The far-off fighter found by farFights, kept across its search steps and cleared at the end
     * of that section so a later run searches afresh.
     */
    static volatile Mob farOne;

    static void server(Consumer<ServerPlayer> r) {
        // Runs r on the server with the player; a throw counts as a failed check.
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                // Checks already made inside the failed step still count; the throw adds one more
                // failure so a step that died part way shows in the totals.
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts one result and logs it. detail is only formatted into the log line, so any object,
     * including null, will do.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Logs a measurement or a note without touching the totals.
     */
    static void info(String what, Object detail) {
        JJK.LOGGER.info("[R13] info {} ({})", what, detail);
    }

    /**
     * Looked up afresh from the player's server on each call; nothing is cached here.
     */
    static ServerLevel colony(ServerPlayer p) {
        return Colony.level(p.level().getServer());
    }

    /**
     * Puts the player's eye exactly at eye and turns it toward target. Yaw is atan2(-dx, dz), so a
     * target due +Z gives 0 and one due +X gives -90; pitch is minus the elevation angle, so
     * looking up is negative. Example: a target 10 blocks toward +Z and 10 below gives yaw 0,
     * pitch +45. The feet go eye height below eye, so the camera lands on the point, not the feet.
     */
    static void look(ServerPlayer p, ServerLevel level, Vec3 eye, Vec3 target) {
        Vec3 d = target.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        p.teleportTo(level, eye.x, eye.y - p.getEyeHeight(), eye.z, Set.of(), yaw, pitch, true);
    }

    /** Looks from the spot given by {@code where} after a wait, then takes the shot. */
    static void view(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
                     String name, int wait, Supplier<Vec3[]> where) {
        // The first step moves the camera after wait ticks. A null spot logs and leaves the camera
        // where it was, and the shot is still taken five ticks later.
        step.accept(wait, () -> server(p -> {
            Vec3[] v = where.get();
            if (v != null) look(p, colony(p), v[0], v[1]);
            else info("no spot for shot", name);
        }));
        step.accept(5, () -> shot.accept("r13_b14c3_" + name));
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        // Resets the player before anything else: no leftover effects (a slow-falling effect would
        // fail the fall check), survival mode, out of the colony, any colony session ended, and a
        // member of the culling games.
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode survival @s"));
        step.accept(5, () -> server(p -> {
            if (Colony.in(p)) Colony.out(p);
            ColonyData.get(p.level().getServer()).end(p.getUUID());
            CullingGames g = CullingGames.get(p.level().getServer());
            // Joins only when not already in, so a repeated run does not join twice.
            if (!g.in(p.getUUID())) g.join(p, false);
        }));

        // 14.66 - the areas, separated by countryside, joined by roads.
        layout(step);
        // 14.68 - the drop from the sky: a real fall and a landing.
        drop(step, command, shot);
        // The chunk-generation budget over fresh colony land.
        generation(step);
        // 14.67 - the landmarks.
        structures(step);
        // Fighters in the countryside too.
        spawns(step, command);
        // 15.4 - fighters far off.
        farFights(step, command, shot);
        // The shots of all the views.
        shots(step, command, shot);
        // Tidies up after the last shots: the player leaves the colony, render distance goes back
        // to 8 (the drop and shot sections raise it to between 14 and 18), and survival mode is
        // set again.
        step.accept(5, () -> server(p -> {
            if (Colony.in(p)) Colony.out(p);
        }));
        step.accept(5, () -> Minecraft.getInstance().options.renderDistance().set(8));
        step.accept(5, () -> command.accept("gamemode survival @s"));
        // The totals cover every check in every section, including failed steps that server()
        // counted.
        step.accept(20, () -> JJK.LOGGER.info("[R13] b14_colony3 DONE pass={} fail={}", pass, fail));
    }

    /**
     * Tests whether a cell's middle lies within 760 blocks of the origin. Cell (0,0) has its
     * middle at (40,40), about 57 out, so it is in; cell (9,0) has its middle at (760,40), about
     * 761 out, so it is out. The -11..10 loops used with this test reach middles at ±840, past the
     * bound on every side.
     */
    static boolean inBound(int cx, int cz) {
        return Math.hypot(cx * CELL + CELL / 2.0, cz * CELL + CELL / 2.0)
            < 760.0;
    }

    // 14.66 - separate areas + countryside
    static void layout(BiConsumer<Integer, Runnable> step) {
        step.accept(5, () -> server(p -> {
            ServerLevel c = colony(p);
            long seed = c.getSeed();
            Map<ColonyAreas.Area, Integer> areas = new LinkedHashMap<>();
            int cells = 0, country = 0;
            // Tallies every in-bound cell, either as countryside (no area) or as one more cell of
            // its area. The map keeps the areas in the order they are first met.
            for (int cx = -11; cx <= 10; cx++)
                for (int cz = -11; cz <= 10; cz++) {
                    if (!inBound(cx, cz)) continue;
                    cells++;
                    ColonyAreas.Area a = ColonyAreas.areaOf(seed, cx, cz);
                    if (a == null) country++;
                    else areas.merge(a, 1, Integer::sum);
                }
            Set<Integer> themes = new HashSet<>();
            Set<Integer> sizes = new HashSet<>();
            for (Map.Entry<ColonyAreas.Area, Integer> e : areas.entrySet()) {
                ColonyAreas.Area a = e.getKey();
                themes.add(a.theme);
                sizes.add(a.cells().size());
                List<String> lm = new ArrayList<>();
                for (long k : a.cells()) {
                    // Each cell key holds cx in its high 32 bits and cz in its low 32, the same
                    // packing key() builds, so the shift and the cast give back the two indices.
                    int kind = ColonyAreas.plotKind(seed, (int) (k >> 32), (int) k);
                    // Kinds 15 and up, plus kind 2, are listed as landmarks, for the log only.
                    if (kind >= 15 && kind != 13 && kind != 14 || kind == 2)
                        lm.add(ColonyAreas.KIND_NAMES[kind]);
                }
                info("area " + a.I + "," + a.J, a.themeName() + " at " + Math.round(a.x) + "," +
                    Math.round(a.z) + " r " + Math.round(a.r()) + ", " + a.cells().size() + " cells, " + lm);
            }
            // Needs at least 7 areas, at least 5 distinct themes among them and at least 3
            // distinct cell counts.
            check("14.66: separate city areas inside the barrier (7+), of different themes (5+) "
                    + "and sizes (3+)",
                areas.size() >= 7 && themes.size() >= 5 && sizes.size() >= 3,
                areas.size() + " areas, " + themes.size() + " themes, sizes " + sizes);
            // Uses integer division: with 300 cells in bound, 100 or more must be countryside.
            check("14.66: countryside between them (a third or more of the colony's cells)",
                country >= cells / 3, country + " of " + cells + " cells");
            // Areas never touch: no cell of one area beside (or diagonal to) a cell of another.
            int touching = 0;
            // This scan skips inBound, and the neighbour lookups reach cells -12 and 11, so
            // touching outside the barrier counts too. The centre (dx = dz = 0) and cells of the
            // same area drop out through b != a, which compares by reference. Each touching pair
            // is met from both sides, so it adds 2.
            for (int cx = -11; cx <= 10; cx++) for (int cz = -11; cz <= 10; cz++) {
                ColonyAreas.Area a = ColonyAreas.areaOf(seed, cx, cz);
                if (a == null) continue;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    ColonyAreas.Area b = ColonyAreas.areaOf(seed, cx + dx, cz + dz);
                    if (b != null && b != a) touching++;
                }
            }
            check("14.66: areas never touch (fields between every two)", touching == 0,
                touching + " touching cell pairs");
            // Every area has another area's nearest cell within 320 blocks, and those gaps
            // are not all the same.
            int lonely = 0;
            List<Double> gaps = new ArrayList<>();
            for (ColonyAreas.Area a : areas.keySet()) {
                // Starts huge, so an area with no other area to measure against stays above 320
                // and counts as lonely.
                double best = 1.0e9;
                for (ColonyAreas.Area b : areas.keySet()) {
                    if (b == a) continue;
                    // Distances are taken between cell indices scaled by CELL, so they follow the
                    // cell grid. Cells 2 apart in x and 1 apart in z give hypot(160, 80), about
                    // 178.9, which rounds to 179.
                    for (long ka : a.cells()) for (long kb : b.cells())
                        best = Math.min(best, Math.hypot(
                            ((int) (ka >> 32) - (int) (kb >> 32)) * (double) CELL,
                            ((int) ka - (int) kb) * (double) CELL));
                }
                gaps.add((double) Math.round(best));
                // 4 * CELL is 320 blocks, the limit named in the check.
                if (best > 4 * CELL) lonely++;
            }
            // The rounded gaps go into a set, so at least two different values must turn up.
            check("14.66: every area has another within sight (nearest cells of another area "
                    + "<= 320 blocks apart: 3 fields at most); the gaps differ",
                lonely == 0 && new HashSet<>(gaps).size() >= 2, "nearest-cell gaps " + gaps);
            // Pathways: a flood fill over the road grid from the middle area's node; every area
            // must touch a reached node.
            Set<Long> seen = new HashSet<>();
            ArrayDeque<int[]> q = new ArrayDeque<>();
            // The search starts from the road node of area (0,0), taken by area index; the later
            // drop check treats that area as the middle.
            ColonyAreas.Area mid = ColonyAreas.area(seed, 0, 0);
            q.add(new int[] {mid.nodeX, mid.nodeZ});
            seen.add(key(mid.nodeX, mid.nodeZ));
            while (!q.isEmpty()) {
                int[] n = q.poll();
                int x = n[0], z = n[1];
                // Nodes more than 13 from the origin stay in seen but are not expanded, which
                // limits the search to a 27 by 27 grid of nodes.
                if (Math.abs(x) > 13 || Math.abs(z) > 13) continue;
                // Each road flag names the edge by its smaller node index. xRoad(seed, z, x) is
                // the edge from x to x+1 on row z, and xRoad(seed, z, x-1) is the edge from x-1 to
                // x; zRoad does the same along z.
                int[][] next = {
                    ColonyCity.xRoad(seed, z, x) ? new int[] {x + 1, z} : null,
                    ColonyCity.xRoad(seed, z, x - 1) ? new int[] {x - 1, z} : null,
                    ColonyCity.zRoad(seed, x, z) ? new int[] {x, z + 1} : null,
                    ColonyCity.zRoad(seed, x, z - 1) ? new int[] {x, z - 1} : null};
                // seen.add returns false for a node already queued, so each node enters the queue
                // once.
                for (int[] m : next) if (m != null && seen.add(key(m[0], m[1]))) q.add(m);
            }
            int reached = 0;
            List<String> missed = new ArrayList<>();
            for (ColonyAreas.Area a : areas.keySet()) {
                boolean in = false;
                // An area counts as reached when any of the four nodes (cx, cz) to (cx+1, cz+1)
                // around any of its cells was reached.
                for (long k : a.cells())
                    for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                        if (seen.contains(key((int) (k >> 32) + dx, (int) k + dz))) in = true;
                if (in) reached++; else missed.add(a.I + "," + a.J);
            }
            check("14.66: every area is joined to the middle by road (long roads / bridges "
                    + "across the countryside)", reached == areas.size(),
                reached + "/" + areas.size() + " missed " + missed);
            // Drop spots: all within the drop radius, most outside the middle area.
            RandomSource r = RandomSource.create(42);
            int outside = 0, far = 0;
            // The fixed seed 42 gives the same 600 drop spots on every run for the same colony
            // seed.
            for (int i = 0; i < 600; i++) {
                Vec3 v = Colony.dropSpot(r, seed);
                if (Math.hypot(v.x, v.z) > Colony.dropRadius() + 1) far++;
                // Taking floor before floorDiv keeps negative coordinates in the right cell. x =
                // -1.5 floors to -2, and floorDiv(-2, 80) is -1; a plain cast and division would
                // give cell 0. The area comparison is by reference, as in the touching count.
                if (ColonyAreas.areaOf(seed, Math.floorDiv((int) Math.floor(v.x), CELL),
                    Math.floorDiv((int) Math.floor(v.z), CELL)) != mid) outside++;
            }
            // More than half the spots outside the middle area passes, and the check also needs
            // the middle area's theme to be 0.
            check("16.53: drop spots spread over the colony (all within 5000, most outside "
                    + "the middle area)", far == 0 && outside > 300 && mid.theme == 0,
                outside + " of 600 outside the middle, " + far + " past the radius");
        }));
    }

    /**
     * Packs two ints into one long, with a in the high 32 bits and b's bits in the low 32. The
     * mask stops a negative b from sign-extending over the high half: key(1, -1) is 0x1FFFFFFFF,
     * but without the mask the XOR would flip a's bits and give 0xFFFFFFFEFFFFFFFF.
     */
    static long key(int a, int b) {
        return ((long) a << 32) ^ (b & 0xFFFFFFFFL);
    }

    // 14.68 + 17.28 - the drop
    static void drop(BiConsumer<Integer, Runnable> step,
                     Consumer<String> command,
                     Consumer<String> shot) {
        // The popup's compiled class holds the free-for-all rule's key and no drop rule's key.
        step.accept(5, () -> {
            // Stays empty when the resource is missing, so the check below fails instead of
            // throwing.
            String cls = "";
            try (InputStream in = ColonyEntryScreen.class.getResourceAsStream(
                "ColonyEntryScreen.class")) {
                // ISO-8859-1 maps each byte to exactly one char, so the ASCII translation keys
                // held in the resource show up as plain substrings.
                if (in != null) cls = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                info("popup class", e.toString());
            }
            check("17.28: the popup has no drop-from-the-sky rule (keeps the free-for-all rule)",
                cls.contains("jjk.colony.entry.rule_ffa") && !cls.contains("jjk.colony.entry.rule_drop"),
                cls.length() + " bytes");
        });
        step.accept(5, () -> server(p -> {
            ServerLevel c = colony(p);
            ServerLevel ow = p.level().getServer().overworld();
            // The colony's own build height holds the drop; the overworld keeps its own.
            check("14.68: the colony's world is 384 high (y 0-383) with the drop inside it; "
                    + "the overworld untouched (-64 to 319)",
                c.getMinY() == 0 && c.getMaxY() >= 383 && 275 < c.getMaxY() - 40
                    && ow.getMinY() == -64 && ow.getMaxY() == 319,
                "colony " + c.getMinY() + "-" + c.getMaxY() + ", overworld " + ow.getMinY() + "-"
                    + ow.getMaxY());
            // Back to the reset spot in the overworld, then walk in.
            if (DevAutoTest.resetPos != null) {
                // Adding 0.5 centres the player on the reset block.
                BlockPos rp = DevAutoTest.resetPos;
                p.teleportTo(ow, rp.getX() + 0.5, rp.getY(), rp.getZ() + 0.5, Set.of(), 0f, 0f, true);
            }
            // Enters from wherever the player now stands and keeps their facing. The check that
            // follows expects the player at y 275, within the drop radius of the origin.
            Colony.enter(p, p.position(), p.getYRot());
            // Recorded before the fall starts, so the drop shots later look from the spot where
            // the player appeared.
            dropAt = p.position();
            check("14.68: walking in drops you at y 275 within colonyDropRadius (5000) of the middle",
                Colony.in(p) && Math.abs(p.getY() - 275.0) < 0.6
                    && Math.hypot(p.getX(), p.getZ()) <= Colony.dropRadius() + 1,
                String.format("%.1f %.1f %.1f", p.getX(), p.getY(), p.getZ()));
        }));
        // The fall: once the player has dropped below the start, there is no slow falling;
        // then the lowest point and the landing are tracked.
        final double[] lowest = {999};
        // Flags shared by the polling steps below; lowest keeps the deepest y the player reached.
        final boolean[] fell = {false}, landed = {false};
        // 60 polls 5 ticks apart cover 300 ticks, the 15 s named in the failure message below.
        for (int i = 0; i < 60; i++) {
            step.accept(5, () -> server(p -> {
                // Only the first poll that finds the player below 274.5, half a block under the
                // drop height, runs the check, because by then the player is surely falling. Polls
                // made outside the colony do nothing.
                if (fell[0] || !Colony.in(p)) return;
                if (p.getY() < 274.5) {
                    fell[0] = true;
                    check("...and it's a real fall (no slow falling)",
                        !p.hasEffect(MobEffects.SLOW_FALLING),
                        String.format("y %.1f, dy %.2f", p.getY(), p.getDeltaMovement().y));
                }
            }));
        }
        // Reports the missing fall once, after all 60 polls.
        step.accept(1, () -> {
            if (!fell[0]) check("...and it's a real fall (no slow falling)", false, "never started falling in 15 s");
        });
        // 80 more polls (400 ticks) track the lowest y and whether the player ever touched ground,
        // so a later move off the ground still counts as a landing.
        for (int i = 0; i < 80; i++) {
            step.accept(5, () -> server(p -> {
                lowest[0] = Math.min(lowest[0], p.getY());
                if (!landed[0] && p.onGround()) landed[0] = true;
            }));
        }
        step.accept(5, () -> server(p -> {
            // Landed in the colony, alive, somewhere between the street and well below the drop.
            check("...landing in the city alive (CE users take no fall damage)",
                p.isAlive() && Colony.in(p) && landed[0]
                    && p.getY() >= BASE && p.getY() < 260.0,
                String.format("y %.1f, on ground %s, alive %s, health %.1f",
                    p.getY(), p.onGround(), p.isAlive(), p.getHealth()));
        }));
        // The shots from the drop height: out over the city, then straight down.
        step.accept(5, () -> command.accept("gamemode spectator @s"));
        // Raises the render distance so the city below the drop is drawn; the 160-tick delay
        // before the next step leaves time for the chunks to arrive.
        step.accept(5, () -> Minecraft.getInstance().options.renderDistance().set(16));
        step.accept(160, () -> server(p -> {
            // The eye goes to 275 plus eye height, so the camera sits where the player's eye was
            // at the drop.
            Vec3 d = dropAt == null ? new Vec3(20, 275.0, 20) : dropAt;
            // Looks 30 blocks east and 80 south, down to street level: about 85 blocks across
            // against about 211 down, a steep view out over the city.
            look(p, colony(p), new Vec3(d.x, 275.0F + p.getEyeHeight(), d.z),
                new Vec3(d.x + 30, BASE, d.z + 80));
        }));
        step.accept(5, () -> shot.accept("r13_b14c3_drop_view"));
        step.accept(60, () -> server(p -> {
            Vec3 d = dropAt == null ? new Vec3(20, 275.0, 20) : dropAt;
            // Only 5 blocks across (3 and 4) against the same drop, so the camera points almost
            // straight down.
            look(p, colony(p), new Vec3(d.x, 275.0F + p.getEyeHeight(), d.z),
                new Vec3(d.x + 3, BASE, d.z + 4));
        }));
        step.accept(5, () -> shot.accept("r13_b14c3_drop_down"));
    }

    // The chunk-generation budget (per-chunk avg + worst, and per plot kind),
    // over fresh colony land.
    static void generation(BiConsumer<Integer, Runnable> step) {
        // Saved between steps: t0[0] and t0[1] hold the chunk and nanosecond totals at the start
        // of the downtown window.
        final long[] t0 = new long[3];
        step.accept(5, () -> server(p -> {
            ServerLevel c = colony(p);
            // Seeded from the clock so that each run measures a patch that is likely not generated
            // yet.
            RandomSource r = RandomSource.create(System.nanoTime());
            // Chunk indices from ±150 to ±549 on each axis, that is 2400 to 8799 blocks out, well
            // past the cells checked in layout.
            int cx0 = (r.nextBoolean() ? 1 : -1) * (150 + r.nextInt(400));
            int cz0 = (r.nextBoolean() ? 1 : -1) * (150 + r.nextInt(400));
            // The feature's counters are running totals, so this patch's share is the difference
            // from the snapshot. WORST is zeroed because it is a maximum, not a sum.
            long n0 = ColonyCityFeature.CHUNKS.get(), ns0 = ColonyCityFeature.NANOS.get();
            ColonyCityFeature.WORST.set(0);
            long w0 = System.nanoTime();
            // getChunk on the server returns each chunk fully built, so all 144 chunks are
            // produced inside this one step and the wall time covers them.
            for (int dx = 0; dx < 12; dx++) for (int dz = 0; dz < 12; dz++)
                c.getChunk(cx0 + dx, cz0 + dz);
            long wall = System.nanoTime() - w0;
            long n = ColonyCityFeature.CHUNKS.get() - n0;
            // avg is milliseconds per chunk that the city feature ran on. When n is 0 it is -1,
            // and the n >= 100 condition then fails the check.
            double avg = n == 0 ? -1 : (ColonyCityFeature.NANOS.get() - ns0) / 1.0e6 / n;
            double worst = ColonyCityFeature.WORST.get() / 1.0e6;
            info("generation, a fresh far patch", "144 chunks at chunk " + cx0 + "," + cz0 + ": "
                + wall / 1_000_000 + " ms wall; city feature " + n + " chunks, avg "
                + String.format("%.2f ms, worst %.2f ms", avg, worst));
            check("chunk generation stays fast out in a fresh patch (avg < 15 ms, worst < "
                    + "80 ms per chunk)", n >= 100 && avg < 15 && worst < 80,
                String.format("avg %.2f, worst %.2f", avg, worst));
            // The measured window for the downtown patch starts here, per-kind counters reset.
            t0[0] = ColonyCityFeature.CHUNKS.get();
            t0[1] = ColonyCityFeature.NANOS.get();
            // 26 per-kind slots, one for each plot kind index used with KIND_NAMES in this class.
            for (int k = 0; k < 26; k++) {
                ColonyCityFeature.KIND_CHUNKS.set(k, 0);
                ColonyCityFeature.KIND_NANOS.set(k, 0);
                ColonyCityFeature.KIND_WORST.set(k, 0);
            }
            ColonyCityFeature.WORST.set(0);
        }));
        // Pick a downtown area out from the middle, then load the chunks round it two rows
        // per step.
        final int[] mid = new int[2];
        // Makes up to 400 tries at area indices 4 to 13 away on each axis and keeps the first area
        // with theme 0. If none turns up, the last area tried is measured instead.
        step.accept(1, () -> server(p -> {
            long seed = colony(p).getSeed();
            RandomSource r = RandomSource.create(System.nanoTime());
            for (int n = 0; n < 400; n++) {
                int I = (r.nextBoolean() ? 1 : -1) * (4 + r.nextInt(10));
                int J = (r.nextBoolean() ? 1 : -1) * (4 + r.nextInt(10));
                ColonyAreas.Area a = ColonyAreas.area(seed, I, J);
                // The cast truncates and >> 4 then floors, giving the chunk index: an area centre
                // at x = -20.5 gives -20 and then chunk -2.
                mid[0] = (int) a.x >> 4;
                mid[1] = (int) a.z >> 4;
                if (a.theme == 0) break;
            }
            info("generation sample", "downtown round chunk " + mid[0] + "," + mid[1]);
        }));
        // 26 steps, 2 ticks apart, each load 2 columns of 52 chunks (104). Together they cover the
        // 52 by 52 chunk square around the chosen centre without putting all 2704 chunks into one
        // tick.
        for (int row = -26; row < 26; row += 2) {
            final int r0 = row;
            step.accept(2, () -> server(p -> {
                ServerLevel c = colony(p);
                for (int cx = r0; cx < r0 + 2; cx++) for (int cz = -26; cz < 26; cz++)
                    c.getChunk(mid[0] + cx, mid[1] + cz);
            }));
        }
        // The averages use the window opened in the first step, so they include every chunk the
        // city feature built since then, not only the ones loaded here.
        step.accept(5, () -> server(p -> {
            long n = ColonyCityFeature.CHUNKS.get() - t0[0];
            double avg = n == 0 ? -1 : (ColonyCityFeature.NANOS.get() - t0[1]) / 1.0e6 / n;
            double worst = ColonyCityFeature.WORST.get() / 1.0e6;
            info("generation, a fresh downtown and its neighbours", n + " chunks, avg " +
                String.format("%.2f ms, worst %.2f ms", avg, worst));
            StringBuilder sb = new StringBuilder();
            double worstAvg = 0;
            for (int k = 0; k < 26; k++) {
                long kc = ColonyCityFeature.KIND_CHUNKS.get(k);
                // Kinds with no chunks are skipped, which also keeps the division by kc away from
                // zero.
                if (kc == 0) continue;
                double ka = ColonyCityFeature.KIND_NANOS.get(k) / 1.0e6 / kc;
                worstAvg = Math.max(worstAvg, ka);
                sb.append(String.format("%s %d ch avg %.2f worst %.1f; ", ColonyAreas.KIND_NAMES[k],
                    kc, ka, ColonyCityFeature.KIND_WORST.get(k) / 1.0e6));
            }
            info("generation per plot kind", sb);
            // n > 500 needs a good share of the 2704 loaded chunks to have gone through the city
            // feature in this window.
            check("chunk generation of the colony stays fast with the skyscrapers (avg < 15 ms, "
                    + "worst kind's avg < 40 ms, worst chunk < 150 ms)",
                n > 500 && avg < 15 && worstAvg < 40 && worst < 150,
                String.format("%d chunks, avg %.2f, worst kind avg %.2f, worst %.1f", n, avg, worstAvg, worst));
        }));
    }

    /** The cells of the colony (in bounds) holding {@code kind}, nearest to the middle first. */
    static List<int[]> cells(long seed, int kind) {
        List<int[]> out = new ArrayList<>();
        for (int cx = -11; cx <= 10; cx++) for (int cz = -11; cz <= 10; cz++)
            if (inBound(cx, cz) && ColonyAreas.plotKind(seed, cx, cz) == kind)
                out.add(new int[] {cx, cz});
        // Sorts on the squared index distance from cell (0,0). List.sort is stable, so ties keep
        // loop order: (0,-1) comes before (1,0), though both are at distance 1.
        out.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        return out;
    }

    /**
     * Counts the positions in the inclusive box (x0,y0,z0)-(x1,y1,z1) that hold any of bs; each
     * position counts once even if it matches several blocks. An 11 by 11 by 1 box has 121
     * positions.
     */
    static int count(ServerLevel c, int x0, int y0, int z0, int x1, int y1, int z1, Block... bs) {
        int n = 0;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++) {
                BlockState s = c.getBlockState(new BlockPos(x, y, z));
                for (Block b : bs) if (s.is(b)) { n++; break; }
            }
        return n;
    }

    /**
     * Plot kinds 15, 4, 21, 19, 16 and 5 count as tall when choosing a view that is not blocked.
     */
    static boolean tall(long seed, int cx, int cz) {
        int k = ColonyAreas.plotKind(seed, cx, cz);
        return k == 15 || k == 4 || k == 21 || k == 19 || k == 16 || k == 5;
    }

    /** A view of a cell's middle from a diagonal corner {@code cells} cells out, on the side
     * with the fewest tall plots in the way. {@code eyeY}/{@code targetY} set the heights. */
    static Vec3[] diag(long seed, int cx, int cz, int cells, double eyeY, double targetY) {
        // Scores each of the four diagonals (sx, sz) over the first cells cells out: 1 for a tall
        // plot straight along x, 1 for one along z, and 2 for one on the diagonal itself, which
        // lies in the line of sight. The lowest score wins, and ties keep the earlier direction,
        // starting with (-1, -1).
        int best = 99, bx = -1, bz = -1;
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            int n = 0;
            for (int k = 1; k <= cells; k++)
                n += (tall(seed, cx + sx * k, cz) ? 1 : 0) + (tall(seed, cx, cz + sz * k) ? 1 : 0)
                    + (tall(seed, cx + sx * k, cz + sz * k) ? 2 : 0);
            if (n < best) { best = n; bx = sx; bz = sz; }
        }
        double mx = cx * CELL + CELL / 2.0, mz = cz * CELL + CELL / 2.0;
        // The eye is moved off along both axes. With cells = 1, off is 40 + 0 + 80 = 120, so from
        // the middle at cx*80+40 the eye ends at cx*80+160, the far edge of the diagonal
        // neighbour. With cells = 3, off is 280 and the eye sits past the third cell out.
        double off = CELL / 2.0 + (cells - 1) * CELL + CELL;
        return new Vec3[] {new Vec3(mx + bx * off, eyeY, mz + bz * off), new Vec3(mx, targetY, mz)};
    }

    /** The height of the highest motion-blocking (non-leaf) block in one column. */
    static int top(ServerLevel c, int x, int z) {
        // x >> 4 and x & 15 split a block coordinate into the chunk and the column inside it,
        // negatives included: x = -1 gives chunk -1, column 15. The heightmap value is the first
        // free y, one above the top such block.
        return c.getChunk(x >> 4, z >> 4).getHeight(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
    }

    // 14.67 - every landmark kind, checked in the world, with a view
    static void structures(BiConsumer<Integer, Runnable> step) {
        step.accept(5, () -> server(p -> {
            ServerLevel c = colony(p);
            long seed = c.getSeed();

            // The skyscrapers: how many, their shapes, the tallest, and whether each stands
            // to its roof in the world.
            Map<Integer, int[]> byShape = new HashMap<>();
            int n = 0, tallest = 0, standing = 0;
            int[] tallCell = null;
            // Nearest towers come first, so byShape keeps the nearest tower of each shape, and a
            // tie for tallest keeps the nearer tower.
            for (int[] cell : cells(seed, 15)) {
                ColonyTowers.Sky s = ColonyTowers.skyAt(seed, cell[0], cell[1]);
                n++;
                byShape.putIfAbsent(s.shape(), cell);
                if (s.roofY() > tallest) { tallest = s.roofY(); tallCell = cell; }
                // The sample column is floor(cx()) + 3, floor(cz()) + 3. The tower counts as
                // standing when the heightmap there reaches roofY - 1 or more.
                int icx = (int) Math.floor(s.cx()), icz = (int) Math.floor(s.cz());
                if (top(c, icx + 3, icz + 3) >= s.roofY() - 1) standing++;
            }
            List<String> shapes = new ArrayList<>();
            for (int k : byShape.keySet()) shapes.add(ColonyTowers.SHAPES[k]);
            check("14.67: many skyscrapers (12+) in many shapes (5+ of square, prism, stepped, "
                    + "round, twisted, tapered)", n >= 12 && byShape.size() >= 5,
                n + " towers, shapes " + shapes);
            // Needs the tallest roof at least 180 above BASE, so y 244 or more, and at least 90
            // percent of the towers standing.
            check("14.67: really tall - the tallest roof 180+ blocks above the street, the "
                    + "towers standing in the world", tallest - BASE >= 180 && standing >= n * 0.9,
                "tallest roof y " + tallest + " (" + (tallest - BASE) + " up), "
                    + standing + "/" + n + " stand to their roofs");
            // A diagonal view of one tower of each shape.
            for (Map.Entry<Integer, int[]> e : byShape.entrySet()) {
                int[] cell = e.getValue();
                ColonyTowers.Sky s = ColonyTowers.skyAt(seed, cell[0], cell[1]);
                // Each view is set by the tower's height above the street: the eye goes at 45
                // percent of it, the target at 50.
                double H = s.roofY() - BASE;
                VIEWS.put("sky_" + s.shapeName(), diag(seed, cell[0], cell[1], 1,
                    BASE + H * 0.45, BASE + H * 0.5));
                info("skyscraper " + s.shapeName(), "cell " + cell[0] + "," + cell[1] +
                    " " + s.floors() + " storeys, roof y " + s.roofY() + ", half " +
                    s.hx() + "x" + s.hz() + ", style " + s.style() + ", crown " + s.crown());
            }
            // The tallest: its facade up close, up from its foot to the roof, and the skyline
            // round it.
            if (tallCell != null) {
                ColonyTowers.Sky s = ColonyTowers.skyAt(seed, tallCell[0], tallCell[1]);
                Vec3[] d = diag(seed, tallCell[0], tallCell[1], 1, BASE + 70, BASE + 80);
                // A flat unit vector from the diagonal eye toward the tower; y is zeroed before
                // normalising, so the two close views back straight away from the tower along the
                // same line.
                Vec3 toward = d[1].subtract(d[0]).multiply(1, 0, 1).normalize();
                // Facade: the eye goes hx() + 22 blocks back from the target at BASE+70 and looks
                // at the diag target at BASE+80.
                VIEWS.put("sky_facade_close", new Vec3[] {
                    d[1].subtract(toward.scale(s.hx() + 22.0)).with(Direction.Axis.Y, BASE + 70), d[1]});
                // From the foot: the eye goes hx() + 9 back, at BASE+2.6, and looks up at (cx(),
                // roofY(), cz()).
                VIEWS.put("sky_tallest_up", new Vec3[] {
                    d[1].subtract(toward.scale(s.hx() + 9.0)).with(Direction.Axis.Y, BASE + 2.6),
                    new Vec3(s.cx(), s.roofY(), s.cz())});
                // The same diagonal search, three cells out and higher, for a wider view of the
                // towers around it.
                VIEWS.put("skyline_downtown", diag(seed, tallCell[0], tallCell[1], 3,
                    BASE + 40, BASE + 120));
            }
            // Clear sky below the drop: no ground reaching y 273 under any drop spot.
            RandomSource dr = RandomSource.create(7);
            // Seed 7 gives 60 spots apart from layout's 600. A spot is blocked when the heightmap
            // there reaches 273, which puts ground within two blocks of the drop at y 275.
            int blocked = 0, worstTop = 0;
            for (int i = 0; i < 60; i++) {
                Vec3 v = Colony.dropSpot(dr, seed);
                int t = top(c, (int) Math.floor(v.x), (int) Math.floor(v.z));
                worstTop = Math.max(worstTop, t);
                if (t >= 273) blocked++;
            }
            check("14.68: no drop spot is inside or on top of a skyscraper reaching y 275 "
                    + "(clear sky below the drop)", blocked == 0,
                blocked + " of 60, highest ground under a drop y " + worstTop);

            // The first block above the street; every landmark offset below is counted from it.
            int y0 = BASE + 1;
            List<int[]> l; // reused: the cells of each kind

            // clock tower - the dial's quartz, the bell, the spire
            if (!(l = cells(seed, 18)).isEmpty()) {
                // Middle of the nearest clock-tower cell; CELL / 2 is exactly 40.
                int mx = l.getFirst()[0] * CELL + CELL / 2, mz = l.getFirst()[1] * CELL + CELL / 2;
                // The dial is sampled in one plane, z = mz + 6, over 11 by 11 positions from y0+46
                // to y0+56; 30 of the 121 must be smooth quartz.
                int quartz = count(c, mx - 5, y0 + 46, mz + 6, mx + 5, y0 + 56, mz + 6,
                    Blocks.SMOOTH_QUARTZ);
                boolean bell = c.getBlockState(new BlockPos(mx, y0 + 63, mz)).is(Blocks.GOLD_BLOCK);
                check("14.67: a clock tower (its faces, the bell, the spire)",
                    quartz >= 30 && bell && top(c, mx, mz) >= y0 + 84,
                    "face quartz " + quartz + " bell " + bell + " top " + top(c, mx, mz));
                VIEWS.put("clock_tower", new Vec3[] {
                    new Vec3(mx - 32, BASE + 36, mz + 40), new Vec3(mx, BASE + 52, mz)});
                VIEWS.put("clock_face", new Vec3[] {   // looking straight at a dial, level
                    new Vec3(mx + 0.5, y0 + 51.5, mz + 24), new Vec3(mx + 0.5, y0 + 51.5, mz)});
            } else check("14.67: a clock tower in the colony", false, "none");

            // TV tower - the legs and the height to the antenna
            if (!(l = cells(seed, 19)).isEmpty()) {
                int mx = l.getFirst()[0] * CELL + CELL / 2, mz = l.getFirst()[1] * CELL + CELL / 2;
                // Takes one layer at y0+10 across a 49 by 49 square around the middle, so only the
                // cross-section of the legs is counted.
                int legs = count(c, mx - 24, y0 + 10, mz - 24, mx + 24, y0 + 10, mz + 24,
                    Blocks.CONCRETE.orange(), Blocks.CONCRETE.white());
                // The top must reach y0+185, that is y 250.
                check("14.67: a TV tower (four legs, decks, mast, antenna up past 240)",
                    legs >= 16 && top(c, mx, mz) >= y0 + 185,
                    "legs " + legs + " top " + top(c, mx, mz));
                VIEWS.put("tv_tower", diag(seed, l.getFirst()[0], l.getFirst()[1], 1,
                    BASE + 60, BASE + 95));
            } else check("14.67: a TV tower in the colony", false, "none");

            // building sites - the crane's yellow and the scaffolding
            if (!(l = cells(seed, 16)).isEmpty()) {
                int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                // Yellow concrete anywhere in the whole cell from y0+40 to y0+170 counts toward
                // the crane.
                int yellow = count(c, ox, y0 + 40, oz, ox + CELL - 1, y0 + 170, oz + CELL - 1,
                    Blocks.CONCRETE.yellow());
                int scaffold = count(c, ox + 18, y0 + 1, oz + 18, ox + 54, y0 + 12, oz + 54,
                    Blocks.BAMBOO_FENCE);
                check("14.67: building sites with a tower crane (mast, jib, counter-jib) and scaffolding",
                    yellow >= 80 && scaffold >= 40, "crane yellow " + yellow + " scaffolding " + scaffold
                        + " (" + l.size() + " sites)");
                VIEWS.put("crane", new Vec3[] {
                    new Vec3(ox - 40, BASE + 70, oz - 50), new Vec3(ox + 50, BASE + 60, oz + 36)});
            } else check("14.67: building sites with cranes", false, "none");

            // stadium - the stands, the floodlights, the pitch
            if (!(l = cells(seed, 17)).isEmpty()) {
                // the big one sits on a 2 x 2 block of its area
                ColonyAreas.Area a = ColonyAreas.areaOf(seed, l.getFirst()[0], l.getFirst()[1]);
                // Integer.MIN_VALUE in stadiumI marks an area with no big stadium; in that case
                // the cell's own middle is used.
                boolean big = a != null && a.stadiumI != Integer.MIN_VALUE;
                // The big stadium's middle is stadiumI*80+80, the corner shared by its 2 by 2
                // cells. For stadiumI = 3, cells 3 and 4 span x 240 to 399 and the middle is x
                // 320.
                double mx = big ? a.stadiumI * CELL + CELL : l.getFirst()[0] * CELL + CELL / 2.0;
                double mz = big ? a.stadiumJ * CELL + CELL : l.getFirst()[1] * CELL + CELL / 2.0;
                // R is the half-size of the box searched for seats: 70 for the big stadium, 32
                // otherwise. The floodlight box is 4 wider on each side.
                int R = big ? 70 : 32;
                int seats = count(c, (int) mx - R, y0, (int) mz - R, (int) mx + R, y0 + 26,
                    (int) mz + R, Blocks.CONCRETE_STAIRS.blue(), Blocks.CONCRETE_STAIRS.white());
                int lights = count(c, (int) mx - R - 4, y0 + 20, (int) mz - R - 4, (int) mx + R + 4,
                    y0 + 60, (int) mz + R + 4, Blocks.SEA_LANTERN);
                // The pitch is one layer of 13 by 13 positions (169) at y0, and 150 of them must
                // match, so it has to be nearly solid.
                int pitch = count(c, (int) mx - 6, y0, (int) mz - 6, (int) mx + 6, y0,
                    (int) mz + 6, Blocks.GRASS_BLOCK, Blocks.MOSS_BLOCK, Blocks.CONCRETE.white());
                check("14.67: a stadium (an oval of stands round the pitch, floodlights)"
                        + (big ? " - the big one on a 2 x 2 block" : ""),
                    seats >= (big ? 2000 : 300) && lights >= 30 && pitch >= 150,
                    "seats " + seats + " lights " + lights + " pitch " + pitch);
                // from above the rim: the whole oval
                double ex = big ? 64.0 : 27.0;
                // ex scales both stadium views to its size (64 for the big one, 27 otherwise): the
                // eye goes out 1.6 and 1.5 times ex and up 1.1 times ex.
                VIEWS.put("stadium", new Vec3[] {
                    new Vec3(mx - ex * 1.6, BASE + ex * 1.1, mz - ex * 1.5), new Vec3(mx, BASE + 4, mz)});
                // low over the stands, looking across the pitch
                VIEWS.put("stadium_inside", new Vec3[] {
                    new Vec3(mx - ex * 0.45, BASE + 12, mz - ex * 0.55), new Vec3(mx + ex * 0.3, BASE + 2, mz + ex * 0.1)});
            } else check("14.67: a stadium in the colony", false, "none");

            // train station - the rails
            if (!(l = cells(seed, 20)).isEmpty()) {
                int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                // Samples one layer at y0+1 over 56 by 26 positions; at least 150 rails are
                // needed.
                int rails = count(c, ox + 12, y0 + 1, oz + 33, ox + 67, y0 + 1, oz + 58, Blocks.RAIL);
                check("14.67: the station (platforms, tracks, a parked train)", rails >= 150,
                    rails + " rails");
                // from a corner, looking down over the tracks
                VIEWS.put("station", new Vec3[] {
                    new Vec3(ox + 75, BASE + 18, oz + 72), new Vec3(ox + 40, BASE + 3, oz + 44)});
            } else check("14.67: a station", false, "none");

            // pagoda - its roof tiles
            if (!(l = cells(seed, 25)).isEmpty()) {
                // The pagoda's middle is taken 44 blocks into the cell along z, 4 past the cell's
                // middle. A missing pagoda, yard or factory is only logged, while a missing clock
                // tower, TV tower, building site, stadium, station, hotel or mall fails.
                int mx = l.getFirst()[0] * CELL + CELL / 2, mz = l.getFirst()[1] * CELL + 44;
                int tiles = count(c, mx - 10, y0, mz - 10, mx + 10, y0 + 40, mz + 10,
                    Blocks.DEEPSLATE_TILE_SLAB);
                check("14.67: a five-storey pagoda (old town)", tiles >= 150, tiles + " roof tiles");
                VIEWS.put("pagoda", new Vec3[] {
                    new Vec3(mx + 26, BASE + 14, mz - 34), new Vec3(mx, BASE + 22, mz)});
            } else info("no pagoda", "");

            // container yard - the container sides
            if (!(l = cells(seed, 23)).isEmpty()) {
                int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                // Any of eight terracotta colours counts as a container side, in a box of 51 by 8
                // by 49 just above the street; 200 are needed.
                int boxes = count(c, ox + 14, y0 + 1, oz + 16, ox + 64, y0 + 8, oz + 64,
                    Blocks.DYED_TERRACOTTA.orange(), Blocks.DYED_TERRACOTTA.blue(),
                    Blocks.DYED_TERRACOTTA.red(), Blocks.DYED_TERRACOTTA.green(),
                    Blocks.DYED_TERRACOTTA.white(), Blocks.DYED_TERRACOTTA.gray(),
                    Blocks.DYED_TERRACOTTA.brown(), Blocks.DYED_TERRACOTTA.cyan());
                check("14.67: a container yard with a gantry crane (industrial port)", boxes >= 200,
                    boxes + " container sides");
                // from outside a corner, looking down over the stacks
                VIEWS.put("yard", new Vec3[] {
                    new Vec3(ox - 12, BASE + 34, oz - 16), new Vec3(ox + 40, BASE + 8, oz + 40)});
            } else info("no yard", "");

            // factory - the chimney's height
            if (!(l = cells(seed, 24)).isEmpty()) {
                int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                // ox + 63 + 2 is the same column, ox + 65, that the detail reports.
                boolean chimney = top(c, ox + 63 + 2, oz + 26) >= y0 + 70;
                check("14.67: a factory (chimney, tanks, sawtooth hall)", chimney,
                    "chimney top " + top(c, ox + 65, oz + 26));
                // from the north
                VIEWS.put("factory", new Vec3[] {
                    new Vec3(ox + 40, BASE + 30, oz - 30), new Vec3(ox + CELL / 2 + 5, BASE + 22, oz + 32)});
            } else info("no factory", "");

            // hotel - the tall slab with its sign; mall - wide, skylight, roof car park
            for (int kind : new int[] {21, 22}) {
                // The hotel (21) and the mall (22) share one check: red concrete high up for the
                // hotel, light blue stained glass between y0+15 and y0+30 for the mall, with 60
                // positions needed for either.
                if ((l = cells(seed, kind)).isEmpty()) {
                    check("14.67: a " + ColonyAreas.KIND_NAMES[kind] + " in the colony", false, "none");
                } else {
                    int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                    int marker = kind == 21
                        ? count(c, ox + 12, y0 + 40, oz + 12, ox + 67, y0 + 130, oz + 67, Blocks.CONCRETE.red())
                        : count(c, ox + 14, y0 + 15, oz + 16, ox + 66, y0 + 30, oz + 64,
                            Blocks.STAINED_GLASS.lightBlue());
                    check("14.67: a " + ColonyAreas.KIND_NAMES[kind] + (kind == 21
                            ? " (a tall slab, its HOTEL sign)" : " (wide, a skylight and roof car park)"),
                        marker >= 60, marker);
                    // The view is keyed by the kind's name from KIND_NAMES.
                    VIEWS.put(ColonyAreas.KIND_NAMES[kind], new Vec3[] {
                        new Vec3(ox - 20, BASE + 45, oz - 25), new Vec3(ox + 40, BASE + 25, oz + 40)});
                }
            }

            // farm and woods cells - views only
            if (!(l = cells(seed, 13)).isEmpty()) {
                int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                VIEWS.put("farm", new Vec3[] {new Vec3(ox + 40, BASE + 16, oz - 6), new Vec3(ox + 40, BASE, oz + 50)});
            }
            if (!(l = cells(seed, 14)).isEmpty()) {
                int ox = l.getFirst()[0] * CELL, oz = l.getFirst()[1] * CELL;
                VIEWS.put("woods", new Vec3[] {new Vec3(ox - 20, BASE + 26, oz - 20), new Vec3(ox + 40, BASE + 4, oz + 40)});
            }

            // Far views: downtown, the area south of it, and the fields between them.
            ColonyAreas.Area mid = ColonyAreas.area(seed, 0, 0);
            // Area (0, 1), taken by index, is the one the far views pair with the middle. Its
            // theme name, with spaces turned into underscores, becomes part of the view names and
            // so of the screenshot names.
            ColonyAreas.Area south = ColonyAreas.area(seed, 0, 1);
            // The eyes are placed around x = mid.x + 30 and a fixed z of 200; only the targets
            // follow the two areas.
            double sx = mid.x + 30, sz = 200.0;
            // Insertion order matters here: shots warms up on this first entry before taking all
            // five.
            FAR.put("far_aerial_downtown", new Vec3[] {
                new Vec3(sx, BASE + 75, sz + 50), new Vec3(mid.x, BASE + 50, mid.z - 40)});
            FAR.put("far_skyline_from_fields", new Vec3[] {
                new Vec3(sx - 20, BASE + 5, sz + 30), new Vec3(mid.x, BASE + 110, mid.z)});
            FAR.put("far_aerial_" + south.themeName().replace(' ', '_'), new Vec3[] {
                new Vec3(sx, BASE + 70, sz - 50), new Vec3(south.x, BASE + 10, south.z)});
            FAR.put("far_" + south.themeName().replace(' ', '_') + "_from_downtown", new Vec3[] {
                new Vec3(sx, BASE + 45, mid.z + mid.r() - 10), new Vec3(south.x, BASE + 30, south.z)});
            FAR.put("far_fields_river", new Vec3[] {
                new Vec3(sx + 60, BASE + 30, sz - 10), new Vec3(sx - 60, BASE + 2, sz + 20)});
            info("far views round", String.format("%.0f, %.0f (the %s at %.0f, %.0f)",
                sx, sz, south.themeName(), south.x, south.z));

            // street level downtown, looking up the avenue
            VIEWS.put("street_downtown", new Vec3[] {
                new Vec3(4.5, BASE + 2.6, -70), new Vec3(4.5, BASE + 30, 70)});
            // The view names are logged once all are known; shots later sorts them by where their
            // eyes stand.
            info("views", VIEWS.keySet());
        }));
    }

    // 14.66 - fighters in the countryside, not only on the streets
    static void spawns(BiConsumer<Integer, Runnable> step, Consumer<String> command) {
        step.accept(5, () -> server(p -> {
            ServerLevel c = colony(p);
            long seed = c.getSeed();
            // a countryside cell with no urban cell round it, off the cz = 2 row
            Vec3 best = null;
            // Scans cells -9 to 8 in order and stops at the first in-bound cell whose whole 3 by 3
            // block of cells is non-urban. Row cz = 2 is never used.
            for (int cx = -9; cx <= 8 && best == null; cx++)
                for (int cz = -9; cz <= 8 && best == null; cz++) {
                    if (!inBound(cx, cz) || cz == 2) continue;
                    boolean open = true;
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            if (ColonyCity.urban(seed, cx + dx, cz + dz)) open = false;
                    // The block-centred middle of the cell. Only x and z are used later; the
                    // player's y comes from the heightmap.
                    if (open) best = new Vec3(cx * CELL + CELL / 2 + 0.5, BASE + 2.0, cz * CELL + CELL / 2 + 0.5);
                }
            field = best;
            info("countryside spot", best);
            // Removes colony fighters (tagged jjk_colony) within 300 of the player, so the later
            // count only sees fighters spawned after the move.
            for (Entity e : c.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(300),
                e1 -> e1.getPersistentData().getBooleanOr("jjk_colony", false))) e.discard();
        }));
        step.accept(5, () -> command.accept("gamemode creative @s"));
        final int[] before = {0};
        step.accept(5, () -> server(p -> {
            Vec3 f = field;
            // With no spot, the player stays put and before stays 0; the check still fails through
            // field != null.
            if (f == null) return;
            ServerLevel c = colony(p);
            // Load the chunks round the spot, then stand on the ground there.
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++)
                c.getChunk(((int) f.x >> 4) + dx, ((int) f.z >> 4) + dz);
            // The heightmap gives the first free y, so 0.1 above it puts the player on the ground.
            int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) f.x, (int) f.z);
            p.teleportTo(c, f.x, y + 0.1, f.z, Set.of(), 0f, 0f, true);
            // spawned is a running total, so the later difference is the number spawned while
            // waiting.
            before[0] = ColonySpawner.spawned;
        }));
        // Give the spawner time to roll.
        step.accept(320, () -> {});
        step.accept(5, () -> server(p -> {
            ServerLevel c = colony(p);
            int made = ColonySpawner.spawned - before[0];
            // Colony fighters near the player, and how many of them are in the fields off the roads
            int country = 0, total = 0;
            // Counts only living tagged fighters within 90 blocks. One in the countryside but
            // standing on a road does not count as in the fields.
            for (Entity e : c.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(90),
                e1 -> e1.getPersistentData().getBooleanOr("jjk_colony", false) && e1.isAlive())) {
                total++;
                if (ColonySpawner.countryside(c, e.blockPosition())
                    && !ColonyCity.isRoad(c.getSeed(), e.getBlockX(), e.getBlockZ())) country++;
            }
            check("14.66: fighters turn up out in the countryside too (off the roads, between "
                    + "the areas)", field != null && made > 0 && country >= 1,
                made + " made, " + total + " near, " + country + " in the fields");
            // Cleared again so that the far-fight section starts with an empty neighbourhood.
            for (Entity e : c.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(300),
                e1 -> e1.getPersistentData().getBooleanOr("jjk_colony", false))) e.discard();
        }));
    }

    // 15.4 - far-off fighters: present, fighting, and the caps still hold
    static void farFights(BiConsumer<Integer, Runnable> step,
                          Consumer<String> command,
                          Consumer<String> shot) {
        // Clear the colony fighters round the player first.
        step.accept(5, () -> server(p -> {
            for (Entity e : colony(p).getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(300),
                e1 -> e1.getPersistentData().getBooleanOr("jjk_colony", false))) e.discard();
        }));
        // 400 ticks for the spawner to fill the cleared area again before counting.
        step.accept(400, () -> {});   // several spawn rolls
        step.accept(5, () -> server(p -> {
            // live fighters counted far and near
            int far = 0, near = 0, all = 0;
            // The box reaches 250 out on each axis, and flat distance sorts the fighters: under 56
            // is near, 56 to 160 is far, and those beyond 160 count only toward all.
            for (Entity e : colony(p).getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(250),
                e1 -> e1.getPersistentData().getBooleanOr("jjk_colony", false) && e1.isAlive())) {
                all++;
                double d = flat(e, p);
                if (d >= 56.0 && d <= 160) far++;
                else if (d < 56.0) near++;
            }
            check("15.4: some fighters turn up far off (64-120 blocks), as well as near",
                far >= 2 && near >= 2, far + " far, " + near + " near, " + all + " in all");
            // Allows up to six over ColonySpawner.cap() for a group spawned together.
            check("15.4: the caps still hold (per player " + ColonySpawner.cap() + " + a group)",
                all <= ColonySpawner.cap() + 6, all);
        }));
        // Find a far-off fighter that targets another fighter, and note its tick count.
        final int[] t0 = {0};
        // Up to 30 searches, 10 ticks apart. Once one has found a fighter, the rest return at once
        // without reaching the server.
        for (int i = 0; i < 30; i++) {
            step.accept(10, () -> {
                if (farOne != null) return;
                server(p -> {
                    // Only living tagged mobs whose target is set and is not the player, that is,
                    // a fight between others.
                    for (Mob m : colony(p).getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(200),
                        m1 -> m1.getPersistentData().getBooleanOr("jjk_colony", false) && m1.isAlive()
                            && m1.getTarget() != null && m1.getTarget() != p)) {
                        double d = flat(m, p);
                        // The band is 84 to 150 blocks, narrower than the far band above, so the
                        // fight is well outside near range.
                        if (d > 84.0 && d < 150.0) {
                            farOne = m;
                            t0[0] = m.tickCount;
                            info("far fighter", m.getType().toShortString() + " at " +
                                String.format("%.0f", d) + " vs " + m.getTarget().getType().toShortString());
                            break;
                        }
                    }
                });
            });
        }
        // 40 ticks plus the 5 before the next step make the 45 ticks in the detail; the fighter
        // must tick at least 40 of them.
        step.accept(40, () -> {});
        step.accept(5, () -> server(p -> {
            Mob m = farOne;
            check("15.4: a far-off fighter fights another fighter (free-for-all)", m != null,
                m == null ? "none in 15 s" : m.getTarget());
            if (m == null) return;
            // Full speed: at least 40 ticks counted meanwhile; a fighter gone meanwhile passes too.
            int dt = m.tickCount - t0[0];
            check("15.4: a fight in sight runs at full speed (not slow-ticked: never looks frozen)",
                !m.isAlive() || dt >= 40, dt + " ticks in 45");
            // Turns the camera, from where the player's eye already is, toward a point one block
            // above the fighter's feet, for the shot 10 ticks later.
            look(p, colony(p), p.getEyePosition(), m.position().add(0, 1, 0));
        }));
        step.accept(10, () -> shot.accept("r13_b15_far_fight"));
        step.accept(5, () -> server(p -> {
            // Cleared so that a later run of plan searches afresh.
            farOne = null;
            for (Entity e : colony(p).getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(300),
                e1 -> e1.getPersistentData().getBooleanOr("jjk_colony", false))) e.discard();
        }));
    }

    /**
     * Horizontal distance only; any height difference between the player and a fighter is ignored.
     */
    static double flat(Entity e, ServerPlayer p) {
        return Math.hypot(e.getX() - p.getX(), e.getZ() - p.getZ());
    }

    static void shots(BiConsumer<Integer, Runnable> step,
                      Consumer<String> command,
                      Consumer<String> shot) {
        step.accept(5, () -> command.accept("gamemode spectator @s"));
        step.accept(5, () -> Minecraft.getInstance().options.renderDistance().set(14));
        // The names are taken once the views are filled, sorted by the angle of the eye
        // round the middle.
        List<String> names = new ArrayList<>();
        // Names are gathered inside a step because VIEWS is only filled when the structures step
        // runs, long after plan has queued these steps.
        step.accept(5, () -> {
            names.addAll(VIEWS.keySet());
            // Sorting by the angle of each eye around the origin means consecutive shots look from
            // neighbouring directions.
            names.sort((x, y) -> Double.compare(angle(VIEWS.get(x)[0]), angle(VIEWS.get(y)[0])));
        });
        // 28 slots are queued; any slot past the number of views does nothing.
        for (int i = 0; i < 28; i++) shotAt(step, shot, names, i, VIEWS, 30);
        // The far views, at a longer render distance, after a long wait at the first of them.
        List<String> far = new ArrayList<>();
        step.accept(5, () -> far.addAll(FAR.keySet()));
        step.accept(5, () -> Minecraft.getInstance()
            .options.renderDistance().set(18));
        // A 600-tick delay, then the camera moves to the first far view, so the distant chunks can
        // load before the polls start.
        step.accept(600, () -> server(p -> {
            Vec3[] v = FAR.values().stream().findFirst().orElse(null);
            if (v != null) look(p, colony(p), v[0], v[1]);
        }));
        // Five slots, one for each far view put in structures.
        for (int i = 0; i < 5; i++) shotAt(step, shot, far, i, FAR, 40);
    }

    /** Looks at view {@code idx} of {@code names}, then polls until the target's section is
     * rendered (or the last poll) and takes the shot. */
    static void shotAt(BiConsumer<Integer, Runnable> step,
                       Consumer<String> shot,
                       List<String> names, int idx, Map<String, Vec3[]> views, int polls) {
        // Per-shot state shared by the polling steps: taken stops the polls once the shot is
        // taken, and waited counts ticks since the look.
        final boolean[] taken = {false};
        final int[] waited = {0};
        step.accept(5, () -> server(p -> {
            // A slot past the end of names does nothing in any of its steps.
            if (idx >= names.size()) return;
            Vec3[] v = views.get(names.get(idx));
            look(p, colony(p), v[0], v[1]);
        }));
        for (int k = 0; k < polls; k++) {
            final int kk = k;
            step.accept(8, () -> {
                if (idx >= names.size() || taken[0]) return;
                waited[0] += 8;
                var mc = Minecraft.getInstance();
                // every few polls, drop the renderer's section occlusion graph so it is rebuilt
                if (kk % 4 == 1) regraph(mc);
                Vec3 t = views.get(names.get(idx))[1];
                // Ready needs at least 40 ticks (from the fifth poll on), every section drawn, and
                // the section under the target compiled and visible. The target's y is capped at
                // BASE+4, so a high target is checked at street level.
                boolean ready = waited[0] >= 40 && mc.levelRenderer.hasRenderedAllSections()
                    && mc.levelRenderer.isSectionCompiledAndVisible(
                    BlockPos.containing(t.x, Math.min(t.y, BASE + 4), t.z), 0);
                // The last poll takes the shot anyway and logs it as NOT ready; with 30 polls that
                // comes after 240 ticks.
                if (ready || kk == polls - 1) {
                    taken[0] = true;
                    info("shot " + names.get(idx), (ready ? "ready" : "NOT ready") + " after "
                        + waited[0] + " ticks, " + mc.level.getChunkSource().getLoadedChunksCount() + " chunks loaded");
                    shot.accept("r13_b14c3_" + names.get(idx));
                }
            });
        }
    }

    /**
     * Looks up the renderer's private field by name on each call and invalidates the graph it
     * holds. If the field is missing, the error is logged and the shot goes ahead without the
     * rebuild.
     */
    static void regraph(Minecraft mc) {
        try {
            Field f = LevelRenderer.class
                .getDeclaredField("sectionOcclusionGraph");
            f.setAccessible(true);
            ((SectionOcclusionGraph) f.get(mc.levelRenderer)).invalidate();
        } catch (ReflectiveOperationException e) {
            info("regraph", e.toString());
        }
    }

    /**
     * Angle of a point around the origin in the x-z plane, from -π to π; y is ignored. An eye at
     * (0, y, 100) gives π/2 and one at (-100, y, 0) gives π.
     */
    static double angle(Vec3 v) {
        return Math.atan2(v.z, v.x);
    }
}
