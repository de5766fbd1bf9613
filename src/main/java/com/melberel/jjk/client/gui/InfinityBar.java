package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * Limitless/Infinity meter, a sibling of {@link CeBar}. It takes the vanilla
 * food slot while Infinity is in use (the food row is replaced once it is
 * mostly faded in), or draws as its own layer when the bars are separate.
 * An icon sits left of the bar; a state label is right-aligned above it.
 */
public final class InfinityBar {

    private static final int BLUE = 0xBFE3FF;
    private static final int VIOLET = 0xB58CFF;
    private static final int RED = 0xFF4A4A;

    private static final Identifier XP_BG = Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier INF_ICON = JJK.id("hud/infinity_icon");

    private static final int ICON = 9;

    private static final int GRACE_TICKS = 20;
    private static long clock;
    /**
     * Starts far in the past so the bar starts hidden; halving keeps clock - lastBusy from
     * overflowing.
     */
    private static long lastBusy = Long.MIN_VALUE / 2;

    private static float blend; // 0 hidden - 1 shown, eased on the client
    private static float shown = -1f;
    private static boolean want;
    private static final Ui.Clock CLOCK = new Ui.Clock();
    private static final Ui.Clock CLOCK_DRAW = new Ui.Clock();

    private static boolean has(SorcererData d) {
        // A negative meter is treated as not having the meter.
        return d.awakened() && !d.heavenly() && d.hasTechnique("limitless") && d.infinityMeter() >= 0f;
    }

    public static void tick() {
        clock++;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !p.isAlive()) {
            want = false;
            return;
        }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!has(d)) { want = false; return; }
        // State 0 is idle; any other state or a non-full meter counts as busy.
        if (d.infinityState() != 0 || d.infinityMeter() < 0.995f) lastBusy = clock;
        // The bar stays wanted for 20 ticks after the last busy tick before fading out.
        want = clock - lastBusy <= GRACE_TICKS;
    }

    public static void frame() {
        float dt = CLOCK.tick();
        // blend moves by dt/0.3 per frame, so a full fade takes about 0.3s, clamped to 0..1.
        blend = Math.max(0f, Math.min(1f, blend + (want ? dt : -dt) / 0.3f));
    }

    /** Draws over the food layer while the bar is visible, replacing the food row once mostly faded in. */
    public static void onLayer(RenderGuiLayerEvent.Pre e) {
        Identifier name = e.getName();
        // Only hooks the food layer, and only while partly visible in combined-bar mode.
        if (!name.equals(VanillaGuiLayers.FOOD_LEVEL) || blend <= 0f || CeBar.separate()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || Hud.hidden(mc)) return;
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!has(d)) return;
        HudLayout.push(e.getGuiGraphics(), "infinity_bar");
        try {
            draw(e.getGuiGraphics(), d, false);
        } finally {
            HudLayout.pop(e.getGuiGraphics());
        }
        // Past half opacity the food row is swapped out so both don't overlap visibly.
        if (blend > 0.5f) Hud.replaceFood(e, mc);
    }

    /** Separate-bars mode: the meter is drawn as its own layer. */
    public static void renderSeparate(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!CeBar.separate() || p == null || Hud.hidden(mc) || !p.isAlive()) return;
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (has(d)) draw(g, d, true);
    }

    private static void draw(GuiGraphicsExtractor g, SorcererData d, boolean separate) {
        float t = separate ? 1f : Ui.easeInOutCubic(blend);
        float a = t;

        float right = g.guiWidth() / 2f + 91;
        float x = right - 81;
        float y = separate ? g.guiHeight() - 82 : g.guiHeight() - 39 + 2;
        // The marked rect spans the bar plus the 10-pixel label area above it, before any layout
        // offset.
        HudLayout.mark("infinity_bar", x, y - 10, 81, 5 + 10);

        int state = d.infinityState();
        float target = Ui.clamp01(d.infinityMeter());
        float dt = CLOCK_DRAW.tick();
        // On the first draw the display jumps to the target instead of easing up from zero.
        if (shown < 0f) shown = target;
        shown = Ui.approach(shown, target, 12f, dt);

        double now = Ui.now();
        int col;
        String label;
        if (state == 1) { // broken
            col = RED;
            label = I18n.get("jjk.hud.infinity.broken");
        } else if (state == 2) { // no cursed energy
            col = 0x8A8A96; // neutral grey
            label = I18n.get("jjk.hud.infinity.no_ce");
        } else {
            float strain = 1f - shown;
            // Strain 0..0.35 is blue, 0.35..0.7 blends blue to violet, 0.7..0.95 blends violet to
            // red; e.g. 0.525 is half blue, half violet.
            col = strain < 0.35f ? BLUE
                    : strain < 0.7f ? Ui.mix(BLUE, VIOLET, (strain - 0.35f) / 0.35f)
                    : Ui.mix(VIOLET, RED, Math.min(1f, (strain - 0.7f) / 0.25f));
            label = I18n.get("jjk.hud.infinity.label");
        }

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // While fading in, the bar slides up from 4 pixels below.
        pose.translate(0, (1f - t) * 4f);

        int xi = Math.round(x);
        int yi = Math.round(y);
        // 81 minus the 9-pixel icon and a 1-pixel gap leaves a 71-pixel track.
        int bw = Math.round(81) - ICON - 1;
        int bx = xi + ICON + 1;
        // Broken pulses so it does not look like a frozen bar.
        float pulse = state == 1 ? 0.6f + 0.4f * (float) Math.sin(now * 8) : 1f;

        g.blitSprite(RenderPipelines.GUI_TEXTURED, INF_ICON, xi, yi - 2, ICON, ICON, Ui.argb(Ui.tint(col, 0.2f), pulse * a));

        // The background is built from the left part of the sprite plus its last column as a right
        // cap, so it fits any width.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, 182, 5, 0, 0, bx, yi, bw - 1, 5, Ui.argb(0xFFFFFF, a));
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, 182, 5, 181, 0, bx + bw - 1, yi, 1, 5, Ui.argb(0xFFFFFF, a));
        // No CE shows an empty track; broken dims the fill.
        int fw = state == 2 ? 0 : Math.round(bw * shown);
        float k = state == 1 ? 0.55f : 1f;
        if (fw > 0)
            CeBar.fill(g, bx, yi, 0, Math.min(fw, bw - 1), col, a * k);
        if (fw >= bw) // end cap once full
            g.blitSprite(RenderPipelines.GUI_TEXTURED, CeBar.CE_FILL, 182, 5, 181, 0, bx + bw - 1, yi, 1, 5, Ui.argb(Ui.tint(col, 0.3f), a * k));

        // The label is hidden in the idle state.
        if (state != 0) {
            Font font = Minecraft.getInstance().font;
            // Above the bar, right edge pinned to it.
            g.text(font, label, Math.round(right) - font.width(label), yi - 10, Ui.argb(Ui.tint(col, 0.35f), pulse * a), true);
        }
        pose.popMatrix();
    }

    private InfinityBar() {
    }
}
