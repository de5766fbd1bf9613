/*
 * Runs a scripted performance and behaviour pass over colony barriers and colony crowds, queuing
 * each action through the supplied step scheduler and logging results under [R13]. The plan calls
 * veil first, which stores the nearest barrier in gate, and spawnRing then reads that gate, so
 * this order is required. Checks raise the shared pass and fail counters, and measure,
 * profileClient and profileServer log FPS, tick time and sampled stack frames for each scene. The
 * tilt flag and the static ColonyVeilRenderer switches are shared state that queued steps toggle
 * between screenshots.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyData;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Colony performance checks: barrier veil culling, spawns around the
 * barrier and fight density, logged under [R13].
 */
public final class B20PerfAutoTest {

    private B20PerfAutoTest() {}

    /**
     * Tallies kept by check and printed in the final DONE line; nothing here resets them, so a
     * second run in the same session adds to the first.
     */
    static int pass;
    static int fail;

    /**
     * Feet position and look target come from B14ColperfAutoTest, so the street measurements stand
     * at that test's spot.
     */
    static final Vec3 STREET = B14ColperfAutoTest.STREET;
    static final Vec3 STREET_LOOK = B14ColperfAutoTest.STREET_LOOK;

    /**
     * Set by the first veil step to the closest barrier, or null when none lies within 3000
     * blocks; a null gate turns every later view step and the spawn ring into no-ops.
     */
    static volatile ColonyVeils.Gate gate;
    /**
     * Turned on for views whose name starts with "tilt" and turned off again after each view's
     * last shot.
     */
    static volatile boolean tilt;

    static {
        // The listener is registered once, when the class is initialised. It runs after every
        // client tick and rewrites the hurt timers each tick, so the hurt tilt never decays while
        // the flag is set.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            LocalPlayer pl = Minecraft.getInstance().player;
            // While tilt is on, hold the local player in the hurt tilt.
            if (tilt && pl != null) {
                pl.hurtDuration = 10;
                pl.hurtTime = 9;
            }
        });
    }

    /**
     * Counts the outcome, then logs PASS or FAIL with the detail in parentheses.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void info(String what, Object detail) {
        JJK.LOGGER.info("[R13] info perf {} ({})", what, detail);
    }

    /**
     * Wraps a server step so that an exception is logged and recorded as one failed check instead
     * of escaping R5AutoTest.server.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); }
            catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    // ------------------------------------------------------------------
    // Sampling profiler: a daemon thread reads the target thread's
    // stack about every millisecond; INCL counts each frame once per
    // sample, OURS the innermost mod frame.
    // ------------------------------------------------------------------

    private static volatile boolean sampling;
    /**
     * Key is "SimpleClassName.method"; the value is how many samples contained that frame at least
     * once, so recursion is not counted twice. Classes sharing a simple name share one key.
     */
    private static final Map<String, Integer> INCL = new ConcurrentHashMap<>();
    /**
     * Counts, per sample, only the innermost mod frame; samples without one go under "(no mod
     * frame)".
     */
    private static final Map<String, Integer> OURS = new ConcurrentHashMap<>();
    private static volatile int samples;

    /**
     * Resets both maps and the sample count, then starts a sampler that runs until stopProfile
     * clears the sampling flag. The profile covers the span between the two steps that
     * profileClient or profileServer queue.
     */
    static void startProfile(Thread target) {
        INCL.clear();
        OURS.clear();
        samples = 0;
        sampling = true;
        Thread t = new Thread(() -> {
            while (sampling) {
                StackTraceElement[] st = target.getStackTrace();
                java.util.Set<String> seen = new java.util.HashSet<>();
                String inner = null;
                for (StackTraceElement e : st) {
                    String c = e.getClassName();
                    // JDK frames are skipped, so keys name only game, library and mod code.
                    if (c.startsWith("java.") || c.startsWith("jdk.")
                            || c.startsWith("sun.")) continue;
                    String k = c.substring(c.lastIndexOf('.') + 1) + "."
                            + e.getMethodName();
                    // Frames run from innermost outward, so the first com.melberel frame found is
                    // the innermost mod frame for this sample.
                    if (inner == null && c.startsWith("com.melberel")) inner = k;
                    // The per-sample set makes INCL an inclusive count: at most one increment per
                    // key per stack.
                    if (seen.add(k)) INCL.merge(k, 1, Integer::sum);
                }
                OURS.merge(inner == null ? "(no mod frame)" : inner, 1,
                        Integer::sum);
                samples++;
                // Pauses about a millisecond between samples; an interrupt ends the thread.
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        }, "b20-sampler");
        // Daemon, so a sampler left running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static void stopProfile(String what) {
        sampling = false;
        // At least one, which avoids dividing by zero when nothing was sampled. Percentages use
        // integer division: with 500 samples, a frame seen 12 times gives 2% and is kept, one seen
        // 9 times gives 1% and is dropped.
        int n = Math.max(1, samples);
        JJK.LOGGER.info("[R13] PROF {}: {} samples", what, samples);
        INCL.entrySet().stream()
                .filter(e -> e.getValue() * 100 / n >= 2)
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(60)
                .forEach(e -> JJK.LOGGER.info("[R13] PROF   incl {}% {}",
                        e.getValue() * 100 / n, e.getKey()));
        // Inner-mod rows get no percentage cut-off, only the top 30 by count.
        OURS.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(30)
                .forEach(e -> JJK.LOGGER.info("[R13] PROF   inner-mod {}% {}",
                        e.getValue() * 100 / n, e.getKey()));
    }

    static void profileClient(java.util.function.BiConsumer<Integer, Runnable> step,
            String what) {
        // Samples whatever thread runs this step.
        step.accept(80, () -> startProfile(Thread.currentThread()));
        step.accept(1, () -> stopProfile("client " + what));
    }

    static void profileServer(java.util.function.BiConsumer<Integer, Runnable> step,
            String what) {
        // Samples the integrated server's thread, so this needs a singleplayer world.
        step.accept(80, () -> startProfile(
                Minecraft.getInstance().getSingleplayerServer().getRunningThread()));
        step.accept(1, () -> stopProfile("server " + what));
    }

    /** FPS, frame milliseconds and the server tick over [n] windows
     *  of 20 ticks, logged with the mob count within 96 blocks. */
    static void measure(java.util.function.BiConsumer<Integer, Runnable> step,
            String where, int n) {
        // Lambdas need effectively final state, so totals live in one array: FPS sum, FPS count,
        // FPS minimum (starting at 999), tick-time sum, tick-time count, tick-time maximum.
        double[] s = { 0, 0, 999, 0, 0, 0 };
        for (int i = 0; i < n; i++) {
            step.accept(20, () -> {
                int f = Minecraft.getInstance().getFps();
                s[0] += f;
                s[1] += 1;
                s[2] = Math.min(s[2], f);
                // The smoothed server tick time is read in a server callback and folded into the
                // same array.
                server(p -> {
                    double t = p.level().getServer().getCurrentSmoothedTickTime();
                    s[3] += t;
                    s[4] += 1;
                    s[5] = Math.max(s[5], t);
                });
            });
        }
        step.accept(1, () -> server(p -> {
            // Every average is guarded by max(1, count). Example: an FPS sum of 720 over 6 samples
            // gives 120 average and a frame time of 1000/120 = 8.3 ms.
            double fps = s[0] / Math.max(1, s[1]);
            int mobs = 0;
            // Counts living mobs within 96 blocks in whatever level the player is in at report
            // time.
            for (net.minecraft.world.entity.Entity e
                    : p.level().getAllEntities()) {
                if (e instanceof net.minecraft.world.entity.Mob m
                        && m.isAlive() && m.distanceTo(p) < 96) mobs++;
            }
            info(where, String.format(java.util.Locale.ROOT,
                    "FPS avg %.0f min %.0f, frame %.1f ms; MSPT avg %.2f "
                            + "max %.2f; %d mobs within 96; particles %s",
                    fps, s[2], 1000.0 / Math.max(1, fps),
                    s[3] / Math.max(1, s[4]), s[5], mobs,
                    Minecraft.getInstance().particleEngine.countParticles()));
        }));
    }

    static void look(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 target) {
        B14ColperfAutoTest.look(p, level, feet, target);
    }

    static <T extends net.minecraft.world.entity.Mob> void put(ServerLevel level,
            net.minecraft.world.entity.EntityType<T> type,
            net.minecraft.core.BlockPos pos) {
        // Creates the mob as a command spawn and returns quietly if the type yields none. The mob
        // is centred on the block with a random yaw, finalised for that spot's difficulty, then
        // added.
        T mob = type.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (mob == null) return;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360, 0);
        mob.finalizeSpawn(level,
                level.getCurrentDifficultyAt(pos),
                net.minecraft.world.entity.EntitySpawnReason.COMMAND, null);
        level.addFreshEntity(mob);
    }

    /**
     * Eighteen entries; duplicates such as GRADE_1 and CURSE_USER are each spawned once per
     * listing. With the six curses below, the scene has 24 fighters.
     */
    static final NpcKind[] SCENE_NPCS = {
            NpcKind.GOJO, NpcKind.YUJI, NpcKind.MEGUMI, NpcKind.YUTA, NpcKind.HAKARI,
            NpcKind.KASHIMO, NpcKind.TODO,
            NpcKind.NAOYA, NpcKind.CHOSO, NpcKind.HIGURUMA, NpcKind.REGGIE,
            NpcKind.TAKABA, NpcKind.GRADE_1, NpcKind.GRADE_1, NpcKind.CURSE_USER,
            NpcKind.CURSE_USER,
            NpcKind.STUDENT, NpcKind.GRADE_2 };
    static final SpiritKind[] SCENE_CURSES = {
            SpiritKind.JOGO, SpiritKind.HANAMI, SpiritKind.MAHITO, SpiritKind.KUROURUSHI,
            SpiritKind.SMALLPOX_DEITY, SpiritKind.DAGON };

    /** The scene's 24 fighters, four to a row ahead of the street. */
    static void scene(ServerPlayer p) {
        ServerLevel c = Colony.level(p.level().getServer());
        int i = 0;
        // One index runs across both arrays: column i%4 gives x offsets -4, -1, 2, 5 and row i/4
        // gives z offsets +8 to +28. Example: i=13 lands at x-1, z+20; the first curse, i=18,
        // lands at x+2, z+24.
        for (NpcKind k : SCENE_NPCS) {
            put(c, NpcSetup.type(k), net.minecraft.core.BlockPos.containing(
                    STREET.x - 4 + (i % 4) * 3, STREET.y, STREET.z + 8 + (i / 4) * 4));
            i++;
        }
        for (SpiritKind k : SCENE_CURSES) {
            put(c, ModEntities.spirit(k), net.minecraft.core.BlockPos.containing(
                    STREET.x - 4 + (i % 4) * 3, STREET.y, STREET.z + 8 + (i / 4) * 4));
            i++;
        }
    }

    static void clearFighters(ServerPlayer p) {
        // Collects first and discards afterwards, so removal never happens during iteration over
        // the level's entities. Every Mob in the colony level is removed, not only the scene
        // fighters.
        List<net.minecraft.world.entity.Entity> all = new ArrayList<>();
        for (net.minecraft.world.entity.Entity e
                : Colony.level(p.level().getServer()).getAllEntities()) {
            if (e instanceof net.minecraft.world.entity.Mob) all.add(e);
        }
        all.forEach(net.minecraft.world.entity.Entity::discard);
    }

    /**
     * Queues the whole run: client settings, joining the games, barrier views, spawn probes, then
     * colony crowd measurements in both themes before restoring settings.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command,
            java.util.function.Consumer<String> shot) {
        // Holds the fighter cap so it can be restored; its initial 24 is replaced by the
        // configured value before the cap is zeroed.
        final int[] cap = { 24 };
        step.accept(5, () -> command.accept("effect clear @s"));
        // Fixed client settings: render distance 12, no vsync, 260 FPS
        // cap, no view bobbing, default theme.
        step.accept(5, () -> {
            net.minecraft.client.Options o = Minecraft.getInstance().options;
            o.renderDistance().set(12);
            o.enableVsync().set(false);
            o.framerateLimit().set(260);
            o.bobView().set(false);
            // Throttles frames only when the window is minimised, so an unfocused window still
            // renders at full rate.
            o.inactivityFpsLimit().set(
                    net.minecraft.client.InactivityFpsLimit.MINIMIZED);
            // False selects the default theme named in the measurement labels; true is the anime
            // theme.
            ClientConfig.ANIME_STYLE.set(false);
        });
        // Join the culling games unless already in them.
        step.accept(5, () -> server(p -> {
            CullingGames g = CullingGames.get(p.level().getServer());
            if (!g.in(p.getUUID())) g.join(p, false);
        }));
        // Views of the nearest colony barrier.
        veil(step, command, shot);
        // Spawn probes on both sides of that barrier.
        spawnRing(step, command);
        step.accept(5, () -> command.accept("gamemode creative @s"));
        // Enter the colony afresh and stand at the street view.
        step.accept(5, () -> server(p -> {
            // Leaves any colony and ends the player's ColonyData entry before entering, so the
            // entry starts fresh from the current position and yaw.
            if (Colony.in(p)) Colony.out(p);
            ColonyData.get(p.level().getServer()).end(p.getUUID());
            Colony.enter(p, p.position(), p.getYRot());
            look(p, Colony.level(p.level().getServer()), STREET, STREET_LOOK);
        }));
        // Re-applies the street view, then the 400-tick step waits before measuring the crowd the
        // colony's own spawner has produced.
        step.accept(200, () -> server(p -> look(p,
                Colony.level(p.level().getServer()), STREET, STREET_LOOK)));
        step.accept(400, () -> {});
        measure(step, "colony, the spawner's own crowd (default theme)", 6);
        profileServer(step, "the spawner's own crowd");
        profileClient(step, "the spawner's own crowd (default theme)");
        // Census within 160 blocks: sg counts cursed spirits of at least Special Grade that are
        // not owned; the check allows two.
        step.accept(1, () -> server(p -> {
            int sg = 0, all = 0;
            for (net.minecraft.world.entity.Entity e : Colony
                    .level(p.level().getServer()).getAllEntities()) {
                if (e instanceof net.minecraft.world.entity.Mob m && m.isAlive()
                        && m.distanceTo(p) <= 160) {
                    all++;
                    if (e instanceof com.melberel.jjk.entity.curse.CursedSpirit cs
                            && cs.kind().grade.atLeast(
                                    com.melberel.jjk.sorcerer.Grade.SPECIAL)
                            && !cs.isOwned()) sg++;
                }
            }
            info("spawner crowd census", all + " mobs within 160, "
                    + sg + " wild Special Grades");
            check("20.20 at most 2 wild Special Grades near the player "
                    + "from the colony's spawns", sg <= 2, sg + " of " + all);
        }));
        // Saves the cap, sets it to zero so no fighters are kept near the player, and clears the
        // existing mobs, leaving a bare street for the baseline.
        step.accept(5, () -> server(p -> {
            cap[0] = Config.COLONY_FIGHTERS_NEAR.get();
            Config.COLONY_FIGHTERS_NEAR.set(0);
            clearFighters(p);
        }));
        // Let the cleared street settle.
        step.accept(60, () -> {});
        measure(step, "colony street, no fighters (default theme)", 4);
        // Place the scene's fighters.
        step.accept(5, () -> server(B20PerfAutoTest::scene));
        // Re-applies the street view after the scene spawns, so every fight measurement starts
        // from the same camera.
        step.accept(160, () -> server(p -> look(p,
                Colony.level(p.level().getServer()), STREET, STREET_LOOK)));
        measure(step, "colony fight, 24 fighters (default theme)", 8);
        step.accept(1, () -> shot.accept("r13_b20p_fight_default"));
        profileClient(step, "colony fight (default theme)");
        profileServer(step, "colony fight");
        // Switches to the anime theme and waits 40 ticks before measuring, so both themes are
        // compared on the same fight.
        step.accept(5, () -> ClientConfig.ANIME_STYLE.set(true));
        step.accept(40, () -> {});
        measure(step, "colony fight (anime theme)", 8);
        step.accept(1, () -> shot.accept("r13_b20p_fight_anime"));
        profileClient(step, "colony fight (anime theme)");
        // Stand 14 blocks further along, among the fighters.
        step.accept(5, () -> server(p -> look(p,
                Colony.level(p.level().getServer()),
                STREET.add(0, 0, 14), STREET_LOOK)));
        step.accept(40, () -> {});
        measure(step, "in the crowd (anime theme)", 5);
        profileClient(step, "in the crowd (anime theme)");
        step.accept(5, () -> ClientConfig.ANIME_STYLE.set(false));
        step.accept(40, () -> {});
        measure(step, "in the crowd (default theme)", 5);
        profileClient(step, "in the crowd (default theme)");
        // Restores the saved cap, removes every remaining mob and leaves the colony.
        step.accept(5, () -> server(p -> {
            Config.COLONY_FIGHTERS_NEAR.set(cap[0]);
            clearFighters(p);
            if (Colony.in(p)) Colony.out(p);
        }));
        // Writes fixed values here, not the values that were in place before the run.
        step.accept(20, () -> {
            net.minecraft.client.Options o = Minecraft.getInstance().options;
            o.renderDistance().set(8);
            o.enableVsync().set(true);
            o.framerateLimit().set(120);
            o.bobView().set(true);
            o.inactivityFpsLimit().set(
                    net.minecraft.client.InactivityFpsLimit.AFK);
        });
        step.accept(5, () -> command.accept("gamemode survival @s"));
        // Final summary line with the accumulated counts.
        step.accept(20, () -> JJK.LOGGER.info("[R13] b20_perf DONE pass={} fail={}",
                pass, fail));
    }

    /** Finds the nearest colony barrier, then shoots thirteen views
     *  of it culled, with the full mesh and without the margin. */
    static void veil(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command,
            java.util.function.Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            // Spectator mode lets the camera be placed at any of the views, including inside the
            // barrier.
            p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            ServerLevel ow = p.level().getServer().overworld();
            ColonyVeils.Gate best = null;
            // Keeps the gate whose centre is closest to the player among those ColonyVeils.near
            // returns within 3000 blocks.
            for (ColonyVeils.Gate g : ColonyVeils.near(ow, p.position(), 3000)) {
                if (best == null || g.center().distanceTo(p.position())
                        < best.center().distanceTo(p.position())) best = g;
            }
            gate = best;
            check("20.21 a colony barrier within 3000 blocks", best != null,
                    best == null ? "none" : best.center());
            if (best == null) return;
            // Load the chunks around the view point.
            Vec3 at = B14Colony2AutoTest.gatePoint(ow, best, 0,
                    Math.PI / 4);
            // Loads an 11 by 11 chunk square around the view anchor; shifting by 4 turns block
            // coordinates into chunk coordinates, so x = 1000 gives chunk 62.
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
                ow.getChunk(((int) at.x >> 4) + dx, ((int) at.z >> 4) + dz);
            }
        }));
        // {name, out, up, look[out, up, along]}
        double a = Math.PI / 4;
        Object[][] views = {
            { "near", 6.0, 3.0, new double[] { -10, 2, 0 } },
            { "near_up", 6.0, 3.0, new double[] { -6, 14, 0 } },
            { "tangent", 3.0, 3.0, new double[] { -3, 1, 30 } },
            { "edge_out", 0.6, 2.0, new double[] { -4, 3, 6 } },
            { "mid", 120.0, 12.0, new double[] { -120, 10, 0 } },
            { "far", 260.0, 40.0, new double[] { -260, 20, 0 } },
            { "edge_in", -0.6, 2.0, new double[] { 4, 3, 6 } },
            { "inside_edge", -4.0, 2.0, new double[] { 6, 3, 20 } },
            { "inside_up", -10.0, 2.0, new double[] { 10, 20, 0 } },
            { "inside_mid", -40.0, 3.0, new double[] { 40, 4, 0 } },
            // Views shot with the hurt tilt on.
            { "tilt_near", 6.0, 3.0, new double[] { -10, 2, 9 } },
            { "tilt_side", 4.0, 3.0, new double[] { -2, 2, 9 } },
            { "tilt_inside", -8.0, 3.0, new double[] { 8, 6, 10 } },
        };
        // Copies the row into locals so the queued lambdas capture fixed values.
        for (Object[] v : views) {
            String name = (String) v[0];
            double s = (double) v[1], h = (double) v[2];
            double[] t = (double[]) v[3];
            step.accept(5, () -> server(p -> {
                ColonyVeils.Gate g = gate;
                if (g == null) return;
                ServerLevel ow = p.level().getServer().overworld();
                Vec3 feet = B14Colony2AutoTest.gatePoint(ow, g, s, a)
                        .add(0, h, 0);
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 along = new Vec3(-Math.sin(a), 0, Math.cos(a));
                // Aim is taken from eye height 1.6. Example for "near": the target is 10 blocks
                // along minus out and 3.6 above the feet.
                Vec3 target = feet.add(0, 1.6, 0).add(out.scale(t[0]))
                        .add(0, t[1], 0).add(along.scale(t[2]));
                look(p, ow, feet, target);
            }));
            // Sets the tilt for this view while it settles, before the first shot.
            step.accept(80, () -> tilt = name.startsWith("tilt"));
            // After the view settles it is shot culled, with the full
            // mesh, and without the culling margin, a few ticks apart.
            int[] q = new int[3];
            // Each step reads ColonyVeilRenderer.quads, takes its shot and then switches the
            // renderer mode for the next shot. The order is culled, then full, then noMargin, so
            // q[0], q[1] and q[2] line up with the _cull, _full and _old shots.
            step.accept(3, () -> {
                q[0] = com.melberel.jjk.colony.client.ColonyVeilRenderer.quads;
                shot.accept("r13_b20p_veil_" + name + "_cull");
                com.melberel.jjk.colony.client.ColonyVeilRenderer.full = true;
            });
            step.accept(4, () -> {
                q[1] = com.melberel.jjk.colony.client.ColonyVeilRenderer.quads;
                shot.accept("r13_b20p_veil_" + name + "_full");
                com.melberel.jjk.colony.client.ColonyVeilRenderer.full = false;
                com.melberel.jjk.colony.client.ColonyVeilRenderer.noMargin = true;
            });
            step.accept(4, () -> {
                q[2] = com.melberel.jjk.colony.client.ColonyVeilRenderer.quads;
                shot.accept("r13_b20p_veil_" + name + "_old");
                com.melberel.jjk.colony.client.ColonyVeilRenderer.noMargin
                        = false;
                // Clears the tilt so the next view starts untilted; the log labels q[2] as "b19
                // culling".
                tilt = false;
                info("veil " + name, "quads culled " + q[0]
                        + " / b19 culling " + q[2] + " / full " + q[1]
                        + ", barriers drawn "
                        + com.melberel.jjk.colony.client.ColonyVeilRenderer
                                .drawn);
            });
        }
    }

    /** Tries natural zombie and Grade 2 spawns 6 and 16 blocks out
     *  from and in from the barrier; the near ones must all fail. */
    static void spawnRing(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command) {
        // Depends on gate being set by veil, so it must be queued after it.
        step.accept(5, () -> server(p -> {
            ColonyVeils.Gate g = gate;
            if (g == null) return;
            ServerLevel ow = p.level().getServer().overworld();
            // {distance from the barrier, counter index}
            int[] made = new int[4];
            // Positive distances are taken as outside the barrier and negative as inside, matching
            // the check labels; the second value picks the counter.
            double[][] tries = { { 6, 0 }, { -6, 1 }, { 16, 2 }, { -16, 3 } };
            for (double[] t : tries) {
                // Six points at angles 0 to 2.0 radians in steps of 0.4, each trying one zombie
                // and one Grade 2, which gives 12 attempts per distance.
                for (int i = 0; i < 6; i++) {
                    Vec3 at = B14Colony2AutoTest.gatePoint(ow, g, t[0],
                            i * 0.4);
                    net.minecraft.world.entity.monster.zombie.Zombie z
                            = net.minecraft.world.entity.EntityTypes.ZOMBIE
                            .spawn(ow, net.minecraft.core.BlockPos
                                    .containing(at),
                            net.minecraft.world.entity.EntitySpawnReason
                                    .NATURAL);
                    // A spawn counts only if it returned an entity that is not removed and the
                    // level finds by UUID. It is discarded at once, so it cannot crowd later
                    // attempts.
                    if (z != null && !z.isRemoved()
                            && ow.getEntity(z.getUUID()) != null) {
                        made[(int) t[1]]++;
                        z.discard();
                    }
                    net.minecraft.world.entity.Mob n
                            = (net.minecraft.world.entity.Mob) NpcSetup.type(NpcKind.GRADE_2)
                            .spawn(ow, net.minecraft.core.BlockPos
                                    .containing(at),
                            net.minecraft.world.entity.EntitySpawnReason
                                    .NATURAL);
                    if (n != null && !n.isRemoved()
                            && ow.getEntity(n.getUUID()) != null) {
                        made[(int) t[1]]++;
                        n.discard();
                    }
                }
            }
            check("20.22 nothing spawns within 10 blocks outside the barrier",
                    made[0] == 0, made[0] + " of 12");
            check("20.22 nothing spawns within 10 blocks inside the barrier",
                    made[1] == 0, made[1] + " of 12");
            // Far spawns pass when both sides together reach 12 of 24 attempts. Example: 7 outside
            // plus 5 inside passes.
            check("20.22 spawns 16 blocks away still work",
                    made[2] + made[3] >= 12,
                    made[2] + " out, " + made[3] + " in, of 12 each");
        }));
    }
}
