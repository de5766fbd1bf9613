package com.melberel.jjk.client.gear;

import com.melberel.jjk.gear.CurseStorage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The curse storage's panel beside the survival inventory: a paper card with nine slot
 * wells. While it shows, the effect list is pushed right of it and turns compact when
 * the remaining space is too narrow.
 */
public final class CurseStorageScreen {
    private CurseStorageScreen() {}

    static final int PAD = 7;
    // Panel size.
    static final int W = 32, H = 176;

    // Panel colours: paper fill, light and dark bevel, outline, and the slot wells.
    static final int FILL = 0xFFC9B3DF, LIGHT = 0xFFEDE2F7, DARK = 0xFF6F5689, EDGE = 0xFF2A1F35, WELL = 0xFF8D76A6, WELL_DARK = 0xFF4E3D61;

    /** Registers the creative-screen check and the two screen hooks. */
    public static void init() {
        // The check is read through CurseStorage.hidden, so callers there learn whether the
        // creative inventory is open without touching client classes.
        CurseStorage.hidden = () -> Minecraft.getInstance().gui.screen()
                instanceof CreativeModeInventoryScreen;
        NeoForge.EVENT_BUS.addListener(CurseStorageScreen::onBackground);
        NeoForge.EVENT_BUS.addListener(CurseStorageScreen::onEffects);
    }

    /**
     * Whether the panel shows on this screen: only on the survival inventory, and only
     * while the player wears a curse storage.
     */
    static boolean shown(AbstractContainerScreen<?> s) {
        LocalPlayer p = Minecraft.getInstance().player;
        // A missing local player hides the panel instead of throwing while the world is not
        // loaded.
        return s instanceof InventoryScreen && p != null
                && !CurseStorage.worn(p).isEmpty();
    }

    /** Top-left corner of the panel in screen space. */
    static int x0(AbstractContainerScreen<?> s) { return s.getLeftPos() + 187 - PAD - 1; }
    /**
     * The panel sits PAD plus one pixel up and left of the first slot well, so the wells keep a
     * 7-pixel margin of paper; 187 past the menu's left edge puts it beside the survival
     * inventory.
     */
    static int y0(AbstractContainerScreen<?> s) { return s.getTopPos() + 2 - PAD - 1; }

    /** Whether the point lies over the shown panel. */
    public static boolean on(AbstractContainerScreen<?> s, double mx, double my) {
        if (!shown(s)) return false;
        int x = x0(s), y = y0(s);
        // Right and bottom edges are exclusive, matching the fill rectangles drawn for the card.
        return mx >= x && my >= y && mx < x + W && my < y + H;
    }

    /**
     * Moves the effect list right of the panel, and makes it compact when the space
     * left after the shift is too narrow.
     */
    static void onEffects(ScreenEvent.RenderInventoryMobEffects e) {
        if (!(e.getScreen() instanceof AbstractContainerScreen<?> s) || !shown(s)) return;
        // 38 is the panel width 32 plus a 6-pixel gap.
        final int SHIFT = 38;
        e.addHorizontalOffset(SHIFT);
        // With 150 pixels free, 150 - 38 = 112 is under 120, so the list turns compact.
        if (e.getAvailableSpace() - SHIFT < 120) e.setCompact(true);
    }

    /** Draws the panel's card and the well of each of its nine slots. */
    static void onBackground(ScreenEvent.Render.Background e) {
        if (!(e.getScreen() instanceof AbstractContainerScreen<?> s) || !shown(s)) return;
        GuiGraphicsExtractor g = e.getGuiGraphics();
        int x = x0(s), y = y0(s);
        // Outline with clipped corners, then the paper and its light and dark bevel.
        g.fill(x + 1, y, x + W - 1, y + H, EDGE);
        // Two overlapping rectangles, one inset horizontally and one vertically, leave each outer
        // corner pixel undrawn.
        g.fill(x, y + 1, x + W, y + H - 1, EDGE);
        g.fill(x + 1, y + 1, x + W - 1, y + H - 1, FILL);
        g.fill(x + 1, y + 1, x + W - 2, y + 3, LIGHT);
        g.fill(x + 1, y + 1, x + 3, y + H - 2, LIGHT);
        g.fill(x + 2, y + H - 3, x + W - 1, y + H - 1, DARK);
        g.fill(x + W - 3, y + 2, x + W - 1, y + H - 1, DARK);
        // One 18x18 well per slot: white rim bottom-right, dark rim top-left.
        int sx = s.getLeftPos() + 187 - 1, sy = s.getTopPos() + 2 - 1;
        // Nine wells of 18 pixels stack to 162 pixels, inside the 176-pixel card.
        for (int i = 0; i < 9; i++) {
            int wy = sy + i * 18;
            g.fill(sx, wy, sx + 18, wy + 18, 0xFFFFFFFF);
            // The dark rim is one pixel short on the right and bottom, leaving the white square
            // showing there as the light rim.
            g.fill(sx, wy, sx + 17, wy + 17, WELL_DARK);
            g.fill(sx + 1, wy + 1, sx + 17, wy + 17, WELL);
        }
    }
}
