/*
 * Provides the palette, drawing helpers and widget classes shared by the configuration screens.
 * Static methods work out a centred window rectangle and a sidebar width, then paint the dimmed
 * backdrop, panel, header and sidebar in a fixed back-to-front order. CfgList holds any
 * AbstractWidget as a row, and moves and resizes that widget to its row on every frame before
 * drawing it. Toggle, Slider and Picker read the setting through a supplier each time they draw or
 * narrate and hand changes to a callback, so the screen's stored value stays the source of truth.
 * Flat and Card cache their shortened labels per width and drop that cache whenever the message
 * changes.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.gui.menu.Paper;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Shared palette, frame helpers, and the small widget set used across the configuration screens: a flat scroll
 * list plus controls for toggle, slider and cycler values.
 * <p>
 * Controls are hand-painted with flat fills, and every value moves through a supplier/committer pair.
 */
public final class CfgWidgets {

    public static final int GREEN = 0x3FCB72;
    public static final int RED = 0xE5484D;
    public static final int ACCENT = 0x5DB4F0;
    public static final int GOLD = 0xE0B44A;
    public static final int INK = 0x0E0E14;

    /**
     * Package-private palette used by the painting code below; each value is passed straight in as
     * the argb colour of a fill or a text draw.
     */
    static final int DIM = 0xC80B0A09;
    static final int PANEL = 0xF51B1815;
    static final int SIDE = 0xFF151310;
    static final int RAISED = 0xFF27231E;
    static final int RAISED_HOVER = 0xFF332D26;
    static final int LINE = 0xFF2E2923;
    static final int TEXT = 0xFFEFE6D2;
    static final int TEXT_DIM = 0xFFA89C86;
    static final int TEXT_FAINT = 0xFF6F6657;
    static final int SEAL = 0xFFD5503C;
    static final int ON = 0xFF5FAE6E;
    static final int CHANGED = 0xFFE0B44A;
    static final int PERF_LOW = 0xFF7DBE86;
    static final int PERF_MED = 0xFFE0A548;
    static final int PERF_HIGH = 0xFFE86A55;

    private CfgWidgets() {
    }

    /**
     * Each widget measures and draws its text with the client's shared font, looked up on every
     * call instead of being cached.
     */
    static Font font() {
        return Minecraft.getInstance().font;
    }

    /**
     * Draws a one-pixel outline as four fills. The top and bottom rows span the full width, and
     * the side columns skip the corner pixels those rows already cover, so no pixel is painted
     * twice. For example, w=10 and h=5 at 0,0 paints rows 0 and 4 and columns 0 and 9 over rows 1
     * to 3.
     */
    static void frame(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h, final int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y + 1, x + 1, y + h - 1, argb);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    static void text(final GuiGraphicsExtractor g, final String s, final int x, final int y, final int argb) {
        g.text(font(), s, x, y, argb, false);
    }

    static void text(final GuiGraphicsExtractor g, final Component s, final int x, final int y, final int argb) {
        g.text(font(), s, x, y, argb, false);
    }

    /**
     * Every widget sends its colours through here to apply its combined opacity before filling or
     * drawing text.
     */
    static int fade(final int argb, final float alpha) {
        return Ui.fade(argb, alpha);
    }

    /** Window rectangle {x0, y0, x1, y1} for the current screen size. */
    static int[] window(final int screenW, final int screenH, final int maxW) {
        // Uses a 14-pixel side margin on screens at least 480 wide and 4 otherwise, then caps the
        // width at maxW and centres it. With screenW=640, screenH=360 and maxW=500, m=14,
        // w=min(612,500)=500, x=70 and y=10, which gives {70,10,570,350}.
        final int m = screenW >= 480 ? 14 : 4;
        final int w = Math.min(screenW - 2 * m, maxW);
        final int x = (screenW - w) / 2;
        final int y = screenH >= 300 ? 10 : 4;
        return new int[]{x, y, x + w, screenH - y};
    }

    /** Width of the category sidebar; 0 on windows too narrow to afford it. */
    static int sideWidth(final int windowW) {
        // Windows narrower than 420 get no sidebar; the painting overload below skips the sidebar
        // fill when the width is 0.
        if (windowW < 420) {
            return 0;
        }
        // Uses a quarter of the window width, kept within 116..150: 420 gives 105, raised to 116;
        // 520 gives 130; 800 gives 200, capped at 150.
        return Math.min(150, Math.max(116, windowW / 4));
    }

    static void window(
        final GuiGraphicsExtractor g,
        final int screenW,
        final int screenH,
        final int[] win,
        final int headerH,
        final int sideW,
        final Component title
    ) {
        // Later fills cover earlier ones, so the order matters: the full-screen dim, then the
        // panel, the header band, a one-pixel line under the header, and the sidebar from below
        // that line to the bottom.
        g.fill(0, 0, screenW, screenH, DIM);
        g.fill(win[0], win[1], win[2], win[3], PANEL);
        g.fill(win[0], win[1], win[2], win[1] + headerH, SIDE);
        g.fill(win[0], win[1] + headerH, win[2], win[1] + headerH + 1, LINE);
        if (sideW > 0) {
            g.fill(win[0], win[1] + headerH + 1, win[0] + sideW, win[3], SIDE);
        }
        // A 2-pixel-wide, 10-pixel-tall mark centred in the header, with the title 5 pixels to its
        // right. The title is centred for 8-pixel text, so headerH=24 puts it at win[1]+8.
        g.fill(win[0] + 10, win[1] + headerH / 2 - 5, win[0] + 12, win[1] + headerH / 2 + 5, SEAL);
        text(g, title, win[0] + 17, win[1] + (headerH - 8) / 2, TEXT);
    }

    /**
     * Flat scroll list built on vanilla's scrolling machinery. Rows hold arbitrary widgets; entries never render the
     * vanilla "selected" outline, and no list background or separators are drawn.
     */
    static class CfgList extends OptionsList {

        CfgList(final Minecraft mc, final OptionsSubScreen screen) {
            super(mc, 100, screen);
        }

        /** Append one row holding the widget; the row is two pixels taller than the widget height. */
        void add(final AbstractWidget w, final int h) {
            // The 2 extra pixels leave a gap between rows, because the widget is placed at the
            // row's top and keeps its own height.
            addEntry(new WidgetEntry(w), h + 2);
        }

        @Override
        protected int scrollBarX() {
            // The thumb spans right-5 to right-2. Rows start at X+6 and are width-14 wide, so they
            // end at right-8, and the bar never overlaps row content.
            return getRight() - 5;
        }

        /** Rows are fixed width: nothing grows when the thin scrollbar appears or disappears. */
        @Override
        public int getRowWidth() {
            return getWidth() - 14;
        }

        @Override
        public int getRowLeft() {
            return getX() + 6;
        }

        @Override
        protected void extractListBackground(final GuiGraphicsExtractor g) {
        }

        @Override
        protected void extractListSeparators(final GuiGraphicsExtractor g) {
        }

        /** No selection outline around entries. */
        @Override
        protected void extractSelection(final GuiGraphicsExtractor g, final OptionsList.AbstractEntry entry, final int outline) {
        }

        /** Thin scrollbar over a one-pixel track; the thumb brightens under the mouse. */
        @Override
        protected void extractScrollbar(final GuiGraphicsExtractor g, final int mx, final int my) {
            // Nothing is drawn when the content fits, so lists that fit show neither track nor
            // thumb.
            if (!scrollable()) {
                return;
            }
            final int x = scrollBarX();
            final int h = scrollerHeight();
            final int y = scrollBarY();
            // The track is a single pixel line through the middle of the 3-pixel thumb, spanning
            // the list's full height.
            g.fill(x + 1, getY(), x + 2, getBottom(), LINE);
            // The hover zone reaches two pixels beyond each side of the thumb (x-2 to x+5 against
            // x to x+3) but covers only the thumb's rows.
            final boolean hot = mx >= x - 2 && mx < x + 5 && my >= y && my < y + h;
            g.fill(x, y, x + 3, y + h, hot ? TEXT_DIM : TEXT_FAINT);
        }

        /**
         * One row per widget. The entry only places the widget and exposes it as its single child,
         * so clicks, keys, focus and narration all reach the widget.
         */
        final class WidgetEntry extends OptionsList.AbstractEntry {

            final AbstractWidget widget;

            WidgetEntry(final AbstractWidget widget) {
                this.widget = widget;
            }

            @Override
            public void extractContent(
                final GuiGraphicsExtractor graphics,
                final int mouseX,
                final int mouseY,
                final boolean hovered,
                final float partialTick
            ) {
                // Scrolling moves rows without telling the widget, so its position is synced every
                // frame before drawing; the checks skip the setters when nothing changed.
                if (widget.getX() != getX() || widget.getY() != getY()) {
                    widget.setPosition(getX(), getY());
                }
                // The width follows the entry, so widgets track getRowWidth and callers' own
                // widths are overridden.
                if (widget.getWidth() != getWidth()) {
                    widget.setWidth(getWidth());
                }
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
            }

            @Override
            public java.util.List<? extends GuiEventListener> children() {
                return java.util.List.of(widget);
            }

            @Override
            public java.util.List<? extends NarratableEntry> narratables() {
                return java.util.List.of(widget);
            }
        }
    }

    /**
     * The flat button surface of the screens: a filled box with a bottom accent bar when focused and a muted fill
     * when unavailable. Navigation rows instead get a fill and side rail when selected, and an "unsaved changes" dot.
     */
    public static class Flat extends Button.Plain {

        /** Category navigation row style. */
        boolean nav;
        /** Navigation: this is the category shown on the right. */
        boolean selected;
        /** Navigation: the category holds unsaved changes. */
        boolean marked;
        /**
         * Label shortened to fit shownFor pixels. The -1 forces a rebuild on the first draw and
         * after setMessage.
         */
        private String shown = "";
        private int shownFor = -1;

        public Flat(final int w, final int h, final Component label, final Button.OnPress press) {
            super(0, 0, w, h, label, press, DEFAULT_NARRATION);
        }

        public static Flat of(final Component label, final int w, final Runnable press) {
            // Standard 18-pixel-high button; the pressed button argument is dropped so callers
            // pass a plain Runnable.
            return new Flat(w, 18, label, b -> press.run());
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
            // Hover counts only while active, so disabled buttons never light up.
            final boolean hov = isHovered() && active;
            final int x = getX();
            final int y = getY();
            final int w = getWidth();
            final int h = getHeight();
            if (shownFor != w) {
                // Nav rows reserve 22 pixels of padding instead of 10, leaving room for the
                // 9-pixel text indent and the change dot on the right.
                shown = Paper.ellipsize(getMessage().getString(), w - (nav ? 22 : 10));
                shownFor = w;
            }
            // Vertically centres 8-pixel text: h=18 gives y+5.
            final int ty = y + (h - 8) / 2;
            if (nav) {
                // Nav rows have no surface at rest. Selected rows use RAISED, hovered-only rows a
                // darker fill, and only the selected row gets the 2-pixel rail on the left.
                if (selected || hov) {
                    g.fill(x, y, x + w, y + h, selected ? RAISED : 0xFF1F1C18);
                }
                if (selected) {
                    g.fill(x, y, x + 2, y + h, SEAL);
                }
                text(g, shown, x + 9, ty, selected ? TEXT : (hov ? TEXT : TEXT_DIM));
                if (marked) {
                    // A 3x3 dot placed 5 to 8 pixels from the right edge and centred on the row.
                    g.fill(x + w - 8, y + h / 2 - 1, x + w - 5, y + h / 2 + 2, CHANGED);
                }
                // Nav rows stop here, so they never get the normal button surface or the focus
                // bar.
                return;
            }
            // The disabled fill takes priority; otherwise hover or keyboard focus raises the
            // surface, and focus also adds a bottom accent line.
            g.fill(x, y, x + w, y + h, !active ? 0xFF201D19 : (hov || isFocused() ? RAISED_HOVER : RAISED));
            if (isFocused()) {
                g.fill(x, y + h - 1, x + w, y + h, SEAL);
            }
            // The label is centred horizontally using the measured width of the shortened text.
            text(g, shown, x + (w - font().width(shown)) / 2, ty, active ? TEXT : TEXT_FAINT);
        }

        @Override
        public void setMessage(final Component message) {
            super.setMessage(message);
            // Dropping the cache makes the next draw shorten the new label for the current width.
            shownFor = -1;
        }
    }

    static Flat done(final Runnable press) {
        // A 90-pixel Done button using vanilla's shared Done text.
        return Flat.of(CommonComponents.GUI_DONE, 90, press);
    }

    /** Search field: a borderless box with a flat surface and a focus accent - no vanilla chrome. */
    static final class Search extends EditBox {
        Search(final int w, final Component hint) {
            super(font(), w, 14, hint);
            // Turning off the border lets the flat surface painted in extractWidgetRenderState
            // show; input is capped at 48 characters.
            setBordered(false);
            setTextColor(TEXT);
            setTextShadow(false);
            setHint(hint.copy().withColor(0x6F6657));
            setMaxLength(48);
        }

        @Override
        public void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
            // The surface extends 5 pixels beyond each side and 4 above the 14-pixel box, with a
            // fixed 16-pixel height. It is filled before super so the typed text draws on top.
            final int x = getX() - 5;
            final int y = getY() - 4;
            final int w = getWidth() + 10;
            final int h = 16;
            g.fill(x, y, x + w, y + h, isHovered() || isFocused() ? RAISED_HOVER : RAISED);
            if (isFocused()) {
                g.fill(x, y + h - 1, x + w, y + h, SEAL);
            }
            super.extractWidgetRenderState(g, mx, my, partialTick);
        }
    }

    /** Boolean switch: a flat track with a sliding knob - no vanilla button art. */
    public static final class Toggle extends AbstractWidget {

        private static final Component ON_TEXT = Component.translatable("options.on");
        private static final Component OFF_TEXT = Component.translatable("options.off");

        /**
         * Read on every draw and in getMessage, so the switch follows changes made elsewhere.
         * Clicks only run flip; the widget stores no state of its own.
         */
        private final Supplier<Boolean> value;
        private final Runnable flip;
        /**
         * Extra opacity factor that the owning screen can set; it is multiplied with the widget's
         * own alpha.
         */
        float alphaMul = 1.0f;

        public Toggle(final int w, final int h, final Supplier<Boolean> value, final Runnable flip) {
            super(0, 0, w, h, Component.empty());
            this.value = value;
            this.flip = flip;
        }

        @Override
        public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
            flip.run();
        }

        @Override
        protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
            final boolean on = value.get();
            final boolean hov = (isHovered() || isFocused()) && active;
            // Effective opacity is the widget alpha times alphaMul, further scaled by 0.45 when
            // inactive.
            final float a = alpha * alphaMul * (active ? 1.0f : 0.45f);
            final int tw = 22;
            final int th = 10;
            final int tx = getX() + 2;
            final int ty = getY() + (getHeight() - th) / 2;
            // A 22x10 track 2 pixels in, centred vertically. The 8-pixel knob sits 1 pixel inside
            // the track, at tx+13 when on and at tx+1 when off.
            g.fill(tx, ty, tx + tw, ty + th, fade(on ? ON : (hov ? 0xFF4A4238 : 0xFF3A342C), a));
            final int kx = on ? tx + tw - 9 : tx + 1;
            g.fill(kx, ty + 1, kx + 8, ty + th - 1, fade(hov ? 0xFFFFFFFF : TEXT, a));
            // The state text starts 6 pixels right of the track.
            text(g, on ? ON_TEXT : OFF_TEXT, tx + tw + 6, getY() + (getHeight() - 8) / 2, fade(on ? TEXT : TEXT_DIM, a));
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }

        @Override
        public Component getMessage() {
            // Narration goes through defaultButtonNarrationText, which reads this, so it always
            // announces the current state.
            return value.get() ? ON_TEXT : OFF_TEXT;
        }
    }

    /**
     * Flat slider: thin track with a filled part and a read-out at the right edge; the dragged value moves only
     * the widget until the gesture ends (release and keyboard steps commit through the committer).
     */
    public static final class Slider extends AbstractSliderButton {

        private final double min;
        private final double max;
        /**
         * Snap interval; a value of 0 or less turns off snapping in current().
         */
        private final double step;
        private final Supplier<Double> source;
        private final Consumer<Double> commit;
        private final DoubleFunction<String> format;
        /**
         * Set when the vanilla slider changes its value and cleared when flush runs. It keeps the
         * slider lit during a drag and tells flush that there is something to commit.
         */
        private boolean moved;
        /**
         * Cached read-out text and pixel width, refreshed in updateMessage and used for layout
         * when drawing.
         */
        private String shown = "";
        private int shownW;
        float alphaMul = 1.0f;

        public Slider(
            final int w,
            final int h,
            final double min,
            final double max,
            final double step,
            final Supplier<Double> source,
            final Consumer<Double> commit,
            final DoubleFunction<String> format
        ) {
            // Converts the stored value to the 0..1 position: min 0, max 200 and source 50 give
            // 0.25. When max is not above min the position starts at 0, which avoids dividing by
            // zero.
            super(0, 0, w, h, Component.empty(), max > min ? (source.get() - min) / (max - min) : 0);
            this.min = min;
            this.max = max;
            this.step = step;
            this.source = source;
            this.commit = commit;
            this.format = format;
            updateMessage();
        }

        double current() {
            // Maps the position back to the range, snaps to the nearest step counted from min,
            // then clamps. Rounding can overshoot: with max 1 and step 0.4, position 1 gives
            // round(2.5)=3 and so 1.2, which is clamped back to 1.
            double v = min + value * (max - min);
            if (step > 0) {
                v = min + Math.round((v - min) / step) * step;
            }
            return Mth.clamp(v, min, max);
        }

        @Override
        protected void updateMessage() {
            // The read-out shows the snapped value, not the raw drag position; it also becomes the
            // message used for narration.
            shown = format.apply(current());
            shownW = font().width(shown);
            setMessage(Component.literal(shown));
        }

        @Override
        protected void applyValue() {
            // Vanilla calls this as the value changes during a drag. It only marks the slider as
            // moved, so flush commits once at release and not at every step of the drag.
            moved = true;
        }

        @Override
        public void onRelease(final MouseButtonEvent event) {
            // Release ends the gesture; the pending value is committed once here.
            super.onRelease(event);
            flush();
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (canChangeValue && (event.isLeft() || event.isRight())) {
                // Arrow keys move one step from the snapped value and are clamped: min 0, max 10,
                // step 1 at 10 with Right gives 11, clamped to 10, which is position 1.0. flush
                // then commits if the value change marked the slider as moved.
                final double v = current() + (event.isLeft() ? -step : step);
                setValue((Mth.clamp(v, min, max) - min) / (max - min));
                flush();
                return true;
            }
            return super.keyPressed(event);
        }

        private void flush() {
            // Returns early when nothing moved since the last commit, so a click without a drag
            // commits nothing.
            if (!moved) {
                return;
            }
            moved = false;
            final double v = current();
            // Commits only when the snapped value differs from the stored one by more than 1e-9,
            // so releasing on the same step does not call the committer.
            if (Math.abs(v - source.get()) > 1e-9) {
                commit.accept(v);
            }
        }

        @Override
        public void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
            final boolean hov = (isHovered() || isFocused() || moved) && active;
            final float a = alpha * alphaMul * (active ? 1.0f : 0.45f);
            // The read-out area is at least 30 pixels, otherwise the text width plus 6; the track
            // takes the rest minus 8. Width 200 with text 20 wide gives valW 30 and a track of
            // 162.
            final int valW = Math.max(30, shownW + 6);
            final int tx = getX() + 3;
            final int tw = getWidth() - valW - 8;
            final int cy = getY() + getHeight() / 2;
            // Uses the snapped value, so the knob jumps between steps. The 1e-9 floor keeps a
            // zero-width range from dividing by zero.
            final float f = (float) ((current() - min) / Math.max(1e-9, max - min));
            // The knob is 4 pixels wide and travels tw-4 pixels so it stays on the track: f=0.5
            // with tw=162 gives tx+79.
            final int kx = tx + Math.round((tw - 4) * f);
            g.fill(tx, cy, tx + tw, cy + 2, fade(0xFF3A342C, a));
            // The filled part runs to the knob's centre, kx+2.
            g.fill(tx, cy, kx + 2, cy + 2, fade(hov ? 0xFFC9BEA6 : 0xFF968A74, a));
            g.fill(kx, cy - 4, kx + 4, cy + 6, fade(hov ? 0xFFFFFFFF : TEXT, a));
            text(g, shown, getX() + getWidth() - shownW - 2, getY() + (getHeight() - 8) / 2, fade(TEXT, a));
        }
    }

    /** Enum/preset cycler: "< value >" in one flat box; clicking the left third steps back, elsewhere forward. */
    public static final class Picker<T> extends AbstractWidget {

        private final List<T> values;
        private final Supplier<T> source;
        private final Consumer<T> pick;
        private final Function<T, Component> name;
        /**
         * Cache key for the label. Values are compared by reference, so a new but equal instance
         * also rebuilds the label. shownBox starts at -1 to force the first build.
         */
        private T shownFor;
        private String shown = "";
        private int shownW;
        private int shownBox = -1;
        float alphaMul = 1.0f;

        public Picker(
            final int w,
            final int h,
            final List<T> values,
            final Supplier<T> source,
            final Consumer<T> pick,
            final Function<T, Component> name
        ) {
            super(0, 0, w, h, Component.empty());
            this.values = values;
            this.source = source;
            this.pick = pick;
            this.name = name;
        }

        private void step(final int dir) {
            // A source value missing from the list gives indexOf -1, which is treated as index 0.
            // floorMod wraps in both directions: with 3 values, index 0 and dir -1 give 2.
            final int i = Math.max(0, values.indexOf(source.get()));
            pick.accept(values.get(Math.floorMod(i + dir, values.size())));
        }

        @Override
        public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
            // Clicks in the left third of the width step backward; all others step forward.
            step(event.x() < getX() + getWidth() / 3.0 ? -1 : 1);
        }

        @Override
        public boolean mouseScrolled(final double mx, final double my, final double sx, final double sy) {
            if (active && sy != 0.0) {
                // Scrolling up (positive sy) steps backward, matching the left arrow. Returning
                // true consumes the scroll so the list does not also scroll.
                step(sy > 0.0 ? -1 : 1);
                return true;
            }
            return false;
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (active && (event.isLeft() || event.isRight())) {
                step(event.isLeft() ? -1 : 1);
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        protected void extractWidgetRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
            final boolean hov = (isHovered() || isFocused()) && active;
            final float a = alpha * alphaMul * (active ? 1.0f : 0.45f);
            final T v = source.get();
            if (v != shownFor || shownBox != getWidth()) {
                shownFor = v;
                shownBox = getWidth();
                // 24 pixels are reserved for the two arrows drawn at each edge.
                shown = Paper.ellipsize(name.apply(v).getString(), getWidth() - 24);
                shownW = font().width(shown);
            }
            final int x = getX();
            final int y = getY();
            final int w = getWidth();
            final int h = getHeight();
            g.fill(x, y, x + w, y + h, fade(hov ? RAISED_HOVER : RAISED, a));
            final int cy = y + (h - 8) / 2;
            // Uses the same left-third split as onClick, so while hovered the lit arrow shows
            // which way a click will step.
            final boolean leftPart = mx < x + w / 3;
            text(g, "<", x + 5, cy, fade(hov && leftPart ? TEXT : TEXT_FAINT, a));
            text(g, ">", x + w - 10, cy, fade(hov && !leftPart ? TEXT : TEXT_FAINT, a));
            text(g, shown, x + (w - shownW) / 2, cy, fade(TEXT, a));
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }

        @Override
        public Component getMessage() {
            // Built from the current value each time, so narration always names the live choice.
            return name.apply(source.get());
        }
    }

    /**
     * Setting row: the whole row is one button - surface and label on the left, an icon (a chevron by default) on the
     * right, optional status note before it. Quiet at rest, raised on hover/focus.
     */
    public static class Card extends Button.Plain {

        /**
         * Extra opacity factor the screen can set; icon is the glyph name passed to Paper.glyph.
         */
        float alphaMul = 1.0f;
        String icon = "chevron";
        /** Flat surface: accent bar on hover, optional second line and status note. */
        boolean flat;
        /**
         * Second line of text; it is drawn only in flat mode and only on rows at least 24 pixels
         * tall.
         */
        @Nullable Component sub;
        /** Flat surface: status note shown before the icon. */
        String note = "";
        /**
         * When set, the note is drawn in the CHANGED colour instead of the faint one.
         */
        boolean noteChanged;
        private String shownName = "";
        private String shownSub = "";
        /**
         * Width the cached name and sub lines were shortened for; -1 forces a rebuild.
         */
        private int shownFor = -1;

        public Card(final int w, final int h, final Component label, final Runnable press) {
            super(0, 0, w, h, label, b -> press.run(), DEFAULT_NARRATION);
        }

        @Override
        public void setMessage(final Component message) {
            super.setMessage(message);
            shownFor = -1;
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
            final boolean hov = (isHovered() || isFocused()) && active;
            // Inactive cards fade to half opacity, a little more than the other widgets' 0.45.
            final float a = alpha * alphaMul * (active ? 1.0f : 0.5f);
            final Font f = font();
            final int x = getX();
            final int y = getY();
            final int w = getWidth();
            final int h = getHeight();
            if (shownFor != w) {
                // Flats keep the right edge for the note and icon - names shorten before they collide.
                final int noteW = note.isEmpty() ? 0 : f.width(note) + 8;
                // The flat name budget is w-34 minus the note width plus an 8-pixel gap; the plain
                // budget is w-24. Width 200 with a 30-pixel note gives noteW 38 and a 128-pixel
                // name budget.
                shownName = Paper.ellipsize(getMessage().getString(), w - (flat ? 34 + noteW : 24));
                shownSub = sub == null ? "" : Paper.ellipsize(sub.getString(), w - 34 - noteW);
                shownFor = w;
            }
            g.fill(x, y, x + w, y + h, fade(hov ? RAISED_HOVER : RAISED, a));
            if (flat) {
                if (hov) {
                    g.fill(x, y, x + 2, y + h, SEAL);
                }
                // Two lines need a sub and at least 24 pixels of height. Their 19-pixel block
                // (8-pixel text plus an 11-pixel offset) is centred: h=30 puts the name at y+5 and
                // the sub at y+16.
                final boolean two = !shownSub.isEmpty() && h >= 24;
                final int ty = two ? y + (h - 19) / 2 : y + (h - 8) / 2;
                text(g, shownName, x + 9, ty, fade(TEXT, a));
                if (two) {
                    text(g, shownSub, x + 9, ty + 11, fade(TEXT_DIM, a));
                }
                if (!note.isEmpty()) {
                    final int col = noteChanged ? CHANGED : TEXT_FAINT;
                    // The note is right-aligned to end 20 pixels from the right edge, just left of
                    // the icon at w-14.
                    text(g, note, x + w - 20 - f.width(note), y + (h - 8) / 2, fade(col, a));
                }
                // On hover the icon shifts 1 pixel to the right.
                Paper.glyph(g, icon, x + w - 14 + (hov ? 1 : 0), y + (h - 8) / 2, fade(hov ? TEXT : TEXT_DIM, a));
                return;
            }
            // The plain layout draws only the name and the icon; sub and note are ignored.
            text(g, shownName, x + 7, y + (h - 8) / 2, fade(active ? TEXT : TEXT_FAINT, a));
            Paper.glyph(g, icon, x + w - 13, y + (h - 8) / 2, fade(hov ? TEXT : TEXT_DIM, a));
        }
    }
}
