package com.melberel.jjk.client.gui;

import com.melberel.jjk.network.NoticePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The toast panel for notices sent by the server ({@link com.melberel.jjk.network.NoticePayload}).
 * It slides in from the right edge, stays for the notice's duration, then fades out. It is drawn
 * inside the movable "notices" frame of {@link HudLayout} and respects the HUD hide rule.
 */
public final class NoticePanel {

    /** Seconds the toast takes to fade out once its duration is over. */
    private static final double FADE_OUT = 0.4;
    /** Seconds of the slide-in animation. */
    private static final float ENTER = 0.25f;
    /** Wrap width for the toast's text, and the padding around it. */
    private static final int MAX_W = 220, PAD = 5;

    /**
     * Lines of the current notice. An empty list means nothing is drawn, whatever the timers say.
     */
    private static List<Component> lines = List.of();
    /** Entrance start and the moment the toast leaves, in elapsed seconds. */
    private static double start = -100.0, until = -100.0;
    /** The text currently shown, lines joined with " | "; empty when nothing is shown. */
    public static String shown = "";

    public static void show(NoticePayload p) {
        lines = p.lines();
        final double now = Ui.now();
        // Only restart the slide-in when no toast is showing any more.
        if (now > until) start = now;
        // Ticks become seconds at 20 per second, so 100 ticks keep the toast for 5 s. A new notice
        // replaces the text and pushes the end time out, but a slide-in already under way carries
        // on.
        until = now + p.ticks() / 20.0;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Skip while a screen is open (onScreen draws it then) or while the HUD is hidden.
        final Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() != null || Hud.hidden(mc)) return;
        draw(g);
    }

    static void onScreen(ScreenEvent.Render.Post e) {
        final GuiGraphicsExtractor g = e.getGuiGraphics();
        // A fresh stratum so the toast is drawn above the screen.
        g.nextStratum();
        draw(g);
    }

    private static void draw(GuiGraphicsExtractor g) {
        final double now = Ui.now();
        // Once the fade is over, shown is cleared so readers of it see that nothing is up.
        if (now > until + FADE_OUT || lines.isEmpty()) { shown = ""; return; }
        final Font font = Minecraft.getInstance().font;
        // Entrance progress runs from 0 to 1 over ENTER seconds and is eased.
        final float in = Ui.easeInOutCubic(Ui.clamp01((float) (now - start) / ENTER));
        // Fade factor: 0.2 s after until it is (0.4 - 0.2) / 0.4 = 0.5. Before until the ratio is
        // above 1 and clamps to 1. It is then scaled by the entrance progress.
        final float a = Ui.clamp01((float) (until + FADE_OUT - now) / (float) FADE_OUT) * in;

        // Word-wrap each line to the fixed width (so a long status message can't widen the toast).
        final List<FormattedCharSequence> rows = new ArrayList<>();
        for (Component c : lines) rows.addAll(font.split(c, MAX_W));
        int w = 0;
        for (FormattedCharSequence r : rows) w = Math.max(w, font.width(r));
        // 10 px per row without the gap after the last one, so 3 rows give 29 px.
        final int h = rows.size() * 10 - 1;
        // While entering, the toast starts 30 px right of its resting place and slides in as in
        // goes from 0 to 1.
        final float x = g.guiWidth() - w - PAD * 2 - 6 + (1.0f - in) * 30;
        final float y = Math.round(g.guiHeight() * 0.3f);

        // Register the toast's rect so the layout editor knows where it is drawn.
        HudLayout.mark("notices", x, y, w + PAD * 2, h + PAD * 2);
        // Draw inside the editor-adjustable "notices" frame.
        HudLayout.push(g, "notices");
        Gfx.rrect(g, x, y, w + PAD * 2, h + PAD * 2, 3, Ui.argb(0x23212A, 0.82f * a));
        Gfx.stroke(g, x, y, w + PAD * 2, h + PAD * 2, 3, Ui.argb(0xFFFFFF, 0.22f * a), Ui.argb(0xFFFFFF, 0.08f * a));
        int ty = Math.round(y + PAD);
        // Text alpha never goes below 5. It is shifted into the top byte of the colour.
        int alpha = Math.max(5, Math.round(255 * a)) << 24;
        for (FormattedCharSequence r : rows) {
            g.text(font, r, Math.round(x + PAD), ty, 0xFFFFFF | alpha, true);
            ty += 10;
        }
        HudLayout.pop(g);
        // Expose the live notice text.
        final StringBuilder sb = new StringBuilder();
        for (Component c : lines) sb.append(c.getString()).append(" | ");
        shown = sb.toString();
    }

    private NoticePanel() {}
}
