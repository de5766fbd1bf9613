/*
 * Hooks the start of AbstractButton's default sprite and label drawing and hands each button to
 * TrainTitleScreen. When ticket or ink returns true, that part's vanilla drawing is cancelled;
 * otherwise it runs as usual. The two hooks are independent, so a button can get a custom sprite
 * with a vanilla label, or the reverse.
 */
package com.melberel.jjk.mixin.client;

import com.melberel.jjk.client.title.TrainTitleScreen;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the title screen draw a button's sprite and label itself; the vanilla drawing is skipped
 *  whenever it does. */
@Mixin(AbstractButton.class)
public abstract class AbstractButtonTicketMixin {

    @Inject(method = "extractDefaultSprite",
            at = @At("HEAD"), cancellable = true)
    private void jjk$ticket(GuiGraphicsExtractor g, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as an
        // AbstractButton, though at runtime this is the button.
        if (TrainTitleScreen.ticket((AbstractButton) (Object) this, g)) ci.cancel();
    }

    @Inject(method = "extractDefaultLabel",
            at = @At("HEAD"), cancellable = true)
    private void jjk$ink(ActiveTextCollector output, CallbackInfo ci) {
        if (TrainTitleScreen.ink((AbstractButton) (Object) this, output)) ci.cancel();
    }
}
