package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Move thumbnails.
 *
 * A move draws its own sprite when one exists; otherwise a tile in its technique's
 * colour with a domain icon or the move's initials. The ink variant used on paper
 * prefers the move's scroll glyph.
 */
public final class MoveIcons {
    /**
     * Resource path of a move's icon sprite.
     */
    public static Identifier sprite(MoveRef ref) {
        return JJK.id("move/" + ref.tech() + "_" + ref.move());
    }

    /**
     * Clears the cached sprite lookups in {@link Gfx}.
     */
    public static void clearCache() {
        Gfx.clearCache();
    }

    /**
     * Draws a 16 px icon at full opacity; a locked move is drawn darkened.
     */
    public static void draw(GuiGraphicsExtractor g, MoveRef ref, CursedTechnique t, Move m, int x, int y, boolean unlocked) {
        draw(g, ref, t, m, x, y, 16f, unlocked ? 1f : 0.35f, 1f);
    }

    /**
     * The move's own sprite, or a drawn tile when it has none, at a float position.
     *
     * <p>{@code brightness} 0..1 darkens the icon; {@code alpha} fades it.
     */
    public static void draw(GuiGraphicsExtractor g, MoveRef ref, CursedTechnique t, Move m, float x, float y, float size, float brightness, float alpha) {
        // A grey multiplier darkens the sprite without changing its hue.
        int shade = Math.round(255f * Math.max(0f, Math.min(1f, brightness)));
        // Example: brightness 0.35 gives shade 89, grey 0x595959, which multiplies each channel by
        // about 0.35.
        int color = Ui.argb(shade << 16 | shade << 8 | shade, alpha);

        Identifier id = sprite(ref);
        if (Gfx.exists(id)) {
            Gfx.sprite(g, id, x, y, size, size, color);
            return;
        }

        // Fallback: a tile in the technique's colour, with a domain icon or the initials on it.
        int c = Ui.shade(t.color(), brightness);
        Gfx.sprite(g, Gfx.ui("tile"), x, y, size, size, Ui.argb(Ui.shade(c, 0.55f), alpha));
        Gfx.sprite(g, Gfx.ui("tile_stroke"), x, y, size, size, Ui.argb(0xFFFFFF, 0.25f * alpha));
        if (m.isDomainExpansion()) {
            float s = size * 0.6f;
            Gfx.icon(g, "domain", x + (size - s) / 2, y + (size - s) / 2, s, Ui.argb(Ui.tint(c, 0.6f), alpha));
            return;
        }
        String initials = initials(m.displayName());
        // Small tiles use the tiny type, larger ones bold.
        Ui.Type type = size >= 20 ? Ui.Type.BOLD : Ui.Type.TINY;
        Ui.textCentered(g, type, initials, x + size / 2, Ui.centerBaseline(type, y, size), Ui.argb(Ui.tint(c, 0.6f), alpha));
    }

    /**
     * Resource path of a move's scroll glyph.
     */
    public static Identifier glyph(MoveRef ref) {
        return JJK.id("scroll/glyph/" + ref.tech() + "_" + ref.move());
    }

    /**
     * Draws a move in ink at a given size and colour: its scroll glyph (the 24 px one when
     * large enough and present), else its icon sprite, else a domain mark or its initials.
     * {@code faded} knocks a locked move back.
     */
    public static void drawInk(GuiGraphicsExtractor g, MoveRef ref, CursedTechnique t, Move m, int x, int y, int size, boolean faded, int inkArgb) {
        // The 24 px glyph is used only at size 24 or more and only when that sprite exists;
        // otherwise the normal glyph.
        Identifier gl = size >= 24 && Gfx.exists(JJK.id("scroll/glyph24/" + ref.tech() + "_" + ref.move()))
                ? JJK.id("scroll/glyph24/" + ref.tech() + "_" + ref.move()) : glyph(ref);
        int color = faded ? Ui.fade(inkArgb, 0.35f) : inkArgb;
        if (Gfx.exists(gl)) {
            Paper.blit(g, gl, x, y, size, size, color);
        } else if (Gfx.exists(sprite(ref))) {
            // A full-colour sprite keeps its own colours; a faded one is only half transparent,
            // not tinted with the ink.
            Paper.blit(g, sprite(ref), x, y, size, size, faded ? 0x80FFFFFF : -1);
        } else if (m.isDomainExpansion()) {
            Paper.blit(g, "g_domain", x + (size - 8) / 2, y + (size - 8) / 2, 8, 8, color);
        } else {
            String s = initials(m.displayName());
            Paper.centered(g, s, x + size / 2, y + (size - 7) / 2, color);
        }
    }

    /**
     * Up to two capitals from the words of a name; when only one is found, the second
     * letter of the first word follows in lower case.
     */
    public static String initials(String name) {
        // A colon counts as a word break, so "Domain:Void" yields "DV".
        String[] words = name.replace(":", " ").split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // Words starting with a digit or symbol add no capital.
            if (!w.isEmpty() && Character.isLetter(w.charAt(0))) {
                sb.append(Character.toUpperCase(w.charAt(0)));
            }
            if (sb.length() == 2) break;
        }
        // Example: "Blast" gives "Bl"; a one-letter first word gets no second letter.
        if (sb.length() == 1 && words[0].length() > 1) {
            sb.append(Character.toLowerCase(words[0].charAt(1)));
        }
        return sb.toString();
    }

    private MoveIcons() {
    }
}
