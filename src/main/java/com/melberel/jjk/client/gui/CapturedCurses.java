package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.technique.cursemanipulation.client.CaptureClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** The player's captured curses as the menu shows them: a snapshot of {@link CaptureBook},
 * the orders sent through {@code CaptureClient}, and the rendered face of each kind. */
public final class CapturedCurses {
    private CapturedCurses() {}

    /** One capture as the menu reads it: its shown name, grade and colour, whether it is
     * summoned, its entity type, and its last known health. */
    public record Captured(int index, String id, String name, String grade, int color, boolean summoned,
            String type, float hp, float max) {
        /**
         * A max of zero or less reads as full health; otherwise the ratio is clamped to 0..1.
         */
        public float health() { return max <= 0 ? 1 : Math.max(0, Math.min(1, hp / max)); }
    }

    /** The player's capture book, one entry per capture in order. */
    public static List<Captured> list(Player p) {
        List<Captured> out = new ArrayList<>();
        List<CaptureBook.Entry> es = CaptureBook.list(p);
        for (int i = 0; i < es.size(); i++) {
            CaptureBook.Entry e = es.get(i);
            // The index is the entry's position in the book at the time of the snapshot.
            out.add(new Captured(i, e.id(), shownName(e), CullingPages.gradeName(e.grade()),
                    e.grade().color, e.out(), e.type(), e.hp(), e.max()));
        }
        return out;
    }

    /** An entry with a kind shows its entity type's name; otherwise, or when the type is
     * unknown, the entry's own name. */
    private static String shownName(CaptureBook.Entry e) {
        if (e.kind().isEmpty()) return e.name();
        Identifier id = Identifier.tryParse(e.type());
        return id == null ? e.name() : BuiltInRegistries.ENTITY_TYPE
                .getOptional(id).map(t -> t.getDescription().getString()).orElse(e.name());
    }

    // ---- the orders, by entry id ---------------------------------------------------------

    public static void summon(Captured c)  { CaptureClient.summon(c.id()); }
    public static void dismiss(Captured c) { CaptureClient.dismiss(c.id()); }
    public static void release(Captured c) { CaptureClient.release(c.id()); }
    /**
     * Codes 3 and 4 move an entry up or down.
     */
    public static void move(Captured c, boolean up) { CaptureClient.send(up ? 3 : 4, c.id()); }

    /** Asks the server to shuffle the capture order. */
    public static void shuffle() { CaptureClient.send(5, ""); }

    /** Display bodies per entity type, rebuilt when the level changes; {@code null} marks
     * a type that cannot be shown. */
    private static final Map<String, @Nullable LivingEntity> BODIES = new HashMap<>();
    private static @Nullable Object BODIES_IN;

    /** Draws the face of the given entity type into the square; {@code false} when it
     * cannot be drawn. */
    static boolean face(GuiGraphicsExtractor g, String type, int x, int y, int size) {
        // A type that fails once stays cached as null, so the face is skipped until the level
        // changes.
        LivingEntity body = body(type);
        if (body == null) return false;
        float h = body.getBbHeight(), w = body.getBbWidth();
        // Scale to an estimated head size so the face fills the square.
        float head = Math.max(0.35f, Math.min(w, h * 0.4f));
        // A 32-pixel square over a head of 0.5 gives scale round(29.44 / 0.5) = 59; the scale
        // never goes below 4.
        int scale = Math.max(4, Math.round(size * 0.92f / head));
        // The offset raises the view from body centre toward the head.
        float yOff = h - head * 0.55f - h * 0.5f;
        float cx = x + size / 2f, cy = y + size / 2f;
        try {
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, x, y, x + size, y + size,
                    scale, yOff, cx, cy - 4f, body);
            return true;
        } catch (RuntimeException e) {
            // The null entry stops later frames from retrying and logging the same failure.
            BODIES.put(type, null); // don't try this type again
            JJK.LOGGER.warn("[J menu] can't draw the face of {}", type, e);
            return false;
        }
    }

    /** The display body for the type, or {@code null} when none can be built. */
    private static @Nullable LivingEntity body(String type) {
        ClientLevel level = Minecraft.getInstance().level;
        // Bodies are tied to the level they were made in; any change, including to no level,
        // empties the cache.
        if (level != BODIES_IN) { BODIES.clear(); BODIES_IN = level; } // a new level, new bodies
        if (BODIES.containsKey(type)) return BODIES.get(type);
        LivingEntity made = null;
        if (level != null && !type.isEmpty()) {
            EntityType<?> et = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(Identifier.tryParse(type)).orElse(null);
            Entity e =
                    et == null ? null : et.create(level, EntitySpawnReason.LOAD);
            // Each display body gets its own negative id.
            if (e instanceof LivingEntity le) {
                // Ids start at -7000 and go down as the cache grows, staying clear of the
                // non-negative ids real entities use.
                le.setId(-7000 - BODIES.size());
                made = le;
            }
            if (made == null) JJK.LOGGER.warn("[J menu] no display body for {} ({})", type, et);
        }
        // Failures are cached as null too, so each type is built or warned about once per level.
        BODIES.put(type, made);
        return made;
    }
}
