/*
 * Queues a scripted client-side visual run of hand flames, voxel auras and the flaunt move, for
 * the step sink to play back with screenshots and log lines. plan stores the three sinks in static
 * fields and then queues an ordered list of delayed actions; the helpers either queue more steps
 * or do their work inside a step that is already running. Changes to the game state go through
 * server(), which runs them on the integrated server thread against the first listed player.
 * Camera angles, heat pinning and debug logging act on the client player and on client-rendered
 * entities directly. Environment variables choose the path: JJK_R11FX hands the whole run to
 * R11FxAutoTest, JJK_FISTS_QUICK stops after the close-ups, and JJK_AURA runs the aura set instead
 * of the full sequence.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Blocks;

/**
 * Scripted hand-flame test run. Builds an arena, equips the Limitless technique, and walks a
 * sequence of steps: a charge ramp and cool-down, pinned flame heats from every camera mode,
 * close-ups, punches, the Shrine technique, NPC shots and the flaunt at three power levels.
 */
public final class HandFlamesAutoTest {

    private HandFlamesAutoTest() {}

    /**
     * Receives each queued action with its delay; the static step(int, Runnable) helper forwards
     * here, so every scheduling helper depends on plan having set it first.
     */
    private static BiConsumer<Integer, Runnable> step;
    /**
     * Takes a screenshot name; it is only read inside queued actions, so it must stay set until
     * the last shot step has run.
     */
    private static Consumer<String> shot;
    private static Consumer<String> command;
    /**
     * Read by drainTick on each drain step; queued steps set and clear it around the ramp, and a
     * drain step that runs while it is false does nothing.
     */
    private static boolean draining;

    /**
     * The sinks are stored before anything is queued because every helper reaches them through the
     * static fields. Nothing here touches the game: the lambdas only capture values, and each one
     * reads the game state only when its step fires.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;

        // JJK_R11FX hands the whole sequence over to R11FxAutoTest.
        if (System.getenv("JJK_R11FX") != null) {
            // Returns right after delegating, so none of the steps below are queued in that mode.
            R11FxAutoTest.plan(stepSink, commandSink, shotSink);
            return;
        }

        // Arena and loadout.
        step(5, () -> command.accept("gamemode creative @s"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        // arena runs inside a queued step, and its own server() call hands the block edits to the
        // server thread.
        step(5, HandFlamesAutoTest::arena);
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk unlock @s all"));
        // Level 20, finite cursed energy, intensity reset.
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setLevel(20);
            d.setInfiniteCe(false);
            d.setIntensity(0f);
            d.intensityHold = 0;
        }));
        // The refill is queued after the level change, so it fills to whatever maximum level 20
        // gives.
        step(20, () -> command.accept("jjk refill @s"));

        // Idle shot, third person front.
        view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
        step(40, () -> log("idle"));
        step(2, () -> shot("fists_idle_3p"));

        // Quick mode: only the close-up set.
        if (System.getenv("JJK_FISTS_QUICK") != null) { closeups(); return; }

        // Aura mode: the aura shots, optionally preceded by the close-ups.
        if (System.getenv("JJK_AURA") != null) {
            // JJK_AURA_NOFISTS leaves out the close-up set; the aura shots run either way, and the
            // plan ends after them.
            if (System.getenv("JJK_AURA_NOFISTS") == null) closeups();
            auraShots();
            return;
        }

        // Check whether Flaunt ends up on a key: after a plain fill, for an old save that has it
        // on the hotbar, and after equipping it by hand.
        step(2, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Clearing the presets first means the first fill starts from empty slots, so the
            // first log shows whether fillEmptySlots places flaunt on its own.
            d.clearPresets();
            d.fillEmptySlots();
            JJK.LOGGER.info("[Fists] slots after fill: flaunt on a key = {}", flauntSlotted(d));
            CursedTechnique t = d.technique();
            d.setSlot(0, 3, MoveRef.of(t, t.flauntMove()));     // old save: hotbar holds it
            // Only the second case removes this extra key before filling; the third case keeps
            // extra() as the second fill left it, so the last two logs differ in that state.
            d.extra().remove("r6_flaunt_unequipped");
            d.fillEmptySlots();
            JJK.LOGGER.info("[Fists] old save after clean-up: flaunt on a key = {}", flauntSlotted(d));
            d.setSlot(0, 3, MoveRef.of(t, t.flauntMove()));     // equipped by hand, next login
            d.fillEmptySlots();
            JJK.LOGGER.info("[Fists] equipped by hand, next login: flaunt on a key = {}", flauntSlotted(d));
            // Empties the slot again so the later steps run without flaunt bound to preset 0, slot
            // 3.
            d.setSlot(0, 3, null);
        }));

        // Ramp-up: drain cursed energy for 12 s, logging every second.
        step(1, () -> draining = true);
        for (int sec = 1; sec <= 12; sec++) {
            // Copies the loop counter into a local so the lambda can capture an effectively final
            // value; the other loops use the same pattern.
            int t = sec;
            // Ten drain steps with delay 1 make up each logged second. The log, and the shot at t
            // == 12, are queued with delay 0 right after the tenth drain.
            for (int q = 0; q < 10; q++) step(1, HandFlamesAutoTest::drainTick);
            step(0, () -> log("ramp t=" + t + "s"));
            if (t == 12) step(0, () -> shot("fists_ramp_12s"));
        }
        // Cool-down: stop draining and log every half second for 6 s.
        step(1, () -> draining = false);
        for (int half = 1; half <= 12; half++) {
            int t = half;
            // t / 2f turns the half-second index into seconds: half 3 logs "cool t=1.5s".
            step(10, () -> log("cool t=" + (t / 2f) + "s"));
        }

        // Flames pinned at 25/60/100% heat via the debug hook.
        float[] heats = {0.25f, 0.6f, 1.0f};
        String[] tags = {"low", "mid", "full"};
        for (int i = 0; i < 3; i++) {
            float h = heats[i];
            String tag = tags[i];
            // A hold of 400 covers all six views of one heat level; the next level's pin is queued
            // only after the sixth shot.
            step(2, () -> pin(h, 400));
            view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
            step(25, () -> shot("fists_" + tag + "_3p_front"));
            view(CameraType.THIRD_PERSON_BACK, 30f, 15f);
            step(10, () -> shot("fists_" + tag + "_3p_back"));
            view(CameraType.THIRD_PERSON_FRONT, 70f, 5f);
            step(10, () -> shot("fists_" + tag + "_3p_side"));
            view(CameraType.FIRST_PERSON, 0f, 20f);
            step(10, () -> shot("fists_" + tag + "_1p"));
            view(CameraType.FIRST_PERSON, 0f, -30f);   // steep upward look
            step(8, () -> shot("fists_" + tag + "_1p_lookup"));
            view(CameraType.FIRST_PERSON, 0f, 65f);    // steep downward look
            step(8, () -> shot("fists_" + tag + "_1p_lookdown"));
        }

        // Close-up set.
        closeups();

        // Punch at full heat: first person and third person.
        view(CameraType.FIRST_PERSON, 0f, 20f);
        // swing() animates only the client player and passes false, whereas the flaunt, aura and
        // close-up punches call swing on the server player with true. The two shots a few delay
        // units apart catch different frames of the same punch.
        step(4, HandFlamesAutoTest::swing);
        step(2, () -> shot("fists_full_1p_punch_a"));
        step(3, () -> shot("fists_full_1p_punch_b"));
        view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
        step(4, HandFlamesAutoTest::swing);
        step(3, () -> shot("fists_full_3p_punch"));

        // Shrine at full heat.
        step(3, () -> command.accept("jjk technique @s shrine"));
        step(3, () -> pin(1f, 200));
        step(25, () -> shot("fists_shrine_full_3p_front"));
        view(CameraType.FIRST_PERSON, 0f, 20f);
        step(10, () -> shot("fists_shrine_full_1p"));

        // Back to default Limitless.
        step(3, () -> command.accept("jjk technique @s limitless"));
        step(3, () -> command.accept("jjk refill @s"));

        // Charge-up: press and hold move 0, with shots before, during and after.
        step(3, () -> pin(1f, 400));
        view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
        step(30, () -> {});   // settle
        step(2, () -> { shot("fists_charge_3p_before"); log("charge before"); });
        // Presses move 0 on the server player. It stays held through the eight logged ticks and
        // the held shot, until the release step queued after them.
        step(0, () -> cast(0, true));
        for (int t = 1; t <= 8; t++) { int tt = t; step(1, () -> log("charge tick " + tt)); }
        step(6, () -> shot("fists_charge_3p_held"));
        step(0, () -> cast(0, false));
        step(30, () -> { shot("fists_charge_3p_after"); log("charge after"); });

        // Clear the toggles and the heat, then the NPC shots.
        step(20, () -> server(p -> Casting.clearToggles(p, SorcererManager.data(p))));
        step(3, () -> pin(0f, 20));
        // At yaw 180 the NPC faces -Z, toward the player standing at z 0.5 and facing +Z at yaw 0,
        // so the two face each other 4 blocks apart.
        step(3, () -> spawnNpc(NpcKind.GOJO, 0.5, 200, 4.5, 180f));
        view(CameraType.FIRST_PERSON, 0f, 8f);
        // pinNpcs only sees entities the client renders, so this step is queued 20 delay units
        // after the spawn step.
        step(20, () -> pinNpcs(1f));
        step(20, () -> shot("fists_npc_full"));
        // Yaw 90 faces -X. From x 3.5 the player looks back toward the NPC at x 0.5, which gives a
        // side view; the empty set makes every coordinate absolute.
        step(2, () -> server(p -> p.teleportTo(p.level(), 3.5, 200, 3, Set.of(), 90f, 8f, true)));
        step(15, () -> shot("fists_npc_full_side"));
        // Back in front, then turn the NPCs' flaunt on.
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 8f, true)));
        step(2, () -> server(p -> {
            // A 20-block inflate covers the NPC spawned above. An NPC without a technique is
            // skipped, so nothing is toggled for it.
            for (SorcererNpc e : p.level().getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(20))) {
                SorcererData d = e.getData(ModAttachments.SORCERER);
                CursedTechnique t = d.technique();
                // The NPC is passed as the caster, which is the same setToggle call that flaunt()
                // makes for the player.
                if (t != null) Casting.setToggle(e, d, t, t.flauntMove(), true, null);
            }
        }));
        view(CameraType.FIRST_PERSON, 0f, 5f);
        step(30, () -> shot("flaunt_npc_front"));

        // Flaunt at three power levels.
        step(10, () -> command.accept("kill @e[type=!player]"));
        // The arguments are technique, level, minimum finger count and shot tag. The level rises
        // from 1 to 25 to 40, and only the last pass asks for 20 fingers.
        flaunt("straw_doll", 1, 0, "low");
        flaunt("limitless", 25, 0, "mid");
        flaunt("shrine", 40, 20, "max");
    }

    /** Aura shots: three power levels, the charge, a Gojo NPC and aggressive curses. */
    private static void auraShots() {
        // Drops the player's pinned heat to zero before the aura set, so any pin left from the
        // close-ups does not carry into these shots.
        step(2, () -> pin(0f, 20));
        auraPower("straw_doll", 1, 0, "low");
        auraPower("limitless", 25, 0, "mid");
        auraPower("shrine", 40, 20, "max");
        // Charge at level 40 with infinite cursed energy.
        step(5, () -> command.accept("jjk technique @s limitless"));
        // Level 40 with infinite energy for the charge. The press step comes next, and the release
        // waits until auraCam has taken its shot.
        step(5, () -> server(p -> { var d = SorcererManager.data(p); d.setLevel(40); d.setInfiniteCe(true); }));
        // Sets the camera distance through the attribute so the aura fits the frame; the reset
        // follows the charge.
        step(3, () -> command.accept("attribute @s minecraft:camera_distance base set 5"));
        step(0, () -> cast(0, true));
        auraCam("charge_front", CameraType.THIRD_PERSON_FRONT, 0f, 10f);
        step(0, () -> cast(0, false));
        step(20, () -> server(p -> Casting.clearToggles(p, SorcererManager.data(p))));
        step(2, () -> command.accept("attribute @s minecraft:camera_distance base reset"));
        // Placed at z 6.5, two blocks farther than in the full run, facing the player at the
        // origin.
        step(3, () -> spawnNpc(NpcKind.GOJO, 0.5, 200, 6.5, 180f));
        // The NPC's flaunt goes through the real toggle path.
        step(10, () -> flauntNpcs(true));
        view(CameraType.FIRST_PERSON, 0f, 0f);
        // Keep the toggle on and log while the aura settles.
        for (int i = 0; i < 5; i++) step(4, () -> { flauntNpcs(true); logNpcs("npc gojo"); });
        step(2, () -> shot("aura_npc_gojo_front"));
        // A negative pitch tilts the view upward, toward the NPC from 3.3 blocks away.
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 3.2, Set.of(), 0f, -18f, true)));
        step(12, () -> { flauntNpcs(true); shot("aura_npc_gojo_close_low"); });
        step(2, () -> server(p -> p.teleportTo(p.level(), -4.5, 200, 6.5, Set.of(), -90f, 2f, true)));
        step(12, () -> { flauntNpcs(true); shot("aura_npc_gojo_side"); logNpcs("npc gojo side"); });
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 12.5, Set.of(), 180f, 2f, true)));
        step(12, () -> { flauntNpcs(true); shot("aura_npc_gojo_back"); });
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true)));
        // Curses, forced aggressive through CursedSpirit.setAggressive.
        step(5, () -> command.accept("kill @e[type=!player]"));
        // The two curses stand 4 blocks apart at z 6.5, flanking the line of sight and facing the
        // player.
        step(3, () -> spawnCurse(SpiritKind.JOGO, -1.5, 200, 6.5));
        step(3, () -> spawnCurse(SpiritKind.HANNYA, 2.5, 200, 6.5));
        view(CameraType.FIRST_PERSON, 0f, 0f);
        // Marks every curse in range aggressive again six times before the shot, in case it was
        // changed back.
        for (int i = 0; i < 6; i++) step(4, HandFlamesAutoTest::angryCurses);
        step(2, () -> { shot("aura_curse_angry"); logNpcs("curses"); });
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 3, Set.of(), 0f, -10f, true)));
        step(10, () -> { angryCurses(); shot("aura_curse_angry_close"); });
        // Clean up.
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true)));
    }

    /**
     * Works like flaunt(), but after equipping it photographs the aura from five angles at camera
     * distance 5.5, then in first person, and once more after a server-side punch. auraLog records
     * cube counts and magnitude along the way.
     */
    private static void auraPower(String tech, int level, int fingers, String tag) {
        step(5, () -> command.accept("jjk technique @s " + tech));
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setLevel(level);
            while (d.fingers() < fingers) d.addFinger();
            d.setIntensity(0f);
            d.intensityHold = 0;
            // Logs the power value the flaunt will use for this level and finger count, before the
            // toggle goes on.
            JJK.LOGGER.info("[Aura] {} power={}", tag, Flaunt.power(d));
        }));
        view(CameraType.THIRD_PERSON_FRONT, 0f, 10f);
        step(3, () -> command.accept("attribute @s minecraft:camera_distance base set 5.5"));
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            CursedTechnique t = d.technique();
            // The player's own flaunt is switched on through the same toggle call the NPCs get.
            if (t != null) Casting.setToggle(p, d, t, t.flauntMove(), true, null);
        }));
        // Let the aura settle.
        step(30, () -> auraLog(tag + " on"));
        auraCam(tag + "_front", CameraType.THIRD_PERSON_FRONT, 0f, 8f);
        auraCam(tag + "_side", CameraType.THIRD_PERSON_BACK, -90f, 10f);
        auraCam(tag + "_back", CameraType.THIRD_PERSON_BACK, 0f, 12f);
        auraCam(tag + "_low", CameraType.THIRD_PERSON_FRONT, 25f, 17f);
        auraCam(tag + "_above", CameraType.THIRD_PERSON_BACK, -45f, 50f);
        step(2, () -> command.accept("attribute @s minecraft:camera_distance base reset"));
        view(CameraType.FIRST_PERSON, 0f, 10f);
        step(8, () -> { shot("aura_" + tag + "_1p"); auraLog(tag + " 1p"); });
        view(CameraType.FIRST_PERSON, 0f, 70f);       // looking down
        step(6, () -> shot("aura_" + tag + "_1p_down"));
        view(CameraType.THIRD_PERSON_BACK, 0f, 15f);
        // The server player swings with true here, unlike the client-only swing().
        step(4, () -> server(p -> p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true)));
        step(25, () -> {
            shot("aura_" + tag + "_after_punch");
            server(p -> JJK.LOGGER.info("[Aura] {} flaunt still on after punch: {}", tag,
                SorcererManager.data(p).toggles().stream().anyMatch(k -> k.endsWith("flaunt"))));
            auraLog(tag + " after punch");
        });
        // Clears every toggle so the next power level starts with the flaunt off.
        step(2, () -> server(p -> Casting.clearToggles(p, SorcererManager.data(p))));
    }

    /**
     * Switches the camera, then calls hold on five steps with delay 1 and once more inside the
     * shot step itself, so the angles are pinned at the moment of capture.
     */
    private static void auraCam(String name, CameraType type, float yaw, float pitch) {
        step(2, () -> Minecraft.getInstance().options.setCameraType(type));
        for (int i = 0; i < 5; i++) step(1, () -> hold(yaw, pitch));
        step(0, () -> { hold(yaw, pitch); shot("aura_" + name); auraLog("cam " + name); });
    }

    /**
     * Reads the VoxelAura debug figures for the client player by entity id; it does nothing while
     * there is no client player.
     */
    private static void auraLog(String tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        JJK.LOGGER.info("[Aura] {} | cubes={} magnitude={} fps={}", tag,
            VoxelAura.debugCount(mc.player.getId()),
            String.format("%.2f", VoxelAura.debugMagnitude(mc.player.getId())), mc.getFps());
    }

    /** Set the flaunt toggle of every nearby NPC to {@code on}. */
    private static void flauntNpcs(boolean on) {
        server(p -> {
            for (SorcererNpc e : p.level().getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(30))) {
                SorcererData d = e.getData(ModAttachments.SORCERER);
                CursedTechnique t = d.technique();
                // Compares against the current state so setToggle runs only on a change; a
                // technique-less NPC is left alone.
                boolean has = d.toggles().stream().anyMatch(k -> k.endsWith("flaunt"));
                if (t != null && has != on) Casting.setToggle(e, d, t, t.flauntMove(), on, null);
            }
        });
    }

    /** Mark every nearby cursed spirit aggressive. */
    private static void angryCurses() {
        server(p -> {
            for (CursedSpirit e
                    : p.level().getEntitiesOfClass(CursedSpirit.class,
                    p.getBoundingBox().inflate(30))) {
                e.setAggressive(true);
            }
        });
    }

    /**
     * Logs every rendered Mob, sorcerer or not. hasData is checked first, so getData is only
     * called where the SORCERER attachment exists, and other mobs print "-" for toggles.
     */
    private static void logNpcs(String tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof Mob mob)) continue;
            SorcererData d = e.hasData(ModAttachments.SORCERER) ? e.getData(ModAttachments.SORCERER) : null;
            JJK.LOGGER.info("[Aura] {} {} toggles={} aggressive={} cubes={} magnitude={}", tag,
                e.getType().toShortString(),
                d == null ? "-" : d.toggles(), mob.isAggressive(),
                VoxelAura.debugCount(e.getId()),
                String.format("%.2f", VoxelAura.debugMagnitude(e.getId())));
        }
    }

    /**
     * With no AI the curse stays exactly where it is placed. setAggressive is called after the
     * entity is added to the level, and angryCurses repeats it later.
     */
    private static void spawnCurse(SpiritKind kind, double x, double y, double z) {
        server(p -> {
            ServerLevel level = p.level();
            CursedSpirit c = ModEntities.spirit(kind)
                .create(level, EntitySpawnReason.COMMAND);
            // create can return null; in that case the step quietly spawns nothing.
            if (c == null) return;
            c.snapTo(x, y, z, 180f, 0f);   // facing -Z, toward the player at the origin
            c.setYHeadRot(180f);
            c.setNoAi(true);
            c.setPersistenceRequired();
            level.addFreshEntity(c);
            c.setAggressive(true);
        });
    }

    /** Equip {@code tech} at {@code level}, toggle its flaunt on, and photograph it. */
    private static void flaunt(String tech, int level, int fingers, String tag) {
        step(5, () -> command.accept("jjk technique @s " + tech));
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.setLevel(level);
            while (d.fingers() < fingers) d.addFinger();
            d.setIntensity(0f);
            d.intensityHold = 0;
        }));
        // Sets the pinned heat to zero for 20 ticks, so the flaunt shots are not lit by a
        // full-heat pin left from earlier.
        step(2, () -> pin(0f, 20));
        view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
        step(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            CursedTechnique t = d.technique();
            if (t != null) Casting.setToggle(p, d, t, t.flauntMove(), true, null);
        }));
        // Six log steps with delay 5 serve as the wait while the flaunt builds up, and record its
        // state each time.
        for (int i = 0; i < 6; i++) { int n = i; step(5, () -> log("flaunt " + tag + " on step " + n)); }
        step(2, () -> { shot("flaunt_" + tag + "_3p_front"); log("flaunt " + tag); });
        view(CameraType.THIRD_PERSON_BACK, 20f, 12f);
        step(8, () -> shot("flaunt_" + tag + "_3p_back"));
        view(CameraType.THIRD_PERSON_FRONT, 70f, 5f);
        step(8, () -> shot("flaunt_" + tag + "_3p_side"));
        view(CameraType.FIRST_PERSON, 0f, 15f);
        step(8, () -> shot("flaunt_" + tag + "_1p"));
        view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
        // Punch, then log whether the flaunt toggle survived it.
        step(4, () -> server(p -> p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true)));
        for (int i = 0; i < 5; i++) { int n = i; step(4, () -> log("flaunt " + tag + " after punch step " + n)); }
        step(5, () -> { shot("flaunt_" + tag + "_ended"); server(p -> JJK.LOGGER.info(
            "[Fists] flaunt {} still on after punch: {}", tag,
            SorcererManager.data(p).toggles().stream().anyMatch(k -> k.endsWith("flaunt")))); log("flaunt " + tag + " ended"); });
    }

    /**
     * Close-ups at full heat with a short camera distance, orbiting the player, for Limitless and
     * Shrine, followed by first- and third-person shots and a Gojo NPC.
     */
    private static void closeups() {
        // Full heat for every close-up.
        step(2, () -> pin(1f, 2000));

        // Short camera distance for the orbit shots.
        view(CameraType.FIRST_PERSON, 0f, 0f);
        // A distance of 1.35 keeps the third-person camera close for the orbit shots below; the
        // reset comes after the Shrine orbit.
        step(2, () -> command.accept("attribute @s minecraft:camera_distance base set 1.35"));
        // Each cam call shot is named with the vox_cam_ prefix plus the name given here.
        cam("back", CameraType.THIRD_PERSON_BACK, 0f, 50f);
        cam("back_right", CameraType.THIRD_PERSON_BACK, -40f, 48f);
        cam("side", CameraType.THIRD_PERSON_BACK, -90f, 40f);
        cam("front", CameraType.THIRD_PERSON_FRONT, 0f, 35f);
        cam("front_right", CameraType.THIRD_PERSON_FRONT, 35f, 40f);
        cam("above", CameraType.THIRD_PERSON_BACK, -60f, 70f);
        cam("below", CameraType.THIRD_PERSON_BACK, -90f, -5f);

        // Mid-punch frames from the side.
        step(2, () -> server(p -> p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true)));
        step(1, () -> hold(-90f, 40f));
        step(1, () -> shot("vox_cam_side_punch_a"));
        step(1, () -> shot("vox_cam_side_punch_b"));

        // Shrine.
        step(3, () -> command.accept("jjk technique @s shrine"));
        // The heat is pinned again after switching technique, so Shrine is also shot at full heat.
        step(3, () -> pin(1f, 2000));
        step(30, () -> {});   // settle
        cam("shrine_back", CameraType.THIRD_PERSON_BACK, -40f, 48f);
        cam("shrine_side", CameraType.THIRD_PERSON_BACK, -90f, 40f);
        cam("shrine_front", CameraType.THIRD_PERSON_FRONT, 20f, 35f);
        // Back to the default camera distance, first person.
        step(2, () -> command.accept("attribute @s minecraft:camera_distance base reset"));
        view(CameraType.FIRST_PERSON, 0f, 20f);
        step(20, () -> shot("vox_shrine_1p_idle"));
        step(2, HandFlamesAutoTest::swing);
        step(1, () -> shot("vox_shrine_1p_punch_a"));
        step(2, () -> shot("vox_shrine_1p_punch_b"));
        view(CameraType.FIRST_PERSON, 0f, 65f);
        step(10, () -> shot("vox_shrine_1p_lookdown"));

        // Limitless.
        step(3, () -> command.accept("jjk technique @s limitless"));
        step(3, () -> pin(1f, 2000));
        view(CameraType.FIRST_PERSON, 0f, 20f);
        step(20, () -> shot("vox_1p_idle"));
        step(2, HandFlamesAutoTest::swing);
        step(1, () -> shot("vox_1p_punch_a"));
        step(2, () -> shot("vox_1p_punch_b"));
        view(CameraType.FIRST_PERSON, 0f, 65f);  // looking down
        step(10, () -> shot("vox_1p_lookdown"));

        // Third person at the default distance.
        view(CameraType.THIRD_PERSON_BACK, 30f, 15f);
        step(10, () -> shot("vox_3p_back"));
        view(CameraType.THIRD_PERSON_FRONT, 0f, 12f);
        step(10, () -> shot("vox_3p_front"));
        view(CameraType.THIRD_PERSON_FRONT, 70f, 5f);
        step(10, () -> shot("vox_3p_side"));

        // Against a Gojo NPC, with the player's own heat off.
        step(2, () -> pin(0f, 20));
        // Closer than in the full run, at z 3, with the player's own heat already pinned to zero.
        step(3, () -> spawnNpc(NpcKind.GOJO, 0.5, 200, 3, 180f));
        view(CameraType.FIRST_PERSON, 0f, 20f);
        step(20, () -> pinNpcs(1f));
        step(20, () -> shot("vox_npc_front"));
        // From x 2.2 at yaw 90 the player looks toward -X, at the NPC's side.
        step(2, () -> server(p -> p.teleportTo(p.level(), 2.2, 200, 3, Set.of(), 90f, 20f, true)));
        step(15, () -> shot("vox_npc_side"));
        step(2, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 10f, true)));
        // Clean up.
        step(5, () -> command.accept("kill @e[type=!player]"));
    }

    /**
     * Same pattern as auraCam, but with four hold steps, the vox_cam_ prefix, and logging through
     * log() instead of auraLog.
     */
    private static void cam(String name, CameraType type, float yaw, float pitch) {
        step(2, () -> Minecraft.getInstance().options.setCameraType(type));
        for (int i = 0; i < 4; i++) step(1, () -> hold(yaw, pitch));
        step(0, () -> {
            hold(yaw, pitch);
            shot("vox_cam_" + name);
            log("cam " + name);
        });
    }

    /** Set the player's view angles, current and previous; head and body are fixed at 0. */
    private static void hold(float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.player.setYRot(yaw);
        // The previous-tick fields are set as well, so rendering does not blend from an old angle.
        // With head and body held at 0, changing the yaw swings the camera around a body that
        // keeps facing +Z, which is what the orbit shots rely on.
        mc.player.yRotO = yaw;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(0f);
        mc.player.yHeadRotO = 0f;
        mc.player.yBodyRot = 0f;
        mc.player.yBodyRotO = 0f;
    }

    private static void view0(float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.player.setYRot(yaw);
        mc.player.yRotO = yaw;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
        mc.player.yBodyRot = yaw;
        mc.player.yBodyRotO = yaw;
    }

    private static void log(String tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Reads the client player's sorcerer data, while drainTick changes the server player's
        // data.
        SorcererData d = SorcererManager.data(mc.player);
        // One line per call: the HandFlames debug text, ce as current/max, ChargeFx progress to
        // two decimals, and the active toggles.
        JJK.LOGGER.info("[Fists] {} | {} | ce={}/{} charge={} toggles={}", tag,
                HandFlames.debugInfo(mc.player.getId()),
                String.format("%.1f", d.ce()), String.format("%.0f", d.maxCe()),
                String.format("%.2f", ChargeFx.progress(mc.player.getId())), d.toggles());
    }

    /** Whether any of the three presets has the flaunt on one of its four slots. */
    private static boolean flauntSlotted(SorcererData d) {
        // Checks three presets by four slots and compares only the move name, so a flaunt from any
        // technique counts.
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < 4; i++) {
                MoveRef ref = d.slot(p, i);
                if (ref != null && ref.move().equals("flaunt")) return true;
            }
        }
        return false;
    }

    /** Pin the player's hand flame heat for a number of ticks. */
    private static void pin(float frac, int holdTicks) {
        Minecraft mc = Minecraft.getInstance();
        // Client-only. The heat is keyed by entity id; the fractions used here run from 0 to 1,
        // and the hold is in ticks.
        if (mc.player != null) HandFlames.debugHeat(mc.player.getId(), frac, holdTicks);
    }

    /** Pin the hand flame heat of every rendered SorcererNpc. */
    private static void pinNpcs(float frac) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        for (Entity e : mc.level.entitiesForRendering()) {
            // Uses a fixed hold of 200 for every rendered SorcererNpc; other entities are left
            // alone.
            if (e instanceof SorcererNpc) HandFlames.debugHeat(e.getId(), frac, 200);
        }
    }

    private static void spawnNpc(NpcKind kind, double x, double y, double z, float yawFace) {
        server(p -> {
            ServerLevel level = p.level();
            SorcererNpc n = NpcSetup.type(kind).create(level, EntitySpawnReason.COMMAND);
            if (n == null) return;
            // yawFace sets both the body and the head yaw, so the NPC looks where it faces.
            n.snapTo(x, y, z, yawFace, 0f);
            n.setYHeadRot(yawFace);
            n.setNoAi(true);   // stand still
            n.setPersistenceRequired();
            level.addFreshEntity(n);
        });
    }

    /** Press or release the technique's move at {@code index} through the real cast path. */
    private static void cast(int index, boolean pressed) {
        server(p -> {
            SorcererData d = SorcererManager.data(p);
            CursedTechnique t = d.technique();
            Move m = t == null ? null : t.move(index);
            // Without a technique or a move at index, nothing is pressed or released.
            if (m == null) return;
            // The MoveRef is built from the live technique, so the press and the later release
            // refer to the same move, as long as the technique has not changed in between.
            MoveRef ref = MoveRef.of(t, m);
            if (pressed) Casting.press(p, d, ref, null);
            else Casting.release(p, d, ref, null);
        });
    }

    private static int burning() {
        Minecraft mc = Minecraft.getInstance();
        int n = 0;
        if (mc.level == null) return 0;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (HandFlames.strength(e.getId(), true, 0f) > 0.05f) n++;
        }
        return n;
    }

    private static void drainTick() {
        if (!draining) return;
        server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Drain twice the idle cost plus regen; refill to 90% once below 20%.
            float drain = 2f * (0.0022f * d.maxCe() + Progression.ceRegen(d));
            d.setCe(Math.max(0f, d.ce() - drain));
            // Once ce is below 20% it jumps to 90%; with maxCe 1000, anything under 200 is set to
            // 900, so the ramp never runs dry.
            if (d.ce() < 0.2f * d.maxCe()) d.setCe(d.maxCe() * 0.9f);
        });
    }

    /**
     * The static method forwards to the field of the same name; the field and the method are told
     * apart by how they are called.
     */
    private static void step(int delay, Runnable r) { step.accept(delay, r); }

    private static void shot(String name) { shot.accept(name); }

    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server =
                Minecraft.getInstance().getSingleplayerServer();
        // execute hands the work to the server thread, so code that comes after server() in the
        // same step does not wait for it. The target is always the first player in the list.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * Unlike hold, the head and body follow the yaw here, so the whole player turns. The change
     * itself is queued with delay 2.
     */
    private static void view(CameraType type, float yaw, float pitch) {
        step(2, () -> {
            Minecraft mc = Minecraft.getInstance();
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

    private static void swing() {
        Minecraft mc = Minecraft.getInstance();
        // Passes false and runs on the client player only.
        if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
    }

    private static void arena() {
        server(p -> {
            ServerLevel level = p.level();
            // Grass and coarse dirt floor at y 199 over stone, cleared air above.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-24, 196, -24), new BlockPos(24, 199, 24))) {
                // Coarse dirt goes where (x + z) % 5 == 0, giving diagonal stripes. Java's % keeps
                // the sign, so (-1, -4) gives -5 % 5 = 0 and is striped, while (-1, -3) gives -4
                // and is not. Flag 2 updates clients without block updates.
                level.setBlock(b, b.getY() == 199 ? (((b.getX() + b.getZ()) % 5 == 0)
                        ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK).defaultBlockState()
                        : Blocks.STONE.defaultBlockState(), 2);
            }
            // Clears a 21-block-high column above the floor, so terrain or earlier runs leave
            // nothing in the shots.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-24, 200, -24), new BlockPos(24, 220, 24))) {
                level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
            }
            // Stone brick wall behind the spawn spot
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-6, 200, 16), new BlockPos(6, 204, 17))) {
                level.setBlock(b, Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
            // Places the player on the floor at the origin facing +Z, the spot that the NPC and
            // curse positions are measured from.
            p.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0f, 10f, true);
            p.getInventory().clearContent();   // empty hands
        });
    }
}
