/*
 * Shows a two-card choice between the sides and sends the pick to the server. The nested Opener
 * checks every tenth client tick once the player is 40 ticks old. It opens the screen only when no
 * other screen is up, the player has sorcerer data, no side is chosen and the data is not flagged
 * as a mob. A click on a card sends an action payload, plays a sound, stamps the shared closedAt
 * and closes the screen, and Opener waits 5 on the Ui.now() clock past that stamp before
 * reopening. Escape does not close it and it never pauses the game.
 */
package com.melberel.jjk.sorcerer.client;

import com.melberel.jjk.client.gui.Ui;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.network.ActionPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Side;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** The path choice between the Sorcerer and Curse sides. */
public class SideScreen extends Screen {
    private static final String[] NAMES = {"Sorcerer", "Curse"};
    private static final String[] GLYPHS = {"eye", "skull"};
    private static final String[] LORE = {
            "Train your cursed energy and master the techniques of Jujutsu High. "
            + "Exorcise the curses that hunt you.",
            "Born of human fear, you wield the techniques of disaster. But curses "
            + "answer to no one - they hunt you all the same."};
    /**
     * Static so the reopen delay outlives the discarded screen instance; starting at -100 lets the
     * first check pass at once.
     */
    private static double closedAt = -100;

    private int left, top, winW, winH;
    /**
     * Each row holds x, y, width and height of one card, written by init and read by both drawing
     * and click hit-testing; row i matches NAMES, GLYPHS, LORE and the i-th Side.
     */
    private final int[][] cards = new int[2][4];
    private int hover = -1;
    private final double openedAt = Ui.now();

    public SideScreen() {
        super(Component.literal("Choose your path"));
    }

    protected void init() {
        winW = Math.min(360, width - 24);
        winH = Math.min(222, height - 16);
        left = (width - winW) / 2;
        top = (height - winH) / 2;
        int gap = 10;
        // With winW 360 each card is (360 - 30 - 10) / 2 = 160 wide, placed at left + 15 and left
        // + 185, leaving 15 on each side.
        int cw = (winW - 30 - gap) / 2;
        int ch = Math.min(130, winH - 76);
        for (int i = 0; i < 2; i++) {
            cards[i] = new int[] {left + 15 + i * (cw + gap), top + 46, cw, ch};
        }
    }

    public boolean shouldCloseOnEsc() { return false; }
    public boolean isPauseScreen() { return false; }

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        extractTransparentBackground(g);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The parchment unrolls downward over the first 0.35 seconds.
        float open = Ui.easeOutCubic(Ui.clamp01((float) (Ui.now() - openedAt) / 0.35f));
        // Never below 12 rows so the clipped strip stays visible; with winH 222 and open at 0.5,
        // 111 rows show.
        int ph = Math.max(12, Math.round(winH * open));
        g.enableScissor(left - 2, top, left + winW + 2, top + ph);
        Paper.blit(g, "parchment", left, top, winW, winH);
        String title = "Choose Your Path";
        // Drawn at scale 2, so the measured width is doubled before centring.
        Paper.big(g, title, left + (winW - Paper.width(title) * 2) / 2, top + 12, 2, -14410987);
        Paper.centered(g, "Before your cursed energy awakens...", left + winW / 2, top + 32, -10597832);

        hover = -1;
        for (int i = 0; i < 2; i++) {
            var c = cards[i];
            // Half-open bounds, the same test mouseClicked uses, so the highlighted card is the
            // one a click picks.
            boolean hov = mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + c[3];
            if (hov) hover = i;
            Paper.blit(g, hov ? "card_hover" : "card", c[0], c[1], c[2], c[3]);
            int ink = i == 1 ? -6085605 : -14410987;
            Paper.blit(g, "g_" + GLYPHS[i], c[0] + (c[2] - 24) / 2, c[1] + 8, 24, 24, ink);
            String name = NAMES[i];
            Paper.big(g, name, c[0] + (c[2] - Paper.width(name) * 2) / 2, c[1] + 38, 2, ink);
            Paper.paragraph(g, LORE[i], c[0] + 8, c[1] + 60, c[2] - 16, -10597832, 6);
        }
        Paper.centered(g, "A Heavenly Restriction can befall either side.",
                left + winW / 2, top + winH - 18, -7572138);
        g.disableScissor();
        // One roller at the top, one at the unrolled edge.
        Paper.blit(g, "roller", left - 8, top - 6, winW + 16, 12);
        Paper.blit(g, "roller", left - 8, top + ph - 6, winW + 16, 12);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button picks a side; other buttons go to the base handler.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        for (int i = 0; i < 2; i++) {
            var c = cards[i];
            if (event.x() >= c[0] && event.x() < c[0] + c[2]
                    && event.y() >= c[1] && event.y() < c[1] + c[3]) {
                // Card index maps straight to the Side constant of that ordinal, so the card order
                // must follow the enum's declaration order.
                choose(Side.values()[i]);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void choose(Side side) {
        // Action id 40 carries the side's ordinal; the server decides what it does.
        ClientPacketDistributor.sendToServer(new ActionPayload(40, side.ordinal(), true));
        Paper.sound(side == Side.CURSE ? SoundEvents.SCULK_SHRIEKER_SHRIEK
                : SoundEvents.BOOK_PAGE_TURN, side == Side.CURSE ? 0.6f : 0.9f, 0.6f);
        // Stamped before closing so Opener holds off while the client's data may still show no
        // side chosen.
        closedAt = Ui.now();
        Minecraft.getInstance().gui.setScreen(null);
    }

    /**
     * Opens the screen shortly after spawn while no side is chosen, waiting a
     * few seconds after it was last closed.
     */
    @EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
    public static final class Opener {
        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            var mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            // Waits until 40 ticks after spawn, then checks only on every tenth tick.
            if (p == null || mc.level == null || p.tickCount < 40 || p.tickCount % 10 != 0) return;
            if (mc.gui.screen() != null) return;
            // When the jjk.autotest property is set, the prompt opens only if jjk.autotest.side is
            // also true.
            if (Boolean.getBoolean("jjk.autotest")
                    && !Boolean.getBoolean("jjk.autotest.side")) return;
            if (Ui.now() - closedAt < 5) return;
            // Skips players whose sorcerer attachment is not present yet.
            if (!p.hasData(ModAttachments.SORCERER)) return;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            if (!d.sideChosen() && !d.mob()) mc.gui.setScreen(new SideScreen());
        }

        private Opener() {}
    }
}
