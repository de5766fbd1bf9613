/*
 * Registers the mod's HUD layers and the client game-bus listeners that drive them, all from the
 * single init call, which takes the mod event bus; calling it again would add every listener a
 * second time. Layers are only registered later, when the mod bus posts RegisterGuiLayersEvent:
 * each pairs an id from JJK.id with a render method, wrapped by ClientGuard.layer under a label
 * string and, for movable elements, also by HudLayout.layer under a layout key. Game-bus listeners
 * are live as soon as init returns, and CeBar, InfinityBar and AmberHeatBar each get layer,
 * per-frame and per-tick hooks alongside their drawing.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.SixEyesGaze;

import net.neoforged.bus.api.IEventBus;

/** Client GUI wiring: HUD layers and the game-bus listeners behind them. */
public final class UiSetup {

    /**
     * Nothing is drawn here; the first listener only fires once the mod bus posts
     * RegisterGuiLayersEvent, while everything added to NeoForge.EVENT_BUS below is active
     * straight away.
     */
    public static void init(IEventBus modBus) {
        // GUI layers, each wrapped in ClientGuard; the movable ones also go through HudLayout.
        modBus.addListener((net.neoforged.neoforge.client.event.RegisterGuiLayersEvent e) -> {
            // registerAbove ties a layer to a vanilla layer, so sorcerer_hud and honour_bar both
            // follow CONTEXTUAL_INFO_BAR and charge and hr_dodge follow CROSSHAIR, wherever
            // vanilla places those.
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                    com.melberel.jjk.JJK.id("sorcerer_hud"),
                    HudLayout.layer("move_slots",
                            ClientGuard.layer("Hud.render", Hud::render)));
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR,
                    com.melberel.jjk.JJK.id("charge"),
                    HudLayout.layer("charge",
                            ClientGuard.layer("Hud.renderCharge", Hud::renderCharge)));
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR,
                    com.melberel.jjk.JJK.id("hr_dodge"),
                    HudLayout.layer("hr_dodge",
                            ClientGuard.layer("DodgePip.render", DodgePip::render)));
            // registerAboveAll layers are drawn after all vanilla layers, so notices, invites, the
            // domain key, the technique wheel and the title card sit on top of the vanilla HUD.
            e.registerAboveAll(com.melberel.jjk.JJK.id("notice"),
                    ClientGuard.layer("NoticePanel.render", NoticePanel::render));
            e.registerAboveAll(com.melberel.jjk.JJK.id("faction_invite"),
                    ClientGuard.layer("InviteToast.render", InviteToast::render));
            // domain_key is the only above-all layer that also passes through HudLayout, under the
            // key domain_key.
            e.registerAboveAll(com.melberel.jjk.JJK.id("domain_key"),
                    HudLayout.layer("domain_key",
                            ClientGuard.layer("Hud.renderDomainKey", Hud::renderDomainKey)));
            e.registerAboveAll(com.melberel.jjk.JJK.id("technique_wheel"),
                    ClientGuard.layer("TechniqueWheel.render", TechniqueWheel::render));
            e.registerAboveAll(com.melberel.jjk.JJK.id("title_reveal"),
                    ClientGuard.layer("TitleReveal.render", TitleReveal::render));
            // speech_bubbles, like six_eyes_gaze, is registered below CHAT, so chat text is drawn
            // over it.
            e.registerBelow(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CHAT,
                    com.melberel.jjk.JJK.id("speech_bubbles"),
                    ClientGuard.layer("SpeechBubbles.render", SpeechBubbles::render));
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
                    com.melberel.jjk.JJK.id("honour_bar"),
                    HudLayout.layer("honour_bar",
                            ClientGuard.layer("HonourBar.render", HonourBar::render)));

            // The separate CE and Infinity bars above the hotbar.
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR,
                    com.melberel.jjk.JJK.id("ce_bar_separate"),
                    HudLayout.layer("ce_bar",
                            ClientGuard.layer("CeBar.renderSeparate", CeBar::renderSeparate)));
            // Registered like ce_bar_separate, with its own id and layout key, so the two bars can
            // be placed independently.
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR,
                    com.melberel.jjk.JJK.id("infinity_bar_separate"),
                    HudLayout.layer("infinity_bar",
                            ClientGuard.layer("InfinityBar.renderSeparate", InfinityBar::renderSeparate)));
            // The Six Eyes overlay, drawn below the chat.
            e.registerBelow(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CHAT,
                    com.melberel.jjk.JJK.id("six_eyes_gaze"),
                    ClientGuard.layer("SixEyesGaze.render", SixEyesGaze::render));
        });
        // Higuruma's court: client-only wiring.
        com.melberel.jjk.technique.higuruma.client.CourtClient.init(modBus);
        com.melberel.jjk.client.NewTechClient.init(modBus);
        // Method references go straight onto the game bus with no Guard.run label; the bus takes
        // the event type from each method's parameter.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(CeBar::onLayer);
        // The lambda parameter type is spelled out because addListener reads the event class from
        // it; NoticePanel and InviteToast each get their own Render.Post listener with its own
        // Guard.run label.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ScreenEvent.Render.Post e) ->
                        com.melberel.jjk.util.Guard.run("NoticePanel.screen", () -> NoticePanel.onScreen(e)));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ScreenEvent.Render.Post e) ->
                        com.melberel.jjk.util.Guard.run("InviteToast.screen", () -> InviteToast.onScreen(e)));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(KoganeHelp::onCrosshair);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(InfinityBar::onLayer);

        // Runs at HIGH priority, ahead of the normal-priority layer listeners.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                net.neoforged.bus.api.EventPriority.HIGH, (net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre e) ->
                com.melberel.jjk.util.Guard.run("AmberHeatBar.layer",
                        () -> AmberHeatBar.onLayer(e)));
        // Besides the HIGH-priority layer hook above, AmberHeatBar gets a frame hook after each
        // rendered frame and a tick hook after each client tick.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RenderFrameEvent.Post e) ->
                        com.melberel.jjk.util.Guard.run("AmberHeatBar.frame", AmberHeatBar::frame));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                        com.melberel.jjk.util.Guard.run("AmberHeatBar.tick", AmberHeatBar::tick));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(TechniqueWheel::onFrame);
        // CeBar and InfinityBar follow the same pattern: onLayer on the layer event, frame after
        // each rendered frame and tick after each client tick, next to their renderSeparate
        // layers.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RenderFrameEvent.Post e) ->
                        com.melberel.jjk.util.Guard.run("CeBar.frame", CeBar::frame));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RenderFrameEvent.Post e) ->
                        com.melberel.jjk.util.Guard.run("InfinityBar.frame", InfinityBar::frame));
        // The technique wheel reacts to scroll and interaction input as well as frames, besides
        // its above-all layer.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(TechniqueWheel::onScroll);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(TechniqueWheel::onInteract);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                        com.melberel.jjk.util.Guard.run("CeBar.tick", CeBar::tick));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) ->
                        com.melberel.jjk.util.Guard.run("InfinityBar.tick", InfinityBar::tick));
        // Cached geometry is dropped when the connection changes.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) ->
                        Gfx.clearCache());
    }

    /**
     * Only static members; init is the entry point.
     */
    private UiSetup() {
    }
}
