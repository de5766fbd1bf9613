/*
 * Hooks the veil client into NeoForge: pipeline and payload registration go on the mod bus, while
 * ticking, fog color, fog distance and geometry submission go on the game bus, all reading the
 * mirror that sync payloads fill.
 */
package com.melberel.jjk.veil.client;

import com.melberel.jjk.client.curse.CurseSight;
import com.melberel.jjk.events.client.EventClient;
import com.melberel.jjk.veil.VeilSyncPayload;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Wires the veil's client payload, pipelines, fog + renderer. */
public final class VeilClientSetup {
    /**
     * Each call adds another full set of listeners, so this belongs in one-time mod construction.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(VeilRenderer::registerPipelines);
        modBus.addListener(VeilClientSetup::onPayloads);
        EventClient.init(modBus);

        NeoForge.EVENT_BUS.addListener(VeilClient::tick);
        NeoForge.EVENT_BUS.addListener(VeilClient::fogColor);
        NeoForge.EVENT_BUS.addListener(VeilClient::fog);
        NeoForge.EVENT_BUS.addListener(VeilRenderer::submit);
        // Logging out empties the mirrored veils and fog blend so none carry into the next world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> VeilClient.clear());

        // Cursed spirits inside a sealed veil are revealed.
        CurseSight.REVEALERS.add((player, curse) -> VeilClient.insideSealedVeil(curse.position()));
    }

    private static void onPayloads(RegisterClientPayloadHandlersEvent event) {
        // Veils missing from a payload begin lifting rather than vanishing at once.
        event.register(VeilSyncPayload.TYPE, (payload, context) ->
                VeilClient.handle(payload));
    }

    private VeilClientSetup() {}
}
