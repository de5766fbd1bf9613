/*
 * Drives a scripted End boss test run from the client: plan() stores the supplied stepper, command
 * and screenshot callbacks, registers tick() on the event bus and queues timed steps for one of
 * three scenarios. Steps change shared volatile flags (film, track, lookAt, hover, hoverLook) that
 * tick() reads every client tick to steer the camera or pin the player. Work that needs the world
 * goes through server(), which hands the End level to a callback on the integrated server thread.
 * Fields written there, such as eruptSite and voidSpot, are read back by later client-side steps
 * and ticks.
 */
package com.melberel.jjk.entity.boss.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosFight;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.registry.ModEntities;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Scripted client-side test run of the End boss fight: schedules
 * commands, screenshots and camera moves, and logs the boss state.
 * The scenario is chosen by the {@code jjk.autotest.mode} property.
 */
public final class EndBossAutoTest {

    /**
     * While true, each client tick teleports the player onto a 40-block orbit around the boss or
     * the last eruption site.
     */
    static volatile boolean film;

    /** Orbit angle of the film camera around its focus, in radians. */
    private static double filmAngle = Double.NaN;
    /** Last eruption site reported by the fight; camera target when no
     *  boss entity is present. */
    @Nullable
    private static volatile Vec3 eruptSite;
    /**
     * Counts only ticks that have both a player and a level, so the state log fires on every 20th
     * such tick.
     */
    private static int logClock;

    /**
     * Set by plan(); step(), end() and the queued lambdas use these, so plan() must run before any
     * of them.
     */
    private static BiConsumer<Integer, Runnable> step;
    static Consumer<String> cmd;
    static Consumer<String> shot;
    /**
     * Enables the look-at tracking in tick(); it only takes effect while the client is in the End.
     */
    static volatile boolean track;
    /** When set, the tracking camera looks at this point. */
    @Nullable
    static volatile Vec3 lookAt;
    /** When set, the server teleports the player back here every tick. */
    @Nullable
    static volatile Vec3 hover;
    /** When set, yaw and pitch are pinned to these values. */
    static volatile float @Nullable [] hoverLook;

    /**
     * The delay is passed to the stepper unchanged; how it is counted is up to the stepper given
     * to plan().
     */
    static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    static void end(String c) {
        cmd.accept("execute in minecraft:the_end run " + c);
    }

    /**
     * The tick listener is registered here, so calling plan() twice would add it twice and double
     * the logging and camera moves.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepper, java.util.function.Consumer<String> command,
            Consumer<String> shotTruck) {
        step = stepper;
        cmd = command;
        shot = shotTruck;
        NeoForge.EVENT_BUS.addListener(EndBossAutoTest::tick);

        // Common setup: survival, level, slow falling, into the End.
        step(5, () -> cmd.accept("gamemode survival @s"));
        step(5, () -> cmd.accept("jjk level @s 25"));
        step(5, () -> cmd.accept("effect give @s slow_falling 90 0 true"));
        step(5, () -> cmd.accept("execute in minecraft:the_end run tp @s 44 90 44"));

        // The empty default matches neither check below, so a missing property runs the EndBossR6
        // scenario.
        String scenario = System.getProperty("jjk.autotest.mode", "");
        if (scenario.equals("endboss:domain")) {
            planDomain();
            return;
        }

        // This check comes after the common setup, so every scenario starts in survival at level
        // 25 with slow falling at 44 90 44 in the End.
        if (!scenario.equals("endboss:classic")) {
            // Any other mode runs the EndBossR6 scenario.
            EndBossR6.plan();
            return;
        }


        // ===== Countdown
        step(60, () -> {
            track = true;
            JJK.LOGGER.info("[EndBossTest] arrived in the End");
        });
        step(40, () -> shot.accept("eb_countdown_05s"));
        step(80, () -> shot.accept("eb_countdown_09s"));

        // ===== Eruption, with the orbiting film camera
        step(20, () -> film = true);
        step(40, () -> shot.accept("eb_countdown_12s_cracks"));
        step(45, () -> shot.accept("eb_countdown_14s_bulge"));
        step(20, () -> shot.accept("eb_erupt_1"));
        step(10, () -> shot.accept("eb_erupt_2"));
        step(15, () -> shot.accept("eb_erupt_3"));
        step(30, () -> shot.accept("eb_erupt_4"));
        step(40, () -> shot.accept("eb_roar"));
        step(40, () -> shot.accept("eb_swim_1"));
        step(40, () -> shot.accept("eb_swim_2"));
        step(40, () -> shot.accept("eb_swim_3"));

        // ===== Attack phases, each forced by command
        step(5, () -> cmd.accept("jjk endboss phase strafe"));
        step(60, () -> shot.accept("eb_strafe"));
        step(40, () -> cmd.accept("jjk endboss phase burrow"));
        step(60, () -> shot.accept("eb_burrow_in"));
        step(40, () -> shot.accept("eb_burrow_cracks"));
        step(40, () -> shot.accept("eb_burrow_erupt"));
        step(15, () -> shot.accept("eb_burrow_erupt2"));
        step(60, () -> cmd.accept("jjk endboss phase coil"));
        step(90, () -> shot.accept("eb_coil_1"));
        step(60, () -> shot.accept("eb_coil_2"));
        step(80, () -> cmd.accept("jjk endboss phase lances"));
        step(32, () -> shot.accept("eb_lances"));
        step(60, () -> cmd.accept("jjk endboss phase surface"));
        step(160, () -> shot.accept("eb_surfaced_1"));
        step(40, () -> shot.accept("eb_surfaced_tremor"));
        step(60, () -> shot.accept("eb_surfaced_2"));
        step(50, () -> shot.accept("eb_surfaced_gaze"));

        // ===== Domain
        step(5, () -> film = false);
        step(5, () -> end("tp @s 14 90 14"));
        step(5, () -> cmd.accept("effect give @s slow_falling 20 0 true"));
        step(5, () -> cmd.accept("effect give @s resistance 120 2 true"));
        step(120, () -> cmd.accept("jjk endboss phase domain"));
        step(120, () -> shot.accept("eb_domain_rise"));
        step(30, () -> shot.accept("eb_domain_charge"));
        step(60, () -> shot.accept("eb_domain_open"));
        step(80, () -> shot.accept("eb_domain_inside"));
        // lookAt overrides the default target for the next shot; setting it back to null returns
        // tracking to the boss or eruption site.
        step(5, () -> lookAt = new Vec3(0, 130, 0));
        step(10, () -> shot.accept("eb_domain_sky"));
        step(5, () -> lookAt = new Vec3(-60, 75, -40));
        step(10, () -> shot.accept("eb_domain_ribs"));
        step(5, () -> lookAt = null);
        step(60, () -> shot.accept("eb_domain_return"));
        step(5, () -> {
            // Switched to third person for one shot and back to first person in the next step, so
            // later shots keep the first-person view.
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
            shot.accept("eb_domain_3p");
        });
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        // Drop the player below the domain floor over the void.
        step(5, () -> server(EndBossAutoTest::findVoidSpot));
        step(5, () -> {
            int[] v = voidSpot;
            if (v != null) {
                // Twenty blocks below the stored floor height, i.e. under the domain floor above
                // the void.
                end("tp @s " + v[0] + " " + (v[1] - 20) + " " + v[2]);
            }
        });
        step(30, () -> {
            logPlayer("after the void drop");
            shot.accept("eb_domain_caught");
        });

        // ===== Enrage and deluge
        step(5, () -> cmd.accept("jjk endboss phase enrage"));
        step(30, () -> cmd.accept("jjk endboss phase deluge"));
        step(60, () -> shot.accept("eb_deluge"));
        // Back onto the floor above the void spot.
        step(10, () -> {
            int[] v = voidSpot;
            if (v != null) {
                // One block above the floor at the same column, so the player should land on the
                // floor rather than fall.
                end("tp @s " + v[0] + " " + (v[1] + 1) + " " + v[2]);
            }
        });
        step(10, () -> logPlayer("on the floor over the void"));

        // ===== Death
        step(10, () -> cmd.accept("jjk endboss kill"));
        step(40, () -> shot.accept("eb_death_2s"));
        step(60, () -> {
            logPlayer("5 s after the kill");
            shot.accept("eb_death_5s");
        });
        step(20, () -> shot.accept("eb_death_implode"));
        step(60, () -> {
            track = false;
            shot.accept("eb_after");
        });

        // Log the dragon fight state and the block on top of the podium.
        step(20, () -> server(level -> {
            EnderDragonFight f = level.getDragonFight();
            JJK.LOGGER.info(
                    "[EndBossTest] after kill: fight={} previouslyKilled={} aliveCrystals={} segmentsLeft={}",
                    f != null,
                    f != null && f.hasPreviouslyKilledDragon(),
                    f == null ? -1 : f.aliveCrystals(),
                    level.getEntities(ModEntities.OUROBOROS_SEGMENT.get(), p -> true).size());
            // The MOTION_BLOCKING heightmap gives the first free position above the podium column,
            // so below() is its topmost solid block.
            BlockPos exit = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                    EnderDragonFight.getPodiumLocation(BlockPos.ZERO));
            BlockState top = level.getBlockState(exit.below());
            JJK.LOGGER.info("[EndBossTest] podium top block: {}", top);
        }));

        // ===== After the fight: exit portal, then a new countdown.
        step(5, () -> end("tp @s 10 72 10 135 30"));
        step(60, () -> shot.accept("eb_portal"));
        step(5, () -> cmd.accept("jjk endboss countdown"));
        step(80, () -> {
            server(level -> JJK.LOGGER.info("[EndBossTest] after reset: countdown={}",
                    OuroborosFight.debugCountdown(level)));
        });
    }

    /**
     * Short run that skips straight to the domain phase and shoots it
     * from several angles.
     */
    private static void planDomain() {
        // Forces a countdown and skip command before the domain phase, so this scenario skips the
        // eruption and attack phases of the classic run.
        step(60, () -> track = true);
        step(5, () -> cmd.accept("jjk endboss countdown"));
        step(5, () -> cmd.accept("jjk endboss skip 2"));
        step(140, () -> cmd.accept("jjk endboss phase domain"));
        step(160, () -> shot.accept("eb_domain_rise"));
        step(40, () -> shot.accept("eb_domain_charge"));
        step(60, () -> shot.accept("eb_domain_open"));
        step(100, () -> shot.accept("eb_domain_inside"));
        step(5, () -> lookAt = new Vec3(0, 130, 0));
        step(10, () -> shot.accept("eb_domain_sky"));
        step(5, () -> lookAt = new Vec3(-60, 75, -40));
        step(10, () -> shot.accept("eb_domain_ribs"));
        step(5, () -> lookAt = new Vec3(60, 62, -60));
        step(10, () -> shot.accept("eb_domain_teeth"));

        step(5, () -> lookAt = null);

        step(60, () -> shot.accept("eb_domain_return"));
        step(5, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
            shot.accept("eb_domain_3p");
        });
        step(40, () -> shot.accept("eb_domain_3p_2"));
        step(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
    }

    /** Server: finds a column inside the boss's domain with only air or
     *  barrier below the floor and stores it in voidSpot. */
    private static void findVoidSpot(ServerLevel level) {
        // Only the first live boss found is used; with no boss, or a boss without a domain,
        // nothing is stored.
        var list = level.getEntities(ModEntities.OUROBOROS.get(), p -> !p.isRemoved());
        DomainManager.Domain d = list.isEmpty() ? null : DomainManager.domainOf(list.getFirst());
        if (d == null) {
            JJK.LOGGER.info("[EndBossTest] no domain to test the void drop in");
            return;
        }
        // Rings from near the edge inwards, 32 samples each.
        for (double r = d.radius - 14; r > 40; r -= 4) {
            for (int i = 0; i < 32; i++) {
                double a = Math.PI * 2 * i / 32;
                int x = Mth.floor(d.center.x + Math.cos(a) * r);
                int z = Mth.floor(d.center.z + Math.sin(a) * r);
                // Column must hold nothing but air or barrier.
                boolean empty = true;
                // Scans from two blocks under the floor down to the world's minimum height,
                // stopping at the first block that is neither air nor domain barrier.
                for (int y = d.floorY - 2; y >= level.getMinY() && empty; y--) {
                    BlockState st = level.getBlockState(new BlockPos(x, y, z));
                    if (!st.isAir() && !st.is(ModBlocks.DOMAIN_BARRIER.get())) {
                        empty = false;
                    }
                }
                if (empty) {
                    // Stores the column with the floor height rather than the scanned height,
                    // since the later teleports offset from the floor.
                    voidSpot = new int[]{ x, d.floorY, z };
                    JJK.LOGGER.info("[EndBossTest] void spot under the domain floor: {} {} {} (r {})",
                            x, d.floorY, z, (int) r);
                    return;
                }
            }
        }
        JJK.LOGGER.info("[EndBossTest] no void under the domain floor found");
    }
    /** Spot over the void under the domain floor, found by findVoidSpot. */
    private static volatile int @Nullable [] voidSpot;

    /** Server: logs the first player's position and state and the block under it. */
    private static void logPlayer(String when) {
        // Looks up the first player in the server's player list, not the End level, so the log
        // also covers a player who has left the End; with no players nothing is logged.
        server(level -> {
            List<ServerPlayer> pl = level.getServer()
                    .getPlayerList().getPlayers();
            if (pl.isEmpty()) return;
            ServerPlayer p = pl.getFirst();
            BlockState below = level.getBlockState(p.blockPosition().below());
            JJK.LOGGER.info(
                "[EndBossTest] player {}: {} in {} alive={} onGround={} standing on {}",
                when, p.position(), p.level().dimension().identifier(),
                p.isAlive(), p.onGround(), below);
        });
    }

    /** Runs the action on the integrated server thread with the End level. */
    static void server(Consumer<ServerLevel> r) {
        // Without an integrated server the action is dropped silently, so on a remote server none
        // of the server-side steps take effect.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            return;
        }
        // The action is queued, not run at once, so results it stores are not visible to the code
        // right after this call.
        server.execute(() -> {
            ServerLevel end = server.getLevel(ResourceKey.create(
                    Registries.DIMENSION,
                    Identifier.withDefaultNamespace("the_end")));
            if (end != null) {
                r.accept(end);
            }
        });
    }

    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }

        // Once a second: log the boss state.
        if (++logClock % 20 == 0) {
            // Also refreshes eruptSite once a second, which is the fallback target for both the
            // film orbit and the tracking camera.
            server(level -> {
                eruptSite = OuroborosFight.debugEruptSite(level);
                var list = level.getEntities(ModEntities.OUROBOROS.get(), p -> !p.isRemoved());
                if (!list.isEmpty()) {
                    Ouroboros b = list.getFirst();
                    var pl = level.getServer().getPlayerList().getPlayers();
                    // Marks the player as DEAD or elsewhere so the log shows when the player died
                    // or left the End.
                    String who = pl.isEmpty() ? "-" : pl.getFirst().blockPosition().toShortString()
                            + (pl.getFirst().isAlive() ? "" : " DEAD")
                            + (pl.getFirst().level() == level ? "" : " (elsewhere)");
                    JJK.LOGGER.info(
                            "[EndBossTest] boss phase={} hp={} pos={} speed={} segments={} player={}",
                            b.phaseName(),
                            (int) b.getHealth(),
                            b.blockPosition().toShortString(),
                            String.format("%.2f", b.getDeltaMovement().length()),
                            level.getEntities(ModEntities.OUROBOROS_SEGMENT.get(),
                                    p -> true).size(),
                            who);
                }
            });
        }

        // Film camera: moves the player on a slow orbit around the boss,
        // or around the last eruption site when no boss is present.
        if (film) {
            server(level -> {
                ServerPlayer sp = level.getServer()
                        .getPlayerList().getPlayers().getFirst();
                if (sp.level() != level) {
                    return;
                }
                Vec3 focus = null;
                float yaw1 = 0f;
                var list = level.getEntities(ModEntities.OUROBOROS.get(), p -> !p.isRemoved());
                if (!list.isEmpty()) {
                    focus = list.getFirst().position().add(0, 3, 0);
                    yaw1 = list.getFirst().getYRot();
                } else if (eruptSite != null) {
                    focus = eruptSite;
                }
                if (focus == null) {
                    return;
                }
                // Ease the orbit angle towards the side of the boss.
                double want = Math.toRadians(yaw1 + 90);
                // NaN marks the first film tick, where the angle jumps straight to the target
                // instead of easing.
                if (Double.isNaN(filmAngle)) {
                    filmAngle = want;
                }
                // Moves 3% of the remaining difference per tick, wrapped to -180..180 degrees so
                // the orbit takes the shorter way round; a 90 degree gap gives a step of 2.7
                // degrees.
                filmAngle += Mth.wrapDegrees((float) Math.toDegrees(want - filmAngle)) * Mth.DEG_TO_RAD * 0.03;
                Vec3 cam = focus.add(Math.cos(filmAngle) * 40, 22, Math.sin(filmAngle) * 40);
                // Marking yaw and pitch as relative with zero deltas keeps the current view, so
                // only the position changes and the tracking code below can set where the camera
                // looks.
                sp.teleportTo(level, cam.x, cam.y, cam.z, Set.of(
                        Relative.Y_ROT, Relative.X_ROT), 0f, 0f, false);
                // Clearing motion and fall distance stops the player drifting or taking fall
                // damage between teleports.
                sp.setDeltaMovement(Vec3.ZERO);
                sp.resetFallDistance();
            });
        }

        // Hover lock: keep the player at a fixed position.
        Vec3 hv = hover;
        // The value is read once into hv so the server task uses the same position even if hover
        // is cleared before it runs.
        if (hv != null) {
            server(level -> {
                ServerPlayer sp = level.getServer()
                        .getPlayerList().getPlayers().getFirst();
                if (sp.level() != level) {
                    return;
                }
                sp.teleportTo(level, hv.x, hv.y, hv.z, Set.of(
                        Relative.Y_ROT, Relative.X_ROT), 0f, 0f, false);
                sp.setDeltaMovement(Vec3.ZERO);
                sp.resetFallDistance();
            });
        }
        // Fixed view: pinned yaw/pitch take precedence over tracking.
        float[] hl = hoverLook;
        // Returns early, so pinned yaw and pitch override both lookAt and the automatic boss
        // tracking.
        if (hl != null) {
            mc.player.setYRot(hl[0]);
            mc.player.setXRot(hl[1]);
            // Setting the previous rotation equal to the new one stops the renderer interpolating
            // from the old view within the frame.
            mc.player.yRotO = hl[0];
            mc.player.xRotO = hl[1];
            mc.player.setYHeadRot(hl[0]);
            return;
        }
        if (!track || mc.level.dimension() != Level.END) {
            return;
        }

        Vec3 look = lookAt;
        if (look == null) {
            // Default target: a rendered boss, else the eruption site,
            // else a point above the End's centre.
            look = eruptSite != null ? eruptSite : new Vec3(0, 66, 0);
            // Each rendered boss overwrites the target, so with several bosses the last one
            // iterated wins; like the film camera, it aims three blocks above its position.
            for (Entity ent : mc.level.entitiesForRendering()) {
                if (ent instanceof Ouroboros b) {
                    look = b.position().add(0, 3, 0);
                }
            }
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 d = look.subtract(eye);
        // Converts to Minecraft yaw, where 0 faces +z: a target straight along +z gives atan2(1,
        // 0) = 90 degrees, minus 90 gives 0.
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        // Negated because Minecraft pitch is negative when looking up; a target level with the eye
        // gives 0.
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);

        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    private EndBossAutoTest() {
    }
}
