/*
 * Runs scripted in-game checks of the sorcerer menu, faction invites and the radio item, logging
 * PASS or FAIL for each. The plan and plan2 methods only queue work: each call to step gives a
 * delay and a task, and the caller runs the tasks in order, so later steps rely on screens and
 * state left by earlier ones. Both begin with setup, which prepares the world and the player's
 * sorcerer data. Server-side tasks go through D10TechAutoTest.server, and the client UI is
 * inspected by reading private fields of the open screen by reflection. Results build up in the
 * shared static pass and fail counters.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class B16SocialAutoTest {
    // Shared by plan and plan2 and never reset in this class, so a DONE line reports totals since
    // the class was loaded, not just that run.
    static int pass, fail;

    // A failed check is only counted and logged and never throws, so the remaining steps still
    // run.
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(java.util.function.Consumer<net.minecraft.server.level.ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    // getDeclaredField looks only at the object's own runtime class, not its superclasses; a
    // missing field ends up as a RuntimeException that aborts the current step.
    static Object field(Object o, String name) {
        try {
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    // Sends a press and then a release at the same point, so screens that act on either event
    // react as they would to a real click.
    static void click(net.minecraft.client.gui.screens.Screen s, double x, double y) {
        var info = new net.minecraft.client.input.MouseButtonInfo(0, 0);
        s.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(x, y, info), false);
        s.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(x, y, info));
    }

    // Returns null when no screen is open or the open one is some other screen; the checks in plan
    // test for that null.
    static com.melberel.jjk.client.gui.SorcererScreen screen() {
        return net.minecraft.client.Minecraft.getInstance().gui.screen()
                instanceof com.melberel.jjk.client.gui.SorcererScreen s ? s : null;
    }

    // The awakened flag picks the player's state: plan passes false so the J key has no technique
    // to show, and plan2 passes true.
    static void setup(java.util.function.BiConsumer<Integer, Runnable> step,
                      boolean awakened) {
        // This empty task exists only to put its 100 delay in front of everything else.
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // Uses the stored reset position if there is one, else where the player stands, raised
            // by 4 blocks; R5AutoTest gets the same base so both helpers agree.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition())
                    .above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // Fixes the time of day, stops mob spawning, clears the weather and effects, and hides
            // command feedback so the screenshots stay comparable.
            for (String c : java.util.List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "gamerule send_command_feedback false", "effect clear @s"))
                D10TechAutoTest.run(p, c);
            com.melberel.jjk.speech.Speech.chatterOn = false;
            if (awakened) com.melberel.jjk.sorcerer.Awakening.awakenNow(p);
            else com.melberel.jjk.sorcerer.Awakening.unawaken(p);
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            d.setLevel(45);
            // Removing the tutorial flag lets the 20.17 check in plan see whether opening the menu
            // clears it again; markExtraChanged comes before sync so the change is sent to the
            // client.
            d.extra().remove("b16_j_tutorial");
            d.markExtraChanged();
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
        }));
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        setup(step, false);
        // --- 17.29: move key 4 defaults to X ---
        step.accept(5, () -> check("17.29 move key 4 defaults to X",
                com.melberel.jjk.client.Keys.SLOTS[3].getDefaultKey().getValue() == 88,
                com.melberel.jjk.client.Keys.SLOTS[3].getDefaultKey().getName()));
        // --- 17.26: J with no technique does NOTHING (the page belongs to eating the finger) ---
        step.accept(10, () -> net.minecraft.client.Minecraft.getInstance().execute(
                () -> net.minecraft.client.KeyMapping.click(com.melberel.jjk.client.Keys.MENU.getKey())));
        // The J press is scheduled on the client thread in the step before, so this check runs one
        // step later, after it has been handled.
        step.accept(10, () -> check("17.26 J does nothing without a technique",
                net.minecraft.client.Minecraft.getInstance().gui.screen() == null,
                net.minecraft.client.Minecraft.getInstance().gui.screen()));
        step.accept(3, () -> shot.accept("b16s_no_technique"));
        // The 180 delay gives the screenshot time before the finger is eaten on the server, which
        // should open the menu on the client.
        step.accept(180, () -> server(com.melberel.jjk.sorcerer.Awakening::onFingerEaten));
        step.accept(2, () -> check("17.26 eating the finger opens the J menu (20.17: no tutorial)",
                screen() != null, net.minecraft.client.Minecraft.getInstance().gui.screen()));
        step.accept(3, () -> shot.accept("b16s_first_finger_menu"));
        step.accept(20, () -> server(p -> check("20.17 opening it clears the flag",
                !com.melberel.jjk.sorcerer.SorcererManager.data(p).extra()
                        .contains("b16_j_tutorial"), "")));
        // --- 17.27: the Moves page bar drags with the mouse ---
        step.accept(10, () -> com.melberel.jjk.client.gui.SorcererScreen.openOn("MOVES", null));
        // A one-element array lets the drag step store the scroll range for the next step, because
        // lambdas can only capture effectively final locals.
        float[] before = new float[1];
        step.accept(15, () -> {
            var s = screen();
            var bars = (java.util.Map<Object, int[]>) field(s, "bars");
            // The code reads b[0] as the bar's x, b[1] and b[3] as its top and bottom, and b[5] as
            // the scroll range; with no bar the check fails and the drag is skipped.
            var b = bars.values().stream().findFirst().orElse(null);
            check("17.27 the Moves page has a scroll bar", b != null, bars.keySet());
            if (b == null) return;
            var info = new net.minecraft.client.input.MouseButtonInfo(0, 0);
            // press near the top of the bar, then drag down to its bottom
            s.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(b[0] + 4, b[1] + 3, info), false);
            // The drag delta equals the bar's height; for a bar from y 40 to 140, it presses at 43
            // and drags to 138 with a delta of 100.
            s.mouseDragged(new net.minecraft.client.input.MouseButtonEvent(b[0] + 4, b[3] - 2, info), 0, b[3] - b[1]);
            s.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(b[0] + 4, b[3] - 2, info));
            before[0] = b[5]; // scroll range
        });
        step.accept(5, () -> {
            // Takes the largest spring value across all scroll areas. With a range of 200, a value
            // of 198.5 passes because it is at least 198, and a range of 0 always fails.
            var sc = (java.util.Map<Object, com.melberel.jjk.client.gui.Ui.Spring>) field(screen(), "scroll");
            float v = sc.values().stream()
                    .map(s -> s.value).max(Float::compare).orElse(0f);
            check("17.27 dragging the thumb to the bottom scrolls to the end",
                    before[0] > 0 && v >= before[0] - 2, v + " / " + before[0]);
        });
        step.accept(3, () -> shot.accept("b16s_scrolled"));
        step.accept(5, () -> {
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
            JJK.LOGGER.info("[R13] b16_social DONE pass={} fail={}", pass, fail);
        });
    }

    public static void plan2(java.util.function.BiConsumer<Integer, Runnable> step,
                             java.util.function.Consumer<String> command,
                             java.util.function.Consumer<String> shot) {
        setup(step, true);
        // Random ids give the two fake invitable members ids that cannot match the real player.
        String a = java.util.UUID.randomUUID().toString(), b = java.util.UUID.randomUUID().toString();
        // --- 16.51: each invitable card gets a mini head; clicking one sends the invite ---
        step.accept(10, () -> com.melberel.jjk.client.gui.SorcererScreen.openOn("FACTION", null));
        step.accept(10, () -> {
            var me = net.minecraft.client.Minecraft.getInstance().player;
            // Calling the client handler directly stands in for a server faction message: the
            // player is the only member and Kasumi and Noritoshi are the invitable cards.
            var f = new com.melberel.jjk.network.FactionPayload("Kyoto School",
                    java.util.List.of(new com.melberel.jjk.network.FactionPayload.Member(
                            me.getStringUUID(), me.getGameProfile().name(), true, true)),
                    java.util.List.of(),
                    java.util.List.of(
                            new com.melberel.jjk.network.FactionPayload.Member(a, "Kasumi", true, false),
                            new com.melberel.jjk.network.FactionPayload.Member(b, "Noritoshi", true, false)),
                    false, 0, true, java.util.List.of());
            com.melberel.jjk.client.gui.CullingClient.onFaction(f);
        });
        step.accept(10, () -> {
            var s = screen();
            var hits = (java.util.List<Object>) field(s, "hits");
            // Clicks the centre of the first 18 by 18 hit area, taken to be a head; if there is
            // none, nothing is clicked and the next check fails.
            for (var h : hits) if ((float) field(h, "w") == 18f && (float) field(h, "h") == 18f) {
                click(s, (float) field(h, "x") + 9, (float) field(h, "y") + 9);
                break;
            }
        });
        step.accept(2, () -> {
            var page = field(screen(), "faction");
            var invited = (java.util.Set<String>) field(page, "invited");
            check("16.51 clicking a head sends the invite (marked invited)",
                    invited.contains(a) || invited.contains(b), invited);
        });
        step.accept(3, () -> shot.accept("b16s_invite_heads"));
        // --- 16.51: the invite card ---
        step.accept(10, () -> {
            // Closes the faction screen so only the invite card shows in the screenshot.
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
            com.melberel.jjk.client.gui.InviteToast.show(
                    new com.melberel.jjk.network.InvitePayload(
                            net.minecraft.client.Minecraft.getInstance().player.getStringUUID(),
                            "Kokichi", "Kyoto School"));
        });
        step.accept(10, () -> check("16.51 the invite card shows",
                com.melberel.jjk.client.gui.InviteToast.shown.contains("Kokichi")
                        && com.melberel.jjk.client.gui.InviteToast.shown.contains("Kyoto School"),
                com.melberel.jjk.client.gui.InviteToast.shown));
        step.accept(3, () -> shot.accept("b16s_invite_toast"));
        // --- 16.52: without a voice chat mod the radio stays off ---
        step.accept(10, () -> server(p -> {
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(com.melberel.jjk.registry.ModItems.MECHAMARU_RADIO.get()));
            p.getMainHandItem().use(p.level(), p, net.minecraft.world.InteractionHand.MAIN_HAND);
            boolean on = com.melberel.jjk.item.RadioItem.isOn(p.getMainHandItem());
            // Passes whenever a voice chat mod is present; otherwise using the radio must leave it
            // off.
            check("16.52 without a voice chat mod the radio stays off",
                    com.melberel.jjk.item.RadioItem.voiceMod() || !on, on);
        }));
        // open the dial screen directly
        step.accept(10, () -> net.minecraft.client.Minecraft.getInstance().gui
                .setScreen(new com.melberel.jjk.client.gui.RadioScreen(10450)));
        step.accept(3, () -> shot.accept("b16s_radio_dial"));
        // --- 16.52 self-tests: the counter math, and the distortion's band ---
        step.accept(5, () -> {
            // The dial value carries two implied decimals, so 10450 is formatted as 104.50.
            check("16.52 the dial reads 104.50",
                    com.melberel.jjk.client.gui.RadioScreen.last.value() == 10450
                            && com.melberel.jjk.item.RadioItem.format(10450).equals("104.50"),
                    com.melberel.jjk.client.gui.RadioScreen.last.value());
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
            com.melberel.jjk.client.ClientInput.send(12, 31415, true); // send the tuned frequency as Done would
        });
        step.accept(10, () -> server(p -> {
            check("16.52 Done tunes the held radio",
                    com.melberel.jjk.item.RadioItem.frequency(p.getMainHandItem()) == 31415,
                    com.melberel.jjk.item.RadioItem.frequency(p.getMainHandItem()));
            // mark the held radio as on at 31415, then check that the distortion
            // passes 1 kHz far better than 100 Hz
            p.getMainHandItem().set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA,
                    new net.minecraft.world.item.component.CustomModelData(
                            java.util.List.of(31415f),
                            java.util.List.of(true), java.util.List.of(), java.util.List.of()));
            // A 100 Hz sine must come out under 0.4 times as strong as a 1 kHz one; for example
            // 0.3 against 0.9 passes because 0.3 is under 0.36.
            check("16.52 radio distortion is a voice band-pass",
                    bandRatio(100) < 0.4 * bandRatio(1000),
                    bandRatio(100) + " vs " + bandRatio(1000));
        }));
        step.accept(3, () -> shot.accept("b16s_radio_on"));
        step.accept(5, () -> JJK.LOGGER.info("[R13] b16_social2 DONE pass={} fail={}", pass, fail));
    }

    /** peak of the second half of a distorted steady sine, relative to its 3000 input peak */
    static double bandRatio(int hz) {
        // At 48000 samples per second, 4800 samples is 100 ms.
        short[] pcm = new short[4800]; // 100 ms of a hz sine at 3000 peak
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) (3000 * Math.sin(2 * Math.PI * hz * i / 48000.0));
        // A fresh four-float state and a Random seeded with 1 make each call independent and
        // repeatable, so the two frequencies are compared fairly.
        var st = new float[4];
        com.melberel.jjk.item.RadioItem.distort(pcm, st, new java.util.Random(1L));
        double peak = 0;
        // Only samples 2400 and later are measured, the last 50 ms, so the start of the signal
        // does not affect the peak; a result of 1.0 means the peak came through unchanged.
        for (int i = 2400; i < pcm.length; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        return peak / 3000.0;
    }

}
