/*
 * Opens the lore book screen on the client when the local player right-clicks with a lore book
 * item, passing it the resolved book and the held stack.
 */
package com.melberel.jjk.lore.client;

import com.melberel.jjk.client.gui.LoreBookScreen;
import com.melberel.jjk.lore.LoreBookItem;
import com.melberel.jjk.lore.LoreBooks;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class LoreBookClient {

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Firings on the server side and any item other than a lore book are ignored.
        if (!event.getLevel().isClientSide() || !(event.getItemStack().getItem() instanceof LoreBookItem)) {
            return;
        }
        // Use events from other players on this client must not open a screen here.
        if (event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        LoreBooks.Book b = LoreBooks.of(event.getItemStack());
        // A stack that resolves to no book opens nothing.
        if (b != null) {
            Minecraft.getInstance().gui.setScreen(new LoreBookScreen(b, event.getItemStack()));
        }
    }

    private LoreBookClient() {}
}
