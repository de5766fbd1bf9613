/*
 * Runs a scripted visual test in two parts. It shows a technique reveal title for each entry of
 * NAMES at GUI scales 2, 3 and 4, checks TitleReveal.lastFits after each and takes shots. Then it
 * plays a set of technique actions twice, once with the default technique style and once with
 * anime, shooting each. UI changes are posted with Minecraft.execute to run on the client thread,
 * while technique actions go through B18TechvisAutoTest.server; the tag field, set by anime and
 * read by s2, gives each pass's shots distinct names.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeTechFx;
import com.melberel.jjk.client.gui.TitleReveal;
import com.melberel.jjk.network.RevealPayload;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Finish checks.
 *
 * <ul>
 *   <li>Technique reveal scroll titles, long and non-Latin ones included,
 *       at GUI scale 2, 3 and 4: asserted to fit
 *       ({@code TitleReveal.lastFits}) and shot.</li>
 *   <li>Technique shots (Construction, Raw Cursed Energy, Steam Sorcery,
 *       Cursed Cockroaches), first with the default technique style, then
 *       with the anime style.</li>
 * </ul>
 */
public final class B18FinishAutoTest {

    static int pass;
    static int fail;

    /**
     * Records one assertion and logs it; pass and fail are never reset here, so the final log sums
     * every check since the class loaded.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Current style label; s2 reads it each time a shot is taken, not when s2 is built.
     */
    static String tag = "def";

    /**
     * Sets the TECHNIQUES aspect mode in ClientConfig; the check queued right after verifies it
     * through AnimeTechFx.on.
     */
    static void anime(boolean on) {
        tag = on ? "anime" : "def";
        ClientConfig.ANIME_ASPECTS.get(AnimeStyle.Category.TECHNIQUES)
                .set(on ? ClientConfig.AspectMode.ANIME : ClientConfig.AspectMode.DEFAULT);
    }

    /**
     * Titles to lay out, long ones and several non-Latin scripts; entry 0 is shown through its
     * translation key, so its text here only labels the check.
     */
    static final String[] NAMES = {
            "Mythical Beast Amber", "Contract Re-creation (a bill o' sale)",
            "Selbstverkörperung der Vollkommenheit",
            "Манипуляция чёрными птицами",
            "Mükemmelliğin Kendini Somutlaşması",
            "Prywatny Pociąg Czystej Miłości",
            "超人(コメディアン)"
    };

    /**
     * Per scale the loop queues one scale step plus two steps per name, so 7 names give 15 steps
     * per scale and 45 in all.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
            Consumer<String> command,
            Consumer<String> shot) {
        // Technique shots are renamed b18tv_* -> b18fin_<def|anime>_* by the current style.
        Consumer<String> s2 = n -> shot.accept(n.replace("b18tv_", "b18fin_" + tag + "_"));
        step.accept(120, () -> {});
        // ---- scroll titles at GUI scales 2, 3 and 4 ------------
        for (int scale : new int[]{2, 3, 4}) {
            // Runs on the client thread; resizeGui applies the new scale before the next title is
            // shown.
            step.accept(5, () -> Minecraft.getInstance().execute(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.options.guiScale().set(scale);
                mc.resizeGui();
            }));
            for (int i = 0; i < NAMES.length; i++) {
                // Copied to a final local so the lambdas can capture it.
                final int ix = i;
                step.accept(26, () -> Minecraft.getInstance().execute(() -> {
                    // Reset to true before each reveal, so a false left by an earlier title cannot
                    // fail this one.
                    TitleReveal.lastFits = true;
                    Component title = ix == 0 ? Component.translatable("jjk.technique.mythical_beast_amber")
                            : Component.literal(NAMES[ix]);
                    // Every title shares the same heading key, subtitle line, colour 0x8FB8FF and
                    // 90.
                    TitleReveal.show(new RevealPayload(
                            Component.translatable("jjk.reveal.technique"), title,
                            Component.literal("Raw Cursed Energy, Steam Sorcery"),
                            0x8FB8FF, 90));
                }));
                step.accept(2, () -> {
                    // at GUI x3 only the first three titles are shot
                    check("scroll fits '" + NAMES[ix] + "' at GUI x" + scale, TitleReveal.lastFits, "");
                    // Every title is shot at scales 2 and 4, only indexes 0 to 2 at scale 3: 7 + 3
                    // + 7 = 17 shots for 21 checks.
                    if (scale != 3 || ix < 3) {
                        shot.accept("b18fin_scroll_x" + scale + "_" + ix);
                    }
                });
            }
        }
        step.accept(5, () -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Scale 0 is Minecraft's automatic GUI scale.
            mc.options.guiScale().set(0);
            mc.resizeGui();
        }));

        // ---- technique shots, default style first, then anime -------------------------
        B18TechvisAutoTest.init(step);
        // The whole technique sequence down to the closing brace runs inside this loop, default
        // style first and anime second, so every s2 shot is taken twice under two names.
        for (boolean animeOn : new boolean[] {false, true}) {
            step.accept(2, () -> anime(animeOn));
            // Confirms the config change reached the effects before any technique runs in this
            // pass.
            step.accept(1, () -> check("anime switch " + animeOn,
                    AnimeTechFx.on() == animeOn, ""));

        B18TechvisAutoTest.tap(step, s2, "construction", "liquid_metal", 7,
                3, false);
        B18TechvisAutoTest.charge(step, s2, "construction", "spike_bloom", 9,
                30, 12, false);
        step.accept(25, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.setup(p, "construction", 9, 160, 5)));
        // insect_armour is pressed once to turn it on, and again after the lift and shot to turn
        // it off.
        step.accept(25, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "construction/insect_armour", null)));
        // lift the player for the flight shot
        step.accept(2, () -> B18TechvisAutoTest.server(p ->
                p.teleportTo(p.getX(), p.getY() + 3, p.getZ())));
        step.accept(4, () -> s2.accept("b18tv_insect_armour_fly"));

        step.accept(2, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "construction/insect_armour", null))); // off
        step.accept(25, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.setup(p, "construction", 14, 110, 10)));
        // true_sphere is pressed with a husk target and released 32 later; the shot follows 30
        // after the release.
        step.accept(30, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "construction/true_sphere", B18TechvisAutoTest.husk())));
        step.accept(32, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.release(p, "construction/true_sphere")));
        step.accept(30, () -> s2.accept("b18tv_true_sphere"));

        B18TechvisAutoTest.tap(step, s2, "raw_cursed_energy", "cursed_blast", 9,
                3, false);
        B18TechvisAutoTest.tap(step, s2, "raw_cursed_energy", "cursed_spear", 9,
                2, false);

        B18TechvisAutoTest.tap(step, s2, "raw_cursed_energy", "barrier_slam", 6,
                3, false);

        step.accept(25, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.setup(p, "steam_sorcery", 9, 150, 5)));
        step.accept(30, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "steam_sorcery/boiler", null)));
        // boiler follows the same on, shot, off pattern as insect_armour.
        step.accept(2, () -> s2.accept("b18tv_boiler"));
        step.accept(2, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "steam_sorcery/boiler", null))); // off
        B18TechvisAutoTest.tap(step, s2, "steam_sorcery", "steam_jet", 9,
                4, false);
        B18TechvisAutoTest.charge(step, s2, "steam_sorcery", "pressure_release", 3,
                30, 12, false);
        step.accept(25, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.setup(p, "cursed_cockroaches", 6, 125, 4.5)));
        // devour is pressed on a husk, shot, then released.
        step.accept(30, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "cursed_cockroaches/devour", B18TechvisAutoTest.husk())));
        step.accept(2, () -> s2.accept("b18tv_devour"));
        step.accept(2, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.release(p, "cursed_cockroaches/devour")));
        step.accept(25, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.setup(p, "cursed_cockroaches", 9, 150, 6)));
        step.accept(30, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "cursed_cockroaches/roach_twister", null)));
        step.accept(2, () -> s2.accept("b18tv_roach_twister"));
        step.accept(2, () -> B18TechvisAutoTest.server(p ->
                B18TechvisAutoTest.press(p, "cursed_cockroaches/roach_twister", null)));
        B18TechvisAutoTest.tap(step, s2, "cursed_cockroaches", "infestation", 8,
                14, false);
        }
        // Sets the technique style back to default after the anime pass.
        step.accept(2, () -> anime(false));
        step.accept(5, () -> {
            // D10TechAutoTest.unwatch is called in the same step as the final log.
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b18_finish DONE pass={} fail={}", pass, fail);
        });
    }
}
