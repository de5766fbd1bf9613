/*
 * Holds two scripted client runs that queue timed steps through a supplied sink to show the mod's
 * weapons. plan swings each tool in TOOLS from behind and from the front. flails checks the
 * hanging, running, stopping and swinging poses of four tools, then takes an NPC shot and an
 * inventory screenshot. camera stores a fixed angle and sets lock. clientTick, which either script
 * registers, pins the player's rotation to that angle every tick and, while walk is set, drives
 * the player's horizontal motion.
 */
package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/// Scripted client test of how the mod's weapons look under Better Combat. Each tool is
/// swung from behind and from the front, with two screenshots per swing.
public final class BcToolsAutoTest {
    /**
     * Item paths under the jjk namespace. Each gets two views, three swings per view and two
     * screenshots per swing, so these 13 tools give 156 screenshots.
     */
    private static final String[] TOOLS = {
            "playful_cloud", "split_soul_katana", "chain_of_a_thousand_miles", "dragon_bone",
            "yuta_katana", "nanami_blade", "haruta_sword", "inverted_spear_of_heaven",
            "slaughter_demon", "black_rope", "miwa_katana", "kusakabe_katana", "momo_broom"};

    private static BiConsumer<Integer, Runnable> step;
    private static float yaw;
    private static float pitch = 6;
    private static boolean lock;
    /// While set, forced into the client player's horizontal motion every tick.
    private static Vec3 walk;

    /**
     * Only the step sink is stored in a field; the command and shot sinks are captured directly by
     * the lambdas.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command,
                            Consumer<String> shot) {
        step = stepSink;
        NeoForge.EVENT_BUS.addListener(BcToolsAutoTest::clientTick);
        JJK.LOGGER.info("[BCT] better combat loaded={}", BetterCombat.loaded());
        step.accept(5, () -> command.accept("gamemode survival @s"));
        step.accept(5, () -> command.accept("time set noon"));
        step.accept(5, () -> command.accept("kill @e[type=!player]"));
        // Lays a 13 by 13 smooth stone floor at y 199, just under the teleport target at y 200, so
        // the player stands on flat ground.
        step.accept(5, () -> command.accept("fill -6 199 -6 6 199 6 minecraft:smooth_stone"));
        step.accept(5, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5,
                Set.of(), 0, 5, true)));
        for (String tool : TOOLS) {
            step.accept(5, () -> command.accept("item replace entity @s weapon.mainhand with jjk:" + tool));
            // Empties the offhand so only the tool under test is held.
            step.accept(5, () -> command.accept("item replace entity @s weapon.offhand with air"));
            for (CameraType view : new CameraType[]{CameraType.THIRD_PERSON_BACK, CameraType.THIRD_PERSON_FRONT}) {
                final String v = view == CameraType.THIRD_PERSON_BACK ? "back" : "front";
                step.accept(25, () -> camera(view));
                for (int i = 0; i < 3; i++) {
                    final int n = i;
                    step.accept(3, BcToolsAutoTest::attack);
                    // Shot a comes 4 after the click and shot b a further 10 later, so each swing
                    // is caught twice, at two points in its motion.
                    step.accept(4, () -> shot.accept("bctools_" + tool + "_" + v + "_" + n + "a"));
                    step.accept(10, () -> shot.accept("bctools_" + tool + "_" + v + "_" + n + "b"));
                }
            }
        }
        // Frees the camera once the run ends.
        step.accept(5, () -> lock = false);
    }

    /// The flail-like tools: hanging still, running, swinging and in first person; then an
    /// NPC in view and the inventory screen.
    public static void flails(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command,
                              Consumer<String> shot) {
        step = stepSink;
        NeoForge.EVENT_BUS.addListener(BcToolsAutoTest::clientTick);
        step.accept(5, () -> command.accept("gamemode survival @s"));
        step.accept(5, () -> command.accept("time set noon"));
        step.accept(5, () -> command.accept("kill @e[type=!player]"));
        // Level floor long enough to run on.
        step.accept(5, () -> command.accept("fill -30 199 -8 30 199 8 minecraft:smooth_stone"));
        for (String tool : new String[]{"playful_cloud", "chain_of_a_thousand_miles",
                "black_rope", "dragon_bone"}) {
            // Each tool starts from the same spot at yaw 0, facing +z, so its shots line up with
            // those of the other tools.
            step.accept(5, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5,
                    Set.of(), 0, 5, true)));
            step.accept(5, () -> command.accept("item replace entity @s weapon.mainhand with jjk:" + tool));
            step.accept(5, () -> command.accept("item replace entity @s weapon.offhand with air"));
            // Standing still first.
            step.accept(40, () -> camera(CameraType.THIRD_PERSON_BACK));
            step.accept(2, () -> shot.accept("bcflail_" + tool + "_hang_back"));
            step.accept(30, () -> camera(CameraType.THIRD_PERSON_FRONT));
            step.accept(2, () -> shot.accept("bcflail_" + tool + "_hang_front"));
            // Running, then stopping.
            step.accept(14, () -> walk = new Vec3(0.28, 0, 0));
            step.accept(2, () -> shot.accept("bcflail_" + tool + "_run"));
            step.accept(4, () -> walk = null);
            step.accept(2, () -> shot.accept("bcflail_" + tool + "_stop"));
            // Puts the player back at the start after the run, before the swings.
            step.accept(20, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5,
                    Set.of(), 0, 5, true)));
            for (int i = 0; i < 3; i++) {
                final int n = i;
                step.accept(3, BcToolsAutoTest::attack);
                step.accept(4, () -> shot.accept("bcflail_" + tool + "_swing" + n + "a"));
                step.accept(10, () -> shot.accept("bcflail_" + tool + "_swing" + n + "b"));
            }
            // Let it settle, then first person.
            step.accept(50, () -> {});
            step.accept(2, () -> shot.accept("bcflail_" + tool + "_settled"));
            step.accept(30, () -> camera(CameraType.FIRST_PERSON));
            step.accept(2, () -> shot.accept("bcflail_" + tool + "_fp"));
            step.accept(3, BcToolsAutoTest::attack);
            step.accept(5, () -> shot.accept("bcflail_" + tool + "_fp_swing"));
            step.accept(20, () -> camera(CameraType.THIRD_PERSON_BACK));
        }
        // An NPC placed in front of the player.
        step.accept(5, () -> server(p -> {
            // The NPC stands 4 blocks along +z at yaw 180, facing the player. The player is reset
            // to yaw 0, so the NPC is in front of the first-person view. It has no AI, so it holds
            // still.
            var maki = NpcSetup
                    .type(NpcKind.MAKI)
                    .create(p.level(), EntitySpawnReason.COMMAND);
            maki.snapTo(0.5, 200, 4.5, 180, 0);
            maki.setNoAi(true);
            p.level().addFreshEntity(maki);
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0, 5, true);
        }));
        step.accept(40, () -> camera(CameraType.FIRST_PERSON));
        step.accept(2, () -> shot.accept("bcflail_maki"));
        // The inventory screen, for the item icon.
        step.accept(5, () -> command.accept("item replace entity @s weapon.mainhand with jjk:playful_cloud"));
        // Opens the player's inventory screen for the icon shot; setting the screen to null
        // afterwards closes it.
        step.accept(10, () -> Minecraft.getInstance().gui.setScreen(
                new InventoryScreen(Minecraft.getInstance().player)));
        step.accept(20, () -> shot.accept("bcflail_inventory"));
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));
        step.accept(5, () -> lock = false);
    }

    /**
     * Every view uses yaw 0 and pitch 6, so shots are comparable across tools.
     */
    private static void camera(CameraType type) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = 0;
        pitch = 6;
        lock = true;
    }

    private static void attack() {
        KeyMapping.click(Minecraft.getInstance().options.keyAttack.getKey());
    }

    /**
     * Runs r on the integrated server's thread with its first listed player; this needs a
     * singleplayer world.
     */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void clientTick(ClientTickEvent.Post e) {
        var p = Minecraft.getInstance().player;
        // walk is applied before the lock check, so it acts even when the camera is free. The
        // vertical velocity is kept, so gravity still works.
        if (p != null && walk != null) {
            p.setDeltaMovement(walk.x, p.getDeltaMovement().y, walk.z);
        }
        if (p == null || !lock) return;
        // Setting both the current and the previous-tick angle stops frame interpolation from
        // blending in an older rotation.
        p.setYRot(yaw);
        p.yRotO = yaw;
        p.setXRot(pitch);
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
    }

    private BcToolsAutoTest() {}
}
