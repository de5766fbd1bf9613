package com.melberel.jjk.technique.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Destruction;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Automated range test: casts every listed move point-blank at a high-health
 * husk and logs whether it hit, then fires shrine moves at a stone wedge and
 * husks in chunks that are no longer loaded and logs the results.
 * MSPT over the run lands in the log live; sets {@code jjk.autotest}.
 */
public final class RangeAutoTest { private RangeAutoTest() {}

    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;
    private static long tickStart;
    /**
     * Window stats reset every 20 ticks; runMax keeps the worst tick across the whole run.
     */
    private static double windowMax, windowSum, runMax;
    private static int windowN;
    private static String phase = "setup";

    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[Range] " + fmt, args);
    }

    private static UUID near, farA, farB;
    /**
     * Written by the damage listener and reset by the setup step, both on the server thread.
     */
    private static volatile boolean touched;

    private static void server(Consumer<ServerPlayer> r) {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        // Runs on the integrated server thread against its first player; assumes singleplayer with
        // a player present.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * Each command is queued 2 ticks after the previous step.
     */
    private static void cmd(String c) { step.accept(2, () -> command.accept(c)); }

    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink; command = commandSink;
        // MSPT instrumentation.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) ->
                tickStart = System.nanoTime());
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Measures only the span between Pre and Post of the same tick; the first Post without
            // a Pre reads from tickStart zero.
            double ms = (System.nanoTime() - tickStart) / 1e6;
            windowMax = Math.max(windowMax, ms);
            runMax = Math.max(runMax, ms);
            windowSum += ms;
            // Logs once per 20 ticks, averaging over that window.
            if (++windowN >= 20) {
                log("mspt phase={} avg={} max={} pendingBlocks={}", phase,
                        String.format("%.1f", windowSum / windowN),
                        String.format("%.1f", windowMax),
                        Destruction.pending());
                windowN = 0; windowSum = 0; windowMax = 0;
            }
        });
        // Verdict sensor for the point-blank pass.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living
                .LivingIncomingDamageEvent e) -> {
            // Any incoming damage event on the current near husk counts as a hit, even if later
            // cancelled or reduced.
            if (e.getEntity().getUUID().equals(near)) touched = true;
        });

        System.setProperty("jjk.autotest", "true");
        cmd("gamemode survival @s");
        // Resistance amplifier 4 is level V, which cancels damage the player takes from their own
        // moves.
        cmd("effect give @s resistance infinite 4 true");   // shrugs safety hits
        cmd("effect give @s fire_resistance infinite 0 true");
        String[][] moves = {
            {"shrine", "dismantle"}, {"shrine", "cleave"},
            {"disaster_flames", "embers"}, {"disaster_flames", "meteor"},
            {"blood_manipulation", "piercing_blood"}, {"blood_manipulation", "blood_discs"},
            {"disaster_tides", "water_jet"}, {"ice_formation", "frost_lance"},
            {"straw_doll", "nails"}, {"cursed_speech", "blast_away"},
            {"projection_sorcery", "sonic_boom"}, {"ratio", "blunt_strike"},
            {"ten_shadows", "divine_dogs"}, {"shrine", "fire_arrow"},
            {"shrine", "world_slash"}};
        // jjk.autotest.mode (default r11range) runs the full all-moves pass and
        // the far pass; a mode containing ':' only retests four moves.
        String only = System.getProperty("jjk.autotest.mode", "r11range");
        // Any mode string with ':' replaces the move list; the mode's other content is not read.
        boolean retest = only.contains(":");
        if (retest) moves = new String[][] {
            {"disaster_flames", "meteor"}, {"straw_doll", "nails"},
            {"projection_sorcery", "sonic_boom"}, {"ten_shadows", "divine_dogs"}};
        for (var m : moves)
            pointBlank(m[0], m[1], retest || m[1].equals("meteor") ? 120 : 50);
        if (retest) return;   // the retest results are the log
        // End of the point-blank pass: remove the near husk.
        step.accept(20, () -> server(p -> { log("point-blank pass done");
            // Discards the last near husk so it cannot soak far-pass shots.
            kill(p.level(), near); }));

        // Far pass: shrine moves cast toward a stone wedge far out along +Z.
        step.accept(5, () -> phase = "far-setup");
        cmd("jjk technique @s shrine");
        cmd("jjk level @s 40");
        // Load the far chunks long enough to build the wedge.
        cmd("forceload add -16 340 16 400");
        // Idle 60 ticks so the forceloaded chunks finish loading before the fill.
        step.accept(60, () -> {});
        cmd("fill -12 185 385 12 225 395 minecraft:stone");
        // Two husks in front of the wedge.
        step.accept(5, () -> server(p -> {
            var level = p.level();
            farA = husk(level, new Vec3(0.5, 201, 350.5));
            farB = husk(level, new Vec3(0.5, 201, 370.5));
            log("mountain stone blocks before: {}", countStone(level));
        }));
        // Releasing the forceload lets the far chunks unload, so the far casts hit unloaded
        // terrain.
        cmd("forceload remove all");               // let the far chunks unload
        step.accept(120, () -> server(p -> log("far chunk loaded after forceload removal: {} (render distance 8 -> should be false)",
                p.level().hasChunkAt(0, 360))));
        // Pitch -1.5 aims slightly upward toward the wedge; pitch 0 aims level at the husks.
        far("fuga-mountain", "fire_arrow", -1.5f, 75, 200);
        far("fuga-husk", "fire_arrow", 0f, 75, 200);
        far("world-slash", "world_slash", 0f, 75, 260);
        // Reload the far chunks to read the verdicts.
        cmd("forceload add -16 340 16 400");
        step.accept(80, () -> server(p -> {
            var level = p.level();
            log("mountain stone blocks after: {}", countStone(level));
            report(level, farA, "A (350)");
            report(level, farB, "B (370)");
            log("run max tick ms={}", String.format("%.1f", runMax));
        }));
        cmd("forceload remove all");
    }

    /** Pin the player at the origin with the given pitch, zero velocity and
     *  no fall distance. */
    private static void pin(ServerPlayer p, float pitch) {
        // Yaw 0 faces +Z, toward the point-blank husk and the far wedge.
        p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, pitch, true);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.resetFallDistance();
    }

    /** Stone pad from y=190 to 199 over x and z in [-8, 8], cleared to air
     *  up to y=212. */
    private static void floor(net.minecraft.server.level.ServerLevel level) {
        for (var b : net.minecraft.core.BlockPos.betweenClosed(
                new net.minecraft.core.BlockPos(-8, 190, -8),
                new net.minecraft.core.BlockPos(8, 199, 8)))
            level.setBlock(b, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
        for (var b : net.minecraft.core.BlockPos.betweenClosed(
                new net.minecraft.core.BlockPos(-8, 200, -8),
                new net.minecraft.core.BlockPos(8, 212, 8)))
            level.setBlock(b, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
    }

    /** No-AI, no-gravity husk with 1000 health at a fixed yaw of 180;
     *  returns its UUID, or null if it could not be created. */
    private static UUID husk(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 at) {
        var h = (net.minecraft.world.entity.Mob)
                net.minecraft.world.entity.EntityTypes.HUSK.create(level,
                        net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        // A null create returns null; kill and report then treat that id as gone.
        if (h == null) return null;
        h.snapTo(at.x, at.y, at.z, 180, 0);
        h.setNoAi(true); h.setNoGravity(true); h.setPersistenceRequired();
        h.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .setBaseValue(1000);
        h.setHealth(1000);
        level.addFreshEntity(h);
        return h.getUUID();
    }

    private static void kill(net.minecraft.server.level.ServerLevel level, UUID id) {
        var e = id == null ? null : level.getEntity(id);
        if (e != null) e.discard();
    }

    /** One engagement: cast at the husk through the real pipeline. */
    private static void pointBlank(String tech, String moveId, int watch) {
        cmd("jjk technique @s " + tech);
        cmd("jjk level @s 40");
        cmd("jjk refill @s");
        step.accept(3, () -> server(p -> {
            phase = "pb:" + moveId;
            var level = p.level();
            SorcererManager.data(p).clearCooldowns();
            floor(level);
            p.teleportTo(level, 0.5, 200, 0.5, java.util.Set.of(), 0, 0, true);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            var old = near == null ? null : level.getEntity(near);
            // Only one near husk exists at a time; the previous one is replaced each engagement.
            if (old != null) old.discard();
            near = husk(level, new net.minecraft.world.phys.Vec3(0.5, 200, 1.5));   // 1.0 block ahead
            touched = false;
        }));
        step.accept(3, () -> server(p -> {
            var d = SorcererManager.data(p);
            var t = com.melberel.jjk.technique.TechniqueRegistry.get(tech);
            var m = t == null ? null : t.move(moveId);
            if (m == null) { log("point-blank {}/{}: no such move", tech, moveId); return; }
            var ref = MoveRef.of(t, m);
            Casting.press(p, d, ref, null);
            // Tap moves fire on release right away; charged and channel moves are released later.
            if (m.kind() == Move.Kind.TAP) Casting.release(p, d, ref, null);
        }));
        // Keep the player pinned while charged moves hold.
        int hold = switch (moveId) {
            case "water_jet" -> 20;
            case "fire_arrow", "world_slash", "piercing_blood" -> 75;
            default -> 1;
        };
        // Re-pins every 5 ticks, so the hold is rounded down to a multiple of 5; a hold of 1 pins
        // zero times.
        for (int i = 0; i < hold / 5; i++) step.accept(5, () -> server(p -> pin(p, 0)));
        // Wait out the delivery window (at least 100 ticks for Divine Dogs),
        // then release channels.
        step.accept(moveId.equals("divine_dogs") ? Math.max(100, watch) : watch,
                () -> server(p -> {
            var d = SorcererManager.data(p);
            var t = com.melberel.jjk.technique.TechniqueRegistry.get(tech);
            var m = t == null ? null : t.move(moveId);
            // Only channel moves need an explicit release here.
            if (m != null && m.kind() == Move.Kind.CHANNEL)
                Casting.release(p, d, MoveRef.of(t, m), null);
        }));
        step.accept(3, () -> server(p -> {
            var e = p.level().getEntity(near);
            float hp = e instanceof net.minecraft.world.entity.LivingEntity le ? le.getHealth() : -1;
            // A hit is a damage event, a gone or dead husk, or lost health.
            boolean hit = touched || e == null || !e.isAlive() || hp < 999.5f;
            log("point-blank {}/{} at 1.0 block: {} (husk hp {} / 1000, cast={})", tech,
                    moveId, hit ? "HIT" : "MISS", String.format("%.1f", hp),
                    SorcererManager.data(p).cooldown(tech + "/" + moveId) > 0);
        }));
    }

    /** One directed far cast from the sector origin, pitch-held for
     *  {@code chargeTicks}, then a flight window before the verdict. */
    private static void far(String name, String moveId, float pitch, int chargeTicks, int flight) {
        cmd("jjk refill @s");
        step.accept(3, () -> server(p -> {
            phase = name;
            SorcererManager.data(p).clearCooldowns();
            floor(p.level());
            p.teleportTo(p.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, pitch, true);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            var d = SorcererManager.data(p);
            // Uses the technique set earlier by command rather than a registry lookup; a missing
            // move silently skips the cast.
            var t = d.technique();
            var m = t == null ? null : t.move(moveId);
            if (m == null) return;
            log("{}: casting {} at pitch {}", name, moveId, pitch);
            Casting.press(p, d, MoveRef.of(t, m), null);
        }));
        // Keep the player pinned at the given pitch while charging.
        for (int i = 0; i < chargeTicks / 5; i++)
            step.accept(5, () -> server(p -> pin(p, pitch)));
        step.accept(flight, () -> server(p -> log("{}: flight window over, pending blocks {}",
                name, Destruction.pending())));
    }

    /** Counts the stone blocks in the far wedge. */
    private static int countStone(net.minecraft.server.level.ServerLevel level) {
        int n = 0;
        for (var b : net.minecraft.core.BlockPos.betweenClosed(
                new net.minecraft.core.BlockPos(-12, 185, 385),
                new net.minecraft.core.BlockPos(12, 225, 395)))
            if (level.getBlockState(b).is(net.minecraft.world.level.block.Blocks.STONE)) n++;
        return n;
    }

    private static void report(net.minecraft.server.level.ServerLevel level, UUID id, String name) {
        // A null id or an unloaded husk is logged as gone, so a miss in an unloaded chunk reads
        // the same as a kill.
        var e = id == null ? null : level.getEntity(id);
        if (e instanceof net.minecraft.world.entity.LivingEntity le && le.isAlive()) {
            log("far husk {}: hp {} / 1000 -> {}", name,
                    String.format("%.1f", le.getHealth()),
                    le.getHealth() < 999.5f ? "HIT" : "MISS");
        } else {
            log("far husk {}: {}", name, e == null ? "gone (killed or not loaded)" : "dead -> HIT");
        }
    }
}
