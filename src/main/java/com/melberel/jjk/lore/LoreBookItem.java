package com.melberel.jjk.lore;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A readable lore book; the subject is stamped on the stack ({@link LoreBooks#of}) and the client
 * opens the book screen on use ({@code LoreBookClient}).
 */
public class LoreBookItem extends Item {

    public LoreBookItem(Properties props) {
        super(props);
    }

    /** Named after its subject; a blank book keeps the item's own name. */
    @Override
    public Component getName(ItemStack stack) {
        LoreBooks.Book b = LoreBooks.of(stack);
        return b == null ? super.getName(stack) : b.titleComponent();
    }
}
