package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.gui.menu.Paper;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Kogane's help panel beside container screens.
 *
 * While help mode is on, any screen showing an inventory gets a card next to it: a hint
 * while nothing is selected, or the entry of the last clicked item. The panel closes
 * with the screen and on logout.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class KoganeInventory {

    /** The card shown beside the container screen. */
    public static final KoganeHelp.Panel PANEL = new KoganeHelp.Panel();

    /**
     * Widest the card may be; the real width is capped by the free space beside the container and
     * the card is skipped below 90.
     */
    private static final int W = 150;

    @SubscribeEvent
    static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only container screens get the panel, and only while help mode is on.
        if (!KoganeHelp.on || !(event.getScreen() instanceof AbstractContainerScreen<?> s)) return;
        // A click the panel handles is cancelled so the screen behind never sees it.
        if (PANEL.click(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
            return;
        }
        // A click on a stocked slot opens that item's entry; the click itself still reaches the screen.
        Slot slot = s.getHoveredSlot();
        if (slot != null && slot.hasItem()) PANEL.open(KoganeHelp.item(slot.getItem()), -1);
    }

    /** Lets the panel consume the wheel when it scrolls. */
    @SubscribeEvent
    static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!KoganeHelp.on || !(event.getScreen() instanceof AbstractContainerScreen)) return;
        if (PANEL.scroll(event.getMouseX(), event.getMouseY(), event.getScrollDeltaY()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    static void onRender(ScreenEvent.Render.Post event) {
        if (!KoganeHelp.on || !(event.getScreen() instanceof AbstractContainerScreen<?> s)) return;

        GuiGraphicsExtractor g = event.getGuiGraphics();
        // Card height follows the container but stays at least 70 and at most the window height
        // less 8.
        int h = Math.max(70, Math.min(s.getImageHeight(), s.height - 8));

        // Use whichever side of the container has more room.
        int leftRoom = s.getLeftPos() - 6;
        int rightRoom = s.width - (s.getLeftPos() + s.getImageWidth()) - 6;
        int w = Math.min(W, Math.max(leftRoom, rightRoom));
        // Example: a 176-wide container centred in a 320-wide window leaves 66 each side, under
        // 90, so nothing is drawn.
        if (w < 90) return; // no room that does not overlap the screen: render nothing
        int x = rightRoom > leftRoom ? s.getLeftPos() + s.getImageWidth() + 4 : s.getLeftPos() - 4 - w;
        int y = s.getTopPos();

        // Move to a new layer so the card draws above what the screen has already rendered.
        g.nextStratum();

        if (PANEL.isOpen()) {
            PANEL.draw(g, x, y, w, h, event.getMouseX(), event.getMouseY());
            return;
        }

        // The anchor: same card, one line of instructions beside Kogane.
        String hint = I18n.get("jjk.kogane.inventory_hint");
        // Room for the wrapped hint at 10 px a line, but never shorter than the 22 px portrait
        // plus margins, so at least 32.
        int bh = Math.max(32, 10 + Paper.lines(hint, w - 40) * 10);
        Paper.blit(g, "card", x, y, w, bh);
        KoganeHelp.portrait(g, x + 5, y + 5, 22, false);
        Paper.paragraph(g, hint, x + 32, y + 7, w - 38, 0xFF5E4A38, 3);
    }

    @SubscribeEvent
    static void onClosing(ScreenEvent.Closing event) {
        // Closing a container screen drops the open entry, so the next screen starts on the hint.
        if (event.getScreen() instanceof AbstractContainerScreen) PANEL.close();
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears help state as well as the panel, so nothing carries into the next
        // session.
        KoganeHelp.reset();
        PANEL.close();
    }

    private KoganeInventory() {}
}
