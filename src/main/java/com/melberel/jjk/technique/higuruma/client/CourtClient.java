/*
 * Keeps this client's copy of a court trial, synced from the server, and draws it on the HUD. init
 * sends trial payloads to onTrial, which stores each one in the shared static state along with a
 * client timestamp. It also adds a per-tick check, two HUD layers (the onlooker panel and the
 * confiscation tag), the gavel render modifier, and a logout reset. tick and the onlooker layer
 * read that shared state, and secondsLeft counts down from the synced tick count and its stamp.
 * Role 0 ends the trial, role 1 holds the client in a TrialScreen, and role 2 draws the onlooker
 * panel.
 */
package com.melberel.jjk.technique.higuruma.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.gui.HudLayout;
import com.melberel.jjk.client.gui.Ui;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.higuruma.CourtPayloads;
import com.melberel.jjk.util.Guard;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of a trial: the payload handler, the onlooker panel, and
 * the confiscation tag.
 */
public final class CourtClient {

    /** The current court state for this client, or null outside trial. */
    @Nullable static CourtPayloads.Trial state;
    /** When {@link #state} last changed — client time for the phase clock. */
    static double stateAt;
    /** When the verdict landed — the stamp thump runs from here. */
    static double verdictAt = -10;

    /**
     * init must be given the mod event bus: the payload handler, layers and render modifier are
     * registered there, while the tick and logout listeners go on the NeoForge game bus. Clearing
     * state on logout stops one session's trial from surviving into the next.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterClientPayloadHandlersEvent.class,
                e -> e.register(CourtPayloads.Trial.TYPE,
                        (p, ctx) -> onTrial(p)));
        modBus.addListener(RegisterGuiLayersEvent.class, e -> {
            // Both layers sit above the contextual info bar under the "court" HUD layout key, and
            // each draw is wrapped by ClientGuard.layer under its own name.
            e.registerAbove(VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                    JJK.id("court_onlooker"),
                    HudLayout.layer("court", ClientGuard.layer(
                            "CourtClient.onlooker", CourtClient::onlooker)));
            e.registerAbove(VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                    JJK.id("court_confiscated"),
                    HudLayout.layer("court", ClientGuard.layer(
                            "CourtClient.confiscated", CourtClient::confiscated)));
        });
        modBus.addListener(GavelHands::register);
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> Guard.run("CourtClient.tick", CourtClient::tick));
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                e -> state = null);
    }

    static void onTrial(CourtPayloads.Trial p) {
        Minecraft mc = Minecraft.getInstance();
        // Role 0 closes a trial: state is dropped only if it holds that same trial id, and only a
        // TrialScreen for that trial is released, so a close for another trial leaves the current
        // one alone.
        if (p.role() == 0) {
            if (state != null && state.trial() == p.trial()) state = null;
            if (mc.gui.screen() instanceof TrialScreen ts
                    && ts.trial == p.trial()) ts.release();
            return;
        }
        // The verdict stamp only rings when the phase HITS 2 — a trial
        // joined or mirrored already at rest shows the seal without playing
        // the thump on nothing.
        if (p.phase() == 2 && (state == null || state.phase() != 2))
            verdictAt = Ui.now();
        state = p;
        stateAt = Ui.now();
        // Role 1 opens a TrialScreen on sync, but any TrialScreen already showing is kept rather
        // than rebuilt.
        if (p.role() == 1 && !(mc.gui.screen() instanceof TrialScreen))
            mc.gui.setScreen(new TrialScreen(p.trial()));
    }

    /**
     * Runs after every client tick; without a synced state or a local player there is nothing to
     * check.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        CourtPayloads.Trial s = state;
        if (s == null || mc.player == null) {
            return;
        }
        // Safety net: a trial that went silent for 30 seconds frees
        // everything — the screen included.
        if (Ui.now() - stateAt > 30) {
            state = null;
            if (mc.gui.screen() instanceof TrialScreen ts) ts.release();
            return;
        }
        // Reopens the TrialScreen whenever role 1 finds another screen, or none, showing, so the
        // participant stays on it until a role 0 payload or the 30 second timeout.
        if (s.role() == 1 && !(mc.gui.screen() instanceof TrialScreen)) {
            mc.gui.setScreen(new TrialScreen(s.trial()));
        }
    }

    /** The current synced court state — debug view only. */
    @Nullable
    public static CourtPayloads.Trial debugState() { return state; }

    // ---- the onlooker panel -------------------------------------------------

    /** Seconds left in the current phase, derived from the last sync. */
    static float secondsLeft(CourtPayloads.Trial s) {
        // ticksLeft counts 20 ticks a second, and the client seconds since the sync are
        // subtracted. Example: 400 ticks synced 3.5 s ago gives 20 - 3.5 = 16.5 s; the result
        // never drops below 0.
        return (float) Math.max(0, s.ticksLeft() / 20.0
                - (Ui.now() - stateAt));
    }

    static String text(String key, String fallback) {
        // An empty key means the server sent plain text, so the fallback is shown untranslated.
        return key.isEmpty() ? fallback
                : Component
                        .translatableWithFallback(key, fallback).getString();
    }

    /** The spectator's view of the docket — question, the answer lines
     *  with removed ones blanked, the phase timer, and the verdict stamp. */
    private static void onlooker(GuiGraphicsExtractor g, DeltaTracker delta) {
        CourtPayloads.Trial s = state;
        var mc = Minecraft.getInstance();
        if (s == null || s.role() != 2) {
            return;
        }
        // The panel is 196 wide, 8 px in from the right edge, and its top sits 78 px above screen
        // centre. Its height is 46, plus 10 per question line up to three, plus 48; two question
        // lines give 46 + 20 + 48 = 114.
        int w = 196;
        int x = g.guiWidth() - w - 8;
        int y = g.guiHeight() / 2 - 78;
        List<FormattedCharSequence> q = Paper.wrap(
                text(s.qKey(), s.qText()), w - 16);
        int h = 46 + Math.min(3, q.size()) * 10 + 48;
        Paper.blit(g, "parchment", x, y, w, h);
        Paper.blit(g, "roller", x - 4, y - 5, w + 8, 10);
        Paper.blit(g, "roller", x - 4, y + h - 5, w + 8, 10);
        int ty = y + 8;
        Paper.blit(g, "court_scales", x + 6, ty - 4, 16, 16,
                0xFF241B15);
        String head = I18n.get("jjk.court_ui.onlooker_head",
                s.number(), s.total());
        Paper.text(g, Paper.ellipsize(head, w - 32), x + 24, ty, 0xFF241B15);
        ty += 11;
        Paper.text(g, Paper.ellipsize(I18n.get("jjk.court_ui.defendant",
                s.defendant()), w - 16), x + 8, ty, 0xFF5E4A38);
        ty += 13;
        for (int i = 0; i < q.size() && i < 3; i++) {
            Paper.text(g, q.get(i), x + 8, ty, 0xFF241B15);
            ty += 10;
        }
        ty += 3;
        for (int i = 0; i < s.aTexts().size(); i++) {
            // removed is a bitmask with bit i for answer i. Colour priority is removed (muted),
            // then correct (green), then chosen-and-wrong (red, but only once correct is 0 or
            // more), then plain. A negative correct means the answer is not revealed yet.
            boolean gone = (s.removed() & (1 << i)) != 0;
            boolean chosen = s.chosen() == i;
            boolean right = s.correct() == i;
            int col = gone ? 0xFF8C7556
                    : right ? 0xFF3E6B1C
                    : chosen && s.correct() >= 0 ? 0xFFA3241B
                    : 0xFF5E4A38;
            String line = (char) ('A' + i) + "  "
                    + text(s.aKeys().get(i), s.aTexts().get(i));
            // A removed answer keeps only its letter and a dash, hiding its text.
            if (gone) line = (char) ('A' + i) + "  -";
            Paper.text(g, Paper.ellipsize(line, w - 30), x + 12, ty, col);
            // The dot marks the chosen answer: dark while correct is unrevealed, then green or
            // red.
            if (chosen)
                Paper.blit(g, "dot", x + 4, ty + 1, 6, 6,
                        s.correct() < 0 ? 0xFF241B15
                                : right ? 0xFF3E6B1C : 0xFFA3241B);
            ty += 12;
        }
        // The timer bar shows only in phase 0. k is seconds left over 20, clamped to 0..1, so the
        // bar is full at 20 s or more and turns red below 5 s (k < 0.25).
        if (s.phase() == 0 && s.ticksLeft() > 0) {
            float k = secondsLeft(s) / 20F;
            g.fill(x + 8, y + h - 9, x + 8
                            + Math.round((w - 16) * Ui.clamp01(k)),
                    y + h - 8, k < 0.25F ? 0xFFA3241B : 0xFF5E4A38);
        }
        if (s.verdict() != 0) {
            // verdictAt is passed so the stamp's thump times from the moment the phase reached 2,
            // not from each redraw.
            TrialScreen.stamp(g, s.verdict(), x + w - 44, y + 10, 40,
                    verdictAt);
        }
    }

    // ---- the confiscation tag -----------------------------------------------

    private static void confiscated(GuiGraphicsExtractor g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        // The tag shows only while Confiscation reports the local player as active.
        if (mc.player == null || !Confiscation.active(mc.player)) {
            return;
        }
        Confiscation.Sentence s = Confiscation.of(mc.player);
        String time = clock(s.left());
        String a = I18n.get("jjk.court_ui.tag");
        String b = I18n.get("jjk.court_ui.tag_by", time, s.judgeName());
        // The width fits the longer of the two lines plus 34 px for the seal and padding. The tag
        // is centred horizontally, with its bottom 104 px above the screen bottom.
        int w = Math.max(Paper.width(a), Paper.width(b)) + 34;
        int h = 26;
        int x = g.guiWidth() / 2 - w / 2;
        int y = g.guiHeight() - 104 - h;
        Paper.blit(g, "slip", x, y, w, h);
        Paper.blit(g, "seal", x + 4, y + 5, 16, 16);
        // The 8 px lock is centred on the 16 px seal: seal at x+4, y+5 and lock at x+8, y+9.
        Paper.blit(g, "g_lock", x + 8, y + 9, 8, 8, 0xFFF6ECD0);
        Paper.text(g, a, x + 26, y + 4, 0xFFA3241B);
        Paper.text(g, b, x + 26, y + 15, 0xFF5E4A38);
    }

    /** mm:ss for a ticks-remaining count floor'd to whole seconds. */
    public static String clock(int ticks) {
        // Example: 1250 ticks gives 62 s, shown as "1:02"; negative counts clamp to "0:00".
        int sec = Math.max(0, ticks) / 20;
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    private CourtClient() {}
}
