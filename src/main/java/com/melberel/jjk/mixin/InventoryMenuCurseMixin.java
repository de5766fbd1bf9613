/*
 * Appends CurseStorage's slots to each player inventory menu after vanilla's constructor finishes,
 * reaching the protected addSlot through MenuAccessor.
 */
package com.melberel.jjk.mixin;

import com.melberel.jjk.gear.CurseStorage;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Installs the curse slots in the player's inventory menu. */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuCurseMixin {

    /**
     * Injecting at TAIL means vanilla's own slots are already registered, so the curse slots get
     * the indices after them.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void jjk$curseSlots(Inventory inventory, boolean active, Player owner,
                                CallbackInfo ci) {
        // The double cast lets this mixin instance be treated as the menu it is merged into.
        AbstractContainerMenu self = (AbstractContainerMenu)(Object) this;
        // CurseStorage receives a callback rather than the menu, and decides for this owner which
        // slots to add.
        CurseStorage.addSlots(owner, s -> ((MenuAccessor) self).jjk$addSlot(s));
    }
}
