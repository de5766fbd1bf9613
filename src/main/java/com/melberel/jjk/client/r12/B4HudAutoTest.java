/*
 * Drives a scripted walk through the mod's HUD and menus on the client. `plan` queues an ordered
 * list of steps through the caller's `step` callback, and each step runs a command, changes client
 * or player state, asserts something, or asks for a screenshot. Assertions go through `check`,
 * which bumps the static pass and fail counters and logs a line; the last step logs the totals.
 * Static fields such as `startPos`, `lockYaw` and `rival` carry values from one step to a later
 * one, so the steps only make sense in the order queued. The reflection helpers `mouse`, `field`
 * and `field2` reach private state of Minecraft's mouse handler and of the mod's screens.
 */
package com.melberel.jjk.client.r12;

import com.mojang.blaze3d.platform.Window;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * {@code r12_b4_hud}: scripted checks and screenshots of the CE bar, the
 * technique wheel, the ability-slot column, the menu pages, the Culling Games
 * pages and the cursed weapon's tooltip.
 */
public final class B4HudAutoTest {

    /**
     * Running tallies for every `check` call, logged by the final step; nothing in this class
     * resets them.
     */
    static int pass;
    static int fail;
    /**
     * Yaw captured just before the wheel opens; both camera checks compare the current yaw against
     * it.
     */
    static float lockYaw;
    /**
     * Reused twice: as the start of the baseline walk, then as the start of the walk made while
     * the wheel is open.
     */
    static net.minecraft.world.phys.Vec3 startPos;
    static FakePlayer rival;
    /**
     * A fixed id, so that a later step can name the rival as the give target and the final step
     * can remove it from the games by the same id.
     */
    private static final UUID RIVAL = UUID.fromString("1b2c3d4e-0000-4000-8000-00000000b4d0");

    /**
     * Records one assertion. `detail` is only logged, never tested, so any object whose `toString`
     * helps diagnosis can be passed.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps the step so that any exception thrown by `r` is logged and counted as a failed "step
     * ran" check instead of escaping into `R5AutoTest.server`.
     */
    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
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
     * `set` changes only the held state, while `click` also registers a press, so code reading
     * either `isDown` or `consumeClick` sees a press. A release only clears the held state.
     */
    static void key(net.minecraft.client.KeyMapping km, boolean down) {
        KeyMapping.set(km.getKey(), down);
        if (down) KeyMapping.click(km.getKey());
    }

    /**
     * Moves the cursor to GUI-scaled coordinates by writing the mouse
     * handler's raw position, converted with the window scale.
     */
    static void mouse(double gx, double gy) {
        Minecraft mc = Minecraft.getInstance();
        try {
            // Converts GUI units to raw window pixels. For example, a 1920-pixel-wide window with
            // a GUI-scaled width of 480 gives a scale of 4, so `gx = 240` becomes 960. The
            // horizontal scale is also used for y.
            double scale = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth();
            java.lang.reflect.Field fx = net.minecraft.client.MouseHandler.class.getDeclaredField("xpos");
            java.lang.reflect.Field fy = net.minecraft.client.MouseHandler.class.getDeclaredField("ypos");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.set(mc.mouseHandler, gx * scale);
            fy.set(mc.mouseHandler, gy * scale);
        } catch (ReflectiveOperationException e) {
            check("mouse reflection", false, e);
        }
    }

    /**
     * Looks only at fields declared on the object's own runtime class; inherited fields need
     * `field2`.
     */
    static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void camera(net.minecraft.client.CameraType t) {
        Minecraft.getInstance().options.setCameraType(t);
    }

    /**
     * The only public entry point. It does not run anything itself: it hands each step, with the
     * number it pairs with it, to `step`, and the steps send chat-style commands through `command`
     * and screenshot names through `shot`. The steps capture `mc` once and read its player and
     * screen when they run.
     */
    public static void plan(
            java.util.function.BiConsumer<Integer, Runnable> step,
            java.util.function.Consumer<String> command,
            java.util.function.Consumer<String> shot) {
        Minecraft mc = Minecraft.getInstance();

        step.accept(5, () -> command.accept("gamemode survival"));
        step.accept(5, () -> command.accept("time set day"));
        step.accept(5, () -> command.accept("weather clear"));
        step.accept(5, () -> command.accept("tp @s 0 120 0 0 10"));
        // A flat, cleared stage to test on.
        step.accept(30, () -> command.accept("fill -12 119 -12 12 119 12 stone"));
        step.accept(5, () -> command.accept("fill -12 120 -12 12 128 12 air"));
        step.accept(5, () -> command.accept("tp @s 0 120 0 0 10"));
        step.accept(5, () -> command.accept("jjk technique @s limitless"));
        step.accept(20, () -> command.accept("jjk level @s 20"));
        step.accept(5, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));

        // ---- The CE bar shows while it is not full. -------------------------
        step.accept(20, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Sets CE to 45% of the maximum, for instance 450 out of 1000, so the bar is not full.
            // The sync follows so the client sees the new value before the next step checks the
            // bar.
            d.setCe(d.maxCe() * 0.45f);
            SorcererManager.sync(p);
        }));
        // Exact float comparison: the check passes only when `blend()` reports exactly 1.
        step.accept(2, () -> check("CE meter shown while not full",
                com.melberel.jjk.client.gui.CeBar.blend() == 1f,
                com.melberel.jjk.client.gui.CeBar.blend()));
        step.accept(2, () -> shot.accept("r12_b4_hud_cebar"));

        // ---- The wheel: opens while the key is HELD, the camera does not -----
        // turn, the cursor is freed, and moving it near a spoke selects it. ----
        step.accept(1, () -> startPos = mc.player.position());
        // Queues 12 one-step entries, and each one re-asserts the forward key. The walk lasts as
        // long as these steps, and the next step releases the key.
        for (int i = 0; i < 12; i++) step.accept(1, () -> mc.options.keyUp.setDown(true));
        // Baseline: how far the player walks with the wheel shut.
        step.accept(3, () -> {
            mc.options.keyUp.setDown(false);
            // The baseline distance is logged for comparison only; it is not checked.
            JJK.LOGGER.info("[R12] baseline walk (wheel shut): {}",
                    mc.player.position().distanceTo(startPos));
        });
        step.accept(5, () -> {
            // Clears any earlier pick, so the `wheelPick() != null` check after release reflects
            // only this opening of the wheel.
            com.melberel.jjk.client.ClientInput.setWheelMove(null);
            lockYaw = mc.player.getYRot();
            key(Keys.WHEEL, true);
        });
        step.accept(4, () -> {
            net.minecraft.client.Minecraft mcc = Minecraft.getInstance();
            Window w = mcc.getWindow();
            check("wheel opens while the key is held",
                    com.melberel.jjk.client.gui.TechniqueWheel.isOpen(), "");
            check("the mouse is freed (popup cursor)",
                    !mcc.mouseHandler.isMouseGrabbed(), "");
            // Passes outright when the window lacks focus. Otherwise the raw cursor must sit
            // within 2 pixels of the window centre on both axes.
            check("the cursor starts at the screen centre",
                    !mcc.isWindowActive()
                            || (Math.abs(mcc.mouseHandler.xpos() - w.getScreenWidth() / 2.0) < 2
                            && Math.abs(mcc.mouseHandler.ypos() - w.getScreenHeight() / 2.0) < 2),
                    mcc.mouseHandler.xpos() + "," + mcc.mouseHandler.ypos()
                            + " window active " + mcc.isWindowActive());
            // Try to turn the camera both directly and through a mouse move.
            mcc.player.turn(80, 0);
            // Feeds a 300-pixel horizontal move through the mouse handler, so a turn caused by
            // mouse input, as well as the direct `turn` call above, would change the yaw the next
            // checks compare.
            mcc.mouseHandler.onMove(w.handle(), mcc.mouseHandler.xpos() + 300, mcc.mouseHandler.ypos(), 300, 0);
            // Resets the walk origin after the turn attempts, so the distance checked next covers
            // only the walking done while the wheel is open.
            startPos = mcc.player.position();
        });
        for (int i = 0; i < 14; i++) step.accept(1, () -> mc.options.keyUp.setDown(true));
        step.accept(1, () -> {
            // `wrapDegrees` folds the difference into one turn, so a yaw of 370 against a locked
            // 10 gives 0 and passes. Any change of 0.01 degrees or more fails.
            check("camera does not turn while the wheel is open",
                    Math.abs(net.minecraft.util.Mth.wrapDegrees(mc.player.getYRot() - lockYaw)) < 0.01f,
                    lockYaw + " -> " + mc.player.getYRot());
            // The player still walks while the wheel is up.
            check("W still walks while it's open",
                    mc.player.position().distanceTo(startPos) > 0.25, mc.player.position().distanceTo(startPos));
            check("still open while held",
                    com.melberel.jjk.client.gui.TechniqueWheel.isOpen(), "");
            mc.options.keyUp.setDown(false);
            // Pull the cursor up toward a spoke so it is hovered.
            mouse(mc.getWindow().getGuiScaledWidth() / 2.0, mc.getWindow().getGuiScaledHeight() / 2.0 - 45);
        });
        step.accept(6, () -> shot.accept("r12_b4_hud_wheel_hover"));
        // The same wheel seen in third person.
        step.accept(1, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_BACK));
        step.accept(4, () -> shot.accept("r12_b4_hud_wheel_third_person"));
        step.accept(1, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));
        // Releasing the key is what both closes the wheel and commits the hovered pick, which the
        // step after checks.
        step.accept(3, () -> key(Keys.WHEEL, false));
        step.accept(6, () -> {
            net.minecraft.client.Minecraft mcc = Minecraft.getInstance();
            check("released key closes the wheel",
                    !com.melberel.jjk.client.gui.TechniqueWheel.isOpen(), "");
            check("released key picks the hovered move",
                    com.melberel.jjk.client.ClientInput.wheelPick() != null,
                    com.melberel.jjk.client.ClientInput.wheelPick());
            check("mouse-look comes back", mcc.mouseHandler.isMouseGrabbed() || !mcc.isWindowActive(),
                    "window active " + mcc.isWindowActive());
            check("camera never turned", Math.abs(net.minecraft.util.Mth.wrapDegrees(mcc.player.getYRot() - lockYaw)) < 0.01f,
                    mcc.player.getYRot());
        });
        // A plain tap must not leave the wheel open.
        step.accept(1, () -> key(Keys.WHEEL, true));
        step.accept(1, () -> key(Keys.WHEEL, false));
        step.accept(5, () -> check("a tap doesn't latch the wheel open",
                !com.melberel.jjk.client.gui.TechniqueWheel.isOpen(), ""));

        // ---- Slot placement: one screenshot per position. --------------------
        for (com.melberel.jjk.client.ClientConfig.SlotPosition pos :
                com.melberel.jjk.client.ClientConfig.SlotPosition.values()) {
            // Each pass of the loop binds its own `pos`, so every queued lambda sets and names the
            // position from its own iteration.
            step.accept(2, () -> com.melberel.jjk.client.ClientConfig.SLOT_POSITION.set(pos));
            step.accept(25, () -> shot.accept("r12_b4_hud_slots_" + pos.name().toLowerCase()));
        }
        // Reset cooldowns, then use slot 1 so the shot shows a move in use.
        step.accept(2, () -> command.accept("jjk cooldowns @s"));
        // Cooldowns are cleared first, so pressing slot index 1 can start a move for the "in use"
        // shot.
        step.accept(40, () -> key(Keys.SLOTS[1], true));
        step.accept(3, () -> key(Keys.SLOTS[1], false));
        step.accept(6, () -> shot.accept("r12_b4_hud_slots_off_in_use"));
        // Leaves the slot column on `LEFT` for the rest of the script.
        step.accept(2, () -> com.melberel.jjk.client.ClientConfig.SLOT_POSITION.set(
                com.melberel.jjk.client.ClientConfig.SlotPosition.LEFT));

        // ---- The menu's moves page and details panel ------------------------
        step.accept(30, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(10, () -> {
            SorcererScreen s = (SorcererScreen) mc.gui.screen();
            // Card rectangles keyed by technique and move id. Below, index 0 is used as x, index 1
            // as y, and index 3 as height.
            java.util.Map<String, float[]> r = s.debugCardRects();
            float[] tj = r.get("taijutsu/combination");
            float[] blue = r.get("limitless/blue");
            // Compares vertical positions. A missing taijutsu card still passes, since the detail
            // reports it as off-screen; a missing Blue card fails.
            check("the cursed technique is listed before Jujutsu (14.31)",
                    blue != null && (tj == null || blue[1] < tj[1]),
                    (blue == null ? "none" : blue[1]) + " vs " + (tj == null ? "off-screen" : tj[1]));
            // Turns on the details panel for the next shots; the flag is cleared again once the
            // registry checks are done.
            SorcererScreen.debugDetails = true;
            if (blue != null) mouse(blue[0] + 30, blue[1] + 8);
        });
        step.accept(6, () -> shot.accept("r12_b4_hud_menu_moves_taijutsu"));
        // An empty step that only adds a pause before the next hover.
        step.accept(15, () -> {});
        step.accept(15, () -> {
            SorcererScreen s = (SorcererScreen) mc.gui.screen();
            java.util.Map<String, float[]> r = s.debugCardRects();
            float[] red = r.get("limitless/red");
            check("Reversal Red's card is on screen", red != null, r.keySet());
            // Aims 30 units into the card and halfway down its height.
            if (red != null) mouse(red[0] + 30, red[1] + red[3] / 2);
        });
        step.accept(6, () -> shot.accept("r12_b4_hud_menu_tooltip_damage"));
        // Move data and the renamed names, as the registry holds them.
        step.accept(2, () -> {
            // Looks the move up by id. `orElseThrow` throws if the technique has no move with id
            // "red".
            com.melberel.jjk.technique.Move m = com.melberel.jjk.technique.TechniqueRegistry.get("limitless")
                    .moves().stream().filter(x -> x.id().equals("red")).findFirst().orElseThrow();
            check("Reversal Red has a damage figure", m.damage() > 0, m.damage());
            check("renamed: Hollow Purple", com.melberel.jjk.technique.TechniqueRegistry.get("limitless")
                    .moves().stream().anyMatch(x -> x.name().equals("Hollow Purple")), "");
            check("renamed: Private Pure Love Train",
                    com.melberel.jjk.technique.TechniqueRegistry.get("idle_death_gamble").name()
                            .equals("Private Pure Love Train"),
                    com.melberel.jjk.technique.TechniqueRegistry.get("idle_death_gamble").name());
            SorcererScreen.debugDetails = false;
            mc.gui.setScreen(null);
        });

        // ---- Heavenly Restriction's menu has NO Body tab --------------------
        step.accept(5, () -> command.accept("jjk technique @s heavenly"));
        step.accept(20, () -> SorcererScreen.openOn("MOVES", null));
        step.accept(8, () -> {
            try {
                Screen s = mc.gui.screen();
                // `tabs` is private, so it is called through reflection with the client player's
                // sorcerer attachment. The check then only searches the result's `toString` for
                // "BODY".
                java.lang.reflect.Method tabsMethod = SorcererScreen.class.getDeclaredMethod("tabs", SorcererData.class);
                tabsMethod.setAccessible(true);
                Object tabs = tabsMethod.invoke(s, mc.player.getData(ModAttachments.SORCERER));
                check("Heavenly Restriction has no Body tab", !tabs.toString().contains("BODY"), tabs);
            } catch (ReflectiveOperationException e) {
                check("tabs reflection", false, e);
            }
            // Parks the cursor in the top-left corner so that no hover state shows in the
            // screenshot.
            mouse(2, 2);
        });
        step.accept(6, () -> shot.accept("r12_b4_hud_menu_heavenly"));
        step.accept(2, () -> mc.gui.setScreen(null));

        // ---- Culling Games: the pages open ----------------------------------
        step.accept(5, () -> command.accept("jjk technique @s limitless"));
        step.accept(10, () -> command.accept("jjk level @s 26"));
        // A fake rival joins the games alongside the player, so the give
        // picker and the board have someone listed.
        step.accept(5, () -> server(p -> {
            com.melberel.jjk.games.CullingGames g = com.melberel.jjk.games.CullingGames.get(p.level().getServer());
            g.join(p, false);
            // Creates a server-side fake player with a fixed profile and gives it awakened status
            // and level 25 before it joins, so the board and the give picker have a second entry.
            rival = net.neoforged.neoforge.common.util.FakePlayerFactory.get(p.level(),
                    new com.mojang.authlib.GameProfile(RIVAL, "Rival"));
            SorcererData d = SorcererManager.data(rival);
            d.setAwakened(true);
            d.setLevel(25);
            g.join(rival, false);
            p.setExperienceLevels(40);
        }));
        step.accept(60, () -> SorcererScreen.openOn("CULLING", "BOARD"));
        step.accept(40, () -> mouse(2, 2));
        step.accept(4, () -> shot.accept("r12_b4_hud_culling_board"));
        // Pick the rival as the give target.
        step.accept(2, () -> {
            try {
                // Reads the screen's private `culling` pages object and writes the rival's id, as
                // a string, into its `giveTo` field, selecting the target without any clicks.
                Object pages = field(mc.gui.screen(), "culling");
                java.lang.reflect.Field f = pages.getClass().getDeclaredField("giveTo");
                f.setAccessible(true);
                f.set(pages, RIVAL.toString());
            } catch (ReflectiveOperationException e) {
                check("giveTo reflection", false, e);
            }
        });
        step.accept(6, () -> shot.accept("r12_b4_hud_culling_give"));
        step.accept(5, () -> SorcererScreen.openOn("CULLING", "RULES"));
        step.accept(15, () -> shot.accept("r12_b4_hud_culling_rules"));
        step.accept(2, () -> mc.gui.setScreen(null));

        // ---- The cursed weapon's tooltip ------------------------------------
        step.accept(5, () -> command.accept("clear @s"));
        step.accept(5, () -> command.accept("give @s jjk:inverted_spear_of_heaven"));
        step.accept(10, () -> {
            // Reads hotbar slot 0, which the `clear` and `give` steps leave holding the spear.
            net.minecraft.world.item.ItemStack stack = mc.player.getInventory().getItem(0);
            java.util.List<net.minecraft.network.chat.Component> lines = stack
                    .getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(mc.level), mc.player,
                            net.minecraft.world.item.TooltipFlag.Default.NORMAL);
            // Joins all lines into one string, each prefixed by " | ". Lines "A" and "B" give " |
            // A | B".
            String all = lines.stream().map(c -> c.getString()).reduce("", (a, l) -> a + " | " + l);
            // Without Shift held, the tooltip should hint at it.
            check("cursed tool tooltip mentions Shift (or shows details)",
                    all.contains("Shift") || all.contains("Infinity"), all);
            mc.gui.setScreen(new InventoryScreen(mc.player));
        });
        step.accept(10, () -> {
            // Hover hotbar slot 0 (the spear) in the inventory screen.
            AbstractContainerScreen<?> s = (AbstractContainerScreen<?>) mc.gui.screen();
            try {
                // `leftPos` and `topPos` are inherited from `AbstractContainerScreen`, so
                // `field2`'s superclass search is needed rather than `field`.
                int left = (int) field2(s, "leftPos");
                int top = (int) field2(s, "topPos");
                // Offsets are taken from the panel's own corner, so the target follows the panel
                // wherever the screen is centred.
                mouse(left + 8 + 8, top + 142 + 8);
            } catch (ReflectiveOperationException e) {
                check("inventory reflection", false, e);
            }
        });
        step.accept(6, () -> shot.accept("r12_b4_hud_weapon_tooltip"));
        // The second tooltip shot is taken with `SorcererScreen.debugDetails` set; the next step
        // clears it again.
        step.accept(2, () -> SorcererScreen.debugDetails = true);
        step.accept(6, () -> shot.accept("r12_b4_hud_weapon_tooltip_shift"));
        step.accept(2, () -> {
            SorcererScreen.debugDetails = false;
            mc.gui.setScreen(null);
            // Removes the rival from the games by its fixed id; nothing else here touches the fake
            // player itself.
            server(p -> com.melberel.jjk.games.CullingGames.get(p.level().getServer()).remove(RIVAL));
        });

        // Logs the totals accumulated by every `check` call made so far.
        step.accept(5, () -> JJK.LOGGER.info("[R12] b4_hud DONE pass={} fail={}", pass, fail));
    }

    /** Reads a field declared on the object's class or any superclass. */
    static Object field2(Object o, String name) throws ReflectiveOperationException {
        // Walks from the runtime class up through each superclass and returns the first field
        // declared with this name.
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /**
     * No instances: every member is static.
     */
    private B4HudAutoTest() {}
}
