/*
 * Replaces the plain title screen with a subclass that draws TrainScene as its panorama and a
 * fixed 256x64 logo image. onOpening performs the swap when the config flag is on. ticket and ink
 * are public hooks that paint a button's background and label. They do nothing and return false
 * unless the screen currently shown is this class and holds that button, so the caller can tell
 * whether anything was painted.
 */
package com.melberel.jjk.client.title;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Title screen variant with the train panorama, a custom logo and
 * ticket-styled buttons. Swapped in when vanilla's own TitleScreen opens.
 */
public class TrainTitleScreen extends TitleScreen {

    private static final Identifier LOGO = JJK.id("textures/gui/title/logo.png");
    private static final Identifier TICKET = JJK.id("title/ticket");
    private static final Identifier TICKET_HOVER = JJK.id("title/ticket_hover");
    private static final Identifier TICKET_OFF = JJK.id("title/ticket_off");
    private static final Identifier STUB = JJK.id("title/stub");
    private static final Identifier STUB_HOVER = JJK.id("title/stub_hover");
    private static final Identifier STUB_OFF = JJK.id("title/stub_off");

    /** Only the first title screen opened fades in. */
    private static boolean firstOpen = true;

    public TrainTitleScreen(boolean fadingIn) {
        super(fadingIn, new LogoRenderer(false) {
            @Override
            public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, float alpha, int y) {
                // Subtracting half the 256-pixel width centres the logo; it sits 6 pixels above
                // the given y and fades with the supplied alpha.
                graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, screenWidth / 2 - 128, y - 6, 0, 0, 256, 64, 256, 64, ARGB.white(alpha));
            }
        });
    }

    public static void onOpening(ScreenEvent.Opening event) {
        // The exact class test means subclasses, including TrainTitleScreen itself, are never
        // replaced.
        if (!(event.getNewScreen() != null && event.getNewScreen().getClass() == TitleScreen.class && ClientConfig.TRAIN_TITLE.get())) {
            return;
        }
        // The static flag is passed as fadingIn and then cleared, so only the first swap in the
        // client's lifetime fades in.
        event.setNewScreen(new TrainTitleScreen(firstOpen));
        firstOpen = false;
    }

    @Override
    protected void extractPanorama(GuiGraphicsExtractor graphics, float a) {
        TrainScene.draw(graphics, width, height);
    }

    // ---- buttons drawn as paper tickets, or stubs for narrow buttons ----

    private static boolean isTicket(AbstractButton button) {
        // This looks at the screen currently shown, not at where the button came from; a button
        // not among its children is ignored.
        return Minecraft.getInstance().gui.screen() instanceof TrainTitleScreen s && s.children().contains(button);
    }

    /** Paints the ticket background; returns false if the button isn't on this screen. */
    public static boolean ticket(AbstractButton button, GuiGraphicsExtractor graphics) {
        if (!isTicket(button)) {
            return false;
        }
        // Buttons 24 pixels wide or less count as narrow, so a 20-pixel icon button gets a stub
        // sprite.
        boolean narrow = button.getWidth() <= 24;
        // Being inactive wins over hover, so a hovered disabled button still gets the _OFF sprite.
        Identifier sprite = !button.active
            ? (narrow ? STUB_OFF : TICKET_OFF)
            : button.isHoveredOrFocused() ? (narrow ? STUB_HOVER : TICKET_HOVER) : (narrow ? STUB : TICKET);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, button.getX(), button.getY(), button.getWidth(), button.getHeight(), ARGB.white(button.getAlpha()));
        return true;
    }

    /** Draws the button label in ink colours; returns false if the button isn't on this screen. */
    public static boolean ink(AbstractButton button, ActiveTextCollector out) {
        if (!isTicket(button)) {
            return false;
        }
        // Text colour follows the same order as the sprite: disabled first, then hovered or
        // focused.
        int color = !button.active ? 0x6A6258 : button.isHoveredOrFocused() ? 0x8F1F2C : 0x2A1E16;
        button.extractScrollingStringOverContents(
            out,
            button.getMessage().copy().withStyle(s -> s.withColor(color).withoutShadow()),
            2
        );
        return true;
    }
}
