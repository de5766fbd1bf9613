package com.melberel.jjk.client.gui.menu;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.ControlifyBridge;
import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.Hud;
import com.melberel.jjk.client.gui.Ui;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Presentation primitives for every screen: blits that skip empty sizes, the text helpers every
 * label routes through, and the ink and paper colours. A class with no screen in it.
 */
public final class Paper {

    /** The main ink colour. */
    public static final int INK = 0xFF241B15;

    /** Softened ink for supporting text, so the eye lands on the one that matters. */
    public static final int INK_SOFT = 0xFF5E4A38;

    /** Faded ink for hints and footnotes. */
    public static final int INK_FAINT = 0xFF8C7556;

    /** The red used for anything that must be looked at. */
    public static final int RED_INK = 0xFFA3241B;

    /** Hits, heals, and success. */
    public static final int GREEN_INK = 0xFF3E6B1C;

    /** Cream page. */
    public static final int PAPER = 0xFFF6ECD0;

    /** Shadowed page. */
    public static final int PAPER_DIM = 0xFFD9C6A0;

    /**
     * Every name resolves under the scroll/ folder, so "g_x" becomes scroll/g_x.
     */
    public static Identifier id(String name) {
        return JJK.id("scroll/" + name);
    }

    /** Whether {@code name} is real art. */
    public static boolean exists(String name) {
        return Gfx.exists(id(name));
    }

    /** Draws {@code scroll/<name>}, or nothing when the size is empty. */
    public static void blit(GuiGraphicsExtractor g, String name, int x, int y, int w, int h) {
        // A zero or negative width or height draws nothing rather than reaching the sprite blit.
        if (w <= 0 || h <= 0) return;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, id(name), x, y, w, h);
    }

    /** Draws {@code scroll/<name>} tinted, or nothing when the size is empty or the tint fully transparent. */
    public static void blit(GuiGraphicsExtractor g, String name, int x, int y, int w, int h, int argb) {
        // The top byte is alpha; a tint like 0x00FFFFFF has alpha 0 and is skipped, since it would
        // draw nothing visible anyway.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, id(name), x, y, w, h, argb);
    }

    public static void blit(GuiGraphicsExtractor g, Identifier sprite, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h, argb);
    }

    /** The 8x8 glyph {@code scroll/g_<name>}, tinted. */
    public static void glyph(GuiGraphicsExtractor g, String name, int x, int y, int argb) {
        blit(g, "g_" + name, x, y, 8, 8, argb);
    }

    public static Font font() {
        return Minecraft.getInstance().font;
    }

    public static int width(String s) {
        return font().width(s);
    }

    public static int width(Component c) {
        return font().width(c);
    }

    public static void text(GuiGraphicsExtractor g, String s, int x, int y, int argb) {
        g.text(font(), s, x, y, argb, false);
    }

    public static void text(GuiGraphicsExtractor g, Component s, int x, int y, int argb) {
        g.text(font(), s, x, y, argb, false);
    }

    public static void text(GuiGraphicsExtractor g, FormattedCharSequence s, int x, int y, int argb) {
        g.text(font(), s, x, y, argb, false);
    }

    /** Centred on {@code cx}. */
    public static void centered(GuiGraphicsExtractor g, String s, int cx, int y, int argb) {
        text(g, s, cx - width(s) / 2, y, argb);
    }

    public static void right(GuiGraphicsExtractor g, String s, int right, int y, int argb) {
        text(g, s, right - width(s), y, argb);
    }

    /** {@code s} at integer {@code scale}. */
    public static void big(GuiGraphicsExtractor g, String s, int x, int y, int scale, int argb) {
        // Push and pop bracket the scale so that later draws keep the unscaled pose.
        var pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling keeps x and y in screen units; only the glyphs grow.
        pose.translate(x, y);
        pose.scale((float) scale);
        g.text(font(), s, 0, 0, argb, false);
        pose.popMatrix();
    }

    /** {@code s} cut to {@code maxWidth} with an ellipsis; returns it untouched when it already fits. */
    public static String ellipsize(final String s, final int maxWidth) {
        if (width(s) <= maxWidth) return s;
        // Room for the two-dot ellipsis is taken first, clamped at zero so a very narrow limit
        // yields just "..". The trailing space is stripped so the dots sit against the last
        // letter.
        final String cut = font().plainSubstrByWidth(s, Math.max(0, maxWidth - width("..")));
        return cut.stripTrailing() + "..";
    }

    /** The vanilla word-wrap every prose block routes through. */
    public static List<FormattedCharSequence> wrap(String s, int maxWidth) {
        // Widths under 10 are raised to 10, so a tiny or negative limit still wraps instead of
        // splitting every character apart.
        return font().split(FormattedText.of(s), Math.max(10, maxWidth));
    }

    /**
     * Draws {@code s} word-wrapped from {@code (x, y)}, at most {@code maxLines} lines; returns the y
     * after the last line.
     */
    public static int paragraph(GuiGraphicsExtractor g, String s, int x, int y,
                                int maxWidth, int argb, int maxLines) {
        final List<FormattedCharSequence> lines = wrap(s, maxWidth);
        // Stops at whichever comes first, the wrapped line count or maxLines; a maxLines of zero
        // or less draws nothing and returns y unchanged.
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            text(g, lines.get(i), x, y, argb);
            // Each line takes 10 pixels, so three lines drawn from y=20 return 50.
            y += 10;
        }
        return y;
    }

    public static int lines(String s, int maxWidth) {
        return wrap(s, maxWidth).size();
    }

    /**
     * Turns any RGB into an opaque ink that reads on the cream page. Input alpha is ignored.
     */
    public static int ink(int rgb) {
        // Blend the colour with the ink.
        int c = Ui.mix(0xFF000000 | rgb, INK, 0.25f) & 0x00FFFFFF;
        // Keep it legible on the page: darken, at most 8 times, until luminance is 0.4 or less.
        for (int i = 0; i < 8 && Ui.luminance(c) > 0.4f; i++) c = Ui.shade(c, 0.86f);
        // Darkening stops after 8 steps even if the colour is still too light; 0.86 to the 8th is
        // about 0.30 of the start.
        return 0xFF000000 | c;
    }

    public static int alpha(int argb, float a) {
        return Ui.fade(argb, a);
    }

    /** The label of {@code key}: controller glyph when a controller is in use and has one, the key's name otherwise. */
    public static Component keyLabel(final KeyMapping key) {
        // The glyph is only used while a controller is active, and a null glyph falls back to the
        // key's text.
        if (ControlifyBridge.usingController()) {
            final Component glyph = ControlifyBridge.glyph(key);
            if (glyph != null) return glyph;
        }
        return Component.literal(keyText(key));
    }

    /** The plain-text label of {@code key}, for copy that has to be a string. */
    public static String keyText(final KeyMapping key) {
        return Hud.shortKey(key);
    }

    /** A UI cue, or silence when menu sounds are turned off. */
    public static void sound(final SoundEvent s, final float pitch, final float volume) {
        // Checked on every call, so toggling the setting takes effect immediately.
        if (!ClientConfig.get(ClientConfig.MENU_SOUNDS)) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, volume));
    }

    private Paper() {}
}
