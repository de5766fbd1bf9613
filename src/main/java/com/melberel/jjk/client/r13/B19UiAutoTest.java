/*
 * Drives a scripted client-side check of the mod's settings screens, creative tab, Six Eyes placer
 * and move list by handing actions to a caller-supplied step consumer, each with an integer, plus
 * consumers that run commands and take screenshots. Every assertion goes through check, which
 * tallies into static pass and fail counters shared by base and plan. Frame cost comes from screen
 * render listeners registered once at class load, which only count between startTiming and
 * stopTiming. A sampler thread started by startProfile reads the caller's stack until stopProfile.
 * Many steps read screen state left by the step before, so step order matters.
 */
package com.melberel.jjk.client.r13;

import com.mojang.blaze3d.platform.Window;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.gui.CfgWidgets;
import com.melberel.jjk.client.gui.ConfigHub;
import com.melberel.jjk.client.gui.ConfigSection;
import com.melberel.jjk.client.gui.CreativeSections;
import com.melberel.jjk.client.gui.SixEyesScreen;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.mixin.client.CreativeScreenAccessor;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * UI test: timed and profiled passes over the settings screens, plus checks of the
 * creative tab sections, the Six Eyes placer and the move list.
 */
public final class B19UiAutoTest {
    /**
     * Running totals across every call of base and plan; nothing resets them, so each DONE line
     * reports everything counted since the class loaded.
     */
    static int pass, fail;
    /**
     * Records one result: a true ok bumps pass and a false one bumps fail, and the detail is
     * logged beside it so a failing line shows what was actually seen.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }
    /**
     * Runs one client action; an Exception is logged with its stack trace and counted as a failed
     * check, so one broken step doesn't stop the steps queued after it. Throwables that are not
     * Exceptions still propagate.
     */
    static void client(Runnable r) {
        try { r.run(); }
        catch (Exception e) {
            JJK.LOGGER.error("[R13] client step failed", e);
            check("client step ran", false, e.toString());
        }
    }

    // ---- render timing ------------------------------------------------------------------------
    // The time between a screen's render pre and post events is the cost of drawing that screen.
    private static long t0, total;
    /**
     * frames counts completed pre/post pairs, and total sums their nanosecond gaps; timing gates
     * both listeners.
     */
    private static int frames;
    private static boolean timing;
    static {
        // Added in the static initializer, so each listener is registered exactly once per class
        // load, whichever of base or plan runs first.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Pre e) -> { if (timing) t0 = System.nanoTime(); });
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post e) -> {
            // The t0 != 0 test drops a post event whose pre came before startTiming reset t0, so a
            // half-timed frame isn't counted.
            if (timing && t0 != 0) { total += System.nanoTime() - t0; frames++; }
        });
    }
    /**
     * t0 of zero marks that no pre event has been seen since this reset.
     */
    static void startTiming() { total = 0; frames = 0; t0 = 0; timing = true; }
    /** Mean microseconds per frame spent drawing the screen, or -1 if no frame was timed. */
    static double stopTiming(String what) {
        timing = false;
        // total is in nanoseconds, so dividing by 1000 gives microseconds; 12,000,000 ns over 60
        // frames gives 200 us per frame. With no frames the -1 stands in and no division by zero
        // happens.
        double us = frames == 0 ? -1 : total / 1000.0 / frames;
        // The game's own fps counter is logged beside the screen cost, so drawing time can be set
        // against whole-frame time.
        JJK.LOGGER.info("[R13] TIMING {}: {} us/frame over {} frames, fps {}",
            what, String.format(Locale.ROOT, "%.0f", us), frames, Minecraft.getInstance().getFps());
        return us;
    }

    // ---- sampling profiler ---------------------------------------------------------------------
    // Samples the calling thread's stack about every millisecond: every method on the stack counts
    // as inclusive time, the topmost one as self time. JDK frames are skipped.
    private static final Map<String, Integer> INCL = new ConcurrentHashMap<>();
    /**
     * SELF counts samples where a method was the first non-JDK frame. Both maps are concurrent
     * because the sampler thread writes them while stopProfile reads them on the calling thread.
     */
    private static final Map<String, Integer> SELF = new ConcurrentHashMap<>();
    private static int samples;
    /**
     * volatile so the sampler thread sees stopProfile's false and leaves its loop.
     */
    private static volatile boolean sampling;
    static void startProfile() {
        // Clearing here makes each report cover only its own run.
        INCL.clear(); SELF.clear(); samples = 0;
        // The thread that calls startProfile is the one sampled, so it must be called from the
        // thread whose work is to be measured, here the one running the client step.
        Thread render = Thread.currentThread();
        sampling = true;
        Thread t = new Thread(() -> {
            while (sampling) {
                // getStackTrace lists the innermost frame first, so the first frame kept below is
                // the self frame.
                StackTraceElement[] st = render.getStackTrace();
                // A method that appears several times in one stack, as in recursion, adds only
                // once to inclusive time per sample.
                Set<String> seen = new HashSet<>();
                boolean self = true;
                for (StackTraceElement e : st) {
                    String c = e.getClassName();
                    // Skipping java., jdk. and sun. frames makes self time land on the nearest
                    // non-JDK method that called into them.
                    if (c.startsWith("java.") || c.startsWith("jdk.") || c.startsWith("sun.")) continue;
                    // Key is simple class name plus method name, so overloads, and same-named
                    // classes in different packages, share one count.
                    String k = c.substring(c.lastIndexOf('.') + 1) + "." + e.getMethodName();
                    if (self) { SELF.merge(k, 1, Integer::sum); self = false; }
                    if (seen.add(k)) INCL.merge(k, 1, Integer::sum);
                }
                // Counts every pass, including ones where every frame was skipped; it is the
                // denominator of the percentages.
                samples++;
                // Roughly one sample per millisecond; an interrupt ends the thread.
                try { Thread.sleep(1); } catch (InterruptedException ignored) { return; }
            }
        }, "b19-sampler");
        // Daemon so a sampler left running can't keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }
    static void stopProfile(String what) {
        // The sampler only stops at its next loop check, so one more sample may land while the
        // report below is built.
        sampling = false;
        JJK.LOGGER.info("[R13] PROF {}: {} samples", what, samples);
        // Highest counts first: 45 inclusive entries and 20 self entries. Percentages use integer
        // division, so 37 of 120 samples gives 3700 / 120 = 30%; Math.max keeps a zero-sample run
        // from dividing by zero.
        INCL.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(45).forEach(e ->
            JJK.LOGGER.info("[R13] PROF   incl {}% {}", e.getValue() * 100 / Math.max(1, samples), e.getKey()));
        SELF.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(20).forEach(e ->
            JJK.LOGGER.info("[R13] PROF   self {}% {}", e.getValue() * 100 / Math.max(1, samples), e.getKey()));
    }

    /** Opens the mod's config screen through its registered config screen factory. */
    static void openSettings() {
        // If the container or its config screen factory is missing, orElseThrow throws and client
        // records a failed step.
        ModContainer container = ModList.get().getModContainerById("jjk").orElseThrow();
        // No parent screen is passed to the factory.
        Minecraft.getInstance().gui.setScreen(container
            .getCustomExtension(IConfigScreenFactory.class).orElseThrow()
            .createScreen(container, null));
    }

    /** Moves the pointer to the window's corner, away from every control, so no tooltip shows. */
    static void mouseAway() {
        Window w = Minecraft.getInstance().getWindow();
        // Puts the pointer at window coordinates (2, 2).
        Minecraft.getInstance().mouseHandler.onMove(w.handle(), 2.0, 2.0, 0.0, 0.0);
    }

    /** Opens a pane, times its frames for a while, then logs the timing and takes a screenshot. */
    static void timed(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name, Runnable open) {
        // First action opens the pane and parks the pointer, second starts timing, third stops it,
        // logs and saves a screenshot named r13_b19ui_ plus the name. The integers go to step
        // unchanged; the timed span is whatever frames are drawn between the second and third
        // actions.
        step.accept(10, () -> client(() -> { open.run(); mouseAway(); }));
        step.accept(60, () -> client(B19UiAutoTest::startTiming));
        step.accept(3, () -> client(() -> { stopTiming(name); shot.accept("r13_b19ui_" + name); }));
    }

    /** Same navigation as {@link #timed}, sampled by the profiler instead of timed. */
    static void profiled(BiConsumer<Integer, Runnable> step, String name, Runnable open) {
        // Same three actions as timed, with no screenshot.
        step.accept(10, () -> client(() -> { open.run(); mouseAway(); }));
        step.accept(60, () -> client(B19UiAutoTest::startProfile));
        step.accept(3, () -> client(() -> stopProfile(name)));
    }

    /** Reference pass: frame time with no screen open, then the settings hub and its pages, timed
     * and profiled. */
    public static void base(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        step.accept( 5, () -> command.accept("effect clear @s"));
        step.accept( 5, () -> command.accept("gamemode creative"));
        // A creative inventory screen is opened here and closed by the next step before the main
        // tab is read.
        step.accept(10, () -> client(() ->
            Minecraft.getInstance().gui.setScreen(new CreativeModeInventoryScreen(
                Minecraft.getInstance().player,
                Minecraft.getInstance().player.connection.enabledFeatures(), true))));
        step.accept(10, () -> client(() -> {
            Minecraft.getInstance().gui.setScreen(null);
            // Uncapped frame rate for the timings.
            Minecraft.getInstance().options.enableVsync().set(false);
            // Vsync off and a 260 frame limit, so timings aren't tied to the display's refresh.
            Minecraft.getInstance().options.framerateLimit().set(260);
            // Logs the main tab's items with their class and some of their components.
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(JJK.id("main"));
            StringBuilder sb = new StringBuilder();
            for (ItemStack s : tab.getDisplayItems()) {
                Item i = s.getItem();
                // Each entry reads path:SimpleClassName followed by :food, :weapon or :tool for
                // each of those components the stack has.
                sb.append(BuiltInRegistries.ITEM.getKey(i).getPath()).append(':')
                  .append(i.getClass().getSimpleName())
                  .append(s.has(DataComponents.FOOD)   ? ":food"   : "")
                  .append(s.has(DataComponents.WEAPON) ? ":weapon" : "")
                  .append(s.has(DataComponents.TOOL)   ? ":tool"   : "")
                  .append(' ');
            }
            JJK.LOGGER.info("[R13] TAB {} items: {}", tab.getDisplayItems().size(), sb);
        }));

        // ---- reference and hub -----------------------------------------------------------------
        step.accept(40, () -> client(() -> { Minecraft.getInstance().gui.setScreen(null); startTiming(); }));
        // If screen render events only fire while a screen is drawn, frames stays zero here and
        // the mean logs -1; the logged fps is still the reference figure.
        step.accept( 3, () -> client(() -> stopTiming("no screen (fps reference)")));
        timed(step, shot, "base_hub",  B19UiAutoTest::openSettings);
        // Relies on the hub opened by the previous timed call; the first card leads to the rules
        // pages.
        timed(step, shot, "base_rules", () -> B14FxcAutoTest.press(
            ((ConfigHub) Minecraft.getInstance().gui.screen()).cards.getFirst()));
        timed(step, shot, "base_techniques", () -> B14FxcAutoTest.press(B14FxcAutoTest.button("Techniques")));
        // Closed so the next openSettings starts from no screen.
        step.accept( 5, () -> client(() -> Minecraft.getInstance().gui.setScreen(null)));
        timed(step, shot, "base_hub2", B19UiAutoTest::openSettings);
        // The hub's second card, leading to the client settings.
        timed(step, shot, "base_client", () -> B14FxcAutoTest.press(
            ((ConfigHub) Minecraft.getInstance().gui.screen()).cards.get(1)));
        timed(step, shot, "base_client_effects", () -> B14FxcAutoTest.press(B14FxcAutoTest.button("Effects")));
        step.accept( 5, () -> client(() -> Minecraft.getInstance().gui.setScreen(null)));

        // ---- the same panes, profiled instead of timed -----------------------------------------
        profiled(step, "base_prof_hub", B19UiAutoTest::openSettings);
        // The same chain as the timed hub, rules and techniques passes, sampled instead.
        profiled(step, "base_prof_rules", () -> B14FxcAutoTest.press(
            ((ConfigHub) Minecraft.getInstance().gui.screen()).cards.getFirst()));
        profiled(step, "base_prof_techniques", () -> B14FxcAutoTest.press(B14FxcAutoTest.button("Techniques")));
        step.accept( 5, () -> client(() -> Minecraft.getInstance().gui.setScreen(null)));

        // Reports the cumulative counters.
        step.accept( 5, () -> JJK.LOGGER.info("[R13] b19_ui DONE pass={} fail={}", pass, fail));
    }

    /** Calls the container screen's non-public {@code getHoveredSlot} by reflection. */
    private static @Nullable Slot hovered(AbstractContainerScreen<?> s, double x, double y) {
        try {
            // Looked up on every call and made accessible because it is not public; any reflection
            // failure becomes a RuntimeException, which client counts as a failed step. Returns
            // null when no slot lies under the point.
            Method m = AbstractContainerScreen.class.getDeclaredMethod("getHoveredSlot", double.class, double.class);
            m.setAccessible(true);
            return (Slot) m.invoke(s, x, y);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
    /** The open screen's first child of the given type whose label contains {@code text}, if given. */
    private static <T> T find(Class<T> type, String text) {
        // Walks the open screen's children in order and returns the first match. A null text
        // matches any child of the type; otherwise the child must be an AbstractWidget whose
        // message contains text, case-sensitive. Returns null when nothing matches.
        for (GuiEventListener e : Minecraft.getInstance().gui.screen().children())
            if (type.isInstance(e) && (text == null
                || (e instanceof AbstractWidget w
                    && w.getMessage().getString().contains(text))))
                return type.cast(e);
        return null;
    }

    /** The plan. {@code command} runs commands, {@code shot} takes a client screenshot. */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        step.accept( 5, () -> command.accept("effect clear @s"));
        step.accept( 5, () -> command.accept("gamemode creative"));
        step.accept( 5, () -> command.accept("time set noon"));

        // Uncapped frame rate for the timings.
        step.accept(10, () -> client(() -> {
            // Vsync off and a 260 frame limit, as in base.
            Minecraft.getInstance().options.enableVsync().set(false);
            Minecraft.getInstance().options.framerateLimit().set(260);
        }));

        // ---- the creative tab ----------------------------------------------------------------
        step.accept(10, () -> client(() -> {
            Minecraft mc = Minecraft.getInstance();
            CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen(
                mc.player, mc.player.connection.enabledFeatures(), true);
            // The screen is set before the tab is selected through the accessor mixin, so the
            // selection acts on the screen being shown.
            mc.gui.setScreen(screen);
            ((CreativeScreenAccessor) screen)
                .jjk$selectTab(ModItems.TAB.get());
            mouseAway();
        }));
        step.accept(10, () -> client(() -> {
            // HEADERS is keyed by row index in the menu's item list.
            var headers = CreativeSections.HEADERS;
            var items = ((CreativeModeInventoryScreen) Minecraft.getInstance().gui.screen()).getMenu().items;
            // Each header row is a banner: all nine of its slots must be empty.
            boolean blank = true;
            for (int row : headers.keySet())
                for (int i = 0; i < 9; i++) blank &= items.get(row * 9 + i).isEmpty();
            // Also requires at least eight headers and a whole number of nine-slot rows.
            check("19.21 the main tab is in banner sections, each header row blank",
                headers.size() >= 8 && blank && items.size() % 9 == 0, headers + " " + items.size());

            // Sample items and the section each one should land in.
            var want = Map.of(
                "sukuna_finger",     CreativeSections.Section.OBJECTS,
                "nyoi_staff",        CreativeSections.Section.TOOLS,
                "onigiri_kelp",      CreativeSections.Section.FOOD,
                "ginkgo_planks",     CreativeSections.Section.BLOCKS,
                "npc_gojo_spawn_egg", CreativeSections.Section.SORCERERS,
                "jogo_spawn_egg",    CreativeSections.Section.SPIRITS,
                "cursed_essence",    CreativeSections.Section.MATERIALS,
                "reroll_talisman",   CreativeSections.Section.TALISMANS,
                "lore_book",         CreativeSections.Section.LORE,
                "throat_medicine",   CreativeSections.Section.FOOD);
            List<String> wrong = new ArrayList<>();
            // Each id is resolved through the item registry and classified from a fresh one-item
            // stack; mismatches are collected for the detail.
            want.forEach((id, sec) -> {
                Item it = BuiltInRegistries.ITEM.getValue(JJK.id(id));
                if (CreativeSections.of(new ItemStack(it)) != sec) wrong.add(id);
            });
            check("19.21 items land in the right sections", wrong.isEmpty(), wrong);

            // Logs the tab's items in order, each with the first letter of its section.
            StringBuilder sb = new StringBuilder();
            // Walks the tab's display items in order.
            for (ItemStack st : ModItems.TAB.get().getDisplayItems())
                sb.append(CreativeSections.of(st).name().charAt(0)).append(':')
                  .append(BuiltInRegistries.ITEM.getKey(st.getItem()).getPath()).append(' ');
            JJK.LOGGER.info("[R13] sections: {}", sb);

            shot.accept("r13_b19ui_creative_top");
        }));
        // A banner row has no slot to hover; the row under it does. Then scroll down.
        step.accept( 3, () -> client(() -> {
            CreativeModeInventoryScreen s =
                (CreativeModeInventoryScreen) Minecraft.getInstance().gui.screen();
            // 195 by 136 is the creative panel, so (width - 195) / 2 is its left edge. x is left +
            // 89, the middle of the fifth slot column; with width 427, (427 - 195) / 2 = 116 and x
            // = 205. y is top + 26, the middle of the top row, which the check expects to be a
            // banner.
            int x = (s.width - 195) / 2 + 9 + 8 * 9 + 8;
            int y = (s.height - 136) / 2 + 18 + 8;
            Slot onBanner = hovered(s, x, y);
            // 18 pixels lower is the row beneath the banner.
            Slot onItem   = hovered(s, x, y + 18);
            check("19.21 a banner row isn't a slot to hover; the items under it are",
                onBanner == null && onItem != null, onBanner + " / " + onItem);
            // A negative vertical amount scrolls the grid down, with the pointer inside the grid.
            s.mouseScrolled((s.width - 195) / 2 + 50, (s.height - 136) / 2 + 50, 0, -9);
        }));
        step.accept( 8, () -> client(() -> shot.accept("r13_b19ui_creative_mid")));
        step.accept( 3, () -> client(() -> {
            Screen s = Minecraft.getInstance().gui.screen();
            // A further scroll down before the next screenshot.
            s.mouseScrolled(100, 100, 0, -14);
        }));
        step.accept( 8, () -> client(() -> shot.accept("r13_b19ui_creative_low")));
        // One more scroll, down to the end of the tab.
        step.accept( 3, () -> client(() -> {
            Screen s = Minecraft.getInstance().gui.screen();
            s.mouseScrolled(100, 100, 0, -14);
        }));
        step.accept( 8, () -> client(() -> {
            shot.accept("r13_b19ui_creative_end");
            Minecraft.getInstance().gui.setScreen(null);
        }));
        // Back to survival once the creative checks are done.
        step.accept( 5, () -> command.accept("gamemode survival"));

        // ---- the settings hub ------------------------------------------------------------------
        timed(step, shot, "hub", B19UiAutoTest::openSettings);
        // The hub's first card leads to the rules pages.
        timed(step, shot, "rules", () -> B14FxcAutoTest.press(
            ((ConfigHub) Minecraft.getInstance().gui.screen()).cards.getFirst()));
        timed(step, shot, "techniques", () -> B14FxcAutoTest.press(B14FxcAutoTest.button("Techniques")));
        // Section pages: controls on rows, sidebar navigation, search across the file, and Done.
        step.accept( 5, () -> client(() -> {
            // CONTROLS maps option names to widgets for the page on screen; after the techniques
            // page, terrainDamage must be a toggle.
            check("19.25 a section page: switches / sliders on rows",
                ConfigSection.CONTROLS.get("terrainDamage") instanceof CfgWidgets.Toggle,
                ConfigSection.CONTROLS.keySet());
            // The next step checks the page this sidebar press opens.
            B14FxcAutoTest.press(B14FxcAutoTest.button("Awakening"));
        }));
        step.accept( 8, () -> client(() -> {
            var c = ConfigSection.CONTROLS;
            check("19.25 the sidebar jumps to another section",
                Minecraft.getInstance().gui.screen() instanceof ConfigSection
                    && c.get("sixEyesChance") instanceof CfgWidgets.Slider
                    && c.get("blockedTechniques") instanceof CfgWidgets.Card, c.keySet());
            shot.accept("r13_b19ui_awakening");

            // Search from this page for options that live in another section.
            EditBox box = find(EditBox.class, null);
            // A null box leaves the search unset, and the check that follows then fails.
            if (box != null) box.setValue("fire");
        }));
        step.accept( 8, () -> client(() -> {
            var c = ConfigSection.CONTROLS;
            // Passes on the exact fireSpread key or any key containing fire in any case.
            check("19.25 search finds options in every section of the file",
                c.containsKey("fireSpread") || c.keySet().stream().anyMatch(k -> k.toLowerCase().contains("fire")),
                c.keySet());
            mouseAway();
            shot.accept("r13_b19ui_search");
            // Done from a section leads back to its own overview, not straight to the hub.
            B14FxcAutoTest.press(B14FxcAutoTest.button("Done"));
        }));
        step.accept( 5, () -> client(() -> {
            // Still a ConfigSection, but one that offers an Overview button.
            Screen s = Minecraft.getInstance().gui.screen();
            check("19.25 Done from a section goes back to the file's overview",
                s instanceof ConfigSection && B14FxcAutoTest.button("Overview") != null, s);
            // A second Done, whose result the next step checks.
            B14FxcAutoTest.press(B14FxcAutoTest.button("Done"));
        }));
        step.accept( 5, () -> client(() -> {
            check("19.25 ...and from there to the settings home",
                Minecraft.getInstance().gui.screen() instanceof ConfigHub, Minecraft.getInstance().gui.screen());
            Minecraft.getInstance().gui.setScreen(null);
        }));
        // The techniques page once more, profiled, opened from a fresh hub.
        profiled(step, "prof_techniques", () -> {
            // All three navigation steps run in one action, so the sampling that follows covers
            // only the techniques page.
            openSettings();
            B14FxcAutoTest.press(((ConfigHub) Minecraft.getInstance().gui.screen()).cards.getFirst());
            B14FxcAutoTest.press(B14FxcAutoTest.button("Techniques"));
        });
        step.accept( 5, () -> client(() -> Minecraft.getInstance().gui.setScreen(null)));
        timed(step, shot, "client", () -> {
            openSettings();
            // The hub's second card, the client settings.
            B14FxcAutoTest.press(((ConfigHub) Minecraft.getInstance().gui.screen()).cards.get(1));
        });
        timed(step, shot, "client_gore", () -> B14FxcAutoTest.press(B14FxcAutoTest.button("Gore")));

        // ---- the Six Eyes placer ---------------------------------------------------------------
        step.accept( 5, () -> client(() -> {
            // A null card fails the check, and press then gets null too.
            AbstractWidget card = B14FxcAutoTest.button("Six Eyes");
            check("19.24 the placer is offered next to the Six Eyes settings",
                card != null, card);
            B14FxcAutoTest.press(card);
            mouseAway();
        }));
        // One press of the sideways arrow, then an off-centre position for the next screenshot.
        step.accept(10, () -> client(() -> {
            // Expects the placer screen opened by the previous step's press.
            check("19.24 the placer opens", Minecraft.getInstance().gui.screen() instanceof SixEyesScreen,
                Minecraft.getInstance().gui.screen());
            shot.accept("r13_b19ui_sixeyes");
            Button left = find(Button.class, "Sideways");
            // X is read before the press so the change can be measured.
            double x0 = ClientConfig.SIX_EYES_X.get();
            B14FxcAutoTest.press(left);
            // Expects exactly half a pixel less: 0.0 becomes -0.5; the 1.0e-6 tolerance absorbs
            // floating-point rounding.
            check("19.24 an arrow moves the eyes half a skin pixel",
                Math.abs(ClientConfig.SIX_EYES_X.get() - (x0 - 0.5)) < 1.0e-6,
                x0 + " -> " + ClientConfig.SIX_EYES_X.get());
            // Off-centre values, so the next screenshot shows moved eyes.
            ClientConfig.SIX_EYES_X.set(1.5);
            ClientConfig.SIX_EYES_Y.set(-1.0);
            ClientConfig.SIX_EYES_GAP.set(3.0);
        }));
        step.accept( 5, () -> client(() -> shot.accept("r13_b19ui_sixeyes_moved")));
        // Back to the defaults, then close the placer.
        step.accept( 5, () -> client(() -> {
            // Restored to 0, 0 and 2 before the screen closes.
            ClientConfig.SIX_EYES_X.set(0.0);
            ClientConfig.SIX_EYES_Y.set(0.0);
            ClientConfig.SIX_EYES_GAP.set(2.0);
            // onClose rather than setScreen(null), so the placer's own close path decides which
            // screen follows.
            Minecraft.getInstance().gui.screen().onClose();
        }));
        step.accept( 5, () -> client(() -> {
            // The placer's onClose must lead back to a settings section.
            check("19.24 closing goes back to the settings", Minecraft.getInstance().gui.screen() instanceof ConfigSection,
                Minecraft.getInstance().gui.screen());
            Minecraft.getInstance().gui.setScreen(null);
        }));

        // ---- the move list ---------------------------------------------------------------------
        step.accept( 5, () -> command.accept("jjk addtechnique @s six_eyes"));
        // Every technique folded except Six Eyes, then the moves page.
        step.accept(10, () -> client(() -> {
            // COLLAPSED is a static set of technique ids: it is cleared, filled with every
            // registered id plus taijutsu, and then six_eyes is removed, so only Six Eyes shows
            // unfolded.
            var fold = SorcererScreen.COLLAPSED;
            fold.clear();
            TechniqueRegistry.all()
                .forEach(t -> fold.add(t.id()));
            fold.add("taijutsu");
            fold.remove("six_eyes");
            // Opens the sorcerer screen on its MOVES page.
            SorcererScreen.openOn("MOVES", null);
            mouseAway();
        }));
        step.accept(15, () -> client(() -> {
            shot.accept("r13_b19ui_jmenu");
            // Cleared so later openings don't inherit the folding.
            SorcererScreen.COLLAPSED.clear();
            Minecraft.getInstance().gui.setScreen(null);
        }));
        // Reports the cumulative counters, including any from an earlier base run.
        step.accept( 5, () -> JJK.LOGGER.info("[R13] b19_ui DONE pass={} fail={}", pass, fail));
    }

    /**
     * No instances; everything here is static.
     */
    private B19UiAutoTest() {}
}
