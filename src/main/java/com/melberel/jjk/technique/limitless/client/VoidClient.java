/*
 * Client setup for the Unlimited Void technique: it registers the void shell painter and the
 * ink-swallow burst renderer, and hooks the control-inversion handlers onto the NeoForge game
 * event bus.
 */
package com.melberel.jjk.technique.limitless.client;

import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.opening.BurstRenderers;
import com.melberel.jjk.domain.client.shell.ShellPainters;
import com.melberel.jjk.domain.opening.BurstStyle;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public final class VoidClient {

    public static void init(IEventBus modBus) {
        ShellPainters.register(ShellLook.VOID, new VoidPainter(), true);
        BurstRenderers.register(BurstStyle.INK_SWALLOW, new InkSwallow());
        // Both handlers go on NeoForge.EVENT_BUS, because movement input and turn events fire
        // there.
        NeoForge.EVENT_BUS.addListener(VoidControls::onInput);
        NeoForge.EVENT_BUS.addListener(VoidControls::onTurn);
    }

    private VoidClient() {
    }
}
