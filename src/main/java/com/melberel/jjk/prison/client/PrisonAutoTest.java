/*
 * Scripts a client test run of the prison realm as a chain of queued steps, each with a tick wait
 * and an action. plan stores the step and screenshot sinks in static fields before anything else,
 * because step() and shot() read those fields. Client-side actions such as camera, key and screen
 * changes run directly in the step. Work on the player or the world is posted to the integrated
 * server through server(). The script seals a villager, picks up and releases the box, seals by
 * command, places the player's own box in a chest, then enters the prison to test lightning, the
 * portal, the sentence timer, death and the release command.
 */
package com.melberel.jjk.prison.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Scripted client walkthrough of the prison features: delayed steps, chat
 * commands and one screenshot per observable state.
 */
public final class PrisonAutoTest {
    /** Runs a step after the given number of ticks. */
    private static java.util.function.BiConsumer<Integer, Runnable> step;
    /** Takes a screenshot under the given name. */
    private static java.util.function.Consumer<String> shot;

    /**
     * Forwards to the sink set by plan, so a call before plan throws a NullPointerException on the
     * null field.
     */
    private static void step(int wait, Runnable r) {
        step.accept(wait, r);
    }

    /** Screenshot names are prefixed with "prison_". */
    private static void shot(String name) {
        shot.accept("prison_" + name);
    }

    /** Runs on the integrated server thread with the first player. */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        // The lambda runs later on the server thread, so the player is looked up there when it
        // runs, not when the step is scheduled; getFirst needs at least one player in the list.
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    /** Sets the camera rotation, previous-tick values included so nothing interpolates. */
    private static void look(float yaw, float pitch) {
        var p = Minecraft.getInstance().player;
        // Does nothing while there is no client player, for example between death and respawn.
        if (p == null) return;
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        // The head rotation is set as well, so the third-person model faces the same way as the
        // camera.
        p.setYHeadRot(yaw);
    }

    private static void useKey(boolean down) {
        Minecraft.getInstance().options.keyUse.setDown(down);
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> stepSink,
            java.util.function.Consumer<String> command, java.util.function.Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        // --- world setup: the prison realm in hand, a villager facing the player at y 200 ---
        step(5, () -> server(p -> {
            p.getInventory().clearContent();
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(
                            com.melberel.jjk.registry.ModItems.PRISON_REALM.get()));
            // An empty relative set makes all coordinates absolute; yaw 0 and pitch 12 match the
            // look(0, 12) in the next step.
            p.teleportTo(p.level(), 0.5, 200.0, 0.5, java.util.Set.of(), 0f, 12f, true);
            var victim = EntityTypes.VILLAGER.create(p.level(),
                    net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            // create may return null, and then only the player part of the setup happens.
            if (victim == null) return;
            // The villager stands 2.9 blocks along +z from the player and faces yaw 180, back
            // toward the player.
            victim.snapTo(0.5, 200.0, 3.4, 180f, 0f);
            victim.setYHeadRot(180f);
            victim.setYBodyRot(180f);
            // With no AI it stays in the crosshair, and the persistence flag keeps it from
            // despawning during the run.
            victim.setNoAi(true);
            victim.setPersistenceRequired();
            p.level().addFreshEntity(victim);
        }));
        // Settle, then look at the villager in first person.
        step(20, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            look(0f, 12f);
        });

        // ===== Seal: hold use on the villager =====
        step(1, () -> useKey(true));
        step(22, () -> shot("a_hold_1s"));
        step(40, () -> shot("b_hold_3s"));
        step(30, () -> shot("c_hold_4_5s"));
        // An empty step only pads the timeline by 14 ticks.
        step(14, () -> {});
        step(8, () -> shot("d_seal_burst"));
        // A wait of 0 lets go of the use key straight after the burst screenshot.
        step(0, () -> useKey(false));
        // The seal wrapping the victim, seen from behind.
        step(6, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            look(-40f, 20f);
        });
        step(6, () -> shot("e_seal_wrap"));
        step(8, () -> shot("f_seal_tight"));
        step(8, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            look(0f, 18f);
            shot("g_seal_pull");
        });
        step(6, () -> shot("h_seal_fold"));
        step(10, () -> shot("i_seal_closing"));
        // The sealed box dropped on the ground.
        step(20, () -> {
            look(0f, 35f);
            shot("j_box_dropped");
        });
        // Pick it up into the main hand.
        step(5, () -> server(p -> {
            // Scans item entities within 8 blocks for the sealed box, copies the stack into the
            // main hand and discards the entity so it cannot be picked up again. If there are
            // several boxes, all are discarded and the last one stays in hand.
            for (var it : p.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    p.getBoundingBox().inflate(8))) {
                if (it.getItem().is(com.melberel.jjk.prison.PrisonRegistry.SEALED_PRISON_REALM.get())) {
                    p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, it.getItem().copy());
                    it.discard();
                    com.melberel.jjk.JJK.LOGGER.info("[AutoTest] prison box picked up: {}",
                            p.getMainHandItem().get(com.melberel.jjk.registry.ModItems.SEALED.get()));
                }
            }
        }));
        step(10, () -> {
            look(0f, 30f);
            shot("k_box_in_hand");
        });

        // ===== Release: hold use with the sealed box =====
        step(1, () -> useKey(true));
        step(30, () -> shot("l_open_half"));
        step(26, () -> shot("m_open_late"));
        step(12, () -> shot("n_release_burst"));
        step(0, () -> useKey(false));
        step(10, () -> shot("o_release_out"));
        step(10, () -> shot("p_release_loosen"));
        step(20, () -> {
            shot("q_released");
            server(p -> com.melberel.jjk.JJK.LOGGER.info(
                    "[AutoTest] villagers after release: {}, hand: {}",
                    p.level().getEntitiesOfClass(Villager.class, p.getBoundingBox().inflate(10)).size(),
                    p.getMainHandItem()));
        });

        // ===== Sealing by command =====
        step(5, () -> command.accept("summon zombie 0.5 200 4 {NoAI:1b,Rotation:[180f,0f]}"));
        step(10, () -> command.accept("jjk prison seal @e[type=zombie,limit=1,sort=nearest]"));
        step(12, () -> shot("r_cmd_seal_wrap"));
        // After 60 ticks the log shows whether the command seal put a box into the player's
        // inventory.
        step(60, () -> server(p -> com.melberel.jjk.JJK.LOGGER.info(
                "[AutoTest] after /jjk prison seal, inventory has box: {}",
                p.getInventory().contains(s ->
                        s.is(com.melberel.jjk.prison.PrisonRegistry.SEALED_PRISON_REALM.get())))));

        // ===== The player's own sealed box, placed in a chest at (12, 200, 8) =====
        step(5, () -> server(p -> {
            // Builds a box for the player's own UUID and name and puts it in slot 0 of a freshly
            // placed chest; the instanceof check skips the insert when the block entity is not a
            // container.
            var box = com.melberel.jjk.prison.SealedPrisonRealmItem
                    .ofPlayer(p.getUUID(), p.getGameProfile().name());
            var pos = new net.minecraft.core.BlockPos(12, 200, 8);
            p.level().setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.CHEST.defaultBlockState());
            var be = p.level().getBlockEntity(pos);
            if (be instanceof net.minecraft.world.Container c) c.setItem(0, box);
            com.melberel.jjk.JJK.LOGGER.info("[AutoTest] chest {} holds {} id={}", be,
                    be instanceof net.minecraft.world.Container c ? c.getItem(0) : "-",
                    com.melberel.jjk.prison.PrisonData.get(p.level().getServer()).box(p.getUUID()));
        }));
        // Logs the box that PrisonData records for the player again after 45 ticks.
        step(45, () -> server(p -> com.melberel.jjk.JJK.LOGGER.info(
                "[AutoTest] box known before entering: {}",
                com.melberel.jjk.prison.PrisonData.get(p.level().getServer()).box(p.getUUID()))));
        // ===== Enter the prison and look around =====
        step(100, () -> command.accept("jjk prison enter"));
        step(5, () -> {
            look(0f, 0f);
            shot("s_inside_horizon");
        });
        step(5, () -> {
            look(120f, -8f);
            shot("t_inside_other");
        });
        step(5, () -> {
            look(40f, -55f);
            shot("u_inside_clouds");
        });
        step(8, () -> {
            look(-60f, -40f);
            shot("u_inside_clouds_b");
        });
        step(5, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            look(200f, 25f);
            shot("v_inside_third");
        });

        // ===== Lightning =====
        step(2, () -> {
            Minecraft.getInstance().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            look(0f, -10f);
            command.accept("jjk prison thunder");
        });
        // Screenshots come 2 ticks apart because PrisonClient scales the flash by 0.72 each tick,
        // so after 2 ticks about 0.52 of the peak remains.
        step(2, () -> shot("w_lightning_a"));
        step(2, () -> shot("w_lightning_b"));
        // A second bolt 40 ticks later, when the first flash has long since faded.
        step(40, () -> command.accept("jjk prison thunder"));
        step(3, () -> shot("w_lightning_c"));
        // Records the dimension, position and count of animals within 96 blocks while inside.
        step(10, () -> server(p -> com.melberel.jjk.JJK.LOGGER.info(
                "[AutoTest] in prison: dim={} pos={} animals={}", p.level().dimension(),
                p.blockPosition(), p.level().getEntitiesOfClass(net.minecraft.world.entity.animal.Animal.class,
                        p.getBoundingBox().inflate(96)).size())));

        // ===== Portal out of the prison =====
        step(5, () -> {
            look(0f, 20f);
            command.accept("jjk prison portal");
        });
        step(10, () -> shot("w_portal"));
        // Moves the player 3 blocks along +z and keeps x and y.
        step(5, () -> server(p -> p.teleportTo(p.getX(), p.getY(), p.getZ() + 3)));
        step(40, () -> {
            shot("w_portal_out");
            server(p -> com.melberel.jjk.JJK.LOGGER.info(
                    "[AutoTest] after portal: dim={} pos={} (box at 12,200,8)",
                    p.level().dimension(), p.blockPosition()));
        });

        // ===== Release when the sentence timer runs out =====
        step(5, () -> command.accept("jjk prison enter"));
        // Sets the sentence timer to 2 right after entering, and the log 90 ticks later records
        // which dimension the player ended up in.
        step(20, () -> command.accept("jjk prison timer 2"));
        step(90, () -> server(p -> com.melberel.jjk.JJK.LOGGER.info(
                "[AutoTest] after sentence: dim={} pos={}", p.level().dimension(), p.blockPosition())));

        // ===== Death inside the prison, then respawn =====
        step(5, () -> command.accept("jjk prison enter"));
        // Effects are cleared before the kill command.
        step(40, () -> command.accept("effect clear @s"));
        step(5, () -> command.accept("kill @s"));
        step(30, () -> {
            var p1 = Minecraft.getInstance().player;
            // Respawn is requested from the client player, which can be null before the death is
            // processed.
            if (p1 != null) p1.respawn();
        });
        step(40, () -> {
            // Closes whatever screen is open before the screenshot, such as one left over from the
            // death.
            Minecraft.getInstance().gui.setScreen(null);
            look(0f, 10f);
            shot("x_after_death_respawn");
            server(p -> com.melberel.jjk.JJK.LOGGER.info(
                    "[AutoTest] after death: dim={}", p.level().dimension()));
        });
        // ===== Release by command =====
        step(5, () -> command.accept("jjk prison enter"));
        step(60, () -> {
            command.accept("jjk prison release @s");
        });
        step(30, () -> {
            shot("y_after_release_cmd");
            server(p -> com.melberel.jjk.JJK.LOGGER.info(
                    "[AutoTest] after release command: dim={}", p.level().dimension()));
        });
    }

    /**
     * Static utility with no instances.
     */
    private PrisonAutoTest() {}
}
