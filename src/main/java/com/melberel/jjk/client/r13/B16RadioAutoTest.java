package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModItems;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The radio still works when no voice mod is installed.
 *
 * <p>Neither Simple Voice Chat nor Plasmo Voice should be on the classpath here,
 * the distortion still has to keep a voice tone, and talking must still key the radio.
 */
public final class B16RadioAutoTest {

    static int pass;
    static int fail;

    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Whether a class can be found, without initialising it. */
    static boolean present(String cls) {
        try {
            // Passing false loads the class without running its static initialiser; a LinkageError
            // is treated as absent too.
            Class.forName(cls, false, B16RadioAutoTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Stored by the server step so the voice thread and the later checks can use the same player.
     */
    static java.util.UUID me;

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(100, () -> { });

        // [1] No voice mod: the radio still has to do something useful.
        step.accept(5, () -> B16SocialAutoTest.server(p -> {
            me = p.getUUID();
            check("16.52 no voice mod here, the game still runs",
                    !com.melberel.jjk.item.RadioItem.voiceMod(),
                    com.melberel.jjk.item.RadioItem.voiceMod());
            check("16.52 Simple Voice Chat API not bundled",
                    !present("de.maxhenkel.voicechat.api.VoicechatPlugin"), "");
            check("16.52 Plasmo Voice API not bundled",
                    !present("su.plo.voice.api.server.PlasmoVoiceServer"), "");

            // Hold a radio with its model data set.
            net.minecraft.world.item.ItemStack r =
                    new net.minecraft.world.item.ItemStack(ModItems.MECHAMARU_RADIO.get());
            // Sets model data 10450 with a true flag on the radio held in the main hand.
            r.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA,
                    new net.minecraft.world.item.component.CustomModelData(
                            java.util.List.of(10450f),
                            java.util.List.of(java.lang.Boolean.TRUE),
                            java.util.List.of(), java.util.List.of()));
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, r);

            // The distortion filter keeps a voice tone near its volume.
            double v = B16SocialAutoTest.bandRatio(1000);
            // A 1000 Hz tone must come through the distortion at between 0.8 and 1.3 of its
            // volume.
            check("16.52 toned-down distortion keeps a voice tone near its volume",
                    v > 0.8 && v < 1.3, v);
        }));

        // [2] Feed voice from a side thread: the radio keys while it lasts, then releases.
        step.accept(4, () -> new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                com.melberel.jjk.compat.voice.RadioRelay.onVoice(me, 48.0);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "jjk-radio-test").start());
        // Checked 4 ticks after the thread starts, about 200 ms, while voice is still being fed.
        step.accept(1, () -> check("16.52 talking keys the radio (press beep)",
                com.melberel.jjk.compat.voice.RadioRelay.keyed(me),
                com.melberel.jjk.compat.voice.RadioRelay.keyed(me)));
        // Waiting 30 more ticks, about 1.5 s, lets the feed stop and the radio drop its key before
        // the release check.
        step.accept(30, () -> { });
        step.accept(1, () -> check("16.52 letting go releases it (roger beep)",
                !com.melberel.jjk.compat.voice.RadioRelay.keyed(me),
                com.melberel.jjk.compat.voice.RadioRelay.keyed(me)));

        step.accept(5, () -> JJK.LOGGER.info("[R13] b16_radio DONE pass={} fail={}", pass, fail));
    }
}
