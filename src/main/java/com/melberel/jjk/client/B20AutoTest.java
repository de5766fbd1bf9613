/*
 * Runs a second scripted test in the same way: plan queues steps through a caller-supplied sink,
 * server() runs player work on the integrated server thread, and check logs PASS or FAIL. Timed
 * server checks use Scheduler.later inside a step, while client checks inspect the current screen
 * through settingsButton. One server step builds all the state for the statistics, Vessel, death
 * and advancement checks in order, and the client steps then drive the pause and title screens.
 */
package com.melberel.jjk.client;

import java.util.List;

/** \u00a720 under autotest: records land in the vanilla statistics, the Vessel holds a
 *  single slot that is freed when its holder dies, the 13 new hard advancements exist,
 *  and the config screen opens from the pause menu and the title screen. */
public final class B20AutoTest {

    private B20AutoTest() {}

    /**
     * Same pattern as the other test: the first player is handed over on the server thread, and
     * any exception is logged instead of aborting the run.
     */
    private static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                com.melberel.jjk.JJK.LOGGER.error("[B20] step failed", e);
            }
        });
    }

    private static void check(String what, boolean ok, Object detail) {
        com.melberel.jjk.JJK.LOGGER.info("[B20] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * False when the advancement is not loaded, so a missing id reads as not done rather than
     * throwing.
     */
    private static boolean done(net.minecraft.server.level.ServerPlayer p, String adv) {
        var holder = p.level().getServer().getAdvancements()
                .get(com.melberel.jjk.JJK.id(adv));
        return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command,
            java.util.function.Consumer<String> shot) {
        // Starts with no advancements so that any granted later comes from this run.
        step.accept(5, () -> command.accept("advancement revoke @s everything"));

        // count some records, then check the vanilla statistics 120 ticks later
        step.accept(10, () -> server(p -> {
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            for (int i = 0; i < 3; i++) {
                d.addExorcised();
            }
            d.addBlackFlash();
            // The read happens 120 ticks later, giving the records time to reach vanilla
            // statistics; the check uses greater-or-equal because earlier play may already have
            // counted some.
            com.melberel.jjk.util.Scheduler.later(120, () -> {
                int ex = p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(
                        com.melberel.jjk.registry.ModStats.CURSES_EXORCISED.get()));
                int bf = p.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(
                        com.melberel.jjk.registry.ModStats.BLACK_FLASHES.get()));
                check("records show in vanilla statistics",
                        ex >= d.exorcised() && bf >= d.blackFlashes() && ex > 0,
                        ex + " exorcised, " + bf + " black flashes");
            });

            // the Vessel holds a single slot
            var lvl = p.level();
            // A fake player with a fixed UUID acts as a second candidate for the Vessel slot.
            var rival = net.neoforged.neoforge.common.util.FakePlayerFactory.get(lvl,
                    new com.mojang.authlib.GameProfile(
                            java.util.UUID.fromString("1b2c3d4e-0000-4000-8000-0000000ba5e1"), "Rival"));
            // Both are released first so the slot is free before the grant, whatever earlier runs
            // left.
            com.melberel.jjk.lore.VesselRegistry.release(lvl.getServer(), rival.getUUID());
            com.melberel.jjk.lore.VesselRegistry.release(lvl.getServer(), p.getUUID());
            com.melberel.jjk.sorcerer.Awakening.grant(p, List.of("shrine"), false,
                    List.of(com.melberel.jjk.sorcerer.Trait.SUKUNAS_VESSEL));
            check("the vessel holds the slot", d.has(com.melberel.jjk.sorcerer.Trait.SUKUNAS_VESSEL)
                    && p.getUUID().equals(com.melberel.jjk.lore.VesselRegistry.get(lvl.getServer()).holder()),
                    "");
            check("nobody else can become the vessel",
                    !com.melberel.jjk.lore.VesselRegistry.canBecome(rival), "");

            // die without Indomitable: the trait drops, the slot frees
            d.removeTrait(com.melberel.jjk.sorcerer.Trait.INDOMITABLE);
            // Posting the death event directly runs the death handlers without killing the player;
            // Indomitable is removed first so it cannot keep the trait.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(
                            p, lvl.damageSources().generic()));
            check("the vessel trait is lost on death, and the slot freed",
                    !d.has(com.melberel.jjk.sorcerer.Trait.SUKUNAS_VESSEL)
                            && com.melberel.jjk.lore.VesselRegistry.canBecome(rival),
                    d.traits());

            // the new hard advancements
            var fs = com.melberel.jjk.games.Factions.get(lvl.getServer());
            // Leaves any existing faction first so that create starts from no membership.
            if (fs.of(p.getUUID()) != null) {
                fs.leave(p);
            }
            fs.create(p, "Adv Test");
            com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.hit(p);
            p.getPersistentData().remove("jjk_jackpot_until");
            // Runs 5 ticks later so that grants triggered by create and hit have landed before
            // done() reads progress.
            com.melberel.jjk.util.Scheduler.later(5, () -> {
                check("new advancements are granted",
                        done(p, "faction_found") && done(p, "jackpot"), "");
                int n = 0;
                for (String a : new String[] { "culling_entered", "culling_leave",
                        "culling_top", "vessel_taken", "faction_found", "jackpot",
                        "jackpot_special", "black_flash_four", "shibuya_depths",
                        "coffin_escape", "kill_gojo", "kill_daido", "kill_yuta" }) {
                    if (lvl.getServer().getAdvancements().get(com.melberel.jjk.JJK.id(a)) != null) {
                        n++;
                    }
                }
                check("13 hard new advancements exist (v1.0.2: made_bullet went with Mai)",
                        n == 13, n);
                check("the old side-choice ones are gone",
                        lvl.getServer().getAdvancements().get(
                                com.melberel.jjk.JJK.id("side_curse")) == null, "");
                // Leaves the test faction so it does not linger after the run.
                fs.leave(p);
            });
        }));

        // Waits for the 120-tick statistics check and the 5-tick advancement check to finish
        // before the screens change.
        step.accept(200, () -> {});

        // b19: the pause + title screens carry a settings button
        step.accept(5, () -> {
            // Set while the pause menu is shown and cleared just before the button is pressed.
            DevAutoTest.keepPause = true;
            net.minecraft.client.Minecraft.getInstance().gui
                    .setScreen(new net.minecraft.client.gui.screens.PauseScreen(true));
        });
        step.accept(20, () -> check("b19: settings button in the pause menu",
                settingsButton() != null, net.minecraft.client.Minecraft.getInstance().gui.screen()));
        step.accept(5, () -> shot.accept("b19_pause_settings"));
        step.accept(10, () -> {
            DevAutoTest.keepPause = false;
            var b = settingsButton();
            if (b != null) {
                // 257 is the GLFW key code for Enter, so the button is pressed as if by keyboard.
                b.onPress(new net.minecraft.client.input.KeyEvent(257, 0, 0));
            }
        });
        step.accept(10, () -> check("b19: ...and it opens the settings",
                net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof
                        com.melberel.jjk.client.gui.ConfigHub,
                net.minecraft.client.Minecraft.getInstance().gui.screen()));
        step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().gui
                .setScreen(new net.minecraft.client.gui.screens.TitleScreen()));
        step.accept(40, () -> {
            // The title screen is saved so it can be put back after the button opens ConfigHub.
            var screen = net.minecraft.client.Minecraft.getInstance().gui.screen();
            check("b19: settings button on the title screen", settingsButton() != null, screen);
            // open it from the title screen too
            var b = settingsButton();
            if (b != null) {
                b.onPress(new net.minecraft.client.input.KeyEvent(257, 0, 0));
            }
            check("b19: ...and it opens the settings from the title screen",
                    net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof
                            com.melberel.jjk.client.gui.ConfigHub,
                    net.minecraft.client.Minecraft.getInstance().gui.screen());
            // Restored only if a button was pressed, since only then did the screen change.
            if (b != null) {
                net.minecraft.client.Minecraft.getInstance().gui.setScreen(screen);
            }
            // the Mods list's Config button needs a registered config screen factory
            java.util.Optional<?> factory = net.neoforged.fml.ModList.get()
                    .getModContainerById("jjk")
                    .flatMap(c -> c.getCustomExtension(net.neoforged.neoforge
                            .client.gui.IConfigScreenFactory.class));
            check("the Mods list's Config button works too", factory.isPresent(), "");
        });
        step.accept(5, () -> shot.accept("b20_title"));
        step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));
    }

    /**
     * Scans the current screen's widgets for the first SpriteIconButton whose label contains
     * "Kaisen Crafting"; returns null when no screen is open or none matches.
     */
    private static net.minecraft.client.gui.components.SpriteIconButton settingsButton() {
        var screen = net.minecraft.client.Minecraft.getInstance().gui.screen();
        if (screen != null) {
            for (var c : screen.children()) {
                if (c instanceof net.minecraft.client.gui.components.SpriteIconButton b
                        && b.getMessage().getString().contains("Kaisen Crafting")) {
                    return b;
                }
            }
        }
        return null;
    }
}
