package com.melberel.jjk.gear;

import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.fx.Anim;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Container view over the storage of the Inventory Curse the player is
 * wearing. The items live in the worn stack's container component; every
 * read and write goes straight through to it.
 */
public final class CurseStorage implements Container {
    /**
     * SIZE slots, drawn in one column starting at screen position X, Y and spaced 18 pixels apart.
     */
    public static final int SIZE = 9, X = 187, Y = 2;

    private final Player player;

    /** Client-side switch that hides the curse slots. */
    public static BooleanSupplier hidden = () -> false;

    public CurseStorage(Player player) { this.player = player; }

    /** The wrapper, wherever it is being worn. */
    public static ItemStack worn(Player p) {
        // Chest is checked first, then legs, then curio slots, so only one worn curse backs the
        // storage.
        ItemStack c = p.getItemBySlot(EquipmentSlot.CHEST);
        if (c.is(Gear.INVENTORY_CURSE.get())) return c;
        ItemStack l = p.getItemBySlot(EquipmentSlot.LEGS);
        if (l.is(Gear.INVENTORY_CURSE.get())) return l;
        return CuriosCompat.find(p, Gear.INVENTORY_CURSE.get());
    }

    private NonNullList<ItemStack> items() {
        // The list is rebuilt from the component on every call. Edits to it do nothing until
        // write() stores them back.
        NonNullList<ItemStack> list = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ItemStack c = worn(player);
        if (!c.isEmpty()) c.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).copyInto(list);
        return list;
    }

    private void write(NonNullList<ItemStack> list) {
        ItemStack c = worn(player);
        // With no curse worn, the write is dropped and the change is lost.
        if (c.isEmpty()) return;
        c.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        InventoryCurseItem.gape(player, c);
    }

    @Override public int getContainerSize() { return SIZE; }
    @Override public boolean isEmpty() { return items().stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items().get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = items();
        // split removes the amount from the copied list entry, and the whole list is then saved
        // back.
        ItemStack out = list.get(slot).split(amount);
        write(list);
        drawn(out);
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        NonNullList<ItemStack> list = items();
        ItemStack out = list.get(slot);
        list.set(slot, ItemStack.EMPTY);
        write(list);
        drawn(out);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = items();
        // The old stack is fetched before being replaced so that an emptied slot can count as a
        // draw.
        ItemStack old = list.get(slot);
        list.set(slot, stack);
        write(list);
        // Only an emptied slot is a draw.
        if (stack.isEmpty()) drawn(old);
    }

    private void drawn(ItemStack out) {
        if (!out.isEmpty() && player instanceof ServerPlayer sp)
            Anim.play(sp, "inv_draw");
    }

    /**
     * Nothing to mark as changed, because every mutation has already been written to the item.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player p) { return true; }
    @Override public void clearContent() { write(NonNullList.withSize(SIZE, ItemStack.EMPTY)); }

    /** Live window: unlocks with the wrapper on, locks the instant it comes
     *  off, wherever it has been moved to. */
    public static final class CurseSlot extends Slot {
        private final Player player;

        public CurseSlot(Player player, Container c, int index, int x, int y) {
            super(c, index, x, y);
            this.player = player;
        }

        @Override public boolean isActive() {
            // The worn curse is looked up on every call, so moving it out of its slot locks these
            // slots immediately.
            return !worn(player).isEmpty()
                    // the hidden switch only applies on the client
                    && !(player.level().isClientSide() && hidden.getAsBoolean());
        }
        @Override public boolean mayPlace(ItemStack stack) {
            return isActive() && fits(stack);
        }
        @Override public boolean mayPickup(Player p) { return isActive(); }
    }

    public static boolean fits(ItemStack stack) {
        // A curse cannot go inside another curse. Cursed tools are allowed even when their item
        // type cannot normally fit inside a container item.
        return !stack.is(Gear.INVENTORY_CURSE.get())
                && (Gear.isAnyCursedTool(stack) || stack.getItem().canFitInsideContainerItems());
    }

    /** Append the curse slots to a player's open menu. */
    public static void addSlots(Player player, Consumer<Slot> add) {
        // All slots share one storage view tied to this player.
        CurseStorage c = new CurseStorage(player);
        for (int i = 0; i < SIZE; i++)
            add.accept(new CurseSlot(player, c, i, X, Y + i * 18));
    }

    /** Cursed tools live in the curse slots, the hotbar and the off hand only. */
    public static boolean allowedSlot(Slot slot) {
        if (slot instanceof CurseSlot) return true;
        if (!(slot.container instanceof Inventory)) return false;
        int i = slot.getContainerSlot();
        return i < Inventory.getSelectionSize() || i == Inventory.SLOT_OFFHAND;
    }

    /** Puts a cursed tool into the worn curse's storage, else into a free hotbar slot; false when
     *  neither has room. */
    public static boolean insert(Player player, ItemStack stack) {
        if (!worn(player).isEmpty()) {
            CurseStorage c = new CurseStorage(player);
            for (int i = 0; i < SIZE; i++) {
                if (c.getItem(i).isEmpty()) { c.setItem(i, stack.copyAndClear()); return true; }
            }
        }
        Inventory inv = player.getInventory();
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            if (inv.getItem(i).isEmpty()) { inv.setItem(i, stack.copyAndClear()); return true; }
        }
        return false;
    }
}
