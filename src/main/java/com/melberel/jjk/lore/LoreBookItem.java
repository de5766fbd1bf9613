package com.melberel.jjk.lore;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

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
        // A null book from LoreBooks.of means no subject is stamped yet.
        return b == null ? super.getName(stack) : b.titleComponent();
    }

    /** On the server, a blank book carried in an inventory writes itself: it takes a random subject. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
        // Runs on every server tick while the book sits in an inventory, with the level's random
        // source. This method has no check of its own for an already stamped book.
        LoreBooks.roll(stack, level.getRandom());
    }
}
