package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * A row (or column) of pips on the bar, one for each id in the player's "b19_env" list, each
 * fading in and flashing green when it first appears.
 */
public final class EnvHud {

    /**
     * Seconds (on the Ui.now clock) at which each id in the list was first seen; ids that leave
     * the list are dropped, so one coming back flashes again.
     */
    private static final Map<String, Double> SINCE = new HashMap<>();

    private EnvHud() {
    }

    static final int SIZE = 14;

    static final int GAP = 2;

    /**
     * How many pips, set by {@link #draw}.
     */
    public static int shown;

    static void draw(GuiGraphicsExtractor g, SorcererData d, float x, float y, boolean down, float alpha) {
        String list = d.extra().getStringOr("b19_env", "");
        shown = 0;
        if (list.isEmpty()) {
            SINCE.clear();
            return;
        }
        double now = Ui.now();
        // Wrapping both sides in commas matches whole ids only, so "ab" in the list does not keep
        // an entry for "b".
        SINCE.keySet().removeIf(k -> !("," + list + ",").contains("," + k + ","));
        for (String id : list.split(",")) {
            // Seconds since this id appeared: 0 on its first frame.
            double pop = now - SINCE.computeIfAbsent(id, k -> now);
            int bx = Math.round(down ? x : x + shown * (SIZE + GAP));
            int by = Math.round(down ? y + shown * (SIZE + GAP) : y);
            // Starts at 35% opacity and reaches full after about 0.22 s (0.35 + 0.22 × 3 ≈ 1).
            float a = alpha * (float) Math.min(1.0, 0.35 + pop * 3.0);
            int ia = Math.round(a * 255) << 24;
            // A dark plate, plus a green flash that fades while the pip is new.
            g.fill(bx, by, bx + SIZE, by + SIZE, Math.round(a * 0x90) << 24);
            if (pop < 1.2) {
                // The flash runs for 1.2 s, its alpha falling linearly from 0x8c×a to 0; at pop
                // 0.6 it is half strength.
                g.fill(bx, by, bx + SIZE, by + SIZE, Math.round(a * 0x8c * (1.2F - (float) pop) / 1.2F) << 24 | 0x4bf07a);
            }
            Identifier em = JJK.id("emblem/" + id);
            if (Gfx.exists(em)) {
                Paper.blit(g, em, bx + 1, by + 1, SIZE - 2, SIZE - 2, ia | 0xFFFFFF);
            }
            // A small up arrow in the corner.
            Paper.blit(g, "g_up", bx + SIZE - 6, by + SIZE - 7, 6, 6, ia | 0x4bf07a);
            shown++;
        }
    }
}
