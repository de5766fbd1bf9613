/*
 * Drives the mod's screens through a queued script and screenshots each state with an r13_b18ui
 * prefix. Server-side work goes through server and client-side work through client, and both turn
 * any exception into a failed check so the script keeps going. The plan first grants a fully
 * unlocked sorcerer by commands. It then visits the Moves tab, the heat-bar HUD, the settings hub,
 * a section, the pick-list and the switches, closing each screen before the next one opens. The
 * final step logs the totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.Gfx;

import net.minecraft.server.level.ServerPlayer;

/**
 * UI drive: screenshots of the settings hub and its
 * sections, the toggle switches, the J-menu icons, and the heat-bar layout.
 */
public final class B18UiAutoTest {
    private B18UiAutoTest() { }

    /**
     * Totals for this drive only; the technique drive keeps its own pair.
     */
    static int pass, fail;

    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(java.util.function.Consumer<ServerPlayer> r) {
        // The try sits inside the runnable given to R5AutoTest.server. An exception thrown by the
        // step is therefore logged and counted as a failed check there instead of escaping.
        R5AutoTest.server(p -> {
            try { r.accept(p); }
            catch (Exception e) { JJK.LOGGER.error("[R13] step failed", e); check("step ran", false, e.toString()); }
        });
    }

    static void client(Runnable r) {
        // Runs on the caller's thread with the same handling, so a missing screen or a bad cast
        // becomes a FAIL rather than stopping the script.
        try { r.run(); }
        catch (Exception e) { JJK.LOGGER.error("[R13] client step failed", e); check("client step ran", false, e.toString()); }
    }

    /** Open the settings screen exactly as the Mod Screen button does. */
    private static void openSettings() {
        // orElseThrow throws if the jjk container or its config screen factory is absent, and
        // under client that counts as a failed step. createScreen receives null as the parent
        // screen.
        var container = net.neoforged.fml.ModList.get().getModContainerById("jjk").orElseThrow();
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(container
                .getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class)
                .orElseThrow().createScreen(container, null));
    }

    /** Glide the GUI cursor away from widgets. */
    private static void mouseAway() {
        var w = net.minecraft.client.Minecraft.getInstance().getWindow();
        // Puts the cursor at (2, 2) and reports that move to the mouse handler, so no widget is
        // under the pointer when the next screenshot is taken.
        com.mojang.blaze3d.platform.InputConstants.releaseMouse(w, 2, 2);
        net.minecraft.client.Minecraft.getInstance().mouseHandler.onMove(w.handle(), 2, 2, 0, 0);
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
        // A strong unlocked sorcerer; everything granted.
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode survival"));
        step.accept(10, () -> command.accept("jjk technique @s curse_manipulation"));
        step.accept(5, () -> command.accept("jjk trait @s add sukunas_vessel"));
        step.accept(10, () -> command.accept("jjk unlock @s all"));

        // 18.6 -- the new icons, then the Moves tab: fully open, then with
        // two groups folded.
        step.accept(10, () -> client(() -> {
            // One PASS requires all six textures to exist; a single missing icon fails the whole
            // check.
            Runnable f = () -> check("18.6 the new icons + J-menu glyphs exist",
                    Gfx.exists(com.melberel.jjk.JJK.id("move/curse_manipulation_target"))
                    && Gfx.exists(com.melberel.jjk.JJK.id("move/sukuna_vessel_release_sukuna"))
                    && Gfx.exists(com.melberel.jjk.JJK.id("move/sukuna_vessel_rct"))
                    && Gfx.exists(com.melberel.jjk.JJK.id("scroll/glyph/sukuna_vessel_release_sukuna"))
                    && Gfx.exists(com.melberel.jjk.JJK.id("scroll/glyph/curse_manipulation_target"))
                    && Gfx.exists(com.melberel.jjk.JJK.id("emblem/sukuna_vessel")), "");
            f.run();
            // Clearing COLLAPSED first makes the first Moves shot show every group open, whatever
            // was folded before.
            com.melberel.jjk.client.gui.SorcererScreen.COLLAPSED.clear();
            com.melberel.jjk.client.gui.SorcererScreen.openOn("MOVES", null);
        }));
        step.accept(3, () -> client(B18UiAutoTest::mouseAway));
        step.accept(15, () -> client(() -> {
            check("18.6 the Moves tab draws",
                    net.minecraft.client.Minecraft.getInstance().gui.screen()
                    instanceof com.melberel.jjk.client.gui.SorcererScreen,
                    net.minecraft.client.Minecraft.getInstance().gui.screen());
            shot.accept("r13_b18ui_moves");
            // The two folds appear in the next step's screenshot. That step clears COLLAPSED again
            // so the folds do not stay for later screens.
            com.melberel.jjk.client.gui.SorcererScreen.COLLAPSED.add("curse_manipulation");
            com.melberel.jjk.client.gui.SorcererScreen.COLLAPSED.add("taijutsu");
        }));
        step.accept(10, () -> client(() -> {
            shot.accept("r13_b18ui_moves_folded");
            com.melberel.jjk.client.gui.SorcererScreen.COLLAPSED.clear();
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
        }));

        // The heat bar sits in the hunger row (18.7).
        step.accept(5, () -> command.accept("jjk technique @s mythical_beast_amber"));
        // A chestplate and air held below the usual maximum of 300 add status rows on the right.
        // This lets the hunger-row check run with rows stacked above it.
        step.accept(5, () -> command.accept(
                "item replace entity @s armor.chest with minecraft:diamond_chestplate"));
        step.accept(10, () -> server(p -> {
            B15UiAutoTest.heatTo(p, 0.6f);
            // Each call resets the air supply to 120 and returns true, which keeps the bubble row
            // showing while the scheduler repeats it.
            com.melberel.jjk.util.Scheduler.repeat(60, i -> {
                p.setAirSupply(120);
                return true; // hold the air supply at 120 while the shot is taken
            });
        }));
        step.accept(25, () -> client(() -> {
            // rightHeight is the HUD's running height for right-side rows. The check requires it
            // to reach at least 49 while the heat bar sits in the hunger row.
            int rh = net.minecraft.client.Minecraft.getInstance().gui.hud.rightHeight;
            check("18.7 with the heat bar in the hunger row, the row is still "
                    + "claimed (rows above don't drop onto it)", rh >= 49, rh);
            shot.accept("r13_b18ui_amber");
        }));
        step.accept(5, () -> server(p -> {
            com.melberel.jjk.sorcerer.SorcererData d = p.getData(com.melberel.jjk
                    .registry.ModAttachments.SORCERER);
            // Removing the ka_heat entry and marking the data dirty clears the heat, so it does
            // not remain during the settings screens.
            d.extra().remove("ka_heat");
            d.markDirty();
        }));

        // 18.1 -- the settings home is a screen of cards; one card is shown
        // locked, then the first card is opened.
        step.accept(5, () -> client(B18UiAutoTest::openSettings));
        step.accept(3, () -> client(B18UiAutoTest::mouseAway));
        step.accept(10, () -> client(() -> {
            var s = net.minecraft.client.Minecraft.getInstance().gui.screen();
            // The pattern binds h only when s is a ConfigHub, and that hub must hold exactly four
            // cards.
            check("18.1 the settings home opens with its four cards",
                    s instanceof com.melberel.jjk.client.gui.ConfigHub h
                    && h.cards.size() == 4, s);
            shot.accept("r13_b18ui_hub");
            if (s instanceof com.melberel.jjk.client.gui.ConfigHub h) {
                // The third card is locked only for the next screenshot, and the following step
                // unlocks it before pressing the first card.
                h.cards.get(2).locked = true;
            }
        }));
        step.accept(5, () -> client(() -> {
            shot.accept("r13_b18ui_hub_locked");
            var s = net.minecraft.client.Minecraft.getInstance().gui.screen();
            if (s instanceof com.melberel.jjk.client.gui.ConfigHub h) {
                h.cards.get(2).locked = false;
                B14FxcAutoTest.press(h.cards.getFirst());
            }
        }));
        // The section screen, then its Awakening controls.
        step.accept(10, () -> client(() -> {
            check("18.1 World Rules open",
                    net.minecraft.client.Minecraft.getInstance().gui.screen()
                    instanceof com.melberel.jjk.client.gui.ConfigSection,
                    net.minecraft.client.Minecraft.getInstance().gui.screen());
            shot.accept("r13_b18ui_section");
            B14FxcAutoTest.press(B14FxcAutoTest.button("Awakening"));
        }));
        step.accept(10, () -> client(() -> {
            // CONTROLS is looked up by config key. sixEyesChance must be a Slider and
            // blockedTechniques a Card, and the key set is logged as the detail.
            var c = com.melberel.jjk.client.gui.ConfigSection.CONTROLS;
            check("18.1 sliders / pick-lists kept",
                    c.get("sixEyesChance") instanceof com.melberel.jjk.client.gui.CfgWidgets.Slider
                    && c.get("blockedTechniques") instanceof com.melberel.jjk.client.gui.CfgWidgets.Card, c.keySet());
            shot.accept("r13_b18ui_awakening");
            B14FxcAutoTest.press(c.get("blockedTechniques"));
        }));
        // The blocked-techniques pick-list opens as its own screen: toggle
        // one, screenshot, cancel.
        step.accept(10, () -> client(() -> {
            var s = net.minecraft.client.Minecraft.getInstance().gui.screen();
            check("18.1 the pick-list opens",
                    s instanceof com.melberel.jjk.client.gui.PickListScreen, s);
            if (s instanceof com.melberel.jjk.client.gui.PickListScreen pl) {
                // Sets limitless to 1.0 so the pick-list screenshot shows an entry changed. The
                // next step then presses Cancel.
                pl.set("limitless", 1.0);
            }
        }));
        step.accept(5, () -> client(() -> {
            shot.accept("r13_b18ui_picklist");
            B14FxcAutoTest.press(B14FxcAutoTest.button("Cancel"));
        }));
        step.accept(5, () -> client(() -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null)));

        // 18.1 -- booleans are switches.
        step.accept(3, () -> client(B18UiAutoTest::openSettings));
        // The cast to ConfigHub throws if a different screen is open, and client records that as a
        // failed step.
        step.accept(5, () -> client(() -> B14FxcAutoTest.press(
                ((com.melberel.jjk.client.gui.ConfigHub) net.minecraft.client.Minecraft
                        .getInstance().gui.screen()).cards.getFirst())));
        step.accept(5, () -> client(() -> B14FxcAutoTest.press(B14FxcAutoTest.button("Techniques"))));
        step.accept(10, () -> client(() -> {
            // terrainDamage is read after opening the first card's Techniques group. It must be a
            // Toggle for the switch check to pass.
            var t = com.melberel.jjk.client.gui.ConfigSection.CONTROLS.get("terrainDamage");
            check("18.1 booleans are switches",
                    t instanceof com.melberel.jjk.client.gui.CfgWidgets.Toggle, t);
            shot.accept("r13_b18ui_switches");
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
        }));

        // The client section (second card).
        step.accept(3, () -> client(B18UiAutoTest::openSettings));
        // Index 1 is the second card, the client section.
        step.accept(5, () -> client(() -> B14FxcAutoTest.press(
                ((com.melberel.jjk.client.gui.ConfigHub) net.minecraft.client.Minecraft
                        .getInstance().gui.screen()).cards.get(1))));
        step.accept(10, () -> client(() -> {
            shot.accept("r13_b18ui_client");
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
        }));

        step.accept(5, () -> JJK.LOGGER.info("[R13] b18_ui DONE pass={} fail={}", pass, fail));
    }
}
