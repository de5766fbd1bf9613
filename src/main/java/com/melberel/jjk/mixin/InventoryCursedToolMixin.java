package com.melberel.jjk.mixin;

import com.melberel.jjk.gear.CurseStorage;
import com.melberel.jjk.gear.Gear;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A cursed tool added to the inventory goes into the cursed tool storage instead,
 *  unless it is aimed at an empty hotbar slot, which takes the normal path. */
@Mixin(Inventory.class)
public abstract class InventoryCursedToolMixin {

    /**
     * Shadowed so the storage can be keyed to the inventory's owner.
     */
    @Shadow @Final
    public Player player;

    /**
     * Only the slot-targeted overload is hooked; a slot of -1 or beyond the hotbar always goes to
     * storage.
     */
    @Inject(method = "add(ILnet/minecraft/world/item/ItemStack;)Z",
            at = @At("HEAD"), cancellable = true)
    private void jjk$cursedTool(int slot, ItemStack stack,
                                CallbackInfoReturnable<Boolean> cir) {
        // Non-cursed stacks take the vanilla path untouched.
        if (!Gear.isCursedTool(stack)) return;
        // an explicit, empty hotbar slot wins over the storage
        if (slot >= 0 && slot < Inventory.getSelectionSize()
                && ((Inventory) (Object) this).getItem(slot).isEmpty()) return;
        // Whatever the storage returns becomes the add result, so a full storage reports the stack
        // as not added.
        cir.setReturnValue(CurseStorage.insert(player, stack));
    }
}
