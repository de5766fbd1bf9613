package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * The Cursed Energy bar. By default it shares the vanilla experience bar's slot: the experience
 * bar shows at rest, the CE bar while anything is happening, and {@link #blend} cross-fades and
 * slides between the two.
 *
 * <p>{@link #want} is true while the pool is not full, a charge, sustain or Domain is active, or a
 * jackpot is running, and stays true for {@link #FULL_GRACE_TICKS} ticks after that settles.
 * With the separate-bars option on, the CE bar is drawn on its own slot instead.
 */
public final class CeBar {
    private CeBar() {}

    // ---- Textures --------------------------------------------------------------------------

    private static final Identifier XP_BG = Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier XP_FILL = Identifier.withDefaultNamespace("hud/experience_bar_progress");
    static final Identifier CE_FILL = JJK.id("hud/ce_bar_progress");

    // ---- Activity detection ----------------------------------------------------------------

    /** Ticks to keep the CE bar shown once it has filled up or stopped being busy. */
    private static final int FULL_GRACE_TICKS = 20;

    // ---- Layout ----------------------------------------------------------------------------

    private static final float W = 182f, H = 5f;

    // ---- State -----------------------------------------------------------------------------

    private static long clock;
    /**
     * Kept at half of Long.MIN_VALUE so that clock minus it cannot overflow; the grace check in
     * tick then reads these as long past rather than wrapping to a negative gap.
     */
    private static long lastNotFull = Long.MIN_VALUE / 2;
    private static long lastBusy = Long.MIN_VALUE / 2;
    private static float lastCe = -1;
    private static @Nullable LocalPlayer lastPlayer;
    /** 0 = experience bar, 1 = CE bar. */
    private static float blend;
    private static boolean want;

    private static final Ui.Clock CLOCK = new Ui.Clock();

    /** Smoothed fill fraction currently drawn; negative until first drawn. */
    private static float shown = -1;
    /** Trailing fill fraction that lingers behind drops. */
    private static float ghost = -1;
    private static double lastDrop;
    private static boolean regenerating;

    // ---- Public API ------------------------------------------------------------------------

    /** Called once per client tick. */
    public static void tick() {
        clock++;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            lastCe = -1;
            lastPlayer = null;
            want = false;
            return;
        }
        SorcererData d = p.getData(ModAttachments.SORCERER);
        // A new LocalPlayer instance drops the CE history so a regen reading and the grace window
        // are not carried over from the old one.
        if (p != lastPlayer) {
            lastPlayer = p;
            lastCe = -1;
            lastBusy = lastNotFull = Long.MIN_VALUE / 2;
        }
        // Unawakened, heavenly or dying players never want the bar; lastCe is cleared so the next
        // live tick does not read a jump as regeneration.
        if (!d.awakened() || d.heavenly() || p.isDeadOrDying()) {
            want = false;
            lastCe = -1;
            return;
        }

        float ce = d.ce();
        float max = Math.max(1f, d.maxCe());
        // Needs a previous reading: lastCe is -1 after a reset, so the first tick never counts as
        // regenerating. The 0.001 margin keeps float noise from flagging a rise.
        regenerating = lastCe >= 0 && ce > lastCe + 0.001f;
        lastCe = ce;

        // The pool counts as full within a tolerance, so small sync differences don't keep the
        // bar shown.
        if (!full(ce, max)) lastNotFull = clock;
        if (!d.charging().isEmpty() || d.domainActive() || !d.sustaining().isEmpty()) lastBusy = clock;
        // A running jackpot keeps the bar shown as well.
        if (jackpotEnd(d) > 0) lastBusy = clock;
        // Shown while either timestamp is under 20 ticks old. For example, filling up at clock 100
        // keeps want true through clock 119 and false from 120.
        want = (clock - Math.max(lastNotFull, lastBusy)) < FULL_GRACE_TICKS;
    }

    /** Running jackpot's end timestamp, or {@code -1} when none. */
    static long jackpotEnd(SorcererData d) {
        // The end time is only trusted while the idg_jp flag is set; if the flag is on but the end
        // is missing this still returns -1.
        return d.extra().getBooleanOr("idg_jp", false)
                ? d.extra().getLongOr("idg_jp_end", -1) : -1;
    }

    /** Ticks left on the running jackpot, sub-tick interpolated; 0 when none. */
    public static float jackpotLeft(SorcererData d, float partial) {
        Minecraft mc = Minecraft.getInstance();
        long end = jackpotEnd(d);
        // Goes by the level's game time, so it is 0 without a level, and it never goes negative
        // once the end has passed.
        return end < 0 || mc.level == null ? 0 : Math.max(0, end - mc.level.getGameTime() - partial);
    }

    /** True when the pool is (within the 0.5 tolerance) topped up. */
    private static boolean full(float ce, float max) {
        // For example, with max 100 any ce of 99.5 or more counts as full.
        return ce >= max - 0.5f;
    }

    /** How far the handover has passed, 0 (exp bar) … 1 (CE bar). */
    public static float blend() {
        return blend;
    }

    /** Called each frame. Advances {@link #blend} toward the current target. */
    public static void frame() {
        float dt = CLOCK.tick();
        // Moves at 1/0.35 per second, so a full cross-fade takes 0.35 s either way, clamped to [0,
        // 1].
        blend = Math.max(0f, Math.min(1f, blend + (want ? dt : -dt) / 0.35f));
    }

    // ---- Hooks -----------------------------------------------------------------------------

    /** Hides the vanilla layers this bar replaces. */
    public static void onLayer(RenderGuiLayerEvent.Pre e) {
        Identifier name = e.getName();
        // The bar is drawn once, at the background layer; the other layers at this slot are
        // cancelled so nothing shows twice.
        boolean bg = name.equals(VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND);
        if (!bg && !name.equals(VanillaGuiLayers.EXPERIENCE_LEVEL)
                && !name.equals(VanillaGuiLayers.CONTEXTUAL_INFO_BAR)) return;
        // While blend is 0 the vanilla layers draw untouched. Any non-zero blend makes this method
        // own the slot.
        if (blend <= 0) return;
        // The CE bar on its own slot — the draw runs on the separate-bars layer instead.
        if (separate()) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || Hud.hidden(mc)) return;
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!d.awakened() || d.heavenly()) return;
        if (bg) {
            HudLayout.push(e.getGuiGraphics(), "ce_bar");
            try {
                draw(e.getGuiGraphics(), e.getPartialTick(), mc, p, d, false);
            } finally {
                HudLayout.pop(e.getGuiGraphics());
            }
        }
        // All three matched layers are cancelled, including the background after the bar has drawn
        // in its place.
        e.setCanceled(true);
    }

    /** Whether the CE bar is being drawn on {@link #renderSeparate}'s own layer. */
    static boolean separate() {
        return ClientConfig.get(ClientConfig.SEPARATE_BARS);
    }

    /** Draws the CE bar on its own slot, leaving the experience bar alone. */
    public static void renderSeparate(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!separate() || p == null || Hud.hidden(mc) || p.isDeadOrDying()) return;
        SorcererData d = p.getData(ModAttachments.SORCERER);
        if (!d.awakened() || d.heavenly()) return;
        draw(g, delta, mc, p, d, true);
    }

    /**
     * Draws the bar and its number. {@code separate} settles where it sits and whether the
     * experience half is drawn alongside it.
     */
    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta, Minecraft mc, LocalPlayer p, SorcererData d, boolean separate) {
        // On its own slot the bar is always fully shown; in the shared slot the eased blend drives
        // both the fade and the slide.
        float t = separate ? 1 : Ui.easeInOutCubic(blend);

        float x = (g.guiWidth() - W) / 2f;
        float y = separate ? g.guiHeight() - 56 : g.guiHeight() - 24 - H;
        HudLayout.mark("ce_bar", x, y - 11, W, 16);

        // Whether the experience half is on this slot at all.
        boolean xpSlot = !separate && mc.gameMode != null && mc.gameMode.hasExperience()
                && p.jumpableVehicle() == null && !p.connection.getWaypointManager().hasWaypoints();
        // ---- Experience half ------------------------------------------------------
        if (xpSlot && t < 1) {
            float a = 1 - t;
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // The experience half slides down by up to 4 px as the CE half comes in, and the CE
            // half does the reverse in the second translate below.
            pose.translate(0, t * 4);

            int xi = Math.round(x), yi = Math.round(y);
            if (p.getXpNeededForNextLevel() > 0) {
                // 183 rather than 182 matches the width scale the vanilla bar uses for progress.
                int progress = (int) (p.experienceProgress * 183.0F);
                g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, xi, yi, 182, 5, a);
                if (progress > 0)
                    g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_FILL, 182, 5, 0, 0, xi, yi, progress, 5, Ui.argb(0xFFFFFF, a));
            }
            if (p.experienceLevel > 0) {
                Component str = Component.translatable("gui.experience.level", p.experienceLevel);
                int tx = (g.guiWidth() - mc.font.width(str)) / 2;
                int ty = g.guiHeight() - 24 - 9 - 2;
                int outline = Ui.argb(0, a);
                g.text(mc.font, str, tx + 1, ty, outline, false);
                g.text(mc.font, str, tx - 1, ty, outline, false);
                g.text(mc.font, str, tx, ty + 1, outline, false);
                g.text(mc.font, str, tx, ty - 1, outline, false);
                g.text(mc.font, str, tx, ty, Ui.argb(0x80FF20, a), false);
            }
            pose.popMatrix();
        }

        // ---- CE half --------------------------------------------------------------
        float a = t;
        float ce = d.ce();
        float max = Math.max(1f, d.maxCe());
        // An active jackpot repurposes the bar: it shows the jackpot's remaining runtime
        // instead of the pool.
        float jpLeft = jackpotLeft(d, delta.getGameTimeDeltaPartialTick(false));
        boolean jp = jackpotEnd(d) > 0;
        // When a jackpot is running, the bar shows the remaining time scaled against 5020 ticks
        // instead of the CE pool.
        float target = jp ? Ui.clamp01(jpLeft / 5020f) : Ui.clamp01(ce / max);

        float dt = CLOCK_DRAW.tick();
        double now = Ui.now();
        // The first draw snaps to the target so the bar doesn't animate up from empty.
        if (shown < 0) {
            shown = ghost = target;
        }
        // Remember when the value last dropped so the ghost lingers briefly before catching up.
        if (target < shown - 0.002f)
            lastDrop = now;
        shown = Ui.approach(shown, target, 14f, dt);
        // The ghost only trails drops. On a rise it jumps straight up to the shown fill.
        if (ghost < shown)
            ghost = shown;
        else if (now - lastDrop > 0.45)
            ghost = Ui.approach(ghost, shown, 4.5f, dt);

        int col = jp ? 0x7CE85A : Ui.accent(d.color());
        // Below 20% the fill pulses toward red.
        float low = target < 0.2f ? 0.5f + 0.5f * (float) Math.sin(now * 8) : 0f;
        // low runs from 0 to 1, so at most 60% of the red is mixed in. The alpha byte is set for
        // mixing and then stripped, because fill expects 0xRRGGBB.
        int fillCol = Ui.mix(0xFF000000 | col, 0xFFFF453A, low * 0.6f) & 0xFFFFFF;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(0, (1 - t) * 4);

        int xi = Math.round(x), yi = Math.round(y);
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, xi, yi, 182, 5, Ui.argb(0xFFFFFF, a));
        // Pixel widths of the two fractions. For example, ghost 0.5 gives gw 91, and shown 0.25
        // gives sw 46 (45.5 rounded).
        int gw = Math.round(W * ghost), sw = Math.round(W * shown);
        if (gw > sw)
            fill(g, xi, yi, sw, gw, Ui.tint(col, 0.6f), 0.6f * a);
        if (sw > 0)
            fill(g, xi, yi, 0, sw, fillCol, a);

        // The active sustain's per-second cost pulses at the tail of the bar.
        float drain = jp ? 0 : Ui.clamp01(sustainPerSecond(d) / max);
        if (drain > 0.001f && sw > 0) {
            // At least 1 px so a small cost stays visible, and no wider than the current fill so
            // the sliver never runs past the fill's start.
            int dw = Math.max(1, Math.min(sw, Math.round(W * drain)));
            float pulse = 0.45f + 0.3f * (float) Math.sin(now * 7);
            fill(g, xi, yi, sw - dw, sw, Ui.mix(0xFF000000 | fillCol, 0xFFFF453A, 0.7f) & 0xFFFFFF, pulse * a);
        }
        // A charging cast's pending cost is shown at the tail of the bar.
        float pending = jp ? 0 : Ui.clamp01(Casting.pendingChargeCost(d) / max);
        if (pending > 0.001f && sw > 0) {
            int pw = Math.max(1, Math.min(sw, Math.round(W * pending)));
            float pulse = 0.4f + 0.25f * (float) Math.sin(now * 9);
            fill(g, xi, yi, sw - pw, sw, Ui.tint(fillCol, 0.75f), pulse * a);
        }

        // Just the number: the CE amount, or the jackpot's remaining time as m:ss.
        int secs = (int) Math.ceil(jpLeft / 20f);
        // Locale.ROOT keeps the digits and separator the same whatever the player's locale.
        String num = jp ? String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60) : String.valueOf(Math.round(d.ce()));
        int tx = (g.guiWidth() - mc.font.width(num)) / 2;
        // On its own slot the number sits above the bar; otherwise where the experience level goes.
        int ty = separate ? yi - 10 : g.guiHeight() - 24 - 9 - 2;
        int outline = Ui.argb(0, a);
        g.text(mc.font, num, tx + 1, ty, outline, false);
        g.text(mc.font, num, tx - 1, ty, outline, false);
        g.text(mc.font, num, tx, ty + 1, outline, false);
        g.text(mc.font, num, tx, ty - 1, outline, false);
        g.text(mc.font, num, tx, ty, Ui.argb(Ui.tint(fillCol, 0.3f), a), false);

        pose.popMatrix();
    }

    /**
     * A separate clock from the blend clock, because frame and draw each tick their own Ui.Clock.
     */
    private static final Ui.Clock CLOCK_DRAW = new Ui.Clock();

    // ---- Fill ------------------------------------------------------------------------------

    /**
     * Fills {@code [from, to)} of the bar from the CE fill strip, in a lightened {@code rgb}
     * at alpha {@code a}.
     *
     * @param rgb  fill colour as {@code 0xRRGGBB}
     */
    static void fill(GuiGraphicsExtractor g, int x, int y, int from, int to, int rgb, float a) {
        // Empty or reversed ranges draw nothing. This lets callers pass sw - dw and so on without
        // checking first.
        if (to <= from) return;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, CE_FILL, 182, 5, from, 0, x + from, y, to - from, 5,
                Ui.argb(Ui.tint(rgb, 0.3f), a));
    }

    /** CE/sec the active sustain is costing, for the exhaustion sliver. */
    private static float sustainPerSecond(SorcererData d) {
        if (d.sustaining().isEmpty()) return 0;
        // An unparsable reference, or one whose technique or move doesn't resolve, shows no cost
        // sliver rather than failing the draw.
        MoveRef ref = MoveRef.parse(d.sustaining());
        CursedTechnique t = ref == null ? null : ref.technique();
        Move m = ref == null ? null : ref.resolve();
        return t == null || m == null ? 0 : Casting.sustainPerSecond(d, t, m);
    }
}
