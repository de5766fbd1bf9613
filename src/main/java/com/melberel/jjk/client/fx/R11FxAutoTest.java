/*
 * Drives a scripted client-side visual check. plan queues a long list of timed steps through the
 * step sink, and the rest of the class supplies the actions those steps run. Client-side actions
 * read Minecraft.getInstance() directly, while server-side ones go through server(), which queues
 * work on the integrated server against its first listed player. The static fields hold the three
 * sinks and the draining flag, so plan must assign them before any queued step fires. Output is
 * only log lines tagged [R11fx] and named screenshots.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.ActionPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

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
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Scripted client test run: builds an arena, runs a show of force per technique, logs the aura heat
 * while CE is drained and at rest, logs the FOV around a charged cast, and stages three NPC scenes
 * (awakened_ref / unawakened / heavenly). Results come from log lines and screenshots.
 */
public final class R11FxAutoTest {

    /**
     * Set by plan and read later by the queued actions: step takes (delay, action) pairs, shot
     * takes a screenshot name, and command takes a command string such as "time set noon".
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    private static Consumer<String> command;
    /**
     * Gate for drainTick, so the 300 queued drain steps do nothing unless a step has switched it
     * on. Only the steps queued just before and after the drain loop change it.
     */
    private static boolean draining;

    /**
     * Nothing runs here; every action is deferred to the step sink, in this order: setup, four
     * shows of force, aura heat, FOV and three NPC scenes. Loop counters are copied into
     * effectively final locals (t, n) so each lambda captures its own value.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;
        // Setup commands switch to creative mode, fix the time of day and remove every non-player
        // entity before the arena is built.
        step(5, () -> command.accept("gamemode creative @s"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, R11FxAutoTest::arena);

        // 1. Show of force for each technique.
        showOfForce("limitless");
        showOfForce("shrine");
        showOfForce("ten_shadows");
        showOfForce("disaster_flames");

        // 2. Aura heat: drain CE for 30 seconds, then log the rest period.
        step(5, () -> command.accept("jjk technique @s limitless"));
        // Same baseline as showOfForce: level 30, finite CE and zero intensity, so the refill and
        // the drain that follow act on a real CE pool.
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setLevel(30);
            d.setInfiniteCe(false);
            d.setIntensity(0f);
            d.intensityHold = 0;
        }));
        step(10, () -> command.accept("jjk refill @s"));
        view(CameraType.THIRD_PERSON_FRONT, 0, 10);
        step(3, () -> command.accept("attribute @s minecraft:camera_distance base set 5.5"));
        step(1, () -> draining = true);
        // 30 seconds of 10 two-tick drain steps each, i.e. 300 steps; heat is logged on even
        // seconds and shots are taken at 5, 15 and 30 s.
        for (int sec = 1; sec <= 30; sec++) {
            // Example: sec=6 queues ten drain steps and then the "fight t=6s" log. sec=5 is odd,
            // so it queues no log, but it does queue the 5 s screenshot.
            int t = sec;
            for (int q = 0; q < 10; q++) step(1, R11FxAutoTest::drainTick);
            if (t % 2 == 0) step(0, () -> auraLog("fight t=" + t + "s"));
            if (t == 5 || t == 15 || t == 30) step(0, () -> shot("r11_heat_" + t + "s"));
        }
        // Drain is switched off before the rest phase, so the heat logged next shows recovery
        // only.
        step(1, () -> draining = false);
        // There are 24 samples, each 10 apart and labelled in half seconds. When half is 6, the
        // sample logs "rest t=3.0s" and also queues the rest screenshot.
        for (int half = 1; half <= 24; half++) {
            int t = half;
            step(10, () -> auraLog("rest t=" + (t / 2f) + "s"));
            if (t == 6) step(0, () -> shot("r11_heat_rest3s"));
        }
        step(2, () -> command.accept("attribute @s minecraft:camera_distance base reset"));

        // 3. FOV: log before, while charging and after a "blue" cast.
        step(5, () -> command.accept("jjk refill @s"));
        view(CameraType.FIRST_PERSON, 0, 5);
        step(10, () -> fovLog("before"));
        // A press of "blue" starts the charged cast; eight FOV samples follow, 2 apart.
        step(0, () -> server(p -> cast(p, "blue", true)));
        for (int i = 1; i <= 8; i++) {
            int n = i;
            step(2, () -> fovLog("charging " + n));
        }
        step(0, () -> shot("r11_fov_charging"));
        // "blue" is pressed again, then FOV is sampled four more times, 3 apart.
        step(0, () -> server(p -> cast(p, "blue", true)));
        for (int i = 1; i <= 4; i++) {
            int n = i;
            step(3, () -> fovLog("after " + n));
        }

        // 4. NPC scenes.
        step(10, () -> command.accept("kill @e[type=!player]"));
        // Any toggled moves are cleared, so the reference scene starts from the technique and
        // awakened state the earlier phases left.
        step(5, () -> server(p -> Casting.clearToggles(p, SorcererManager.data(p))));

        // Player awakened, as set up above.
        npcScene("awakened_ref");

        // Player unawakened, with no techniques.
        step(5, () -> server(p -> {
            // Toggles are cleared while the technique list is still set, then the list is emptied
            // and the flags changed before SorcererManager.sync.
            SorcererData d = SorcererManager.data(p);
            Casting.clearToggles(p, d);
            d.setTechniques(List.of());
            d.setAwakened(false);
            d.setHeavenly(false);
            SorcererManager.sync(p);
        }));
        npcScene("unawakened");

        // Player heavenly, with no techniques.
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setHeavenly(true);
            SorcererManager.sync(p);
        }));
        npcScene("heavenly");

        // After the last scene only heavenly is reset. The empty technique list and unawakened
        // state remain.
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setHeavenly(false);
            SorcererManager.sync(p);
        }));
    }

    /** Selects the technique, puts its flaunt move in slot 4, presses it, logs the HUD state for
     *  32 ticks and takes a screenshot; then round-trips the data through both tag forms and
     *  presses the slot again to turn the move off. */
    private static void showOfForce(String tech) {
        step(5, () -> command.accept("jjk technique @s " + tech));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setLevel(30);
            d.setInfiniteCe(false);
            d.setIntensity(0f);
            d.intensityHold = 0;
            CursedTechnique t = d.technique();
            // Index 3 is the fourth slot, the same 3 passed to ActionPayload below and read back
            // by hud and the round-trip log.
            d.setSlot(3, MoveRef.of(t, t.flauntMove()));
            SorcererManager.sync(p);
        }));
        step(10, () -> command.accept("jjk refill @s"));
        view(CameraType.THIRD_PERSON_FRONT, 0, 10);
        step(3, () -> command.accept("attribute @s minecraft:camera_distance base set 5.5"));
        step(10, () -> hud(tech + " before press"));
        // The press and release are sent one step apart. The same pair is sent again after the
        // round trip.
        step(0, () -> ClientPacketDistributor.sendToServer(new ActionPayload(0, 3, true)));
        step(1, () -> ClientPacketDistributor.sendToServer(new ActionPayload(0, 3, false)));
        // Four HUD samples 8 apart, tagged +8, +16, +24 and +32.
        for (int i = 1; i <= 4; i++) {
            int n = i;
            step(8, () -> hud(tech + " on +" + (n * 8)));
        }
        step(0, () -> shot("r11_sof_" + tech));
        // Round-trip the data through the save and sync tag forms and log slot 4 of each.
        step(2, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Each tag form is parsed back into a fresh SorcererData, so the two copies' slot 4
            // can be logged side by side.
            SorcererData copy = SorcererData.fromTag(d.toTag(false));
            SorcererData synced = SorcererData.fromTag(d.toTag(true));
            JJK.LOGGER.info("[R11fx] {} round trip: save slot4={} sync slot4={}", tech, key(copy.slot(3)), key(synced.slot(3)));
        }));
        step(0, () -> ClientPacketDistributor.sendToServer(new ActionPayload(0, 3, true)));
        step(1, () -> ClientPacketDistributor.sendToServer(new ActionPayload(0, 3, false)));
        step(10, () -> hud(tech + " off"));
        step(2, () -> command.accept("attribute @s minecraft:camera_distance base reset"));
    }

    /** Spawns a still Gojo NPC in front of the camera, toggles its flaunt move, stages an orb,
     *  a charge-up and an explosion, then logs and screenshots the scene. */
    private static void npcScene(String tag) {
        // The NPC spawns at (0.5, 200, 6.5) on the arena grass, facing yaw 180, toward a player at
        // z 0.5 who faces yaw 0.
        step(3, () -> spawnNpc(NpcKind.GOJO, 0.5, 200, 6.5, 180f));
        view(CameraType.FIRST_PERSON, 0, 5);
        // turn on each nearby NPC's flaunt move if it isn't already
        step(10, () -> server(p -> {
            for (SorcererNpc e : p.level().getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(30))) {
                SorcererData d = e.getData(ModAttachments.SORCERER);
                CursedTechnique t = d.technique();
                // t is null for an NPC without a technique, which is skipped. NPCs whose flaunt
                // key is already toggled are also left alone.
                if (t != null && !d.toggled(MoveRef.of(t, t.flauntMove()).key()))
                    com.melberel.jjk.technique.Casting.setToggle(e, d, t, t.flauntMove(), true, null);
            }
        }));
        // a fixed tableau: a ghost orb, a charge-up and an explosion around each NPC
        step(20, () -> server(p -> {
            ServerLevel level = p.level();
            // Every NPC within 30 blocks gets its own orb and charge-up. The explosion is at a
            // fixed world point, so with several NPCs it repeats in one place.
            for (SorcererNpc e : level.getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(30))) {
                // The orb starts at offset (-3, 1.4, -1) from the NPC with velocity (0.12, 0, 0)
                // and an anonymous Behavior that overrides nothing.
                TechniqueProjectile orb = TechniqueProjectile.spawn(e, TechniqueProjectile.Visual.ORB, 0x2D6BFF, 1.2f,
                        e.position().add(-3, 1.4, -1), new Vec3(0.12, 0, 0), 60, new TechniqueProjectile.Behavior() {});
                orb.style(21).ghost();
                level.addFreshEntity(orb);
                Fx.chargeUp(e, e.position().add(0.4, 1.3, -0.4), 0x2D6BFF, 0.7f, true);
                Fx.explosionVisual(level, new Vec3(5.5, 200.2, 8.5), 0xFF4020, 3f);
            }
        }));
        // Eight after the tableau, the log and screenshot run in the same step. A second log
        // follows 10 later.
        step(8, () -> {
            npcLog(tag);
            shot("r11_npc_" + tag);
        });
        step(10, () -> npcLog(tag + " +10"));
        step(5, () -> command.accept("kill @e[type=!player]"));
    }

    /**
     * A null slot prints as "-" in the log lines.
     */
    private static String key(MoveRef r) {
        return r == null ? "-" : r.key();
    }

    /**
     * Client slot and toggle are read now. The server half, including the aura and heat reads in
     * its arguments, runs later on the server thread, so one line can mix values from different
     * moments.
     */
    private static void hud(String tag) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        SorcererData d = mc.player.getData(ModAttachments.SORCERER);
        com.melberel.jjk.technique.MoveRef r = d.slot(3);
        server(p -> {
            SorcererData sd = SorcererManager.data(p);
            JJK.LOGGER.info("[R11fx] hud {} | client slot4={} toggled={} | server slot4={} toggles={} "
                    + "| aura cubes={} magnitude={} heat={}",
                tag, key(r), r != null && d.toggled(r.key()), key(sd.slot(3)), sd.toggles(),
                VoxelAura.debugCount(mc.player.getId()), String.format("%.2f", VoxelAura.debugMagnitude(mc.player.getId())),
                String.format("%.3f", AuraFx.debugHeat(mc.player.getId())));
        });
    }

    private static void auraLog(String tag) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        SorcererData d = mc.player.getData(ModAttachments.SORCERER);
        JJK.LOGGER.info("[R11fx] aura {} | heat={} magnitude={} cubes={} ce={}/{} | fists: {}", tag,
            String.format("%.3f", AuraFx.debugHeat(mc.player.getId())),
            String.format("%.2f", VoxelAura.debugMagnitude(mc.player.getId())), VoxelAura.debugCount(mc.player.getId()),
            String.format("%.0f", d.ce()), String.format("%.0f", d.maxCe()), HandFlames.debugInfo(mc.player.getId()));
    }

    private static void fovLog(String tag) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        SorcererData d = mc.player.getData(ModAttachments.SORCERER);
        JJK.LOGGER.info("[R11fx] fov {} | charging={} slowness={} vanillaMod={} ourMod={} fovOption={}",
            tag, d.charging(), mc.player.hasEffect(MobEffects.SLOWNESS),
            String.format("%.4f", ClientFx.lastFovIn), String.format("%.4f", ClientFx.lastFovOut), mc.options.fov().get());
    }

    private static void npcLog(String tag) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int particles = 0;
        try {
            // countParticles yields text. Every non-digit is stripped and the rest parsed, and any
            // failure leaves the count at 0.
            particles = Integer.parseInt(mc.particleEngine.countParticles().replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
        }
        // One line is logged per SorcererNpc in the client's render list, each repeating the same
        // particle total.
        for (var e : mc.level.entitiesForRendering()) {
            if (!(e instanceof SorcererNpc)) continue;
            JJK.LOGGER.info("[R11fx] npc {} | canSee={} aura cubes={} fists={} | particles={}", tag,
                CeVision.canSee(), VoxelAura.debugCount(e.getId()), HandFlames.debugInfo(e.getId()), particles);
        }
    }

    // -- plumbing ---------------------------------------------------------

    private static void cast(ServerPlayer p, String move, boolean pressed) {
        // The move is looked up by name on the current technique; no technique or no such move
        // makes this a no-op. pressed picks Casting.press or Casting.release.
        SorcererData d = SorcererManager.data(p);
        CursedTechnique t = d.technique();
        Move m = t == null ? null : t.move(move);
        if (m == null) return;
        MoveRef ref = MoveRef.of(t, m);
        if (pressed) Casting.press(p, d, ref, null);
        else Casting.release(p, d, ref, null);
    }

    private static void drainTick() {
        if (!draining) return;
        server(p -> {
            SorcererData d = SorcererManager.data(p);
            // drain twice the base upkeep plus regen each tick; top back up to 90% below 20%
            float drain = 2f * (0.0012f * d.maxCe() + com.melberel.jjk.sorcerer.Progression.ceRegen(d));
            d.setCe(Math.max(0f, d.ce() - drain));
            // With maxCe 1000, CE below 200 jumps to 900, so after every step CE is at least 200
            // and the drain can continue.
            if (d.ce() < d.maxCe() * 0.2f) d.setCe(d.maxCe() * 0.9f);
        });
    }

    private static void spawnNpc(NpcKind kind, double x, double y, double z, float yaw) {
        server(p -> {
            ServerLevel level = p.level();
            // If create returns null, nothing spawns. Position, head yaw, no AI and persistence
            // are set before the entity is added, so it stands still and is not despawned.
            SorcererNpc n = NpcSetup.type(kind).create(level, EntitySpawnReason.COMMAND);
            if (n == null) return;
            n.snapTo(x, y, z, yaw, 0f);
            n.setYHeadRot(yaw);
            n.setNoAi(true);
            n.setPersistenceRequired();
            level.addFreshEntity(n);
        });
    }

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    private static void shot(String name) {
        shot.accept(name);
    }

    /**
     * The work is queued with execute on the integrated server and given the first listed player,
     * so callers act on that player's server-side data.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * Queued with delay 2. The previous-rotation fields are set alongside the current ones, so
     * frame interpolation has nothing to blend and the view snaps to the angle.
     */
    private static void view(CameraType type, float yaw, float pitch) {
        step(2, () -> {
            var mc = Minecraft.getInstance();
            mc.options.setCameraType(type);
            if (mc.player != null) {
                mc.player.setYRot(yaw);
                mc.player.yRotO = yaw;
                mc.player.setXRot(pitch);
                mc.player.xRotO = pitch;
                mc.player.setYHeadRot(yaw);
                mc.player.yBodyRot = yaw;
                mc.player.yBodyRotO = yaw;
            }
        });
    }

    /**
     * For x and z from -24 to 24, y 196–198 becomes stone with grass at 199, and y 200–220 is
     * cleared. Flag 2 makes setBlock send changes to clients without neighbour updates. The player
     * is then put at (0.5, 200, 0.5), yaw 0, pitch 10.
     */
    private static void arena() {
        server(p -> {
            ServerLevel level = p.level();
            for (var b : BlockPos.betweenClosed(new BlockPos(-24, 196, -24), new BlockPos(24, 199, 24)))
                level.setBlock(b, b.getY() == 199 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.STONE.defaultBlockState(), 2);
            for (var b : BlockPos.betweenClosed(new BlockPos(-24, 200, -24), new BlockPos(24, 220, 24)))
                level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
            p.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0f, 10f, true);
            p.getInventory().clearContent();
        });
    }

    private R11FxAutoTest() {
    }
}
