package com.melberel.jjk.entity.curse.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpecialGradeArrivals;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Debug driver for special-grade natural arrivals: stages a floor, forces world days,
 * logs the natural spawn-rule outcomes, lets spirits arrive through a natural-reason
 * add and takes screenshots of each arrival.
 */
public final class ArrivalAutoTest {
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    private static final List<Entity> SPAWNED = new ArrayList<>();
    private static float yaw;
    private static float pitch;
    private static boolean lock;

    private ArrivalAutoTest() {}

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink,
            Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        // The listener is added on every plan call, so calling plan twice applies the lock twice
        // per tick.
        NeoForge.EVENT_BUS.addListener(ArrivalAutoTest::tick);
        // -----------------------------------------------------------------
        // 1) CREATIVE, CLEAR WEATHER, FROZEN NIGHT CLOCK, NO HUD
        // -----------------------------------------------------------------
        step(5, () -> commandSink.accept("gamemode creative @s"));
        step(5, () -> commandSink.accept("difficulty normal"));
        step(5, () -> commandSink.accept("weather clear"));
        step(5, () -> commandSink.accept("gamerule advance_time false"));
        // Time 13800 is the night time kept for the whole run, since the clock is frozen above.
        step(5, () -> commandSink.accept("time set 13800"));
        step(5, () -> {
            // first person with the HUD hidden, for clean screenshots
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            if (!Minecraft.getInstance().gui.hud.isHidden()) {
                Minecraft.getInstance().gui.hud.toggle();
            }
        });
        step(10, () -> server(ArrivalAutoTest::stage));
        // camera just above the stone floor, looking toward the arrival spot
        view(0.5, 201.0, -1.5, 0.0F, -22.0F);
        // -----------------------------------------------------------------
        // 2) SPAWN RULES at forced world days, each outcome logged under [SGSpawn]
        // -----------------------------------------------------------------
        step(10, () -> server(p -> {
            setDay(p, 1L);
            // Cooldowns are cleared before the day-1 checks, so earlier arrivals in this world
            // cannot skew them.
            SpecialGradeArrivals.clearCooldowns(p.level());
            // This changes only the day time, not the game time set just above, which is why the
            // day-1 label mentions it.
            p.level().getServer().getCommands().performPrefixedCommand(
                p.level().getServer().createCommandSourceStack(), "time set 400000");
        }));
        step(10, () -> server(p -> {
            attempts(p, "day 1 (after /time set 400000)", SpiritKind.JOGO);
            attempts(p, "day 1", SpiritKind.HANAMI);
            // Jogo through a natural-reason add, so the arrival rules apply
            arrive(p, SpiritKind.JOGO, "day 1 forced natural spawn");
            // This puts the night time back to 13800 for the later steps.
            p.level().getServer().getCommands().performPrefixedCommand(
                p.level().getServer().createCommandSourceStack(), "time set 13800");
        }));
        step(10, () -> server(p -> {
            setDay(p, 2L);
            attempts(p, "day 2", SpiritKind.DAGON);
        }));
        step(10, () -> server(p -> {
            setDay(p, 3L);
            attempts(p, "day 3", SpiritKind.JOGO);
        }));
        // -----------------------------------------------------------------
        // 3) JOGO ARRIVES NATURALLY and is photographed
        // -----------------------------------------------------------------
        step(2, () -> server(p -> arrive(p, SpiritKind.JOGO, "day 3 natural")));
        step(4, () -> shot.accept("sg_jogo_strike"));
        step(4, () -> shot.accept("sg_jogo_restrike"));
        step(25, () -> shot.accept("sg_jogo_pillar"));
        // -----------------------------------------------------------------
        // 4) HANAMI after Jogo: rules checked right after, one day later and two days
        //    later, then Hanami arrives naturally and is photographed
        // -----------------------------------------------------------------
        step(10, () -> server(p -> {
            attempts(p, "day 3 right after Jogo", SpiritKind.HANAMI);
            setDay(p, 4L);
            attempts(p, "day 4 (1 day after Jogo)", SpiritKind.HANAMI);
            // one more day plus 200 ticks
            p.level().getServer().getWorldData().overworldData()
                    .setGameTime(p.level().getGameTime() + 24000L + 200L);
            attempts(p, "day 5+ (2 days after Jogo)", SpiritKind.HANAMI);
            // The earlier spirits are removed so they do not stand in the way of Hanami's arrival.
            clearSpawned();
        }));
        step(40, () -> server(p -> arrive(p, SpiritKind.HANAMI, "day 5 natural")));
        step(4, () -> shot.accept("sg_hanami_strike"));
        step(4, () -> shot.accept("sg_hanami_restrike"));
        step(25, () -> shot.accept("sg_hanami_pillar"));
        // -----------------------------------------------------------------
        // 5) FAR ARRIVALS: Mahito, then Dagon after a cooldown reset
        // -----------------------------------------------------------------
        step(10, () -> server(p -> {
            clearSpawned();
            // Cooldowns are reset so Mahito's arrival is not blocked by the Jogo and Hanami
            // arrivals.
            SpecialGradeArrivals.clearCooldowns(p.level());
        }));
        // The camera is moved to look at the same stage spot from far away. The lock stays on with
        // the new angles.
        view(0.5, 215.0, -120.0, 0.0F, -12.0F);
        step(30, () -> server(p -> arrive(p, SpiritKind.MAHITO, "far natural")));
        step(4, () -> shot.accept("sg_mahito_far"));
        step(10, () -> server(p -> {
            // A second reset lets Dagon arrive right after Mahito.
            SpecialGradeArrivals.clearCooldowns(p.level());
            arrive(p, SpiritKind.DAGON, "far natural (after cooldown reset)");
        }));
        step(4, () -> shot.accept("sg_dagon_far"));
        step(40, () -> server(p -> clearSpawned()));
        step(5, () -> { // release the camera lock and give the HUD back
            // Turning off the lock stops the tick listener, but the listener itself stays
            // registered.
            lock = false;
            if (Minecraft.getInstance().gui.hud.isHidden()) {
                Minecraft.getInstance().gui.hud.toggle();
            }
        });
    }

    /**
     * The delay goes to the step sink unchanged, paired with its action, so the order of step
     * calls is the order of the run.
     */
    private static void step(int d, Runnable r) {
        step.accept(d, r);
    }

    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // Server work is queued onto the integrated server thread. It needs a singleplayer world
        // with at least one player, because getFirst on an empty player list throws.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (lock && mc.player != null) {
            // Both the current and the previous rotation are written so the frame interpolation
            // has nothing to blend. Re-applying this every client tick keeps mouse movement from
            // drifting the view while lock is true.
            mc.player.setYRot(yaw);
            mc.player.yRotO = yaw;
            mc.player.setXRot(pitch);
            mc.player.xRotO = pitch;
            mc.player.setYHeadRot(yaw);
        }
    }

    private static void view(double x, double y, double z, float yw, float pt) {
        // The yaw and pitch are stored and locked before the teleport, so the tick listener
        // already holds the angles when the player lands.
        step(1, () -> {
            yaw = yw;
            pitch = pt;
            lock = true;
        });
        step(4, () -> server(p -> {
            // Flying keeps the player from falling off the camera spot after the teleport.
            p.getAbilities().flying = true; // hold the camera in the air
            p.onUpdateAbilities();
            p.teleportTo(p.level(), x, y, z, Set.of(), yw, pt, true);
        }));
    }

    private static void stage(ServerPlayer p) {
        ServerLevel level = p.level();
        for (BlockPos b : BlockPos.betweenClosed(
            new BlockPos(-24, 199, -8), new BlockPos(24, 199, 48))) {
            // Flag 2 sends the change to clients without neighbour updates, so the floor goes down
            // without block updates spreading.
            level.setBlock(b, Blocks.STONE.defaultBlockState(), 2);
        }
        // Layers 200 to 230 above the floor are emptied so nothing blocks the arrival spot or the
        // camera.
        for (BlockPos b : BlockPos.betweenClosed(
            new BlockPos(-24, 200, -8), new BlockPos(24, 230, 48))) {
            level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** Sets the overworld game time to {@code day} * 24000 + 100 and logs the resulting world day. */
    private static void setDay(ServerPlayer p, long day) {
        // For example, day 3 gives 3 * 24000 + 100 = 72100, which is 100 ticks into that day.
        p.level().getServer().getWorldData().overworldData().setGameTime(day * 24000L + 100L);
        JJK.LOGGER.info("[SGSpawn] world forced to game time {} = day {}",
            p.level().getGameTime(), SpecialGradeArrivals.worldDays(p.level()));
    }

    /** Runs the natural spawn rules 2000 times at the stage spot and logs the pass count
     *  together with the arrival deny reason, if any. */
    private static void attempts(ServerPlayer p, String when, SpiritKind kind) {
        ServerLevel level = p.level();
        BlockPos pos = new BlockPos(0, 200, 30); // on top of the stone stage
        int pass = 0;
        // The spawn rules draw from the level random, so one check says little. The 2000 tries
        // give a pass rate instead.
        for (int i = 0; i < 2000; i++) {
            if (SpawnPlacements.checkSpawnRules(ModEntities.spirit(kind), level,
                    EntitySpawnReason.NATURAL, pos, level.getRandom())) {
                pass++;
            }
        }
        // The deny reason is read once after the loop and does not depend on the random draws.
        String deny = SpecialGradeArrivals.denyReason(level, pos);
        JJK.LOGGER.info("[SGSpawn] {}: {} natural spawn rule passed {}/2000 -> {}",
            when, kind.id, pass, deny == null ? "ALLOW" : "DENY (" + deny + ")");
    }

    /** Creates a natural-reason spirit on the stage, adds it to the level and logs
     *  whether the arrival was accepted. */
    private static void arrive(ServerPlayer p, SpiritKind kind, String label) {
        ServerLevel level = p.level();
        CursedSpirit cs = ModEntities.spirit(kind)
            .create(level, EntitySpawnReason.NATURAL);
        // If creation fails, nothing is logged and nothing is tracked.
        if (cs == null) {
            return;
        }
        // This is the same block as the attempts position, so rule checks and real arrivals use
        // one spot.
        cs.snapTo(0.5, 200.0, 30.5, 180.0F, 0.0F);
        cs.finalizeSpawn(level, level.getCurrentDifficultyAt(cs.blockPosition()),
            EntitySpawnReason.NATURAL, null);
        // With AI off, the spirit holds still for the screenshots.
        cs.setNoAi(true);
        level.addFreshEntity(cs);
        // Only accepted spirits go into SPAWNED, so clearSpawned never touches a refused entity.
        boolean added = cs.isAddedToLevel(); // not added means the arrival was refused
        if (added) {
            SPAWNED.add(cs);
        }
        JJK.LOGGER.info("[SGSpawn] {}: {} natural arrival -> {} (world day {}, colour #{})",
            label, kind.id, added ? "ARRIVED (bolt sent)" : "REFUSED",
            SpecialGradeArrivals.worldDays(level), Integer.toHexString(SpecialGradeArrivals.colorOf(cs)));
    }

    private static void clearSpawned() {
        // The list is cleared after discarding, so a later clear does not discard the same
        // entities again.
        SPAWNED.forEach(Entity::discard);
        SPAWNED.clear();
    }
}
