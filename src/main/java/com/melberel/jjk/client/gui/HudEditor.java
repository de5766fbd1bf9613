/*
 * A non-pausing screen that lets the player move HUD elements by dragging outlines drawn over the
 * game. Each frame is the HudLayout rect (last drawn, else fallback) shifted by the element's
 * stored offset. A click picks the topmost frame and records the grab point and starting offset,
 * each drag event rewrites that offset, and release ends the grab. Edits only change the in-memory
 * setting until onClose saves the config spec and returns to the parent screen.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Layout editor – drag every HUD element with the mouse. Positions are
 * saved as offsets from each element's anchor; right-click resets one.
 */
public final class HudEditor extends Screen {

    private final Screen parent;
    /** Whatever the cursor grabbed when the drag started, or null on empty canvas. */
    private HudLayout.@Nullable El dragging;
    /**
     * Cursor position and offset captured when a drag starts; each drag event recomputes the
     * offset from total cursor travel, so snapping per event cannot swallow small moves.
     */
    private double grabX, grabY;
    private int startDx, startDy;
    /** For the ~0.3s open fade. */
    private final double openedAt = Ui.now();

    public HudEditor(Screen parent) {
        super(Component.translatable("jjk.config.hud_editor"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Buttons sit below the help line.
        int y = height / 2 - 70;
        addRenderableWidget(Button.builder(Component.translatable("jjk.config.hud_reset_all"), b -> {
            // Setting zero offsets drops every element's entry from the layout list.
            for (HudLayout.El e : HudLayout.El.values()) HudLayout.set(e.id, 0, 0);
        }).bounds(width / 2 - 154, y, 100, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("jjk.config.separate_bars",
                        Component.translatable(ClientConfig.get(ClientConfig.SEPARATE_BARS) ? "options.on" : "options.off")),
                b -> {
                    ClientConfig.SEPARATE_BARS.set(!ClientConfig.get(ClientConfig.SEPARATE_BARS));
                    // The label is built once in init, so the widgets are rebuilt to show the new
                    // on/off state.
                    rebuildWidgets();
                }).bounds(width / 2 - 50, y, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 + 54, y, 100, 20).build());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        HudLayout.save();
        minecraft.gui.setScreen(parent);
    }

    // ── Geometry ──────────────────────────────────────────────────────
    private float[] frame(HudLayout.El e) {
        float[] b = HudLayout.box(e, width, height);
        int[] o = HudLayout.offset(e.id);
        // Frames are at least 14x10 so tiny elements stay grabbable, e.g. the 7x7 hr_dodge
        // fallback becomes 14x10.
        return new float[]{b[0] + o[0], b[1] + o[1], Math.max(14f, b[2]), Math.max(10f, b[3])};
    }

    /** The element under the cursor — where frames overlap, the later element wins. */
    private HudLayout.@Nullable El at(double mx, double my) {
        HudLayout.El hit = null;
        for (HudLayout.El e : HudLayout.El.values()) {
            if (!HudLayout.relevant(e)) continue;
            float[] f = frame(e);
            // Later matches overwrite hit, and elements HudLayout does not consider relevant are
            // never hit.
            if (mx >= f[0] && mx <= f[0] + f[2] && my >= f[1] && my <= f[1] + f[3]) hit = e;
        }
        return hit;
    }

    // ── Interaction ───────────────────────────────────────────────────
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so pressing a button never grabs an element behind it.
        if (super.mouseClicked(event, doubleClick)) return true;
        HudLayout.El e = at(event.x(), event.y());
        if (e == null) return false;
        // Right-click resets the offset without starting a drag.
        if (event.button() == 1) { // right-click: back to the anchor
            HudLayout.set(e.id, 0, 0);
            return true;
        }
        dragging = e;
        grabX = event.x();
        grabY = event.y();
        int[] o = HudLayout.offset(e.id);
        startDx = o[0];
        startDy = o[1];
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging == null) return super.mouseDragged(event, dx, dy);
        float[] b = HudLayout.box(dragging, width, height);
        // Snap to even pixels, then keep the element on screen.
        int nx = (int) Math.round((startDx + event.x() - grabX) / 2.0) * 2;
        int ny = (int) Math.round((startDy + event.y() - grabY) / 2.0) * 2;
        // Keeps box x plus offset within 0 to width minus box width; the clamp uses the raw box,
        // not the enlarged frame.
        nx = (int) Math.max(-b[0], Math.min(width - b[0] - b[2], nx));
        ny = (int) Math.max(-b[1], Math.min(height - b[1] - b[3], ny));
        HudLayout.set(dragging.id, nx, ny);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = null;
        return super.mouseReleased(event);
    }

    /** Moves a known element by the given amount. */
    public void drag(String id, int dx, int dy) {
        // Unknown ids are ignored; the resulting offset is not clamped to the screen.
        HudLayout.El e = HudLayout.El.byId(id);
        if (e == null) return;
        int[] o = HudLayout.offset(id);
        HudLayout.set(id, o[0] + dx, o[1] + dy);
    }

    // ── Rendering ─────────────────────────────────────────────────────
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        Gfx.rect(g, 0, 0, width, height, Ui.argb(0x05050A, 0.35f));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        // Scales every overlay alpha from the time the screen opened.
        float in = Ui.easeOutCubic((float) ((Ui.now() - openedAt) / 0.3));
        if (dragging != null) {
            // Center guides while moving.
            Gfx.rect(g, width / 2f, 0, 1, height, Ui.argb(0x5DB4F0, 0.35f));
            Gfx.rect(g, 0, height / 2f, width, 1, Ui.argb(0x5DB4F0, 0.35f));
        }
        // The dragged element stays highlighted even if the cursor moves off it.
        HudLayout.El hover = dragging != null ? dragging : at(mx, my);
        double t = Ui.now();
        for (HudLayout.El e : HudLayout.El.values()) {
            if (!HudLayout.relevant(e)) continue;
            float[] f = frame(e);
            boolean hot = e == hover;
            int col = hot ? 0xE0B44A : 0x5DB4F0;
            // Idle outlines pulse between 0.5 and 0.8, phase-shifted by ordinal so they do not
            // pulse together.
            float pulse = hot ? 1f : 0.65f + 0.15f * (float) Math.sin(t * 3.0 + e.ordinal());
            Gfx.rrect(g, f[0] - 2, f[1] - 2, f[2] + 4, f[3] + 4, 3, Ui.argb(col, 0.16f * in * pulse));
            Gfx.stroke(g, f[0] - 2, f[1] - 2, f[2] + 4, f[3] + 4, 3,
                    Ui.argb(col, 0.9f * in * pulse), Ui.argb(col, 0.6f * in * pulse));
            var name = Component.translatable("jjk.hud." + e.id);
            int tw = font.width(name);
            // The label stays on screen horizontally and sits above the frame, or below it when
            // that would be within 2 pixels of the top.
            float lx = Math.max(2, Math.min(width - tw - 6, f[0])), ly = f[1] - 13;
            if (ly < 2) ly = f[1] + f[3] + 4;
            Gfx.rrect(g, lx - 2, ly - 2, tw + 6, 12, 3, Ui.argb(0x0E0E14, 0.85f * in));
            g.text(font, name, Math.round(lx + 1), Math.round(ly), Ui.argb(Ui.tint(col, 0.4f), in), false);
        }
        // The instruction, above the buttons.
        var help = Component.translatable("jjk.config.hud_help");
        int hw = font.width(help);
        Gfx.rrect(g, width / 2f - hw / 2f - 8, height / 2f - 90, hw + 16, 16, 4, Ui.argb(0x0E0E14, 0.8f * in));
        g.centeredText(font, help, width / 2, height / 2 - 86, Ui.argb(0xE8E8EE, in));
        // Drawn last so the buttons appear over the overlays.
        super.extractRenderState(g, mx, my, a);
    }
}
