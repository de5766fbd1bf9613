/*
 * Checks move sprite assets and takes a scripted series of screenshots: the HUD across several
 * techniques, the technique wheel, the J menu, hotbar items with a burning window report, and the
 * reroll talisman animation. plan only queues work through the step callback, each call pairing an
 * integer wait with an action; it runs nothing itself. Player-side actions go through server,
 * which turns any exception into a failed check so the error stays inside that step. The static
 * pass and fail counters and the burning and talisman stacks are shared between steps, and the
 * counters are logged in the last step.
 */
package com.melberel.jjk.client.r12;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.MoveIcons;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.client.gui.TechniqueWheel;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Capture plan.
 *
 * <p>
 * The cheap checks are static (every move has an icon and a glyph sprite, and
 * every icon PNG is 48x48). The rest are shots: the HUD across several
 * techniques, the technique wheel (both pages), the J menu (plain, scrolled
 * and with a Shrine loadout), the hotbar with a burning window report, and the
 * reroll talisman in third and first person.
 */
public final class B4IconsAutoTest {

    /**
     * Raised only by check and read by the final log step; as statics they add up across every
     * step of the run.
     */
    static int pass;
    static int fail;

    private B4IconsAutoTest() {
    }

    /**
     * Hands r to R5AutoTest.server; any Exception from r is logged and recorded as a failed "step
     * ran" check with the exception text as detail, so it does not propagate out of the callback.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R12] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs a PASS or FAIL line tagged with the detail, which may be a list,
     * a string or an item stack.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok)
            pass++;
        else
            fail++;
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Every technique the game knows — including the hidden ones by id. */
    static java.util.List<com.melberel.jjk.technique.CursedTechnique> everyTechnique() {
        // Starts from a copy of the registry list so the hidden additions never touch the
        // registry's own collection.
        java.util.List<com.melberel.jjk.technique.CursedTechnique> ts = new java.util.ArrayList<>(
                com.melberel.jjk.technique.TechniqueRegistry.all());

        for (String id : new String[] { "taijutsu", "heavenly" }) {
            var h = com.melberel.jjk.technique.TechniqueRegistry.hidden(id);

            // A null result means the id is unknown and is skipped; the contains test stops a
            // hidden technique that all() already returns from being listed twice.
            if (h != null && !ts.contains(h))
                ts.add(h);
        }

        return ts;
    }

    /** The PNG dimensions, read from the IHDR header; {0, 0} if unreadable. */
    static int[] pngSize(net.minecraft.resources.Identifier sprite) {
        // A sprite id maps to its texture file in the same namespace, e.g. jjk:move/x becomes
        // jjk:textures/gui/sprites/move/x.png.
        net.minecraft.resources.Identifier file = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");

        try (var in = net.minecraft.client.Minecraft.getInstance().getResourceManager().open(file)) {
            // A PNG starts with an 8-byte signature, then the IHDR length and type (4 bytes each),
            // so width sits at offset 16 and height at 20, both big-endian, which is ByteBuffer's
            // default order.
            var h = java.nio.ByteBuffer.wrap(in.readNBytes(24));

            return new int[] { h.getInt(16), h.getInt(20) };
        } catch (Exception ignored) {
            // A missing file or a read shorter than 24 bytes (getInt then throws) both land here,
            // and 0x0 then fails the 48x48 check.
            return new int[] { 0, 0 };
        }
    }

    static void wheelKey(net.minecraft.client.KeyMapping k, boolean down) {
        // Pressing sets the bound key's held state and also records a click; releasing only clears
        // the held state.
        net.minecraft.client.KeyMapping.set(k.getKey(), down);

        if (down)
            net.minecraft.client.KeyMapping.click(k.getKey());
    }

    static void setWheelPage(int page) {
        try {
            // Writes the static int field page by reflection (null target); any failure is only
            // logged as a warning and the wheel stays on its current page.
            var f = com.melberel.jjk.client.gui.TechniqueWheel.class.getDeclaredField("page");
            f.setAccessible(true);
            f.setInt(null, page);
        } catch (Exception e) {
            JJK.LOGGER.warn("[R12] b4: wheel page", e);
        }
    }

    /** Set a technique, max it, slot its first four moves — for the HUD/wheel shots. */
    static void loadout(ServerPlayer p, String tech) {
        // Both commands run before the data is read, so the slots below are written after the
        // technique change.
        R5AutoTest.run(p, "jjk technique @s " + tech);
        R5AutoTest.run(p, "jjk max @s");

        SorcererData d = SorcererManager.data(p);
        var t = com.melberel.jjk.technique.TechniqueRegistry.get(tech);

        // An unknown id leaves the slots as they were, though the commands have already run.
        if (t == null)
            return;

        java.util.List<com.melberel.jjk.technique.Move> ms = t.moves();

        // Slots 0 to 3 take the first four moves; a technique with two moves fills slots 0 and 1
        // and clears 2 and 3.
        for (int i = 0; i < 4; i++)
            d.setSlot(i, i < ms.size() ? com.melberel.jjk.technique.MoveRef.of(t, ms.get(i)) : null);

        // CE is filled after the slots, and a single sync follows all the edits.
        d.setCe(d.maxCe());
        SorcererManager.sync(p);
    }

    static final String[] HUD_TECHS = { "limitless", "shrine", "ten_shadows", "disaster_flames",
            "idle_death_gamble", "copy" };

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(100, () -> {
        });

        step.accept(20, () -> server(p -> {
            // The base is the reset position when set, otherwise the player's block, raised four
            // blocks; it is stored in R5AutoTest.base before floor runs, and the player lands at
            // the block centre one above it, yaw 0, pitch 10.
            BlockPos base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 10f);
            p.getInventory().clearContent();
        }));

        // ===== the sprite inventory =====

        step.accept(5, () -> {
            // Collects the keys of moves with a missing icon, a missing glyph or a wrong size, so
            // one check reports them all together.
            int moves = 0;
            java.util.List<String> noIcon = new java.util.ArrayList<>();
            java.util.List<String> noGlyph = new java.util.ArrayList<>();
            java.util.List<String> offSize = new java.util.ArrayList<>();

            for (com.melberel.jjk.technique.CursedTechnique t : everyTechnique()) {
                for (com.melberel.jjk.technique.Move m : t.moves()) {
                    com.melberel.jjk.technique.MoveRef ref = com.melberel.jjk.technique.MoveRef.of(t, m);
                    moves++;

                    if (!Gfx.exists(MoveIcons.sprite(ref)))
                        noIcon.add(ref.key());

                    if (!Gfx.exists(MoveIcons.glyph(ref)))
                        noGlyph.add(ref.key());

                    // v1.0.2 d10: every move icon is 48x48 exactly
                    int[] wh = pngSize(MoveIcons.sprite(ref));

                    if (wh[0] != 48 || wh[1] != 48)
                        offSize.add(ref.key() + " " + wh[0] + "x" + wh[1]);
                }
            }

            // Also demands more than 150 moves, so an empty or shrunken technique list fails even
            // when nothing is missing.
            check("every move has a detailed icon (sprites/move)", noIcon.isEmpty() && moves > 150,
                    moves + " moves, missing " + noIcon);
            check("every move has a J menu ink glyph (scroll/glyph)", noGlyph.isEmpty(), noGlyph);
            check("every move icon is 48x48 (v1.0.2 d10, 9C.5)", offSize.isEmpty(), offSize);
        });

        // ===== the HUD — loadouts across techniques =====

        for (String tech : HUD_TECHS) {
            // Each entry of HUD_TECHS gets a loadout step followed by a shot, in array order, six
            // pairs in all.
            step.accept(25, () -> server(p -> loadout(p, tech)));
            step.accept(2, () -> shot.accept("r12_b4_hud_" + tech));
        }

        // ===== the technique wheel =====

        step.accept(20, () -> server(p -> loadout(p, "limitless")));

        // The wheel key is held through all three shots; the page is forced to 0 and the cursor
        // centred before the first one.
        step.accept(8, () -> wheelKey(Keys.WHEEL, true));
        step.accept(4, () -> setWheelPage(0));
        step.accept(10, () -> TechniqueWheel.testCursor = new float[] { 0, 0 });
        step.accept(2, () -> shot.accept("r12_b4_wheel"));

        // hover a wedge
        step.accept(6, () -> TechniqueWheel.testCursor = new float[] { 30, -10 });
        step.accept(2, () -> shot.accept("r12_b4_wheel_focus"));

        // the wheel's second page
        step.accept(4, () -> setWheelPage(1));
        step.accept(8, () -> TechniqueWheel.testCursor = new float[] { -30, 10 });
        step.accept(2, () -> shot.accept("r12_b4_wheel_page2"));

        // The cursor returns to centre before the key is released, and only then are the test
        // cursor and the wheel move cleared, so no wheel state carries into the J menu steps.
        step.accept(3, () -> TechniqueWheel.testCursor = new float[] { 0, 0 });
        step.accept(3, () -> wheelKey(Keys.WHEEL, false));
        step.accept(5, () -> {
            TechniqueWheel.testCursor = null;
            ClientInput.setWheelMove(null);
        });

        // ===== the J menu — open and scroll =====

        step.accept(5, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(15, () -> {
        });
        step.accept(2, () -> shot.accept("r12_b4_jmenu"));

        step.accept(10, () -> {
            net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();

            // Scrolls only when the open screen is a SorcererScreen, at its centre with a vertical
            // amount of -6.
            if (screen instanceof SorcererScreen sc)
                sc.mouseScrolled(sc.width / 2.0, sc.height / 2.0, 0, -6);
        });
        step.accept(2, () -> shot.accept("r12_b4_jmenu_scrolled"));

        // ===== Shrine loadout in the J menu =====

        step.accept(10, () -> server(p -> loadout(p, "shrine")));
        step.accept(5, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(15, () -> {
        });
        step.accept(2, () -> shot.accept("r12_b4_jmenu_shrine"));
        // Closes the menu so the hotbar shots show the plain HUD.
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));

        // ===== the hotbar — finger / talisman / map + the burn + reroll =====

        step.accept(10, () -> server(p -> {
            net.minecraft.world.entity.player.Inventory inv = p.getInventory();
            // Slots 0 to 2 hold the finger, the talisman and the dressed map that later burns.
            inv.setItem(0, new ItemStack(ModItems.SUKUNA_FINGER.get()));
            inv.setItem(1, new ItemStack(ModItems.REROLL_TALISMAN.get()));

            ItemStack map = new ItemStack(Items.FILLED_MAP);
            com.melberel.jjk.maps.WindowReports.dress(map, "window_report", "item.jjk.window_report.lore_box");
            inv.setItem(2, map);

            burning = map;
        }));

        // Selects slot 4 on the client, away from the three stacked slots, before the first hotbar
        // shot.
        step.accept(3, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(4));
        step.accept(2, () -> shot.accept("r12_b4_hotbar_items"));

        // the map burns away (frames step on — probed by model/CMD below)
        step.accept(1, () -> server(
                p -> com.melberel.jjk.maps.FingerSeal.burnAway(p, p.getInventory().getItem(2))));
        // Two shots at eight-step gaps catch the burn while it is still running, before the check
        // below reads slot 2.
        step.accept(8, () -> shot.accept("r12_b4_hotbar_burn_a"));
        step.accept(8, () -> shot.accept("r12_b4_hotbar_burn_b"));
        step.accept(1, () -> server(p -> {
            ItemStack st = p.getInventory().getItem(2);
            net.minecraft.world.item.component.CustomModelData cmd = st.get(DataComponents.CUSTOM_MODEL_DATA);
            // Passes only while the stack is still there, carries the window_report_burning model
            // and its first custom-model-data float has reached at least 3.
            check("the burning report: burning look, frames stepping on",
                    !st.isEmpty() && JJK.id("window_report_burning").equals(st.get(DataComponents.ITEM_MODEL))
                            && cmd != null && cmd.getFloat(0) != null && cmd.getFloat(0) >= 3,
                    String.valueOf(st.get(DataComponents.ITEM_MODEL)) + " " + cmd);
        }));
        step.accept(20, () -> shot.accept("r12_b4_hotbar_burn_c"));
        // After the longer wait, slot 2 must be empty.
        step.accept(2, () -> server(p -> check("...then the report is gone",
                p.getInventory().getItem(2).isEmpty(), p.getInventory().getItem(2))));

        // the reroll talisman in slot 1, held in third person: hold, build, thrust
        step.accept(10, () -> server(p -> {
            // A fresh talisman goes into slot 1 and is selected on the player; the client's own
            // selection is set in the next step.
            talisman = new ItemStack(ModItems.REROLL_TALISMAN.get());
            p.getInventory().setSelectedSlot(1);
            p.getInventory().setItem(1, talisman);
        }));
        step.accept(3, () -> Minecraft.getInstance().player.getInventory().setSelectedSlot(1));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        // one anim start, then the use ticks are fed by hand
        step.accept(1, () -> server(p -> {
            com.melberel.jjk.fx.Anim.play(p, "reroll");
            com.melberel.jjk.util.Scheduler.repeat(40, t -> {
                // Use ticks are fed by hand with a remaining count of 40 - t, which falls as t
                // rises.
                talisman.getItem().onUseTick(p.level(), p, talisman, 40 - t);
                return true;
            });
        }));
        step.accept(16, () -> shot.accept("r12_b4_reroll_hold"));
        step.accept(18, () -> shot.accept("r12_b4_reroll_build"));
        step.accept(4, () -> shot.accept("r12_b4_reroll_thrust"));

        step.accept(2, () -> server(p -> {
            // The technique list is captured as text first so the detail shows it before and
            // after.
            String before = SorcererManager.data(p).techniqueIds().toString();
            talisman.getItem().finishUsingItem(talisman, p.level(), p);
            // && binds tighter than ||, so a heavenly player passes even when not awakened or
            // without techniques.
            check("the reroll ran (awakened, a technique set)",
                    SorcererManager.data(p).awakened() && !SorcererManager.data(p).techniqueIds().isEmpty()
                            || SorcererManager.data(p).heavenly(),
                    before + " -> " + SorcererManager.data(p).techniqueIds());
        }));
        step.accept(6, () -> shot.accept("r12_b4_reroll_reveal"));

        // and the reroll in first person
        step.accept(40, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        // A second fresh talisman for the first-person run; it repeats 30 times with the same 40 -
        // t count, and no finishUsingItem follows.
        step.accept(5, () -> server(p -> {
            talisman = new ItemStack(ModItems.REROLL_TALISMAN.get());
            p.getInventory().setItem(1, talisman);

            com.melberel.jjk.fx.Anim.play(p, "reroll");
            com.melberel.jjk.util.Scheduler.repeat(30, t -> {
                talisman.getItem().onUseTick(p.level(), p, talisman, 40 - t);
                return true;
            });
        }));
        step.accept(24, () -> shot.accept("r12_b4_reroll_firstperson"));

        // ===== restore =====

        step.accept(40, () -> server(p -> R5AutoTest.run(p, "jjk technique @s limitless")));

        // The final totals also include any failures recorded by server for steps that threw.
        step.accept(5, () -> JJK.LOGGER.info("[R12] b4_icons DONE pass={} fail={}", pass, fail));
    }

    /**
     * Holds the dressed map handed to slot 2; set in the hotbar step.
     */
    static ItemStack burning = ItemStack.EMPTY;

    /**
     * Replaced by each reroll step and read by the scheduled use ticks and the finish step, which
     * all act on whichever stack was set last.
     */
    static ItemStack talisman = ItemStack.EMPTY;
}
