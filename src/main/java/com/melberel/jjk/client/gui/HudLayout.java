package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Drag-to-reposition layout for the sorcerer HUD. Each element's position
 * is its anchor plus a user offset from {@link ClientConfig#HUD_LAYOUT}.
 *
 * <p>{@link #push} shifts the pose by the offset around a renderer's body;
 * {@link #box} gives the editor the element's un-offset rect, refined by
 * {@link #mark} during draw.
 */
public final class HudLayout {

    /** The editable elements. */
    public enum El {
        // Approximate anchors; once an element is drawn, `mark` takes over.
        MOVE_SLOTS("move_slots", (w, h) -> new float[]{6, (h - 94) / 2f, 22, 94}),
        /**
         * Each fallback returns {x, y, w, h} in GUI pixels for the current screen size.
         */
        CE_BAR("ce_bar", (w, h) -> new float[]{(w - 182) / 2f, h - 29, 182, 5}),
        INFINITY_BAR("infinity_bar", (w, h) -> new float[]{w / 2f + 10, h - 39, 81, 9}),
        AMBER_HEAT("amber_heat", (w, h) -> new float[]{w / 2f + 10, h - 49, 81, 9}),
        HONOUR_BAR("honour_bar", (w, h) -> new float[]{(w - 182) / 2f, h - 84, 182, 9}),
        DOMAIN_KEY("domain_key", (w, h) -> new float[]{w / 2f - 91 - 32 - 22, h - 22, 22, 22}),
        CHARGE("charge", (w, h) -> new float[]{w / 2f - 12, h / 2f + 8, 24, 8}),
        NOTICES("notices", (w, h) -> new float[]{w - 150, h * 0.30f, 144, 24}),
        COURT("court", (w, h) -> new float[]{(w - 120) / 2f, 30, 120, 30}),
        HR_DODGE("hr_dodge", (w, h) -> new float[]{w / 2f + 9, h / 2f - 3, 7, 7});

        public final String id;
        final Fallback fallback;

        El(String id, Fallback fallback) {
            this.id = id;
            this.fallback = fallback;
        }

        /**
         * Returns null for an unknown id; callers must check.
         */
        public static El byId(String id) {
            for (El e : values()) if (e.id.equals(id)) return e;
            return null;
        }
    }

    interface Fallback {
        /** {@code {x, y, w, h}} at the un-offset anchor. */
        float[] at(float guiW, float guiH);
    }

    // ── Offsets, parsed lazily from the config strings ────────────────
    private static final Map<String, int[]> OFFSETS = new HashMap<>();
    private static List<? extends String> parsedFrom;

    public static int[] offset(String id) {
        var raw = ClientConfig.get(ClientConfig.HUD_LAYOUT);
        // Reference comparison: reparsing happens only when the config hands back a different list
        // object.
        if (raw != parsedFrom) {
            parsedFrom = raw;
            OFFSETS.clear();
            for (String s : raw) {
                // Entries look like "id=dx,dy"; the comma is searched only after '=', so an id
                // holding a comma still parses.
                int eq = s.indexOf('='), comma = s.indexOf(',', eq);
                // Skips entries with an empty id or no '=' or comma.
                if (eq <= 0 || comma < 0) continue;
                try {
                    OFFSETS.put(s.substring(0, eq), new int[]{
                            Integer.parseInt(s.substring(eq + 1, comma)),
                            Integer.parseInt(s.substring(comma + 1))});
                } catch (NumberFormatException ignored) {
                    // One rotten entry must not take the rest down.
                }
            }
        }
        // Missing ids read as zero offset, so any element defaults to its anchor.
        return OFFSETS.getOrDefault(id, new int[]{0, 0});
    }

    public static void set(String id, int dx, int dy) {
        // A new list is built instead of editing in place, which also makes offset() see a new
        // reference and reparse.
        var next = new ArrayList<String>();
        for (String s : ClientConfig.get(ClientConfig.HUD_LAYOUT))
            if (!s.startsWith(id + "=")) next.add(s);
        // A zero offset is stored as no entry at all.
        if (dx != 0 || dy != 0) next.add(id + "=" + dx + "," + dy);
        ClientConfig.HUD_LAYOUT.set(next);
        // No save(): dragging must not rewrite the config file every
        // frame. The editor persists once on close.
    }

    public static void save() {
        ClientConfig.SPEC.save();
    }

    // ── Wrapping ──────────────────────────────────────────────────────
    private static int depth;

    public static void push(GuiGraphicsExtractor g, String id) {
        int[] o = offset(id);
        g.pose().pushMatrix();
        g.pose().translate(o[0], o[1]);
        // depth counts pushes so pop can tell a balanced call from a stray one.
        depth++;
    }

    public static void pop(GuiGraphicsExtractor g) {
        if (depth <= 0) return; // unbalanced pop — ignore it
        depth--;
        g.pose().popMatrix();
    }

    /** Wraps a layer so it renders shifted by the element's offset. */
    public static GuiLayer layer(String id, GuiLayer inner) {
        return (g, delta) -> {
            push(g, id);
            try {
                inner.render(g, delta);
            } finally {
                pop(g);
            }
        };
    }

    // ── Frames for the editor ─────────────────────────────────────────
    private static final Map<String, float[]> LAST = new HashMap<>();

    /** Renderers call this with their real pre-offset rect while drawing. */
    public static void mark(String id, float x, float y, float w, float h) {
        // Keeps only the latest rect; entries are never removed, so an element stays relevant once
        // drawn.
        LAST.put(id, new float[]{x, y, w, h});
    }

    /** Elements shown in the editor: the always-present ones plus any drawn so far. */
    public static boolean relevant(El e) {
        return e == El.MOVE_SLOTS || e == El.CE_BAR || e == El.NOTICES || e == El.CHARGE
                || LAST.containsKey(e.id);
    }

    /** The last drawn rect, else the fallback for the current GUI size. */
    public static float[] box(El e, float guiW, float guiH) {
        float[] r = LAST.get(e.id);
        return r != null ? r : e.fallback.at(guiW, guiH);
    }

    private HudLayout() {
    }
}
