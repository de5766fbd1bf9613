package com.melberel.jjk.technique.shrine.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.opening.BurstRenderers;
import com.melberel.jjk.domain.client.shell.ShellPainters;
import com.melberel.jjk.domain.opening.BurstStyle;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client registration for the Malevolent Shrine: the blood sky painter (ShrineSkyPainter),
 * the paint opening burst (PaintBurst) and the cut overlay (ShrineCutOverlay).
 */
public final class ShrineClient {
    private ShrineClient() {
    }

    public static final ShrineSkyPainter SKY = new ShrineSkyPainter();

    public static void init(IEventBus modBus) {
        ShellPainters.register(ShellLook.BLOOD_SKY, SKY, true);
        BurstRenderers.register(BurstStyle.PAINT, new PaintBurst());
        // Cut overlay: drawn below the chat layer
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerBelow(
            VanillaGuiLayers.CHAT,
            JJK.id("shrine_cut"),
            ClientGuard.layer("ShrineCutOverlay.render", ShrineCutOverlay::render)));
    }
}
