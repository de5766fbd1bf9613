package com.melberel.jjk.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * The shared maths, colour, text and animation layer of the paper-style HUD and screens. Colours
 * are 0xRRGGBB unless a name says ARGB; alphas and factors run 0..1.
 */
public final class Ui {

    /** Font presets: a scale over the vanilla font, and whether the text is bold. */
    public enum Type {
        TINY(0.5f, false), SMALL(0.75f, false), BODY(1f, false), BOLD(1f, true), TITLE(1.5f, true);

        public final float scale;
        public final boolean bold;

        Type(float scale, boolean bold) {
            this.scale = scale;
            this.bold = bold;
        }
    }

    /** Frame timer: each tick() gives the seconds since the previous one, at most 0.1. */
    public static final class Clock {
        private long last = -1;

        public float tick() {
            long now = System.nanoTime();
            // The first tick has nothing to measure from; a long stall counts as 0.1 s so springs
            // and fades don't jump.
            float dt = last < 0 ? 0 : Math.min(0.1f, (now - last) / 1.0e9f);
            last = now;
            return dt;
        }
    }

    /** A damped spring easing {@code value} towards {@code target}. */
    public static final class Spring {
        public float value, target, velocity;
        private final float stiffness, damping;

        public Spring(float value, float stiffness, float damping) {
            this.value = value;
            this.target = value;
            this.stiffness = stiffness;
            this.damping = damping;
        }

        /** A lively spring that overshoots a little, resting at {@code start}. */
        public static Spring bouncy(float start) {
            // With unit mass the damping ratio is 14 / (2 * sqrt(320)), about 0.39, so the value
            // passes its target before settling.
            return new Spring(start, 320f, 14f);
        }

        /** Advances by {@code dt} seconds and returns the new value. */
        public float update(float dt) {
            // Semi-implicit Euler in steps of at most 1/120 s keeps stiff springs stable.
            for (float left = dt; left > 0; left -= 1 / 120f) {
                // The last step takes whatever is left. dt = 0.02 gives two steps of 1/120 s and
                // one of about 1/300 s, and dt = 0 runs no step.
                float h = Math.min(left, 1 / 120f);
                // Velocity is updated first and the value moves by the new velocity. That order is
                // what keeps the step stable.
                velocity += (stiffness * (target - value) - damping * velocity) * h;
                value += velocity * h;
            }
            return value;
        }

        /** Adds a push to the velocity. */
        public void kick(float impulse) {
            velocity += impulse;
        }

        /** Jumps straight to {@code v} and rests there. */
        public void snap(float v) {
            value = target = v;
            velocity = 0;
        }
    }

    // ---- colour ----

    /** RGB plus an alpha of 0..1, clamped. */
    public static int argb(int rgb, float alpha) {
        // The alpha is truncated and clamped: 0.5 gives 127, and anything above 1 gives 255. The
        // alpha byte of rgb is dropped.
        return (clamp((int) (alpha * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Lightens an RGB towards white by {@code k}. */
    public static int tint(int rgb, float k) {
        return mix(rgb & 0xFFFFFF, 0xFFFFFF, k) & 0xFFFFFF;
    }

    /** Darkens by scaling each channel by {@code k}; the alpha byte is kept. */
    public static int shade(int rgb, float k) {
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (rgb & 0xFF000000) | (clamp(r, 0, 255) << 16) | (clamp(g, 0, 255) << 8) | clamp(b, 0, 255);
    }

    /** Scales an ARGB colour's alpha by {@code alpha}. */
    public static int fade(int argb, float alpha) {
        // The old alpha, as a fraction, is multiplied in: 0x80 faded by 0.5 gives 0x40.
        return argb(argb, ((argb >>> 24) / 255f) * clamp01(alpha));
    }

    /** Blends two ARGB colours channel by channel; t=0 gives a, t=1 gives b. */
    public static int mix(int a, int b, float t) {
        t = clamp01(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            // With t clamped, each result lies between the two source bytes and never spills into
            // the next channel.
            out |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return out;
    }

    /** A technique colour made bright enough to read as an accent on the dark HUD. */
    public static int accent(int techniqueColor) {
        int c = techniqueColor & 0xFFFFFF;
        // Pure blue, 0x0000FF, has a luminance of about 0.07 and comes out as 0x7373FF.
        return luminance(c) < 0.35f ? tint(c, 0.45f) : c;
    }

    /** Relative luminance, 0..1. */
    public static float luminance(int rgb) {
        return (0.2126f * ((rgb >> 16) & 0xFF) + 0.7152f * ((rgb >> 8) & 0xFF) + 0.0722f * (rgb & 0xFF)) / 255f;
    }

    // ---- time and easing ----

    /** Seconds on a steady clock. */
    public static double now() {
        return System.nanoTime() / 1.0e9;
    }

    public static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    public static float easeOutCubic(float t) {
        float u = 1 - clamp01(t);
        return 1 - u * u * u;
    }

    public static float easeInCubic(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    public static float easeInOutCubic(float t) {
        t = clamp01(t);
        // Both halves give 0.5 at t = 0.5, so the curve has no jump there.
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    /** Overshoots a little past 1 before settling. */
    public static float easeOutBack(float t) {
        // This gives 0 at t = 0 and 1 at t = 1, and peaks about 10% above 1 in between.
        float c1 = 1.70158f, c3 = c1 + 1, u = clamp01(t) - 1;
        return 1 + c3 * u * u * u + c1 * u * u;
    }

    /** Moves {@code cur} towards {@code target} at {@code rate} per second, the same at any frame rate. */
    public static float approach(float cur, float target, float rate, float dt) {
        // The factors multiply across frames, which makes this frame-rate independent. Rate 10
        // over 0.1 s closes 1 - e^-1, about 63% of the gap, the same as two frames of 0.05 s.
        return cur + (target - cur) * (1 - (float) Math.exp(-rate * dt));
    }

    // ---- text ----

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** The text in the preset's style (bold for the bold presets). */
    public static Component styled(Type t, String s) {
        MutableComponent c = Component.literal(s);
        return t.bold ? c.withStyle(st -> st.withBold(true)) : c;
    }

    public static float width(Type t, FormattedCharSequence s) {
        return font().width(s) * t.scale;
    }

    private static float width(Type t, String s) {
        // Measured on the styled text so that bold glyphs count toward the width.
        return width(t, styled(t, s).getVisualOrderText());
    }

    /** The y at which text of the preset sits centred in a box of height {@code h} at {@code y}. */
    public static float centerBaseline(Type t, float y, float h) {
        // Centres a height of lineHeight - 1 scaled by the preset. With a line height of 9, TITLE
        // text is 12 tall, so in a 20-high box it sits 4 below y.
        return y + (h - (font().lineHeight - 1) * t.scale) / 2f;
    }

    public static void text(GuiGraphicsExtractor g, Type t, FormattedCharSequence s, float x, float y, int argb) {
        Matrix3x2fStack pose = g.pose();
        // Every push needs its pop, or the offset and scale leak into whatever is drawn next.
        pose.pushMatrix();
        // Translating before scaling keeps x and y in unscaled screen units, so only the glyphs
        // are scaled.
        pose.translate(x, y);
        pose.scale(t.scale);
        g.text(font(), s, 0, 0, argb, false);
        pose.popMatrix();
    }

    public static void text(GuiGraphicsExtractor g, Type t, String s, float x, float y, int argb) {
        text(g, t, styled(t, s).getVisualOrderText(), x, y, argb);
    }

    public static void textCentered(GuiGraphicsExtractor g, Type t, String s, float cx, float y, int argb) {
        text(g, t, s, cx - width(t, s) / 2f, y, argb);
    }

    public static void textRight(GuiGraphicsExtractor g, Type t, String s, int right, int y, int argb) {
        text(g, t, s, right - width(t, s), y, argb);
    }

    private Ui() {
    }
}
