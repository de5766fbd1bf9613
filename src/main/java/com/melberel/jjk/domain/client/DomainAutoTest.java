/*
 * Drives a scripted domain test in a singleplayer world by queuing timed steps into sinks supplied
 * by the caller. plan stores the step, command and screenshot sinks in static fields. It then
 * queues a scene-setup step, followed by the clash, sure-hit or per-domain scripts that the filter
 * selects. Each step either acts on the client (camera, screenshots, chat commands) or hops to the
 * integrated server thread through server(), acting on the first player in the player list. Static
 * fields carry state between steps that run ticks apart: the block snapshot and chest count taken
 * before a cast and diffed after, the victims with their health marks, and the current clash NPC.
 */
package com.melberel.jjk.domain.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainSureHit;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

/**
 * Domain test run driven from the client in singleplayer. For each domain it stages a fixed scene,
 * casts the domain, takes screenshots through the charge, burst, expansion, inside views and collapse,
 * logs server tick times, and checks that the blocks and chest contents around the origin are restored
 * once the domain is gone (or after a crash simulation for the first technique).
 *
 * <p>The filter can also select the domain-vs-domain clash scenarios ("clash") or the sure-hit runs
 * ("surehit").
 */
public final class DomainAutoTest {
    /**
     * Takes the ticks to wait after an action, then the action itself. Every helper step goes
     * through it, so plan sets it before queuing anything.
     */
    private static java.util.function.BiConsumer<Integer, Runnable> step;              // delay after, action
    /**
     * Receives a screenshot name such as r5d_<id>_1_sign; the capture is left to the supplier of
     * the sink.
     */
    private static java.util.function.Consumer<String> shot;
    private static java.util.function.Consumer<String> command;
    /**
     * Block state ids of the comparison box, filled by snapshot before the cast and diffed by
     * compare. It is null until the first snapshot step runs; in that case compare only sets the
     * flag.
     */
    private static int[] before;
    /**
     * Total item count of the staged chest at snapshot time. It is 11 for the staged 7 diamonds, 3
     * golden apples and one sword, or -1 if no chest was found.
     */
    private static int beforeChest;
    /**
     * Set by compare so the late fallback check in planOne does not run a second comparison; each
     * snapshot step resets it to false.
     */
    private static boolean compared;

    /**
     * Queue the test steps. {@code filter} is a comma list of technique ids or "all", "clash",
     * "surehit" and "crash"; empty runs every domain.
     */
    public static void plan(String filter,
                            java.util.function.BiConsumer<Integer, Runnable> stepSink,
                            java.util.function.Consumer<String> commandSink,
                            java.util.function.Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        command = commandSink;
        // Tokens are matched exactly and nothing is trimmed, so "a, b" yields "a" and " b", and "
        // b" matches no id or keyword. An empty filter gives an empty list, which means every
        // domain.
        List<String> only = filter.isEmpty() ? List.of() : List.of(filter.split(","));

        // First queued step, run before any scenario: it fixes the client view distance and
        // freezes the world at clear noon, so every run's screenshots share the same light.
        step(2, () -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.options.renderDistance().set(16);
            command.accept("time set noon");
            command.accept("gamerule advance_time false");
            command.accept("weather clear");
        });

        List<com.melberel.jjk.technique.CursedTechnique> techs = new ArrayList<>();
        for (var t : com.melberel.jjk.technique.TechniqueRegistry.all()) {
            // Only techniques with a domain qualify. "all" or an empty filter takes them all;
            // otherwise the id must appear as a token.
            if (t.domain() != null && (only.isEmpty() || only.contains("all") || only.contains(t.id()))) {
                techs.add(t);
            }
        }
        // Domain-vs-domain clash scenarios.
        if (only.contains("clash")) {
            // Clash steps are queued ahead of the sure-hit and per-technique steps, so they run
            // first when several keywords are given.
            planClash();
        }

        // The sure-hit runs replace the per-technique loop.
        if (only.contains("surehit")) {
            // These two runs name their techniques and moves directly and do not use the collected
            // list.
            planSureHit("shrine", "dismantle");
            planSureHit("disaster_flames", "embers");
            // Returning here skips both the per-technique runs and the crash run, even when the
            // filter also names ids.
            return;
        }

        for (var t : techs) {
            planOne(t, false);
        }

        // Crash scenario once, for the first technique.
        if (!techs.isEmpty() && (only.isEmpty() || only.contains("crash"))) {
            // The crash run needs a non-empty list, so the crash keyword only takes effect
            // alongside ids or "all"; an empty filter also triggers it. It reuses planOne with
            // crashSim true, after all normal runs.
            planOne(techs.getFirst(), true);
        }
    }

    /**
     * Thin wrapper over the stored sink. The sink decides when the action runs, and delayAfter is
     * how long it waits before the next queued step.
     */
    private static void step(int delayAfter, Runnable r) {
        step.accept(delayAfter, r);
    }

    /**
     * Hands the work to the integrated server thread, so the action runs later rather than inside
     * the calling step. It targets the first listed player, which requires a joined player,
     * because getFirst throws on an empty list.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> r) {
        MinecraftServer server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * Puts the camera back on the local player, which undoes outside(), picks the view mode and
     * sets the rotation on the client side only.
     */
    private static void look(net.minecraft.client.CameraType type, float yaw, float pitch) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.setCameraEntity(mc.player);
        mc.options.setCameraType(type);
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        // The previous-tick rotations are set too, because rendering interpolates between old and
        // new rotation; without them the next frame would swing from the old angle.
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    /** Move the render camera to the staged armor-stand observer outside the domain. */
    private static void outside() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Keeps the last armor stand the client renders. The kill command at the start of each run
        // removes older stands, so the staged observer is normally the one found.
        for (var e : mc.level.entitiesForRendering()) {
            if (e instanceof net.minecraft.world.entity.decoration.ArmorStand) mc.setCameraEntity(e);
        }
    }

    /** Half-width of the box compared before and after the domain: the radius plus a margin. */
    private static int reach(DomainSpec spec) {
        // Example: radius 15 gives ceil(16.5) + 4 = 21, so the box spans x and z from -21 to 21.
        return (int) Math.ceil(spec.radius * 1.1) + 4;
    }

    /**
     * Queues one full domain run: stage the scene, snapshot the box, cast, shoot each phase, then
     * either simulate a crash or close the domain and diff the box. All timings are chained
     * through the step delays, so changing one delay shifts every later shot.
     */
    private static void planOne(com.melberel.jjk.technique.CursedTechnique t, boolean crashSim) {
        DomainSpec spec = t.domain();
        String id = t.id();
        // R is fixed at planning time, so the snapshot and compare steps of this run use the same
        // box and their arrays line up index by index.
        int R = reach(spec);

        // --- Stage and arm -----------------------------------------------------------------------
        // Clear leftover entities, then give the player the technique with everything unlocked.
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s " + id));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk refill @s"));
        // Staging rebuilds the ground and the cleared air box, replacing whatever the previous run
        // left there.
        step(10, () -> server(p -> stage(p, spec)));
        step(10, () -> server(p -> {
            p.clearFire();
            // Places the player at the centre of block (0, 0) on the staged surface at y 200, with
            // pitch 5; the domain is cast from here.
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(),
                    0.0F, 5.0F, true);
            var level = p.level();
            // Two cursed spirits near the domain.
            spawn(level, com.melberel.jjk.entity.curse.SpiritKind.GRASSHOPPER, 16.0, 200, 10.0);
            spawn(level, com.melberel.jjk.entity.curse.SpiritKind.LURKER, -16.0, 200, 14.0);
            // An invisible armor stand outside the domain, facing it, serves as the outside camera.
            double dist = spec.radius * 1.45 + 6.0;
            var st = new net.minecraft.world.entity.decoration.ArmorStand(
                    level, 0.0, 0.0, 0.0);
            // Invisible and without gravity, so it stays out of the shots and holds its raised
            // spot.
            st.setInvisible(true);
            st.setNoGravity(true);
            st.snapTo(0.5 - 0.951 * dist, 200.0 + spec.radius * 0.38,
                    0.5 - 0.309 * dist, -72.0F, 10.0F);
            st.addTag("r5d_cam");
            level.addFreshEntity(st);
        }));
        step(2, () -> server(p -> {
            // Only logs; the run goes on either way.
            if (DomainManager.anyActive()) {
                JJK.LOGGER.warn("[R5D] {}: a domain is still active before the test: {}", id, DomainManager.debugStats());
            }
        }));
        step(20, () -> server(p -> {
            // Taken 20 ticks after staging, once the spawn step has run and before the cast.
            // Resetting compared lets this run's fallback check fire.
            before = snapshot(p.level(), R);
            beforeChest = chestCount(p.level());
            compared = false;
            JJK.LOGGER.info("[R5D] {} snapshot: {} blocks in the box, {} non-air, chest items {}",
                    id, before.length, nonAir(before), beforeChest);
        }));

        // --- Domain cast -------------------------------------------------------------------------
        step(5, () -> look(net.minecraft.client.CameraType.THIRD_PERSON_FRONT, 0.0F, 8.0F));
        // The same onAction(p, 1, 0, true) call opens the domain here and closes it later in the
        // run.
        step(8, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        int charge = spec.chargeTicks;
        int burst = spec.burstTick();
        int expand = spec.expandTicks;
        // Counting from the cast at tick 0: the sign shot fires at 8, the gather shot at charge/2
        // and the back-camera switch at charge-2. For example, charge 40 gives 8, 20 and 38.
        // Math.max keeps each wait at least one tick when a short charge makes it negative; charge
        // 10 would give -3.
        step(Math.max(1, charge / 2 - 8), () -> shot.accept("r5d_" + id + "_1_sign"));
        step(Math.max(1, charge - charge / 2 - 2), () -> shot.accept("r5d_" + id + "_2_gather"));
        // Back camera for the hush shot.
        step(Math.max(1, spec.hushTicks / 2 + 4), () -> look(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0.0F, 8.0F));
        step(1, () -> shot.accept("r5d_" + id + "_3_hush_title"));
        // Switch to the outside observer for the burst and expansion shots.
        step(Math.max(1, burst - charge - spec.hushTicks / 2 - 6), DomainAutoTest::outside);
        step(3, () -> shot.accept("r5d_" + id + "_4_burst"));                      // just after open
        // The explode shot is taken at burst and the late one expand/3 ticks later; the outside
        // shot follows after the remaining expand - expand/3. For example, expand 30 gives waits
        // of 10 and 20.
        step(Math.max(1, expand / 3), () -> shot.accept("r5d_" + id + "_5_explode"));
        step(Math.max(1, expand - expand / 3), () -> shot.accept("r5d_" + id + "_6_explode_late"));
        step(20, () -> shot.accept("r5d_" + id + "_7_outside"));
        // Logs domain stats and the recent server tick times while the domain stands fully built.
        step(10, () -> server(p -> JJK.LOGGER.info("[R5D] {} built: {} | build mspt {}", id,
                DomainManager.debugStats(), mspt(p.level().getServer()))));

        // --- Inside views -------------------------------------------------------------------------
        step(10, () -> look(net.minecraft.client.CameraType.FIRST_PERSON, 0.0F, 4.0F));
        step(30, () -> shot.accept("r5d_" + id + "_8_inside"));
        step(10, () -> look(net.minecraft.client.CameraType.FIRST_PERSON, 160.0F, 2.0F));
        step(10, () -> shot.accept("r5d_" + id + "_9_inside_back"));
        step(10, () -> look(net.minecraft.client.CameraType.FIRST_PERSON, 40.0F, -40.0F));
        step(10, () -> shot.accept("r5d_" + id + "_10_sky"));
        step(10, () -> look(net.minecraft.client.CameraType.FIRST_PERSON, 90.0F, 50.0F));
        step(10, () -> shot.accept("r5d_" + id + "_11_floor"));

        // --- Crash simulation OR real close -------------------------------------------------------
        if (crashSim) {
            step(10, () -> server(p -> JJK.LOGGER.info("[R5D] {} crash simulation: {}", id,
                    DomainManager.debugCrashSim(p.level()))));
            step(40, () -> server(p -> compare(p.level(), id + " (crash sim)", R)));
            return;
        }

        // Close the domain and capture the collapse from outside.
        step(5, () -> look(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0.0F, 8.0F));
        step(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        step(3, () -> shot.accept("r5d_" + id + "_12_implode_in"));
        // The first collapse shot is taken from behind the player; the camera then moves to the
        // outside observer for the rest.
        step(3, DomainAutoTest::outside);
        step(5, () -> shot.accept("r5d_" + id + "_13_implode"));
        step(8, () -> shot.accept("r5d_" + id + "_14_implode_late"));
        // The wait after the pop shot grows with the radius. Radius 40 gives round(22.4) = 22, a
        // 4-tick wait; radius 15 gives 17, which is clamped to 1.
        int implode = (int) Math.round(14 + spec.radius * 1.05 / 5.0);
        step(Math.max(1, implode - 18), () -> shot.accept("r5d_" + id + "_15_pop"));
        step(140, () -> shot.accept("r5d_" + id + "_16_restored"));
        step(10, () -> server(p -> {
            var p2 = p.level();
            JJK.LOGGER.info("[R5D] {} restore mspt {}", id, mspt(p2.getServer()));
            // Diffs at once only when no domain is left. Otherwise the fallback 160 ticks later
            // does it, and the compared flag keeps it from running twice.
            if (!DomainManager.anyActive()) {
                compare(p2, id, R);
            } else {
                JJK.LOGGER.info("[R5D] {} still restoring: {}", id, DomainManager.debugStats());
            }
        }));
        step(160, () -> server(p -> {
            if (!compared) {
                compare(p.level(), id, R);
            }
        }));
        // Gives the camera back to the local player after the outside observer was used.
        step(5, () -> net.minecraft.client.Minecraft.getInstance().setCameraEntity(net.minecraft.client.Minecraft.getInstance().player));
    }

    // Sure-hit victims and their health snapshots.
    private static final java.util.List<net.minecraft.world.entity.LivingEntity> VICTIMS = new ArrayList<>();
    /**
     * Health of each victim at the last markHp, matched to VICTIMS by index.
     */
    private static float[] hp = new float[0];
    /**
     * One entry per victim: health/max, "(dead)" once no longer alive, and the message id of the
     * last damage source or "-".
     */
    private static String healths() {
        StringBuilder sb = new StringBuilder();
        for (var v : VICTIMS) {
            var src = v.getLastDamageSource();
            sb.append(String.format("%.1f/%.0f%s[%s] ", v.getHealth(), v.getMaxHealth(),
                    v.isAlive() ? "" : "(dead)", src == null ? "-" : src.getMsgId()));
        }
        return sb.toString().trim();
    }
    /**
     * Called each time VICTIMS is refilled, so hp stays aligned by index with the list.
     */
    private static void markHp() {
        hp = new float[VICTIMS.size()];
        for (int i = 0; i < hp.length; i++) hp[i] = VICTIMS.get(i).getHealth();
    }
    /**
     * Gives each victim's health lost since markHp, iterating the shorter of the two lists.
     * Example: 100.0 at the mark and 88.5 now gives "11.5".
     */
    private static String lost() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < VICTIMS.size() && i < hp.length; i++) {
            sb.append(String.format("%.1f ", hp[i] - VICTIMS.get(i).getHealth()));
        }
        return sb.toString().trim();
    }
    /** Press a technique's move on the server with a full CE bar. */
    private static void cast(net.minecraft.server.level.ServerPlayer p, String tech, String move) {
        // Finds the move by id in the technique's list. With duplicate ids the last match wins;
        // with no match, m stays null and is passed on as is.
        var t = com.melberel.jjk.technique.TechniqueRegistry.get(tech);
        com.melberel.jjk.technique.Move m = null;
        for (var mv : t.moves()) if (mv.id().equals(move)) m = mv;
        var d = SorcererManager.data(p);
        // Filling CE to its maximum first keeps a low bar from blocking the press.
        d.setCe(d.maxCe());
        com.melberel.jjk.technique.Casting.press(p, d, com.melberel.jjk.technique.MoveRef.of(t, m), null);
    }
    /** Re-aim the server player and send the new rotation to its client. */
    private static void face(net.minecraft.server.level.ServerPlayer p, float yaw, float pitch) {
        // Sets the server-side angles while keeping the current position.
        p.snapTo(p.getX(), p.getY(), p.getZ(), yaw, pitch);
        p.setYHeadRot(yaw);
        // The teleport packet pushes the new angles to the client; otherwise the client keeps
        // reporting its own rotation and overrides the change.
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, pitch);
    }

    /**
     * Sure-hit test: opens the technique's domain around three AI-less iron golems, logs the damage
     * taken while idle, then casts the move straight up and again aimed at the first golem, logging
     * the health lost each time. For disaster_flames a pig is also set on a lava block of the domain
     * floor. Finally the domain is closed and the burnout logged.
     */
    private static void planSureHit(String tech, String move) {
        // Same reset as planOne, plus a jjk cooldowns command before the refill.
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s " + tech));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk cooldowns @s"));
        step(5, () -> command.accept("jjk refill @s"));
        step(10, () -> server(p -> stage(p, com.melberel.jjk.technique.TechniqueRegistry.get(tech).domain())));
        step(5, () -> server(p -> {
            p.clearFire();
            p.setHealth(p.getMaxHealth());
            // Pitch 0 here, unlike planOne, so the player looks level along +z toward the first
            // golem.
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0.0F, 0.0F, true);
            VICTIMS.clear();
            // Golem spots as x,z pairs at y 200. The first is 12 blocks straight ahead on +z; the
            // other two are about 13.9 and 16.4 blocks away, on the -z side.
            double[][] at = {{0.5, 12.5}, {-11.5, -6.5}, {13.5, -9.5}};
            for (double[] xz : at) {
                var g =
                        net.minecraft.world.entity.EntityTypes.IRON_GOLEM
                        .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                // A failed create is skipped, so VICTIMS may hold fewer than three golems; the log
                // reports the count.
                if (g != null) {
                    g.snapTo(xz[0], 200.0, xz[1], 0.0F, 0.0F);
                    // No AI and required persistence keep the golems standing in place for the
                    // whole run.
                    g.setNoAi(true);
                    g.setPersistenceRequired();
                    p.level().addFreshEntity(g);
                    VICTIMS.add(g);
                }
            }
            JJK.LOGGER.info("[R8D] {}: {} golems placed: {}", tech, VICTIMS.size(), healths());
        }));
        step(5, () -> look(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0.0F, 8.0F));
        // Open the domain and wait for it to finish expanding.
        step(150, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        step(2, () -> server(p -> {
            var d = DomainManager.domainOf(p);
            JJK.LOGGER.info("[R8D] {}: domain {} ready={} ownerInside={} | {}", tech,
                    d == null ? "-" : d.spec.id,
                    d != null && d.ready(), DomainManager.ownerInside(p), healths());
            // Marks health at readiness, so the idle log 200 ticks later (10 seconds at 20 ticks
            // per second) shows only damage from standing in the domain.
            markHp();
        }));
        step(200, () -> shot.accept("r8d_" + tech + "_1_open"));
        // Damage taken while idle in the domain.
        step(2, () -> server(p -> JJK.LOGGER.info("[R8D] {}: IDLE 10s damage lost per golem: {} | player lost {} | {}",
                tech, lost(), String.format("%.1f", p.getMaxHealth() - p.getHealth()), healths())));
        // First cast straight up, away from every golem.
        step(1, () -> server(p -> {
            markHp();
            // Pitch -90 looks straight up, away from all golems; the later log shows whether they
            // still lose health.
            face(p, 0.0F, -90.0F);
            cast(p, tech, move);
            JJK.LOGGER.info("[R8D] {}: cast {} straight up (pending echoes {})", tech, move, DomainSureHit.pending());
        }));
        step(4, () -> look(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0.0F, 20.0F));
        step(30, () -> shot.accept("r8d_" + tech + "_2_strike"));
        step(5, () -> server(p -> JJK.LOGGER.info(
                "[R8D] {}: AIMED AWAY {} -> lost per golem: {} | {}", tech, move, lost(), healths())));
        // Second cast aimed at the first golem.
        step(5, () -> server(p -> {
            markHp();
            var g = VICTIMS.isEmpty() ? null : VICTIMS.getFirst();
            if (g != null) {
                // Minecraft yaw 0 faces +z, hence the -90 on atan2. For the first golem at (0.5,
                // 12.5) with the player at (0.5, 0.5): dx 0, dz 12, atan2 gives 90 degrees, so yaw
                // is 0.
                double dx = g.getX() - p.getX(), dz = g.getZ() - p.getZ();
                // Aims 1.3 above the golem's feet. Pitch is the negated elevation angle, because
                // positive pitch looks down.
                double dy = (g.getY() + 1.3) - p.getEyeY();
                face(p, (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F,
                        (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
            }
            cast(p, tech, move);
        }));
        // Empty step: it only waits 40 ticks for the strike to land before the log.
        step(40, () -> { });
        step(5, () -> server(p -> JJK.LOGGER.info(
                "[R8D] {}: AIMED AT golem#1 {} -> lost per golem: {} | {}", tech, move, lost(), healths())));
        // Lava check: put a pig on a lava block of the domain floor and log what hurts it.
        if (tech.equals("disaster_flames")) {
            step(5, () -> server(p -> {
                var d = com.melberel.jjk.domain.DomainManager.domainOf(p);
                net.minecraft.core.BlockPos lava = null;
                if (d != null) {
                    var c = d.centerBlock();
                    // Searches the floor layer at d.floorY over a square of half-width radius-3
                    // around the centre. It takes the first lava block, by x then z, with air
                    // above; the labelled break leaves both loops at once.
                    int r = (int) d.radius - 3;
                    search:
                    for (int x = -r; x <= r; x++) {
                        for (int z = -r; z <= r; z++) {
                            var b = new net.minecraft.core.BlockPos(c.getX() + x, d.floorY, c.getZ() + z);
                            if (p.level().getBlockState(b).is(net.minecraft.world.level.block.Blocks.LAVA)
                                    && p.level().getBlockState(b.above()).isAir()) {
                                lava = b;
                                break search;
                            }
                        }
                    }
                }
                // Without lava the step ends here and VICTIMS keeps the golems.
                if (lava == null) {
                    JJK.LOGGER.warn("[R8D] no lava found in {}", d == null ? "-" : d.spec.id);
                    return;
                }
                var pig =
                        net.minecraft.world.entity.EntityTypes.PIG
                        .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
                pig.snapTo(lava.getX() + 0.5, lava.getY() + 0.1, lava.getZ() + 0.5, 0.0F, 0.0F);
                pig.setNoAi(true);
                pig.setPersistenceRequired();
                p.level().addFreshEntity(pig);
                // The pig replaces the golems as the only victim, and health is marked again to
                // keep hp aligned.
                VICTIMS.clear();
                VICTIMS.add(pig);
                markHp();
                JJK.LOGGER.info("[R8D] pig set in lava at {} ({})", lava.toShortString(), healths());
            }));
            // Empty step: 30 more ticks for the lava to act before the log.
            step(30, () -> { });
            step(5, () -> server(p -> {
                var pig = VICTIMS.isEmpty() ? null : VICTIMS.getFirst();
                JJK.LOGGER.info("[R8D] LAVA 1.5s: pig lost {} | onFire {} | last damage {} | {}",
                        lost(), pig != null && pig.isOnFire(),
                        pig != null && pig.getLastDamageSource() != null
                                ? pig.getLastDamageSource().getMsgId() : "-", healths());
            }));
        }
        // Close the domain and log the burnout.
        step(200, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        step(5, () -> server(p -> JJK.LOGGER.info("[R8D] {}: closed, fatigue (burnout) {} ticks | {}",
                tech, SorcererManager.data(p).burnout(), DomainManager.debugStats())));
    }

    /** Spawn an AI-less NPC of the given kind at y 200, facing the origin side. */
    private static com.melberel.jjk.entity.npc.SorcererNpc npc(net.minecraft.server.level.ServerLevel level,
            com.melberel.jjk.entity.npc.NpcKind kind, double x, double z) {
        // Spawns as if by command: placed, finalized, then frozen with no AI and kept from
        // despawning. Returns null when creation fails.
        var n =
                com.melberel.jjk.entity.npc.NpcSetup.type(kind)
                        .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (n == null) return null;
        // Yaw 180 faces -z; the clash NPCs stand at positive z, so they face the player at the
        // origin.
        n.snapTo(x, 200, z, 180.0F, 0.0F);
        n.finalizeSpawn(level, level.getCurrentDifficultyAt(n.blockPosition()),
                net.minecraft.world.entity.EntitySpawnReason.COMMAND, null);
        n.setNoAi(true);
        n.setPersistenceRequired();
        level.addFreshEntity(n);
        return n;
    }

    /**
     * NPC of the current clash pass, read by state() and by the steps that open or close its
     * domain. Each pass replaces it.
     */
    private static com.melberel.jjk.entity.npc.SorcererNpc lastNpc;

    /**
     * Logs both sides of a clash on the server thread. For each side it shows the domain id with
     * its takeovers count, or "-", followed by the player's CE and burnout and the overall stats.
     */
    private static void state(String tag) {
        server(p -> {
            var mine = DomainManager.domainOf(p);
            var theirs = lastNpc == null ? null : DomainManager.domainOf(lastNpc);
            JJK.LOGGER.info("[R5D] clash {}: player domain={} npc domain={} | playerCE={} burnout={} | {}",
                    tag,
                    mine == null ? "-" : mine.spec.id + "/takeovers " + mine.takeovers,
                    theirs == null ? "-" : theirs.spec.id + "/takeovers " + theirs.takeovers,
                    SorcererManager.data(p).ce(), SorcererManager.data(p).burnout(),
                    DomainManager.debugStats());
        });
    }

    /**
     * The clash scenarios, domain vs domain, in three passes:
     *
     * <ul>
     *   <li>A: a Megumi NPC opens the ten_shadows domain, then the player opens the limitless one;</li>
     *   <li>B: the player opens the ten_shadows domain, then a Gojo NPC tries to open limitless;</li>
     *   <li>C: a Naoya NPC opens the projection_sorcery domain, then the player opens theirs.</li>
     * </ul>
     */
    private static void planClash() {
        // ---- A: NPC domain first, then the player's ----
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk level @s 40"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(10, () -> command.accept("jjk refill @s"));
        // The player returns to the origin and Megumi stands 8 blocks ahead on +z.
        step(10, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(),
                    0.0F, 5.0F, true);
            lastNpc = npc(p.level(),
                    com.melberel.jjk.entity.npc.NpcKind.MEGUMI, 0.5, 8.5);
        }));
        // The NPC opens its domain directly.
        step(10, () -> server(p -> {
            // Reads the NPC's sorcerer attachment and calls DomainManager.expand with the
            // ten_shadows spec directly, rather than through an action press as for the player.
            var d =
                    lastNpc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            DomainManager.expand(lastNpc, d,
                    com.melberel.jjk.technique.TechniqueRegistry.get("ten_shadows").domain());
        }));
        step(5, () -> look(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0.0F, 8.0F));
        // Waits 110 ticks for the NPC domain before logging; the player then opens limitless into
        // it.
        step(110, () -> state("A npc domain open"));
        // The player opens its domain against it.
        step(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        // Counting from the player's cast, the shots come at 2, 14, 28, 48, 58 and 66 ticks, and
        // the state log at 96.
        step(12, () -> shot.accept("r5d_clash_A1_sign"));
        step(14, () -> shot.accept("r5d_clash_A2_push"));
        step(20, () -> shot.accept("r5d_clash_A3_grind"));
        step(10, () -> shot.accept("r5d_clash_A4_break"));
        step(8, () -> shot.accept("r5d_clash_A5_flood"));
        step(30, () -> shot.accept("r5d_clash_A6_owned"));
        step(2, () -> state("A after takeover"));
        step(10, () -> look(net.minecraft.client.CameraType.FIRST_PERSON, 180.0F, -10.0F));
        step(10, () -> shot.accept("r5d_clash_A7_inside"));
        // Close the player's domain.
        step(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        step(200, () -> state("A after close"));

        // ---- B: the player's domain first, then the NPC's ----
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s ten_shadows"));
        step(5, () -> command.accept("jjk unlock @s all"));
        // The level is set directly on the data here, while pass A used the jjk level command.
        step(5, () -> server(p -> SorcererManager.data(p).setLevel(20)));
        step(10, () -> command.accept("jjk refill @s"));
        step(10, () -> server(p -> {
            // Burnout, domain cooldown and CE are reset directly after pass A's close, before the
            // player casts again.
            SorcererManager.data(p).setBurnout(0);
            SorcererManager.data(p).setDomainCooldown(0);
            SorcererManager.data(p).setCe(SorcererManager.data(p).maxCe());
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(),
                    0.0F, 5.0F, true);
            lastNpc = npc(p.level(),
                    com.melberel.jjk.entity.npc.NpcKind.GOJO, 0.5, 10.5);
        }));
        step(5, () -> look(net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0.0F, 8.0F));
        // The player opens first.
        step(5, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        step(110, () -> state("B player domain open"));
        // tryExpand is called for the NPC with the limitless technique while the player's domain
        // is open; its result is only logged.
        step(2, () -> server(p -> JJK.LOGGER.info("[R5D] clash B npc tryExpand -> {}",
                DomainManager.tryExpand(lastNpc, com.melberel.jjk.technique.TechniqueRegistry
                        .get("limitless")))));
        step(30, () -> shot.accept("r5d_clash_B1_push"));
        step(30, () -> shot.accept("r5d_clash_B2_break"));
        step(30, () -> shot.accept("r5d_clash_B3_owned"));
        step(2, () -> state("B after takeover"));
        step(2, () -> server(p -> {
            var d = DomainManager.domainOf(lastNpc);
            // Closes whatever domain the NPC holds after the clash, if any.
            if (d != null) DomainManager.close(d);
        }));
        step(200, () -> state("B after close"));

        // ---- C: NPC domain first, then the player's ----
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(10, () -> server(p -> {
            // The player goes through onOwnerGone before pass C and again once it ends, together
            // with the NPC's close.
            DomainManager.onOwnerGone(p);
            SorcererManager.data(p).setLevel(20);
            SorcererManager.data(p).setBurnout(0);
            SorcererManager.data(p).setDomainCooldown(0);
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0.0F, 5.0F, true);
            lastNpc = npc(p.level(),
                    com.melberel.jjk.entity.npc.NpcKind.NAOYA, 0.5, 8.5);
        }));
        step(10, () -> command.accept("jjk refill @s"));
        step(10, () -> server(p -> {
            // The NPC opens first; the player answers below.
            var d =
                    lastNpc.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Same direct expand as in pass A, this time with the projection_sorcery spec.
            DomainManager.expand(lastNpc, d,
                    com.melberel.jjk.technique.TechniqueRegistry.get("projection_sorcery").domain());
        }));
        step(110, () -> state("C npc domain open"));
        step(2, () -> server(p -> SorcererManager.onAction(p, 1, 0, true)));
        // One shot 60 ticks after the player's answer, then the state log.
        step(60, () -> shot.accept("r5d_clash_C1_repelled"));
        step(2, () -> state("C after clash"));
        // Close both domains.
        step(2, () -> server(p -> {
            var d = DomainManager.domainOf(lastNpc);
            if (d != null) DomainManager.close(d);
            DomainManager.onOwnerGone(p);
        }));
        step(200, () -> state("C after close"));
        // Restores level 40, the value pass A set.
        step(5, () -> server(p -> SorcererManager.data(p).setLevel(40)));
    }

    private static void spawn(net.minecraft.server.level.ServerLevel level,
            com.melberel.jjk.entity.curse.SpiritKind kind, double x, double y, double z) {
        // Same pattern as npc(), but without finalizeSpawn or disabling AI, so the spirits keep
        // their AI. A failed create is skipped silently.
        var s =
                com.melberel.jjk.registry.ModEntities.spirit(kind)
                        .create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        if (s == null) return;
        s.snapTo(x, y, z, 180.0F, 0.0F);
        s.setPersistenceRequired();
        level.addFreshEntity(s);
    }

    /**
     * Build the fixed test scene around the origin at y 200: stone, dirt and grass ground, a cleared
     * air box above it, a filled chest, a lit furnace, a small water pool, a stone-brick column with
     * a lantern, a stone hill and an oak sign.
     */
    private static void stage(ServerPlayer p, DomainSpec spec) {
        var level = p.level();
        // Flag 2 sends each change to clients, without the neighbour-update flag 1.
        int flags = 2;

        // Ground: stone with a dirt layer on top, then grass.
        for (var b : BlockPos.betweenClosed(new BlockPos(-40, 186, -40), new BlockPos(40, 198, 40))) {
            // Across an 81 by 81 square, rows 196 to 198 become dirt and 186 to 195 become stone;
            // grass caps it at 199.
            level.setBlock(b, b.getY() > 195 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState(), flags);
        }
        for (var b : BlockPos.betweenClosed(new BlockPos(-40, 199, -40), new BlockPos(40, 199, 40))) {
            level.setBlock(b, Blocks.GRASS_BLOCK.defaultBlockState(), flags);
        }
        // Clear everything above the ground.
        for (var b : BlockPos.betweenClosed(new BlockPos(-40, 200, -40), new BlockPos(40, 240, 40))) {
            // Sets y 200 to 240 over the same square to air, so the snapshot box starts from the
            // same blocks in each run.
            level.setBlock(b, Blocks.AIR.defaultBlockState(), flags);
        }
        // A chest with items; its item count is checked after the restore.
        var chestPos = new BlockPos(6, 200, -6);
        // Slots 0, 5 and 13 hold 7 + 3 + 1 = 11 items, the count chestCount reports while the
        // chest is intact.
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), flags);
        if (level.getBlockEntity(chestPos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
            c.setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND, 7));
            c.setItem(5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLDEN_APPLE, 3));
            c.setItem(13, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_SWORD));
        }
        // A lit furnace.
        level.setBlock(new BlockPos(8, 200, -6), Blocks.FURNACE.defaultBlockState()
                .setValue(net.minecraft.world.level.block.FurnaceBlock.LIT, true), flags);
        // A small water pool.
        for (var b : BlockPos.betweenClosed(new BlockPos(-8, 199, -8), new BlockPos(-6, 199, -6))) {
            // A 3 by 3 pool at y 199, replacing grass.
            level.setBlock(b, Blocks.WATER.defaultBlockState(), flags);
        }
        // A tall stone-brick column topped by a lantern.
        for (int y = 200; y < 232; y++) {
            // 32 bricks from y 200 to 231, with the lantern on top at 232.
            level.setBlock(new BlockPos(12, y, 12), Blocks.STONE_BRICKS.defaultBlockState(), flags);
        }
        level.setBlock(new BlockPos(12, 232, 12), Blocks.LANTERN.defaultBlockState(), flags);
        // A stone hill with andesite stripes.
        var hill = new BlockPos(24, 199, -20);
        for (var b : BlockPos.betweenClosed(hill.offset(-10, 0, -10), hill.offset(10, 10, 10))) {
            // Builds a dome: the box spans only y 199 to 209, and distSqr <= 100 keeps blocks
            // within 10 of the centre. Andesite goes where x + z is a multiple of 5; Java's % also
            // gives 0 for negative multiples, and (25, -20), summing to 5, becomes andesite.
            if (b.distSqr(hill) <= 100) level.setBlock(b, (b.getX() + b.getZ()) % 5 == 0
                    ? Blocks.ANDESITE.defaultBlockState() : Blocks.STONE.defaultBlockState(), flags);
        }
        // An oak sign.
        level.setBlock(new BlockPos(3, 200, -8), Blocks.OAK_SIGN.defaultBlockState(), flags);
    }

    /** Snapshot of the block states in the box around the origin for diffing across open/close. */
    private static int[] snapshot(net.minecraft.server.level.ServerLevel level, int r) {
        // The box spans y 190 up to 200 + r + 2, capped at the world top, and x and z from -r to
        // r. Entries run y, then x, then z, so i = ((y - 190) * w + (x + r)) * w + (z + r).
        // Example r 21: w 43, top 223, 34 layers, 62866 entries.
        int y0 = 190;
        int y1 = Math.min(level.getMaxY(), 200 + r + 2);
        int w = 2 * r + 1;
        int h = y1 - y0 + 1;
        int[] a = new int[w * w * h];
        var p = new BlockPos.MutableBlockPos();
        int i = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Stores Block.getId of the full state, so a changed property such as a
                    // furnace's LIT flag also counts as a difference.
                    a[i++] = net.minecraft.world.level.block.Block.getId(
                            level.getBlockState(p.set(x, y, z)));
                }
            }
        }
        return a;
    }

    private static int nonAir(int[] a) {
        // Counts entries that differ from the default air state's id.
        int air = net.minecraft.world.level.block.Block.getId(Blocks.AIR.defaultBlockState());
        int n = 0;
        for (int v : a) {
            if (v != air) n++;
        }
        return n;
    }

    private static int chestCount(net.minecraft.server.level.ServerLevel level) {
        // Sums stack counts over every slot of the chest at the staged spot; returns -1 when that
        // spot holds no chest block entity.
        if (level.getBlockEntity(new BlockPos(6, 200, -6))
                instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
            int n = 0;
            for (int i = 0; i < c.getContainerSize(); i++) {
                n += c.getItem(i).getCount();
            }
            return n;
        }
        return -1;
    }

    private static void compare(net.minecraft.server.level.ServerLevel level, String id, int r) {
        // The flag is set before the null check, so even a skipped comparison stops the fallback
        // step from trying again.
        compared = true;
        if (before == null) {
            return;
        }
        int[] after = snapshot(level, r);
        int y0 = 190;
        int w = 2 * r + 1;
        int diff = 0;
        int removed = 0;
        int natural = 0;
        int air = net.minecraft.world.level.block.Block.getId(Blocks.AIR.defaultBlockState());
        List<String> samples = new ArrayList<>();
        // Walks both arrays in step; with the same r and level they have equal length.
        for (int i = 0; i < Math.min(before.length, after.length); i++) {
            if (before[i] != after[i]) {
                // Random-tick changes (grass<->dirt, fire, leaves decaying) are counted separately
                // and not treated as a restore mismatch.
                var was = net.minecraft.world.level.block.Block.stateById(before[i]);
                var now = net.minecraft.world.level.block.Block.stateById(after[i]);
                // A change is natural when grass and dirt swap, fire is on either side, or leaves
                // turn to air. These changes are counted apart and left out of diff and the
                // samples.
                boolean natural2 = (was.is(Blocks.GRASS_BLOCK) && now.is(Blocks.DIRT))
                        || (was.is(Blocks.DIRT) && now.is(Blocks.GRASS_BLOCK))
                        || was.is(Blocks.FIRE) || now.is(Blocks.FIRE)
                        || (was.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock && now.isAir());
                if (natural2) {
                    natural++;
                    continue;
                }
                diff++;
                // removed counts real mismatches where that spot now holds air.
                if (after[i] == air) {
                    removed++;
                }
                if (samples.size() < 8) {
                    // Inverts the snapshot index. Example r 21 (w 43): i 1850 gives y 191, rem 1,
                    // x -21, z -20.
                    int y = y0 + i / (w * w);
                    int rem = i % (w * w);
                    int x = rem / w - r;
                    int z = rem % w - r;
                    var b = net.minecraft.world.level.block.Block.stateById(before[i]);
                    var a = net.minecraft.world.level.block.Block.stateById(after[i]);
                    samples.add("(" + x + "," + y + "," + z + ") " + b + " -> " + a);
                }
            }
        }
        int chest = chestCount(level);
        // OK needs both zero counted differences and the same chest total as before; natural
        // changes alone never give a MISMATCH.
        JJK.LOGGER.info("[R5D] restore {}: {} ({} blocks differ, {} of them now air, {} natural random-tick changes ignored; chest items {} -> {}) {}",
                id, (diff == 0 && chest == beforeChest) ? "OK" : "MISMATCH", diff, removed, natural,
                beforeChest, chest, samples);
    }

    private static String mspt(net.minecraft.server.MinecraftServer server) {
        // Zero entries are slots with no recorded tick and are left out of the max and average.
        // Example: with only 50 ms and 30 ms recorded, max is 50.0 and avg 40.0; with none, both
        // are 0.0.
        long[] t = server.getTickTimesNanos();
        long max = 0;
        long sum = 0;
        int n = 0;
        for (long v : t) {
            if (v > 0) {
                max = Math.max(max, v);
                sum += v;
                n++;
            }
        }
        return String.format("max %.1f ms, avg %.1f ms", max / 1_000_000.0, n == 0 ? 0.0 : sum / 1_000_000.0 / n);
    }

    /**
     * Only static members exist; the private constructor keeps the class from being instantiated.
     */
    private DomainAutoTest() {
    }
}
