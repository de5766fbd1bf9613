/*
 * Cancels name tag drawing on the client for every entity that MaskedIdentity.masked reports as
 * masked; for any other entity the event is left untouched, so the default or other listeners
 * decide.
 */
package com.melberel.jjk.armor.client;

import com.melberel.jjk.armor.MaskedIdentity;

import net.minecraft.util.TriState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

/** Hides the name tags of masked entities. */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class MaskedNameTag {
    private MaskedNameTag() {}

    @SubscribeEvent
    public static void canRender(RenderNameTagEvent.CanRender event) {
        if (MaskedIdentity.masked(event.getEntity())) {
            event.setCanRender(TriState.FALSE);
        }
    }
}
