/*
 * Adjusts two checks on container screens. hasClickedOutside is answered false when
 * CurseStorageScreen.on reports the cursor over the curse storage area, so that click is not
 * treated as outside the screen; otherwise vanilla decides. After getHoveredSlot returns, a
 * creative-screen slot that CreativeSections marks as under a banner becomes null.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.gear.CurseStorageScreen;
import com.melberel.jjk.client.gui.CreativeSections;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A click on the curse storage area does not count as a click outside the container screen.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenCurseMixin {

    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void jjk$curseColumn(double mx, double my, int left, int top,
                                 CallbackInfoReturnable<Boolean> cir) {
        if (CurseStorageScreen.on((AbstractContainerScreen<?>) (Object) this, mx, my)) {
            // Setting a return value at HEAD skips vanilla's bounds test entirely, so left and top
            // go unused on this path.
            cir.setReturnValue(false);
        }
    }

    /** In the creative screen, slots under a section banner are not hoverable. */
    @Inject(method = "getHoveredSlot(DD)Lnet/minecraft/world/inventory/Slot;", at = @At("RETURN"),
            cancellable = true)
    private void jjk$bannerRows(double x, double y, CallbackInfoReturnable<Slot> cir) {
        Slot s = cir.getReturnValue();
        // A null result is left alone. The instanceof test limits this to the creative screen,
        // because the mixin applies to every AbstractContainerScreen. The banner test uses the
        // slot's index.
        if (s != null && (Object) this instanceof CreativeModeInventoryScreen
                && CreativeSections.underBanner(s.index)) cir.setReturnValue(null);
    }
}
