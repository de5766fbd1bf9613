/*
 * Builds a fixed, ordered script for the optional-integration test: plan stores the three sinks,
 * hooks clientTick onto the game event bus, then queues every step with its delay through step.
 * Client-side actions run directly, while server() hands work to the integrated server thread and
 * applies it to its first player. camera() and clientTick share the yaw, pitch and lock fields to
 * hold the view still for screenshots, until the final step clears lock. LOOSE carries the
 * entities found in one step into the later shockwave and pull steps. plan must run before
 * anything else, because step reads the stored sink.
 */
package com.melberel.jjk.compat;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.curse.CurseSight;
import com.melberel.jjk.compat.curios.CuriosTest;
import com.melberel.jjk.compat.jade.JadeDebug;
import com.melberel.jjk.compat.jei.JjkJeiPlugin;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * C5 scripted client test of the optional integrations: Jade tooltips on a curse, a captured
 * curse and an NPC; JEI showing the uses of Sukuna's finger; cursed glasses worn in the Curios
 * head slot by a Heavenly Restriction player, with the curse visibility logged; and the generic
 * entity shockwave and pull applied to boats, minecarts and items. Steps are queued through the
 * given sinks, with screenshots and log lines along the way.
 */
public final class CompatAutoTest {
    /**
     * Receives each step's delay and action. It is set by plan and called through step.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot;
    private static Consumer<String> command;
    /**
     * While true, clientTick forces the local player's view to yaw and pitch on every client tick.
     * camera sets it and the last step clears it.
     */
    private static boolean lock;
    private static float yaw;
    private static float pitch;
    /**
     * Filled on the server thread by the loose-entities step and read again by the blast, after
     * and pull steps, so all three log the same entities.
     */
    private static final List<Entity> LOOSE = new ArrayList<>();

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        command = commandSink;
        NeoForge.EVENT_BUS.addListener(CompatAutoTest::clientTick);
        JJK.LOGGER.info("[C5] loaded: jade={} jei={} curios={}", ModList.get().isLoaded("jade"), ModList.get().isLoaded("jei"), CuriosCompat.loaded());

        // ===== jade HUD: curse under the reticle + captured loadout =====
        step(5, () -> command.accept("gamemode survival @s"));
        step(5, () -> command.accept("jjk technique @s curse_manipulation"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        // Yaw 0 faces +z, so the curse spawned at z 2.6 and the NPC summoned at z 2.2 stand
        // straight ahead of the player at the same height.
        step(5, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true)));
        step(5, () -> server(p -> spawnCurse(p, 0.5, 2.6)));
        step(30, () -> camera(CameraType.FIRST_PERSON, 0f, 0f));
        step(1, () -> { shot.accept("c5_jade_curse"); jadeLog("c5_jade_curse"); });
        // Sets the player as owner of every spirit within 10 blocks, which gives the captured
        // state for the next Jade shot.
        step(5, () -> server(p -> p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(10))
                .forEach(cs -> cs.setOwner(p))));
        // Holds Jade's show-details key down so the tooltip expands for the next screenshot; step
        // 447 releases it.
        step(25, () -> details(true));
        step(1, () -> { shot.accept("c5_jade_captured_details"); jadeLog("c5_jade_captured_details"); });
        step(5, () -> details(false));

        // ===== jade: NPC under the reticle =====
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("summon jjk:npc_nanami 0.5 200 2.2 {NoAI:1b,Rotation:[180f,0f]}"));
        step(30, () -> { shot.accept("c5_jade_npc"); jadeLog("c5_jade_npc"); });

        // ===== jei: the finger's uses =====
        step(5, () -> JJK.LOGGER.info("[C5] jei show finger = {}",
                ModList.get().isLoaded("jei") && JjkJeiPlugin.showUses(new ItemStack(ModItems.SUKUNA_FINGER.get()))));
        step(20, () -> shot.accept("c5_jei_finger"));
        // Closes whatever screen was opened to show the finger's uses.
        step(5, () -> Minecraft.getInstance().gui.setScreen(null));

        // ===== curios: HEAVENLY without glasses, then with cursed glasses in the Curios head slot =====
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk technique @s heavenly"));
        step(5, () -> server(p -> spawnCurse(p, 0.5, 5.5)));
        step(20, () -> JJK.LOGGER.info("[C5] heavenly, no glasses: client wearing={} curse hidden={}",
                CuriosCompat.wearing(Minecraft.getInstance().player, ModItems.CURSED_GLASSES.get()), curseHidden()));
        step(1, () -> shot.accept("c5_curios_noglasses"));
        // Logging the helmet slot next to Curios wear shows that the glasses count as worn while
        // the vanilla head slot stays empty.
        step(5, () -> server(p -> {
            if (CuriosCompat.loaded()) {
                CuriosTest.equipHead(p, new ItemStack(ModItems.CURSED_GLASSES.get()));
            }
            JJK.LOGGER.info("[C5] server wearing={} (helmet slot empty={})",
                    CuriosCompat.wearing(p, ModItems.CURSED_GLASSES.get()),
                    p.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        }));
        step(40, () -> JJK.LOGGER.info("[C5] heavenly, curio glasses: client wearing={} curse hidden={}",
                CuriosCompat.wearing(Minecraft.getInstance().player, ModItems.CURSED_GLASSES.get()), curseHidden()));
        step(1, () -> shot.accept("c5_curios_sight"));
        // front view of the worn glasses
        step(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 180f, 5f));
        step(20, () -> shot.accept("c5_curios_worn_front"));
        step(5, () -> command.accept("kill @e[type=!player]"));

        // ===== generic entity manipulation =====
        step(10, () -> camera(CameraType.THIRD_PERSON_BACK, 0f, 20f));
        step(2, () -> command.accept("summon minecraft:oak_boat 1.5 200 6"));
        step(2, () -> command.accept("summon minecraft:minecart -1.5 200 6"));
        step(2, () -> command.accept("summon minecraft:item 0.5 200.5 5 {Item:{id:\"minecraft:diamond\",count:1}}"));
        step(2, () -> command.accept("summon minecraft:item 0.5 200.5 7 {Item:{id:\"minecraft:cobblestone\",count:1}}"));
        step(5, () -> server(p -> {
            LOOSE.clear();
            // Collects the entities within 12 blocks that GenericEntities::affected accepts.
            // Passing null excludes no entity.
            LOOSE.addAll(p.level().getEntities((Entity) null, p.getBoundingBox().inflate(12),
                    GenericEntities::affected));
            JJK.LOGGER.info("[C5] loose entities: {}", LOOSE.size());
        }));
        step(10, () -> shot.accept("c5_generic_before"));
        // shockwave, then a capture a few ticks later
        step(1, () -> server(p -> {
            // Velocities are logged at once, before any tick moves the entities, so the log shows
            // the impulse the shockwave gave.
            GenericEntities.onShockwave(p.level(), new Vec3(0.5, 200.2, 6), 6);
            for (Entity e : LOOSE) {
                JJK.LOGGER.info("[C5] blast {} -> v={}", e.getType().toShortString(), e.getDeltaMovement());
            }
        }));
        step(4, () -> shot.accept("c5_generic_after"));
        // Logs positions after the delay to show how far the blast moved each entity, then pulls
        // and logs the new velocities.
        step(10, () -> server(p -> {
            for (Entity e : LOOSE) {
                JJK.LOGGER.info("[C5] after {} at {}", e.getType().toShortString(), e.position());
            }
            GenericEntities.pull(p.level(), new Vec3(0.5, 200.5, 6), 12, 0.6);
            for (Entity e : LOOSE) {
                JJK.LOGGER.info("[C5] pull {} -> v={}", e.getType().toShortString(), e.getDeltaMovement());
            }
        }));
        // Releases the camera lock so the player's view is free again once the script ends.
        step(10, () -> lock = false);
    }

    /**
     * Only when Jade is loaded, so JadeDebug is never touched without it. A null vanilla hit
     * result is logged as "null".
     */
    private static void jadeLog(String when) {
        if (ModList.get().isLoaded("jade")) {
            JJK.LOGGER.info("[C5] jade {}: {} (vanilla hit={})", when, JadeDebug.state(),
                    Minecraft.getInstance().hitResult == null ? "null" : Minecraft.getInstance().hitResult.getType());
        }
    }

    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    /**
     * If create returns null, no curse is spawned and the step does nothing. Yaw 180 turns the
     * curse toward the player near the origin, and no-AI plus persistence keep it in place for the
     * shots.
     */
    private static void spawnCurse(ServerPlayer p, double x, double z) {
        CursedSpirit s = ModEntities.spirit(SpiritKind.STONE_ONI)
                .create(p.level(), EntitySpawnReason.COMMAND);
        if (s == null) {
            return;
        }
        s.snapTo(x, 200, z, 180f, 0f);
        s.setNoAi(true);
        s.setPersistenceRequired();
        p.level().addFreshEntity(s);
    }

    /**
     * Reports the hidden state of the first cursed spirit in the render list, or false when none
     * is rendered.
     */
    private static boolean curseHidden() {
        Minecraft mc = Minecraft.getInstance();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof CursedSpirit cs) {
                return CurseSight.hidden(cs);
            }
        }
        return false;
    }

    /**
     * Presses or releases Jade's show-details key by its name; when no such mapping exists,
     * nothing changes.
     */
    private static void details(boolean down) {
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            if (k.getName().equals("key.jade.show_details")) {
                k.setDown(down);
            }
        }
    }

    /**
     * Switches the camera mode and stores the angles for clientTick to enforce from the next tick
     * on.
     */
    private static void camera(CameraType type, float yawIn, float pitchIn) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = yawIn;
        pitch = pitchIn;
        lock = true;
    }

    /**
     * Work runs on the integrated server's thread through execute, always against the first player
     * in the list.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /**
     * Setting both the current and previous rotation stops frame interpolation from easing between
     * old and new angles, so screenshots show the exact view.
     */
    private static void clientTick(ClientTickEvent.Post e) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && lock) {
            p.setYRot(yaw);
            p.yRotO = yaw;
            p.setXRot(pitch);
            p.xRotO = pitch;
            p.setYHeadRot(yaw);
        }
    }

    private CompatAutoTest() {
    }
}
