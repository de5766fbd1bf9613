/*
 * Connects the domain client to both event buses: one-time registrations (render pipelines,
 * payload handlers, entity renderers, GUI layers) go on the mod bus passed in, and per-frame or
 * per-tick hooks go on the global NeoForge bus. The three network payloads land in DomainClient,
 * ClashSplitHud and OpeningCinema, whose stored state is then read by the tick, fog, render and
 * overlay listeners registered here. Listeners are only added, never removed, so init is meant to
 * run once on the client.
 */
package com.melberel.jjk.domain.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.ClashSplitPayload;
import com.melberel.jjk.domain.DomainSyncPayload;
import com.melberel.jjk.domain.client.looks.DisasterLooks;
import com.melberel.jjk.domain.client.opening.OpeningCinema;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.domain.client.opening.SpliceRenderer;
import com.melberel.jjk.domain.client.shell.G2Looks;
import com.melberel.jjk.domain.opening.OpeningPayload;
import com.melberel.jjk.domain.prop.DomainProps;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.boss.client.AbyssSky;
import com.melberel.jjk.technique.hakari.client.IdgClient;
import com.melberel.jjk.technique.limitless.client.VoidClient;
import com.melberel.jjk.technique.npconly.client.PoxClient;
import com.melberel.jjk.technique.shrine.client.ShrineClient;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Registers the client domain renderers, payload handlers, GUI layers and fog hooks. */
public final class DomainClientSetup {

    /** Wire the domain client renderers and event hooks. */
    public static void init(IEventBus modBus) {
        // These are mod-bus registration events, so they fire once during client setup rather than
        // every frame.
        modBus.addListener(DomainShellRenderer::registerPipelines);
        modBus.addListener(DomainClientSetup::onPayloads);
        modBus.addListener(DomainClientSetup::onRenderers);
        VoidClient.init(modBus);
        ShrineClient.init(modBus);

        // Both fog handlers read the eased inside blend that DomainClient::tick advances each
        // client tick, and hand off to ClientFx when no domain fog applies.
        NeoForge.EVENT_BUS.addListener(DomainClient::fogColor);
        NeoForge.EVENT_BUS.addListener(DomainClient::fog);
        NeoForge.EVENT_BUS.addListener(DomainClient::tick);
        NeoForge.EVENT_BUS.addListener(DomainClient::outline);
        NeoForge.EVENT_BUS.addListener(DomainShellRenderer::submit);
        NeoForge.EVENT_BUS.addListener(CounterDomainFx::submit);
        // The opening cinematic overlay sits below chat.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerBelow(VanillaGuiLayers.CHAT,
                        JJK.id("domain_opening"), OpeningCinema::render));
        // The splice sits directly above the opening overlay.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(JJK.id("domain_opening"), JJK.id("domain_splice"),
                        OpeningSplice::render));
        // The clash split HUD sits below chat.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerBelow(VanillaGuiLayers.CHAT,
                        JJK.id("clash_split"), ClashSplitHud::render));
        // The wicker hint sits below chat.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerBelow(VanillaGuiLayers.CHAT,
                        JJK.id("domain_wicker_hint"), WickerHint::render));
        // Lets the splice overlay draw through a picture-in-picture renderer keyed by its state
        // class; a new SpliceRenderer is built per registration through the constructor reference.
        modBus.addListener(
                (RegisterPictureInPictureRenderersEvent e) ->
                        e.register(SpliceRenderer.State.class,
                                SpliceRenderer::new));
        NeoForge.EVENT_BUS.addListener(OpeningCinema::tick);
        NeoForge.EVENT_BUS.addListener(OpeningCinema::camera);
        // Logging out wipes every mirrored domain and the fog state, so nothing carries into the
        // next world; tick also clears them whenever no level is loaded.
        NeoForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut e) ->
                        DomainClient.clear());
        G2Looks.init();
        modBus.addListener(DisasterLooks::registerPipelines);
        DisasterLooks.register();
        // Client hooks that live in other packages.
        IdgClient.init();
        PoxClient.init();
        AbyssSky.init();
    }

    private static void onPayloads(RegisterClientPayloadHandlersEvent event) {
        // Each sync is a full snapshot: handle refreshes known domains and pops or implodes the
        // ones left out, rather than removing them at once.
        event.register(DomainSyncPayload.TYPE, (payload, ctx) -> DomainClient.handle(payload));
        event.register(ClashSplitPayload.TYPE, (p, ctx) -> ClashSplitHud.handle(p));
        event.register(OpeningPayload.TYPE, (p, ctx) -> OpeningCinema.handle(p));
    }

    private static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // One renderer per PropKind value, each capturing its own kind, so every kind gets a
        // renderer without listing them here.
        for (PropKind kind : PropKind.values()) {
            event.registerEntityRenderer(DomainProps.type(kind), ctx -> new DomainPropRenderer(ctx, kind));
        }
    }

    /**
     * Holds only static entry points and is never instantiated.
     */
    private DomainClientSetup() {
    }
}
