package com.melberel.jjk.client;

import com.melberel.jjk.registry.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/** While {@code taijutsu/block} is toggled on, attacks and uses are cancelled on the client
    (pick-block is left alone). */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class JujutsuGuardClient {
    private JujutsuGuardClient() {}

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Pick-block is exempt, so the player can still pick blocks while guarding; with no player
        // there is nothing to cancel.
        if (p == null || e.isPickBlock()) return;
        // getData is called without a hasData check, so this runs with whatever default the
        // attachment supplies.
        if (!p.getData(ModAttachments.SORCERER).toggled("taijutsu/block")) return;
        e.setCanceled(true);
        // Cancelling alone would still swing the arm; this stops the swing animation too.
        e.setSwingHand(false);
    }
}
