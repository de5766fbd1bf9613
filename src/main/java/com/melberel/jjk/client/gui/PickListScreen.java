package com.melberel.jjk.client.gui;

import com.melberel.jjk.Config;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Tr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * The editor for a <b>choice among many</b>: which curse grades or techniques are on, or, for
 * {@code techniqueOdds}, the odds each technique gets.
 *
 * <p>Techniques are sorted by name and each row shows its colour as a swatch. Long lists get a
 * filter ({@link CfgWidgets.Search}).
 */
public final class PickListScreen extends OptionsSubScreen {

    /** The odds an item can take. */
    private static final double[] ODDS = {0, 0.25, 0.5, 1, 2, 3, 5};

    private final ConfigSection parent;
    private final String key;
    private final Consumer<List<String>> done;
    /**
     * Id -> display name, in the order to show them.
     */
    private final Map<String, String> items = new LinkedHashMap<>();
    /**
     * Id to value. On/off lists hold 0 or 1, and the odds list holds the weight. Every item has an
     * entry from construction on.
     */
    private final Map<String, Double> state = new LinkedHashMap<>();
    /**
     * Id -> its colour, echoed as a swatch.
     */
    private final Map<String, Integer> colours = new LinkedHashMap<>();

    /**
     * True for the technique odds list, where every row has an odds control instead of an on/off
     * toggle — that is what {@link Item#control} being non-{@code null} means.
     */
    private final boolean odds;
    private String filter = "";

    public PickListScreen(ConfigSection parent, String key, Component title,
                          List<String> current, Consumer<List<String>> done) {
        super(parent, parent.getMinecraft().options, title);
        this.parent = parent;
        this.key = key;
        this.done = done;
        this.odds = key.equals("techniqueOdds");

        if (key.equals("curseGrades")) {
            // Grades are not registry techniques: the grade's own colour is its identity.
            for (final String g : Config.allCurseGrades()) {
                // This throws if a configured grade name is not a Grade constant.
                final var grade = Grade.valueOf(g.toUpperCase(Locale.ROOT));
                items.put(g, Tr.s("jjk.grade." + grade.name().toLowerCase(Locale.ROOT),
                        grade.displayName));
                colours.put(g, grade.color);
            }
        } else {
            final List<CursedTechnique> all = new ArrayList<>(TechniqueRegistry.all());
            all.sort(Comparator.comparing(CursedTechnique::displayName));
            for (final var technique : all) {
                items.put(technique.id(), technique.displayName());
                colours.put(technique.id(), technique.color());
            }
        }
        for (final String id : items.keySet()) {
            // Odds start at 1 for every item. On/off items are on only if their id is in current.
            state.put(id, odds ? 1.0 : (current.contains(id) ? 1.0 : 0.0));
        }
        // Pick up any weights already written for techniques.
        if (odds) {
            for (final String e : current) {
                // Entries take the form "id=weight". eq > 0 rules out an empty id. Unknown ids and
                // unparsable weights are skipped, so that item keeps 1.
                final int eq = e.indexOf('=');
                if (eq > 0 && state.containsKey(e.substring(0, eq).trim())) {
                    try {
                        state.put(e.substring(0, eq).trim(), Double.parseDouble(e.substring(eq + 1).trim()));
                    } catch (NumberFormatException ignored) { }
                }
            }
        }
    }

    /**
     * The result list. For odds, {@code "id=weight"} for every weight that is not 1; otherwise
     * the ids that are on.
     */
    List<String> result() {
        final List<String> out = new ArrayList<>();
        state.forEach((id, v) -> {
            if (odds) {
                // A weight of 1 is the default and is left out.
                if (v != 1.0) out.add(id + "=" + ConfigSection.format("x", v, false).replace("x", ""));
            } else if (v > 0) {
                out.add(id);
            }
        });
        return out;
    }

    /**
     * Sets one known item's value; unknown ids are ignored.
     */
    public void set(String id, double weight) {
        if (state.containsKey(id)) state.put(id, weight);
    }

    /**
     * The live values, by id.
     */
    public Map<String, Double> state() {
        return state;
    }

    /**
     * The window rect as left, top, right, bottom, filled in by addContents.
     */
    private int[] win = {0, 0, 1, 1};

    private CfgWidgets.CfgList rows() {
        // list is only set in addContents. Calling this earlier throws.
        return (CfgWidgets.CfgList) Objects.requireNonNull(list);
    }

    // Only built for on/off lists with more than eight items.
    private CfgWidgets.@Nullable Search search;
    private Component shownTitle = Component.empty();
    private final List<CfgWidgets.Flat> footer = new ArrayList<>();

    @Override
    protected void addContents() {
        win = CfgWidgets.window(width, height, 420);
        list = layout.addToContents(new CfgWidgets.CfgList(minecraft, this));
        // Only on/off lists longer than eight items get a filter. The odds list never does.
        if (!odds && items.size() > 8) {
            search = addRenderableWidget(new CfgWidgets.Search(Math.min(140, (win[2] - win[0]) / 3),
                    Component.translatable("jjk.config.search")));
            search.setValue(filter);
            search.setResponder(s -> {
                // Skipping an unchanged filter avoids rebuilding rows and jumping the scroll back
                // to the top.
                if (s.equals(filter)) return;
                filter = s;
                addOptions();
                rows().setScrollAmount(0);
            });
        }
        // The title is shortened to fit beside the search box.
        shownTitle = Component.literal(Paper.ellipsize(title.getString(),
                win[2] - win[0] - (search == null ? 0 : search.getWidth()) - 44));
        addOptions();
    }

    // The window frame paints the title itself.
    @Override
    protected void addTitle() {
    }

    @Override
    protected void addOptions() {
        if (list == null) return;
        list.clearEntries();
        rows().add(new Note(Component.translatable("jjk.config.pick." + key)), 20);
        // Index counts only the rows that pass the filter.
        int i = 0;
        for (final var e : items.entrySet()) {
            // The filter matches display names, case-insensitively, not ids.
            if (!filter.isEmpty() && !e.getValue().toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
                continue;
            }
            rows().add(new Item(i++, e.getKey(), e.getValue()), 18);
        }
    }

    /**
     * Built from scratch every time the screen is laid out.
     */
    @Override
    protected void addFooter() {
        // Without clearing, every relayout would add a second set of buttons.
        footer.clear();
        if (!odds) {
            footer.add(CfgWidgets.Flat.of(Component.translatable("jjk.config.select_all"), 80,
                    () -> state.replaceAll((k, v) -> 1.0)));
            footer.add(CfgWidgets.Flat.of(Component.translatable("jjk.config.clear"), 70,
                    () -> state.replaceAll((k, v) -> 0.0)));
        } else {
            footer.add(CfgWidgets.Flat.of(Component.translatable("jjk.config.all_normal"), 100,
                    () -> state.replaceAll((k, v) -> 1.0)));
        }
        footer.add(CfgWidgets.Flat.of(CommonComponents.GUI_CANCEL, 70, this::close));
        footer.add(CfgWidgets.Flat.of(CommonComponents.GUI_DONE, 80, () -> {
            done.accept(result());
            close();
        }));
        footer.forEach(layout::addToFooter);
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        // Heights of the window's header and footer bands.
        final int ch = 31, fh = 28;
        final int top = win[1] + ch;
        final int bottom = win[3] - fh;
        if (list != null) list.updateSizeAndPosition(win[2] - win[0], bottom - top - 2, win[0], top + 2);
        // The search top-right; the buttons bottom-right.
        if (search != null) search.setPosition(win[2] - 12 - search.getWidth(), win[1] + 11);
        int x = win[2] - 10;
        final int y = win[3] - fh + 5;
        // Buttons are placed right to left from the right edge, 6 px apart, keeping their list
        // order on screen.
        for (int i = footer.size() - 1; i >= 0; i--) {
            x -= footer.get(i).getWidth();
            footer.get(i).setPosition(x, y);
            x -= 6;
        }
    }

    private void close() {
        minecraft.gui.setScreen(parent);
        // The parent is rebuilt so it shows any value done just wrote. Cancel rebuilds it too.
        parent.rebuild();
    }

    @Override
    public void onClose() {
        close();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        if (minecraft.level == null) extractPanorama(g, a);
        CfgWidgets.window(g, width, height, win, 30, 0, shownTitle);
        // A one-pixel divider at the top of the 28 px footer band.
        g.fill(win[0], win[3] - 28, win[2], win[3] - 27, 0xFF2E2923);
    }

    /**
     * A hint row at the top of the list.
     */
    private final class Note extends AbstractWidget {
        private String shown = "";
        /**
         * -1 matches no width, so the first draw always computes the ellipsized text.
         */
        private int shownFor = -1;

        Note(Component text) {
            super(0, 0, 200, 20, text);
            active = false;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            // Re-ellipsize only when the width changes.
            if (shownFor != getWidth()) {
                shown = Paper.ellipsize(getMessage().getString(), getWidth() - 8);
                shownFor = getWidth();
            }
            CfgWidgets.text(g, shown, getX() + 2, getY() + 6, 0xFFA89C86);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            out.add(NarratedElementType.TITLE, getMessage());
        }
    }

    private final class Item extends AbstractContainerWidget {
        final int index;
        final String id, label;
        /**
         * The odds control, placed on the right edge; {@code null} for on/off rows.
         */
        final @Nullable AbstractWidget control;

        Item(int index, String id, String label) {
            super(0, 0, 200, 18, Component.literal(label), AbstractScrollArea.defaultSettings(9));
            this.index = index;
            this.id = id;
            this.label = label;
            final List<Double> values = new ArrayList<>();
            for (double d : ODDS) values.add(d);
            this.control = odds
                    ? new CfgWidgets.Picker<>(110, 16, values,
                    () -> state.get(id), v -> state.put(id, v),
                    v -> v == 0 ? Component.translatable("jjk.config.never")
                            : v == 1 ? Component.translatable("jjk.config.normal")
                            : Component.literal("x" + ConfigSection.format("x", v, false).replace("x", "")))
                    : null;
        }

        private void place() {
            // The control's 110 px width plus a 2 px margin from the right edge.
            if (control != null) control.setPosition(getX() + getWidth() - 112, getY() + 1);
        }

        @Override
        public void setX(int x) {
            super.setX(x);
            place();
        }

        @Override
        public void setY(int y) {
            super.setY(y);
            place();
        }

        public void onClick(MouseButtonEvent event, boolean doubled) {
            // Odds rows do not toggle. Their value changes only through the control.
            if (!odds) state.put(id, state.get(id) > 0 ? 0.0 : 1.0);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
            // The control owns its own area; everything else toggles the row.
            if (control != null) return control.mouseClicked(event, doubled);
            if (!isMouseOver(event.x(), event.y())) return false;
            onClick(event, doubled);
            playDownSound(minecraft.getSoundManager());
            return true;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return control == null ? List.of() : List.of(control);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            // Any weight above 0 counts as on, so a weight of 0 ("never") draws the row as off.
            final boolean on = state.get(id) > 0;
            final int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            if (isHovered()) g.fill(x, y, x + w, y + h, 0xFF211E1A);
            // The item's colour as a small swatch.
            g.fill(x + 6, y + (h - 6) / 2, x + 12, y + (h - 6) / 2 + 6,
                    0xFF000000 | colours.getOrDefault(id, 0x8A7A60));
            CfgWidgets.text(g, label, x + 18, y + (h - 8) / 2, !on && !odds ? 0xFF6F6657 : 0xFFEFE6D2);
            if (control == null) {
                final int bx = x + w - 16, by = y + (h - 10) / 2;
                g.fill(bx, by, bx + 10, by + 10, on ? 0xFF5FAE6E : (isHovered() ? 0xFF4A4238 : 0xFF3A342C));
                if (on) Paper.glyph(g, "check", bx + 1, by + 1, 0xFF14120F);
            } else {
                // A marker on the left edge for a weight other than normal.
                if (state.get(id) != 1.0) g.fill(x, y + 3, x + 2, y + h - 3, 0xFFE0B44A);
                control.extractRenderState(g, mx, my, a);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            out.add(NarratedElementType.TITLE, Component.literal(label));
        }

        @Override
        protected int contentHeight() {
            return 0;
        }

        @Override
        protected double scrollRate() {
            return 4;
        }
    }
}
