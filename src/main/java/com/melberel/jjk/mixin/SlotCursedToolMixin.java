package com.melberel.jjk.mixin;

import com.melberel.jjk.gear.CurseStorage;
import com.melberel.jjk.gear.Gear;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies to every slot type, including those of other menus.
 */
@Mixin(Slot.class)
public abstract class SlotCursedToolMixin {

    /** Cursed tools may only be placed in the slots {@link CurseStorage} allows.
     *  The menus' own operations (shift-click, pickup-all…) follow the same rule and
     *  are rejected silently. */
    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void jjk$cursedTool(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Other items keep whatever mayPlace the slot itself decides.
        if (Gear.isCursedTool(stack) && !CurseStorage.allowedSlot((Slot)(Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
