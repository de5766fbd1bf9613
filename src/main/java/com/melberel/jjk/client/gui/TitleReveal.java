package com.melberel.jjk.client.gui;

import com.melberel.jjk.network.RevealPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A paper card with a roller at each end that unfurls from the centre of the screen, shows a
 * kicker, a title and an optional subtitle, and closes again when its time runs out.
 *
 * <p>A new {@link RevealPayload} replaces the card that is currently showing.
 */
public final class TitleReveal {

    private static final int PAPER = 0xE9DDB8;
    private static final int PAPER_DARK = 0xCDBB8C;
    private static final int PAPER_EDGE = 0xA88E5C;
    private static final int INK = 0x2A1A12;
    private static final int WOOD = 0x6B3E1E;
    private static final int WOOD_DARK = 0x40220F;
    private static final int KNOB = 0x2B1A10;

    /**
     * Start is a time from Ui.now(), in the same units as t below; payload ticks are turned into
     * seconds by dividing by 20.
     */
    private record Card(RevealPayload payload, double start) {
    }

    @Nullable
    private static Card card;

    /**
     * Whether every line fit inside the paper the last time a card was rendered fully open.
     */
    public static boolean lastFits = true;

    /**
     * Replaces any card showing; its timer restarts from now.
     */
    public static void show(RevealPayload request) {
        card = new Card(request, Ui.now());
    }

    public static boolean showing() {
        return card != null;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Card c = card;
        if (c == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (com.melberel.jjk.client.gui.Hud.hidden(mc)) return;

        // The card clears itself here on the first frame past its time, so showing() stays true
        // until a frame renders after expiry, and does not clear while the HUD is hidden.
        double t = Ui.now() - c.start;
        double total = c.payload.ticks() / 20.0;
        if (t > total) {
            card = null;
            return;
        }

        Font font = mc.font;
        int color = c.payload.color() & 0xFFFFFF;
        String kicker = c.payload.kicker().getString().toUpperCase();
        String title = c.payload.title().getString();
        String sub = c.payload.subtitle().getString();

        float titleW = font.width(title);
        float subW = font.width(sub);
        float kickW = font.width(kicker);
        // The preferred width is sized for the title at its full 1.6 scale. Example: a 100-wide
        // title with short lines wants max(140, 160 + 34) = 194.
        float want = Math.max(140f, Math.max(titleW * 1.6f, Math.max(subW * 0.85f, kickW * 0.75f)) + 34f);
        // The floor: the widest line with the title at scale 1. A name can be made small, never cut.
        float atOne = Math.max(titleW, Math.max(subW * 0.85f, kickW * 0.75f)) + 34f;
        // The width is the larger of 70% of the screen and the scale-1 floor, capped by the
        // preferred width and a 12-unit margin each side; the cap wins, so on a narrow screen even
        // the floor can be cut down.
        float paperW = Math.min(Math.max(g.guiWidth() * 0.70f, atOne), Math.min(want, g.guiWidth() - 24f));
        float inner = paperW - 26f;
        // Each scale is capped at its design size and shrinks to fit the inner width; max(1, w)
        // keeps an empty string from dividing by zero.
        float titleS = Math.min(1.6f, inner / Math.max(1f, titleW));
        float subS = Math.min(0.85f, inner / Math.max(1f, subW));
        float kickS = Math.min(0.75f, inner / Math.max(1f, kickW));
        // The height follows the scaled line heights (9 per line); without a subtitle only a
        // 6-unit bottom margin is added.
        float paperH = 12f + 9f * kickS + 4f + 9f * titleS +
                (sub.isEmpty() ? 6f : 5f + 9f * subS + 6f);
        float cx = g.guiWidth() / 2f;
        float top = g.guiHeight() * 0.16f;

        // The paper unfurls sideways from the centre and closes again at the end.
        float open = Ui.easeOutCubic(Ui.clamp01((float) (t / 0.55)));
        // Closing takes the last 0.45 time units and opening the first 0.55; on a card shorter
        // than that the two overlap and min keeps the narrower width.
        float close = Ui.clamp01((float) ((total - t) / 0.45));
        float k = Math.min(open, Ui.easeOutCubic(close)); // width unfurl
        // Alpha fades over 0.12 at both ends, so it is zero at exactly t = 0 and t = total.
        float alpha = Ui.clamp01((float) (t / 0.12)) * Ui.clamp01((float) ((total - t) / 0.12));
        float half = paperW / 2f * k;
        float x0 = cx - half;
        float x1 = cx + half;
        // Below one unit of half-width the paper and text are skipped, but the rollers still draw
        // near the centre.
        if (half > 1f) {
            // Shadow, then the paper.
            Gfx.rect(g, x0 + 2, top + 3, x1 - x0, paperH, Ui.argb(0x000000, 0.35f * alpha));
            Gfx.rect(g, x0, top, x1 - x0, paperH, Ui.argb(PAPER, alpha));
            // Darker bands and a thin outline along the top and bottom edges.
            Gfx.rect(g, x0, top, x1 - x0, 3, Ui.argb(PAPER_DARK, alpha));
            Gfx.rect(g, x0, top + paperH - 3, x1 - x0, 3, Ui.argb(PAPER_DARK, alpha));
            Gfx.rect(g, x0, top, x1 - x0, 1, Ui.argb(PAPER_EDGE, alpha));
            Gfx.rect(g, x0, top + paperH - 1, x1 - x0, 1, Ui.argb(PAPER_EDGE, alpha));
            // Faint strokes across the paper as grain, clipped to the unfurled width.
            for (int i = 0; i < 6; i++) {
                float fy = top + 5f + (paperH - 10f) * (i + 0.5f) / 6f;
                // The offsets i * 37 % 60 and i * 13 % 7 are fixed per stroke, so the grain is the
                // same every frame and on every card.
                float fx = cx - paperW * 0.4f + i * 37 % 60;
                float fw = paperW * (0.18f + (i * 13 % 7) * 0.03f);
                // These are the clipped start and end x of a stroke, not alpha values; a stroke
                // wholly outside the open width is skipped.
                float baseAlpha = Math.max(x0 + 2f, fx);
                float tipAlpha = Math.min(x1 - 2f, fx + fw);
                if (tipAlpha > baseAlpha)
                    Gfx.rect(g, baseAlpha, fy, tipAlpha - baseAlpha, 1, Ui.argb(PAPER_DARK, 0.45f * alpha));
            }
            // The fit test, only measured once the paper is fully open.
            if (k > 0.999f) lastFits = titleW * titleS <= (x1 - x0 - 6f)
                    && subW * subS <= (x1 - x0 - 6f) && kickW * kickS <= (x1 - x0 - 6f);
            // Text is clipped to the paper: a width estimate must never let a name print past
            // its scroll.
            g.enableScissor((int) Math.floor(x0 + 3f), (int) top, (int) Math.ceil(x1 - 3f), (int) (top + paperH));
            // The y steps here must match the paperH sum above, or text runs off the paper's
            // bottom edge.
            float y = top + 6f;
            text(g, font, kicker, cx, y, kickS, Ui.argb(Ui.mix(color, 0x000000, 0.45f) & 0xFFFFFF, alpha));
            y += 9f * kickS + 4f;
            text(g, font, title, cx, y, titleS, Ui.argb(INK, alpha));
            y += 9f * titleS + 2f;
            // A thin rule under the title.
            Gfx.rect(g, cx - titleW * titleS / 2f, y, titleW * titleS, 1, Ui.argb(0xB0202A, 0.85f * alpha));
            if (!sub.isEmpty()) {
                text(g, font, sub, cx, y + 4f, subS, Ui.argb(0x4A3626, alpha));
            }
            // Scissor is enabled and disabled only inside this block, so the pair stays balanced.
            g.disableScissor();
        }
        // The rollers: a wooden rod at each end of the paper, with a knob above and below.
        for (float rx : new float[]{x0 - 3f, x1 - 2f}) {
            Gfx.rect(g, rx, top - 4f, 5f, paperH + 8f, Ui.argb(WOOD, alpha));
            Gfx.rect(g, rx + 3f, top - 4f, 2f, paperH + 8f, Ui.argb(WOOD_DARK, alpha));
            Gfx.rect(g, rx + 1f, top - 7f, 3f, 3f, Ui.argb(KNOB, alpha));
            Gfx.rect(g, rx + 1f, top + paperH + 4f, 3f, 3f, Ui.argb(KNOB, alpha));
        }
    }

    /** Draws centred, scaled text; skips empty strings and nearly transparent colours. */
    private static void text(GuiGraphicsExtractor g, Font font, String s, float cx, float y, float sc, int argb) {
        // An alpha below 4 is skipped, which also skips drawing in the first and last frames of
        // the fade.
        if (s.isEmpty() || (argb >>> 24) < 4) return;
        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translation comes before scale, so the x offset uses the scaled width to centre at cx.
        pose.translate(cx - font.width(s) * sc / 2f, y);
        pose.scale(sc, sc);
        g.text(font, Component.literal(s).getVisualOrderText(), 0, 0, argb, false);
        pose.popMatrix();
    }

    /** Puts a space between every two characters. */
    private static String spaced(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    private TitleReveal() {
    }
}
