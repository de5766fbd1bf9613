package com.melberel.jjk.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.command.OpCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/**
 * One config section, rendered by us. A page that lists a section's
 * sub-sections owns a left nav that jumps between them in place, while the
 * settings themselves open as their own pages.
 */
public class ConfigSection extends ConfigurationScreen.ConfigurationSectionScreen {

    /** Each row's reset button by option key, refilled on every rebuild. */
    public static final Map<String, Button> RESETS = new HashMap<>();

    /** Each built control by option key, refilled on every rebuild. */
    public static final Map<String, AbstractWidget> CONTROLS = new LinkedHashMap<>();
    public static final List<String> SENT_PLACEHOLDER_UNUSED = null;

    private static final int HEADER = 30, FOOTER = 28, ROW = 20;

    private final ModConfig.Type fileType;
    private final ModConfigSpec spec;
    /** Every value of the file, in the spec's order. */
    private final List<ModConfigSpec.ConfigValue<?>> values = new ArrayList<>();
    /** The file's top-level sections, by key. */
    private final Map<String, UnmodifiableConfig> sections = new LinkedHashMap<>();
    /** Full dot-paths of the values changed since the screen opened; written out on leaving. */
    private final Set<String> edited = new HashSet<>();
    /** Undo steps, each the values as they were before one edit. */
    private final List<Map<ModConfigSpec.ConfigValue<?>, Object>> history = new ArrayList<>();

    /** The section shown on the right, or {@code null} for the overview. */
    private @Nullable String page;
    private String filter = "";

    /** Left, top, right, bottom of the window; filled in by addContents. */
    private int[] win = {0, 0, 1, 1};
    private int sideW;
    private Component shownTitle = Component.empty();
    private CfgWidgets.@Nullable Search search;
    /** The left nav: the overview first, then one row per section. */
    private final List<CfgWidgets.Flat> nav = new ArrayList<>();
    private final List<@Nullable String> navKeys = new ArrayList<>();
    private final List<CfgWidgets.Flat> footer = new ArrayList<>();
    private CfgWidgets.@Nullable Flat undoFlat, resetFlat;

    public ConfigSection(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
        super(parent, type, config, title);
        this.fileType = type;
        this.spec = (ModConfigSpec) config.getSpec();
        for (UnmodifiableConfig.Entry e : spec.getValues().entrySet()) {
            if (e.getRawValue() instanceof UnmodifiableConfig sub) sections.put(e.getKey(), sub);
        }
        collect(spec.getValues(), values);
    }

    /** Leaves of {@code c} and of every section below it, in the spec's order. */
    private static void collect(UnmodifiableConfig c, List<ModConfigSpec.ConfigValue<?>> out) {
        for (UnmodifiableConfig.Entry e : c.entrySet()) {
            if (e.getRawValue() instanceof ModConfigSpec.ConfigValue<?> cv) out.add(cv);
            else if (e.getRawValue() instanceof UnmodifiableConfig sub) collect(sub, out);
        }
    }

    /** Whether the open world runs on a server other than this game's own. */
    public static boolean remote() {
        final Minecraft mc = Minecraft.getInstance();
        return mc.getConnection() != null && mc.getSingleplayerServer() == null;
    }

    /** Whether the local player may run the operator commands that edit the server config. */
    public static boolean op() {
        final var player = Minecraft.getInstance().player;
        return player != null && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * A number as the settings show it: chances as percentages, seconds with an "s", XP shares
     * and percents with a "%", measures as they are, and any other decimal as a multiplier
     * ("1.5x"). {@code whole} marks an integer option.
     */
    public static String format(String key, double value, boolean whole) {
        final String k = key.toLowerCase(Locale.ROOT);
        if (whole) {
            final String n = Long.toString(Math.round(value));
            if (k.endsWith("percent") || k.startsWith("xp")) return n + "%";
            return k.endsWith("seconds") ? n + "s" : n;
        }
        if (k.contains("chance") || k.endsWith("gain")) return trim(value * 100) + "%";
        if (k.endsWith("seconds")) return trim(value) + "s";
        if (k.endsWith("range") || k.endsWith("hardness") || k.endsWith("cost") || k.endsWith("boost")) {
            return trim(value);
        }
        return trim(value) + "x";
    }

    /** Up to three decimals, without trailing zeros: 0.500 reads "0.5", 33.000 reads "33". */
    private static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.3f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    private static String key(ModConfigSpec.ConfigValue<?> cv) {
        return cv.getPath().getLast();
    }

    private static String path(ModConfigSpec.ConfigValue<?> cv) {
        return String.join(".", cv.getPath());
    }

    private static Component label(String key) {
        return Component.translatable("jjk.configuration." + key);
    }

    private static boolean changed(ModConfigSpec.ConfigValue<?> cv) {
        return !Objects.equals(cv.get(), cv.getDefault());
    }

    /** The values the current page holds: a section's (with its sub-sections), or the whole file. */
    private List<ModConfigSpec.ConfigValue<?>> pageValues() {
        if (page == null) return values;
        final List<ModConfigSpec.ConfigValue<?>> out = new ArrayList<>();
        collect(sections.get(page), out);
        return out;
    }

    /** Server values on a remote server are set through the operator command, not locally alone. */
    private boolean viaCommand() {
        return fileType == ModConfig.Type.SYNCED && remote();
    }

    // ---- editing ----------------------------------------------------------------------------

    /** Sets each value, marks it edited and, on a remote server, sends it to the server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void apply(Map<ModConfigSpec.ConfigValue<?>, Object> change) {
        change.forEach((cv, v) -> {
            ((ModConfigSpec.ConfigValue) cv).set(v);
            edited.add(path(cv));
            if (viaCommand() && minecraft.player != null) {
                minecraft.player.connection.sendCommand("jjk config set " + path(cv) + " " + OpCommands.format(v));
            }
        });
    }

    /**
     * One undo step: remembers the values as they are, then applies {@code change}. A hand edit
     * of a setting the graphics preset fills in turns the preset to CUSTOM in the same step.
     */
    private void change(Map<ModConfigSpec.ConfigValue<?>, Object> change) {
        if (spec == ClientConfig.SPEC && !change.containsKey(ClientConfig.PRESET)
                && ClientConfig.PRESET.get() != ClientConfig.Preset.CUSTOM
                && change.keySet().stream().anyMatch(cv -> ClientConfig.ADVANCED.contains(key(cv)))) {
            change.put(ClientConfig.PRESET, ClientConfig.Preset.CUSTOM);
        }
        final Map<ModConfigSpec.ConfigValue<?>, Object> before = new LinkedHashMap<>();
        change.keySet().forEach(cv -> before.put(cv, cv.get()));
        history.add(before);
        apply(change);
    }

    private void change(ModConfigSpec.ConfigValue<?> cv, Object v) {
        final Map<ModConfigSpec.ConfigValue<?>, Object> one = new LinkedHashMap<>();
        one.put(cv, v);
        change(one);
        refresh();
    }

    /** A new graphics preset, with every setting it fills in, as one undo step. */
    private void preset(ClientConfig.Preset p) {
        final Map<ModConfigSpec.ConfigValue<?>, Object> before = new LinkedHashMap<>();
        before.put(ClientConfig.PRESET, ClientConfig.PRESET.get());
        for (var cv : values) if (ClientConfig.ADVANCED.contains(key(cv))) before.put(cv, cv.get());
        history.add(before);
        final Map<ModConfigSpec.ConfigValue<?>, Object> one = new LinkedHashMap<>();
        one.put(ClientConfig.PRESET, p);
        apply(one);
        ClientConfig.applyPreset(p);
        before.keySet().forEach(cv -> edited.add(path(cv)));
        rebuild();
    }

    private void reset(ModConfigSpec.ConfigValue<?> cv) {
        change(cv, cv.getDefault());
        rebuild();
    }

    /** Every value of the page back to its default, after a confirmation. */
    private void resetPage() {
        minecraft.gui.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                final Map<ModConfigSpec.ConfigValue<?>, Object> defaults = new LinkedHashMap<>();
                for (var cv : pageValues()) if (changed(cv)) defaults.put(cv, cv.getDefault());
                if (!defaults.isEmpty()) change(defaults);
            }
            minecraft.gui.setScreen(this);
        }, Component.translatable("jjk.config.reset_section"),
                Component.translatable("jjk.config.reset_section.confirm",
                        page == null ? title : label(page))));
    }

    private void undo() {
        if (history.isEmpty()) return;
        apply(history.removeLast());
        rebuild();
    }

    /** Shows the overview ({@code null}) or a section, in place. */
    private void open(@Nullable String key) {
        page = key;
        filter = "";
        if (search != null) search.setValue("");
        rebuild();
        if (list != null) list.setScrollAmount(0);
    }

    // ---- layout -----------------------------------------------------------------------------

    @Override
    protected void addTitle() {
    }

    @Override
    protected void addContents() {
        win = CfgWidgets.window(width, height, 560);
        sideW = CfgWidgets.sideWidth(win[2] - win[0]);
        list = layout.addToContents(new CfgWidgets.CfgList(minecraft, this));
        search = addRenderableWidget(new CfgWidgets.Search(Math.min(140, (win[2] - win[0]) / 3),
                Component.translatable("jjk.config.search")));
        search.setValue(filter);
        search.setResponder(s -> {
            if (s.equals(filter)) return;
            filter = s;
            rebuild();
            if (list != null) list.setScrollAmount(0);
        });
        nav.clear();
        navKeys.clear();
        if (sideW > 0) {
            navRow(null, Component.translatable("jjk.config.overview"));
            sections.keySet().forEach(k -> navRow(k, label(k)));
        }
        addOptions();
    }

    private void navRow(@Nullable String key, Component name) {
        final var row = addRenderableWidget(CfgWidgets.Flat.of(name, sideW, () -> open(key)));
        row.nav = true;
        nav.add(row);
        navKeys.add(key);
    }

    @Override
    protected void addOptions() {
        rebuild();
    }

    @Override
    protected void addFooter() {
        footer.clear();
        undoFlat = CfgWidgets.Flat.of(Component.translatable("jjk.config.undo"), 70, this::undo);
        resetFlat = CfgWidgets.Flat.of(Component.translatable("jjk.config.reset_section"), 100, this::resetPage);
        footer.add(undoFlat);
        footer.add(resetFlat);
        footer.add(CfgWidgets.done(this::onClose));
        footer.forEach(layout::addToFooter);
        refresh();
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        final int top = win[1] + HEADER + 1;
        final int bottom = win[3] - FOOTER;
        if (list != null) list.updateSizeAndPosition(win[2] - win[0] - sideW, bottom - top - 2, win[0] + sideW, top + 2);
        if (search != null) search.setPosition(win[2] - 12 - search.getWidth(), win[1] + 11);
        // Nav rows shrink to share the sidebar's height when there are many sections.
        final int rowH = nav.isEmpty() ? 18 : Math.max(10, Math.min(18, (bottom - top - 12) / nav.size()));
        for (int i = 0; i < nav.size(); i++) {
            nav.get(i).setHeight(rowH);
            nav.get(i).setPosition(win[0], top + 6 + i * rowH);
        }
        int x = win[2] - 10;
        final int y = win[3] - FOOTER + 5;
        for (int i = footer.size() - 1; i >= 0; i--) {
            x -= footer.get(i).getWidth();
            footer.get(i).setPosition(x, y);
            x -= 6;
        }
    }

    /**
     * Fills the list for the current page: the overview's section cards, a section's rows with
     * its sub-sections under headings, or the search hits of the whole file.
     */
    public ConfigSection rebuild() {
        if (list == null) return this;
        final var rows = (CfgWidgets.CfgList) list;
        rows.clearEntries();
        CONTROLS.clear();
        RESETS.clear();
        if (!filter.isEmpty()) {
            final String f = filter.toLowerCase(Locale.ROOT);
            String heading = null;
            for (var cv : values) {
                if (!key(cv).toLowerCase(Locale.ROOT).contains(f)
                        && !label(key(cv)).getString().toLowerCase(Locale.ROOT).contains(f)) continue;
                final String group = cv.getPath().size() > 1 ? cv.getPath().get(cv.getPath().size() - 2) : "";
                if (!group.equals(heading)) {
                    heading = group;
                    if (!group.isEmpty()) rows.add(new Heading(label(group)), 14);
                }
                row(rows, cv);
            }
        } else if (page == null) {
            for (var e : sections.entrySet()) {
                final List<ModConfigSpec.ConfigValue<?>> in = new ArrayList<>();
                collect(e.getValue(), in);
                final long n = in.stream().filter(ConfigSection::changed).count();
                final var card = new CfgWidgets.Card(200, 26, label(e.getKey()), () -> open(e.getKey()));
                card.flat = true;
                final String comment = spec.getLevelComment(List.of(e.getKey()));
                if (comment != null) card.sub = Component.literal(comment.lines().findFirst().orElse(""));
                card.note = n > 0 ? Component.translatable("jjk.config.n_changed", n).getString() : "";
                card.noteChanged = n > 0;
                rows.add(card, 26);
            }
            for (UnmodifiableConfig.Entry e : spec.getValues().entrySet()) {
                if (e.getRawValue() instanceof ModConfigSpec.ConfigValue<?> cv) row(rows, cv);
            }
        } else {
            fill(rows, sections.get(page));
        }
        shownTitle = Component.literal(Paper.ellipsize(page == null ? title.getString()
                        : title.getString() + " / " + label(page).getString(),
                win[2] - win[0] - (search == null ? 0 : search.getWidth()) - 44));
        refresh();
        return this;
    }

    /** A section's rows, each sub-section under its own heading. */
    private void fill(CfgWidgets.CfgList rows, UnmodifiableConfig c) {
        for (UnmodifiableConfig.Entry e : c.entrySet()) {
            if (e.getRawValue() instanceof ModConfigSpec.ConfigValue<?> cv) {
                row(rows, cv);
            } else if (e.getRawValue() instanceof UnmodifiableConfig sub) {
                rows.add(new Heading(label(e.getKey())), 14);
                fill(rows, sub);
            }
        }
    }

    /** The row of one value, with the control its type calls for. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void row(CfgWidgets.CfgList rows, ModConfigSpec.ConfigValue<?> cv) {
        final String key = key(cv);
        if (cv == ClientConfig.SIX_EYES_Y || cv == ClientConfig.SIX_EYES_GAP) return;
        if (cv == ClientConfig.SIX_EYES_X) {
            // The three eye offsets are placed on a live preview instead of three sliders.
            final var card = new CfgWidgets.Card(200, 24, Component.translatable("jjk.six_eyes_editor.title"),
                    () -> minecraft.gui.setScreen(new SixEyesScreen(this)));
            card.flat = true;
            card.sub = Component.translatable("jjk.six_eyes_editor.hint");
            rows.add(card, 24);
            return;
        }
        if (cv == ClientConfig.HUD_LAYOUT) {
            final var card = new CfgWidgets.Card(200, 20, Component.translatable("jjk.config.hud_editor"),
                    () -> minecraft.gui.setScreen(new HudEditor(this)));
            card.flat = true;
            card.icon = "grip";
            card.active = minecraft.level != null;
            if (!card.active) card.setTooltip(Tooltip.create(Component.translatable("jjk.config.hub.need_world")));
            CONTROLS.put(key, card);
            rows.add(card, 20);
            return;
        }
        final Object def = cv.getDefault();
        final int w = 150;
        final AbstractWidget control;
        if (def instanceof Boolean) {
            final Supplier<Boolean> on = () -> (Boolean) cv.get();
            control = new CfgWidgets.Toggle(w, 16, on, () -> change(cv, !on.get()));
        } else if (def instanceof Number && cv.getSpec().getRange() != null) {
            final ModConfigSpec.Range<?> range = cv.getSpec().getRange();
            final double min = ((Number) range.getMin()).doubleValue();
            final double max = ((Number) range.getMax()).doubleValue();
            final boolean whole = !(def instanceof Double);
            control = new CfgWidgets.Slider(w, 16, min, max, step(max - min, whole),
                    () -> ((Number) cv.get()).doubleValue(),
                    v -> change(cv, def instanceof Integer ? (Object) (int) Math.round(v)
                            : def instanceof Long ? (Object) Math.round(v) : (Object) v),
                    v -> format(key, v, whole));
        } else if (def instanceof Enum<?> en) {
            final List<Object> all = Arrays.asList((Object[]) en.getDeclaringClass().getEnumConstants());
            control = new CfgWidgets.Picker<>(w, 16, all, cv::get,
                    v -> {
                        if (cv == ClientConfig.PRESET) preset((ClientConfig.Preset) v);
                        else change(cv, v);
                    },
                    v -> Component.translatableWithFallback("jjk.configuration." + key + "." + ((Enum<?>) v).name()
                            .toLowerCase(Locale.ROOT), pretty(((Enum<?>) v).name())));
        } else if (def instanceof List<?>) {
            final List<String> current = new ArrayList<>();
            ((List<?>) cv.get()).forEach(o -> current.add(String.valueOf(o)));
            final var card = new CfgWidgets.Card(w, 16, Component.literal(current.isEmpty()
                    ? Component.translatable("jjk.config.none").getString() : OpCommands.format(current)),
                    () -> minecraft.gui.setScreen(new PickListScreen(this, key, label(key), current,
                            picked -> change(cv, new ArrayList<>(picked)))));
            control = card;
        } else {
            return;
        }
        CONTROLS.put(key, control);
        final var reset = new ResetButton(() -> reset(cv));
        reset.active = changed(cv);
        RESETS.put(key, reset);
        final var row = new Row(cv, control, reset);
        row.setTooltip(Tooltip.create(tooltip(cv)));
        rows.add(row, ROW);
    }

    /** A slider step near 1/200 of the range, rounded to 1, 2.5 or 5 times a power of ten. */
    private static double step(double range, boolean whole) {
        final double raw = range / 200;
        double s = Math.pow(10, Math.floor(Math.log10(Math.max(raw, 1e-6))));
        if (s < raw) s *= raw <= s * 2.5 ? 2.5 : raw <= s * 5 ? 5 : 10;
        return whole ? Math.max(1, Math.round(s)) : s;
    }

    /** "GRADE_4" reads "Grade 4". */
    private static String pretty(String name) {
        final String s = name.replace('_', ' ').toLowerCase(Locale.ROOT);
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The value's comment, without its performance line, then its default. */
    private static Component tooltip(ModConfigSpec.ConfigValue<?> cv) {
        final MutableComponent out = Component.empty();
        final String comment = cv.getSpec().getComment();
        if (comment != null) {
            out.append(String.join("\n", comment.lines()
                    .filter(l -> !l.startsWith("Server performance impact")).toList()));
        }
        final Object def = cv.getDefault();
        final String shown = def instanceof Number n && cv.getSpec().getRange() != null
                ? format(key(cv), n.doubleValue(), !(def instanceof Double)) : OpCommands.format(def);
        out.append(Component.literal("\n"))
                .append(Component.translatable("jjk.config.default", shown).withStyle(ChatFormatting.GRAY));
        final String perf = OpCommands.perf(cv);
        if (perf != null && !perf.equals("none")) {
            out.append(Component.literal("\n"))
                    .append(Component.translatable("jjk.config.perf." + perf).withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    /** Undo, reset and nav marks follow the values without rebuilding the rows. */
    private void refresh() {
        if (undoFlat != null) undoFlat.active = !history.isEmpty();
        if (resetFlat != null) resetFlat.active = pageValues().stream().anyMatch(ConfigSection::changed);
        for (int i = 0; i < nav.size(); i++) {
            final String k = navKeys.get(i);
            nav.get(i).selected = filter.isEmpty() && Objects.equals(k, page);
            nav.get(i).marked = k != null && edited.stream().anyMatch(p -> p.startsWith(k + "."));
        }
    }

    /** Done and Escape lead from a section or a search back to the overview, then out. */
    @Override
    public void onClose() {
        if (page != null || !filter.isEmpty()) {
            open(null);
            return;
        }
        if (!edited.isEmpty()) {
            if (!viaCommand()) spec.save();
            if (fileType == ModConfig.Type.STARTUP) ConfigHub.restartNeeded = true;
        }
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        if (minecraft.level == null) extractPanorama(g, a);
        CfgWidgets.window(g, width, height, win, HEADER, sideW, shownTitle);
        g.fill(win[0] + sideW, win[3] - FOOTER, win[2], win[3] - FOOTER + 1, CfgWidgets.LINE);
    }

    // ---- rows -------------------------------------------------------------------------------

    /** A sub-section's name over its rows. */
    private static final class Heading extends AbstractWidget {
        Heading(Component text) {
            super(0, 0, 200, 14, text);
            active = false;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            CfgWidgets.text(g, Paper.ellipsize(getMessage().getString(), getWidth() - 8), getX() + 2, getY() + 4,
                    CfgWidgets.TEXT_DIM);
            g.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), CfgWidgets.LINE);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            out.add(NarratedElementType.TITLE, getMessage());
        }
    }

    /** The one-click revert of a row: live while the value differs from its default. */
    private static final class ResetButton extends Button.Plain {
        ResetButton(Runnable press) {
            super(0, 0, 18, 16, Component.translatable("controls.reset"), b -> press.run(), DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float a) {
            final boolean hov = (isHovered() || isFocused()) && active;
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                    !active ? 0xFF201D19 : hov ? CfgWidgets.RAISED_HOVER : CfgWidgets.RAISED);
            Paper.glyph(g, "repeat", getX() + 5, getY() + 4,
                    !active ? CfgWidgets.TEXT_FAINT : hov ? CfgWidgets.TEXT : CfgWidgets.TEXT_DIM);
        }
    }

    /** One option: a changed mark, its name and performance pip, the control and the reset. */
    private final class Row extends AbstractContainerWidget {
        private final ModConfigSpec.ConfigValue<?> value;
        private final AbstractWidget control;
        private final Button reset;
        private final int perf;
        private String shown = "";
        private int shownFor = -1;

        Row(ModConfigSpec.ConfigValue<?> value, AbstractWidget control, Button reset) {
            super(0, 0, 200, ROW, label(key(value)), AbstractScrollArea.defaultSettings(9));
            this.value = value;
            this.control = control;
            this.reset = reset;
            final String p = OpCommands.perf(value);
            this.perf = p == null ? 0 : switch (p) {
                case "low" -> CfgWidgets.PERF_LOW;
                case "medium" -> CfgWidgets.PERF_MED;
                case "high" -> CfgWidgets.PERF_HIGH;
                default -> 0;
            };
        }

        private void place() {
            reset.setPosition(getX() + getWidth() - 20, getY() + 2);
            control.setPosition(getX() + getWidth() - 24 - control.getWidth(), getY() + 2);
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

        @Override
        public void setWidth(int w) {
            super.setWidth(w);
            control.setWidth(Math.min(150, Math.max(80, w * 2 / 5)));
            place();
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(control, reset);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
            final int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            final boolean changed = changed(value);
            reset.active = changed;
            if (isHovered()) g.fill(x, y, x + w, y + h, 0xFF211E1A);
            if (changed) g.fill(x, y + 3, x + 2, y + h - 3, CfgWidgets.CHANGED);
            if (perf != 0) g.fill(x + 6, y + h / 2 - 2, x + 10, y + h / 2 + 2, perf);
            final int room = w - control.getWidth() - 24 - 22;
            if (shownFor != room) {
                shown = Paper.ellipsize(getMessage().getString(), room);
                shownFor = room;
            }
            CfgWidgets.text(g, shown, x + 14, y + (h - 8) / 2, CfgWidgets.TEXT);
            control.extractRenderState(g, mx, my, a);
            reset.extractRenderState(g, mx, my, a);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            out.add(NarratedElementType.TITLE, getMessage());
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
