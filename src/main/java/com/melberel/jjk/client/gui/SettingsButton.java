/*
 * Adds a 20×20 sprite button to the title screen, and to the pause screen when it shows its menu.
 * Pressing the button opens ConfigHub with the current screen as its parent. The handler finds its
 * anchor by scanning the screen's listeners for a widget whose message is a translatable component
 * with the anchor key, then places the button beside that widget before adding it.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class SettingsButton {

    private static final Identifier ICON = JJK.id("ui/settings_orb");

    private SettingsButton() {}

    public static void onInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        // The button sits just left of the anchor button, or in the top-left
        // corner if that button isn't found.
        String anchor = screen instanceof TitleScreen ? "menu.singleplayer"
                : screen instanceof PauseScreen pause && pause.showsPauseMenu() ? "menu.options" : null;
        // Every other screen, including a pause screen without its menu, gets no button.
        if (anchor == null) return;

        var button = SpriteIconButton.builder(
                        Component.translatable("jjk.title.config"), b ->
                                Minecraft.getInstance().gui.setScreen(new ConfigHub(screen)), true)
                .size(20, 20).sprite(ICON, 16, 16).withTootip().build();
        button.setPosition(4, 4);
        for (GuiEventListener listener : event.getListenersList())
            if (listener instanceof AbstractWidget widget
                    && widget.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().equals(anchor)) {
                // Moves 24 px left of the anchor, which is the button's 20 px width plus a 4 px
                // gap; if several widgets match, the last one in the list wins.
                button.setPosition(widget.getX() - 24, widget.getY());
            }
        event.addListener(button);
    }
}
