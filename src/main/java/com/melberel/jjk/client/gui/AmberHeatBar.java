package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.kashimo.AmberHeat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * The amber heat bar: a gauge on the food line that fills with {@link AmberHeat} heat,
 * tinted by {@link AmberHeat#color}, with warning sounds that climb with the level. While
 * fully shown it replaces the food bar, or sits above it when the infinity meter is up.
 */
public final class AmberHeatBar {
    private AmberHeatBar() {}

    private static final float W = 81;
    private static final int ICON = 9;
    private static final int GRACE_TICKS = 40; // how long a quiet bar lingers
    private static final Identifier XP_BG =
            Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier ICON_ID = JJK.id("hud/amber_heat_icon");
    private static final int RED = 0xFF5A6A;

    // ---- state, driven by the client tick / frame ----------------------------------------

    private static long clock;            // client ticks counted by tick()
    /**
     * Starting at half the minimum keeps clock - lastBusy from overflowing while the bar is hidden
     * from the start.
     */
    private static long lastBusy = Long.MIN_VALUE / 2;
    private static float blend;
    private static float shown = -1;      // drawn heat, eased toward the truth
    private static boolean want;          // should we be on screen
    private static int band;              // last warned heat band
    private static double flashAt = -10;  // when the last band was crossed (the white flash)
    private static long nextCrackle, nextBeep; // when the next warning sound is allowed

    /** Whether this sorcerer has the amber technique. */
    private static boolean has(SorcererData d) {
        // Awakened sorcerers without the amber technique, and heavenly ones, never get the bar.
        return d.awakened() && !d.heavenly() && d.hasTechnique("mythical_beast_amber");
    }

    /** Client tick: whether the bar is wanted, and the warning sounds. */
    public static void tick() {
        clock++;
        LocalPlayer p = Minecraft.getInstance().player;
        // Without a living player the bar fades out and no sounds play.
        if (p == null || !p.isAlive()) { want = false; return; }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!has(d)) { want = false; return; }
        // Any heat or an overheat keeps the bar up; it lingers for the grace period after.
        if (AmberHeat.heat(d) > 0.005f || AmberHeat.overheating(p)) lastBusy = clock;
        // The bar stays wanted for 40 ticks after the last tick with heat above 0.005 or an
        // overheat.
        want = clock - lastBusy <= GRACE_TICKS;
        warn(AmberHeat.heat(d), AmberHeat.overheating(p));
    }

    /**
     * Warning sounds. Crossing into a higher band (50%, 75%, 90%) flashes the bar and
     * plays a chime that rises with the band; above 60% a crackle repeats, and above 85%
     * a hiss, both faster as the heat climbs. Overheating stays silent here.
     */
    private static void warn(float heat, boolean over) {
        // Bands: 0 below 50%, 1 from 50%, 2 from 75%, 3 from 90%.
        int now = heat >= 0.90f ? 3 : heat >= 0.75f ? 2 : heat >= 0.5f ? 1 : 0;
        // Overheating pins the band at 3, so no chime plays when heat falls back after it.
        if (over) { band = 3; return; }
        // Only rising bands chime; falling heat lowers the band silently, so the next climb chimes
        // again.
        if (now > band) {
            flashAt = Ui.now();
            if (band == 0) {
                ui(SoundEvents.FIRE_EXTINGUISH, 1.7f, 0.35f);
                ui(SoundEvents.REDSTONE_TORCH_BURNOUT, 1.3f, 0.40f);
            } else ui(SoundEvents.FIRE_EXTINGUISH, 1.3f + 0.20f * now, 0.45f);
            if (band > 0) ui(SoundEvents.LAVA_EXTINGUISH, 1.1f + 0.15f * now, 0.20f + 0.08f * now);
        }
        band = now;
        // Crackle, alternating its sound each tick parity.
        if (heat >= 0.60f && clock >= nextCrackle) {
            // f runs 0 to 1 over 60% to 100% heat; at 80% f = 0.5, so the next crackle comes 16
            // ticks later.
            float f = Math.min(1f, (heat - 0.60f) / 0.40f);
            ui(clock % 2 == 0 ? SoundEvents.CAMPFIRE_CRACKLE : SoundEvents.SMOKER_SMOKE,
                    0.9f + 0.4f * f, 0.30f + 0.35f * f);
            nextCrackle = clock + Math.round(26 - 20f * f);
        }
        if (heat >= 0.85f && clock >= nextBeep) {
            // f runs 0 to 1 over 85% to 100%; at full heat the hiss repeats every 7 ticks, at 85%
            // every 16.
            float f = Math.min(1f, (heat - 0.85f) / 0.15f);
            ui(SoundEvents.LAVA_EXTINGUISH, 0.8f + 0.5f * f, 0.25f + 0.20f * f);
            nextBeep = clock + Math.round(16 - 9f * f);
        }
    }
    private static void ui(SoundEvent s, float pitch, float vol) {
        warnings++;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, vol));
    }

    /** Per frame: fades the bar in or out over 0.3 seconds. */
    public static void frame() {
        float dt = CLOCK.tick();
        // Blend is clamped to 0..1, so a full fade in or out takes 0.3 seconds of frame time.
        blend = Math.max(0, Math.min(1, blend + (want ? dt : -dt) / 0.30f));
    }

    public static void onLayer(RenderGuiLayerEvent.Pre e) {
        // The bar draws only in the food layer's pre event and only while at least partly faded
        // in.
        if (!e.getName().equals(VanillaGuiLayers.FOOD_LEVEL) || blend <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || Hud.hidden(mc)) return;
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!has(d)) return;
        // While the infinity meter shows, this bar sits one line higher.
        boolean infinity = d.hasTechnique("limitless") && d.infinityMeter() >= 0
                && (d.infinityState() != 0 || d.infinityMeter() < 0.995f);
        HudLayout.push(e.getGuiGraphics(), "amber_heat");
        // The pop sits in finally so the layout stack stays balanced if drawing throws.
        try { draw(e.getGuiGraphics(), d, p, infinity ? -10 : 0); }
        finally { HudLayout.pop(e.getGuiGraphics()); }
        // Past half blend the bar takes the food slot or pushes the right-side HUD up by one line;
        // below that, the food bar still draws under it.
        if (blend <= 0.5f) return;
        // Mostly shown: take the food bar's place, or claim the extra line above it.
        if (!infinity) Hud.replaceFood(e, mc);
        else mc.gui.hud.rightHeight += 10;
    }

    private static void draw(GuiGraphicsExtractor g, SorcererData d, LocalPlayer p, int dy) {
        float t = Ui.easeInOutCubic(blend);
        float right = g.guiWidth() / 2f + 91, x = right - W;
        float y = g.guiHeight() - 39 + 2 + dy; // the food line, or one line up
        HudLayout.mark("amber_heat", x, y - 2, W, ICON);
        boolean over = AmberHeat.overheating(p);
        float target = over ? 1 : Ui.clamp01(AmberHeat.heat(d));
        float dt = CLOCK_DRAW.tick();
        // A negative value means nothing drawn yet, so the first frame jumps straight to the real
        // heat.
        if (shown < 0) shown = target;
        shown = Ui.approach(shown, target, 10, dt);
        double now = Ui.now();
        int col = AmberHeat.color(shown);

        // The fill pulses above 75%, and faster while overheating.
        float pulse = over ? 0.55f + 0.45f * (float) Math.sin(now * 14)
                : shown > 0.75f ? 0.75f + 0.25f * (float) Math.sin(now * (6 + 10 * (shown - 0.75f))) : 1;
        // The bar shakes from half full on, hardest while overheating.
        float amp = over ? 3.2f : shown < 0.5f ? 0 : 0.4f + 2f * (shown - 0.5f) / 0.5f;
        // Two sine waves of unrelated frequency give a shake that does not look periodic; at 75%
        // heat amp is 1.4 pixels.
        float sx = amp * (float) (0.6 * Math.sin(now * 53) + 0.4 * Math.sin(now * 31.7 + 1.3));
        float sy = amp * 0.6f * (float) (0.55 * Math.sin(now * 47.3 + 0.7) + 0.45 * Math.sin(now * 23.9));
        shake = amp;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // While fading in, the bar slides up from 4 pixels lower.
        pose.translate(sx, (1 - t) * 4 + sy);
        int xi = Math.round(x), yi = Math.round(y), bw = Math.round(W) - ICON - 1;
        int bx = xi + ICON + 1;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ICON_ID, xi, yi - 2, 9, 9,
                Ui.argb(Ui.tint(col, 0.2f), pulse * t));
        // The background is cut into a body and a 1-pixel right end cap from the 182-wide
        // experience sprite so it fits the shorter bar.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, 182, 5, 0, 0, bx, yi, bw - 1, 5, Ui.argb(0xFFFFFF, t));
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, 182, 5, 181, 0, bx + bw - 1, yi, 1, 5, Ui.argb(0xFFFFFF, t));
        int fw = Math.round(bw * shown);
        // The fill stops one pixel short of the end; the cap below is added only when full.
        if (fw > 0) CeBar.fill(g, bx, yi, 0, Math.min(fw, bw - 1), col, t * (over ? pulse : 1));
        if (fw >= bw) // full: the fill's end cap
            g.blitSprite(RenderPipelines.GUI_TEXTURED, CeBar.CE_FILL, 182, 5, 181, 0, bx + bw - 1, yi, 1, 5,
                    Ui.argb(Ui.tint(col, 0.3f), t));
        // A band crossing flashes white and fades; from 90% or overheating it flickers steadily.
        float flash = Ui.clamp01(1 - (float) (now - flashAt) / 0.35f);
        // From 90% or overheating the flash never drops below about zero, flickering at 18 or 30
        // radians per second.
        if (shown >= 0.9f || over) flash = Math.max(flash, 0.35f + 0.35f * (float) Math.sin(now * (over ? 30 : 18)));
        if (flash > 0 && fw > 0) {
            g.fill(RenderPipelines.GUI, bx, yi, bx + Math.min(fw, bw), yi + 5,
                    Ui.argb(0xFFFFFF, 0.6f * flash * flash * t));
        }
        // A small dark tick marks the half-full point.
        g.fill(RenderPipelines.GUI, bx + bw / 2, yi + 1, bx + bw / 2 + 1, yi + 4, Ui.argb(0x23212A, 0.55f * t));
        if (over || shown > 0.75f) { // the label only when hot
            Font font = Minecraft.getInstance().font;
            String msg = I18n.get(over ? "jjk.hud.amber.overheat" : "jjk.hud.amber.heat");
            g.text(font, msg, Math.round(right) - font.width(msg), yi - 10,
                    Ui.argb(over ? RED : Ui.tint(col, 0.35f), pulse * t), true);
        }
        pose.popMatrix();
    }

    private static final Ui.Clock CLOCK = new Ui.Clock(), CLOCK_DRAW = new Ui.Clock();
    /** The bar's current shake amplitude. */
    public static float shake;
    /** Test hook: warning sounds played so far. */
    public static int warnings;
}
