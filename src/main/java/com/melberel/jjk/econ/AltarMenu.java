/*
 * Crafts altar recipes from two input slots. Any change to the two-slot input container calls
 * slotsChanged, which writes the matching recipe's result into the result slot. Taking that result
 * removes one item from each input, which changes the inputs again and so recomputes the result.
 * Shift-clicking the result repeats this until ingredients or inventory space run out, and closing
 * the menu hands leftover inputs back to the player.
 */
package com.melberel.jjk.econ;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The altar's crafting menu: two ingredient slots and a result slot. Slot 0
 * takes a {@linkplain AltarCrafting recipe}'s first ingredient, slot 1 its
 * second, and taking the result eats one of each.
 */
public class AltarMenu extends AbstractContainerMenu {
    public static final int A = 0;
    public static final int B = 1;
    public static final int RESULT = 2;
    /**
     * Player slots follow the three altar slots: 3 to 29 are the main grid, 30 to 38 the hotbar
     * (INV + 27 on), and INV_END is exclusive.
     */
    public static final int INV = 3;
    public static final int INV_END = 39;

    /**
     * ContainerLevelAccess.NULL on the client, so sounds and returning leftover inputs only happen
     * on the server.
     */
    private final ContainerLevelAccess access;

    final Container inputs = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Without this, placing or removing an ingredient would not refresh the result slot.
            AltarMenu.this.slotsChanged(this);
        }
    };

    private final ResultContainer result = new ResultContainer();

    /** Client-side ctor (no live world behind the container). */
    public AltarMenu(int id, Inventory inv) {
        this(id, inv, ContainerLevelAccess.NULL);
    }

    public AltarMenu(int id, Inventory inv, ContainerLevelAccess access) {
        super(ProgItems.ALTAR_MENU.get(), id);
        this.access = access;

        addSlot(new Slot(inputs, A, 17, 22) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Slot A accepts only first ingredients of some recipe and slot B only second
                // ones, so moveItemStackTo also rejects anything else.
                return ingredient(stack, true);
            }
        });

        addSlot(new Slot(inputs, B, 17, 48) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ingredient(stack, false);
            }
        });

        addSlot(new Slot(result, RESULT, 142, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Output only; items enter it solely through slotsChanged.
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Each removal fires inputs.setChanged, so slotsChanged recomputes the result
                // before the next take.
                slots.get(A).remove(1);
                slots.get(B).remove(1);
                access.execute((level, pos) -> {
                    level.playSound(null, pos, SoundEvents.UI_LOOM_TAKE_RESULT, SoundSource.BLOCKS, 1f, 0.8f);
                    level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.4f, 0.7f);
                });
                super.onTake(player, stack);
            }
        });

        addStandardInventorySlots(inv, 8, 84);
    }

    /** Whether the stack is a first (or, when first is false, a second) ingredient of any recipe. */
    static boolean ingredient(ItemStack s, boolean first) {
        for (AltarCrafting.Recipe r : AltarCrafting.RECIPES)
            if (s.is(first ? r.a().get() : r.b().get())) return true;
        return false;
    }

    @Override
    public void slotsChanged(Container inv) {
        // Only the inputs container drives the result; calls for other containers are ignored.
        if (inv != inputs) return;
        ItemStack a = inputs.getItem(A), b = inputs.getItem(B);
        ItemStack out = ItemStack.EMPTY;
        // Every recipe is checked and the last match wins; with no match, such as an empty slot B,
        // the result is emptied.
        for (AltarCrafting.Recipe r : AltarCrafting.RECIPES)
            if (a.is(r.a().get()) && b.is(r.b().get()))
                out = r.result().get();
        result.setItem(0, out);
        // Sends the new result to the client right away.
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        if (index == RESULT) {
            // Shift-clicking the result keeps crafting (up to 64 times) until the ingredients run out.
            for (int n = 0; n < 64 && slot.hasItem(); n++) {
                ItemStack before = slot.getItem().copy();
                // A copy is offered to the inventory, from the last hotbar slot backwards; the
                // real result stack is replaced only when onTake consumes inputs and recomputes
                // it.
                if (!moveItemStackTo(before, INV, INV_END, true)) break;
                slot.onTake(player, slot.getItem());
            }
            // Returning EMPTY tells the caller there is nothing more to move, so the loop above is
            // the only repetition.
            return ItemStack.EMPTY;
        }
        if (index >= INV) {
            // Anything not a first ingredient targets slot B, whose mayPlace rejects
            // non-ingredients, so those fall through to the grid/hotbar swap below.
            int want = ingredient(stack, true) ? A : B;
            // If the ingredient slot is full or refuses the stack, it moves from the main grid to
            // the hotbar or from the hotbar to the main grid.
            if (!moveItemStackTo(stack, want, want + 1, false)
                    && !(index < INV + 27 ? moveItemStackTo(stack, INV + 27, INV_END, false)
                            : moveItemStackTo(stack, INV, INV + 27, false)))
                return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, INV, INV_END, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // EMPTY when nothing moved, otherwise the stack as it was before the move.
        return stack.getCount() == copy.getCount() ? ItemStack.EMPTY : copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the block at the bound position is no longer the cursed altar or
        // the player is out of reach.
        return stillValid(access, player, EconRegistry.CURSED_ALTAR.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Leftover ingredients go back to the player on close; with the client's NULL access this
        // does nothing.
        access.execute((level, pos) -> clearContainer(player, inputs));
    }
}
