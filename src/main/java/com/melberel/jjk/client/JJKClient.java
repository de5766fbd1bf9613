/*
 * Client-only entry point that wires the mod's client side together when the mod is constructed.
 * The constructor registers listeners on the mod bus for keys, setup, GUI layers, renderers and
 * network payload handlers. It registers game-bus listeners for ticks, camera effects and input,
 * and starts the client subsystems. Payload handlers hand each server packet to one client module.
 * The tick handler runs the per-frame subsystems in a fixed order, and the interaction handler
 * reports spear swings to the server and blocks attacks and uses while the local player is
 * stunned.
 */
package com.melberel.jjk.client;

import com.geckolib.animatable.GeoAnimatable;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.anim.SpiritRenderer;
import com.melberel.jjk.client.curse.CurseGeoModel;
import com.melberel.jjk.client.curse.CurseSight;
import com.melberel.jjk.client.fx.DomainHush;
import com.melberel.jjk.client.fx.FlashJitter;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.client.fx.ProjectionGhosts;
import com.melberel.jjk.client.gui.ConfigHub;
import com.melberel.jjk.client.gui.CullingClient;
import com.melberel.jjk.client.gui.IconToast;
import com.melberel.jjk.client.gui.InviteToast;
import com.melberel.jjk.client.gui.NoticePanel;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.client.gui.TitleReveal;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.network.AnimPayload;
import com.melberel.jjk.network.CullingBoardPayload;
import com.melberel.jjk.network.CullingMapPayload;
import com.melberel.jjk.network.DomainHushPayload;
import com.melberel.jjk.network.FactionPayload;
import com.melberel.jjk.network.FarFlarePayload;
import com.melberel.jjk.network.FramePayload;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.network.InvitePayload;
import com.melberel.jjk.network.JitterPayload;
import com.melberel.jjk.network.LookLockPayload;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.network.RevealPayload;
import com.melberel.jjk.network.ScreenFxPayload;
import com.melberel.jjk.network.SixEyesMarkPayload;
import com.melberel.jjk.network.SpeechPayload;
import com.melberel.jjk.network.ToastPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "jjk", dist = Dist.CLIENT)
public class JJKClient {

    public JJKClient(IEventBus modBus, ModContainer container) {
        // The factory receives the parent screen, so ConfigHub can return to whichever screen
        // opened it.
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new ConfigHub(parent));
        // Every config load or reload event of the mod arrives here, so the spec comparison limits
        // preset reapplication to the client config; the stored PRESET value is applied again each
        // time.
        modBus.addListener((ModConfigEvent e) -> { if (e.getConfig().getSpec() == ClientConfig.SPEC) ClientConfig.applyPreset(ClientConfig.PRESET.get()); });

        // Mod-bus listeners receive registration and lifecycle events once during loading, while
        // the game-bus listeners below receive recurring in-game events.
        modBus.addListener(Keys::register);
        modBus.addListener(JJKClient::onSetup);
        modBus.addListener(JJKClient::onGuiLayers);
        modBus.addListener(JJKClient::onRenderers);
        modBus.addListener(com.melberel.jjk.client.gear.FlailRenderer::register);
        modBus.addListener(JJKClient::onPayloads);

        NeoForge.EVENT_BUS.addListener(JJKClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientFx::cameraShake);
        NeoForge.EVENT_BUS.addListener(ClientFx::fov);
        NeoForge.EVENT_BUS.addListener(JJKClient::onInteraction);

        // Frame state and cached move icons are cleared on logout so nothing from one world or
        // server carries into the next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e)
                -> com.melberel.jjk.technique.projectionsorcery.client.FrameClient.clear());
        com.melberel.jjk.client.gear.CurseStorageScreen.init();
        ProjectionGhosts.init();
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e)
                -> com.melberel.jjk.client.gui.MoveIcons.clearCache());
        ClientFlight.init();
        CurseSight.init();
        com.melberel.jjk.client.fx.SoundGuard.init();
        com.melberel.jjk.client.fx.FxClientSetup.init(modBus);
        com.melberel.jjk.client.fx.FlashJitter.init();
        com.melberel.jjk.client.fx.BloodFx.init(modBus);
        com.melberel.jjk.client.gui.UiSetup.init(modBus);
        com.melberel.jjk.domain.client.DomainClientSetup.init(modBus);
        com.melberel.jjk.client.npc.NpcClientSetup.init(modBus);
        com.melberel.jjk.veil.client.VeilClientSetup.init(modBus);
        // Only one title-screen path is installed: the FancyMenu integration when that mod is
        // present, otherwise the TrainTitleScreen opening listener.
        if (net.neoforged.fml.ModList.get().isLoaded("fancymenu")) com.melberel.jjk.client.compat.FancyMenuTitle.init();
        else NeoForge.EVENT_BUS.addListener(com.melberel.jjk.client.title.TrainTitleScreen::onOpening);
        NeoForge.EVENT_BUS.addListener(com.melberel.jjk.client.gui.SettingsButton::onInit);
    }

    private static void onSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
        // enqueueWork defers the call to the main thread after parallel client setup, which is
        // where animation data and shader pipeline state can be touched.
        event.enqueueWork(AnimHandler::init);
        // Iris pipelines are assigned here, after mod loading completes.
        event.enqueueWork(com.melberel.jjk.compat.iris.IrisCompat::assignPipelines);
    }

    private static void onGuiLayers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
        // The overlay is registered below the vanilla chat layer, so chat text stays drawn over
        // the screen effects.
        event.registerBelow(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CHAT, JJK.id("screen_fx"), ClientGuard.layer("ClientFx.renderOverlay", ClientFx::renderOverlay));
    }

    private static void onRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        com.melberel.jjk.technique.prop.client.TechniquePropRenderer.register(event);
        com.melberel.jjk.technique.prop.client.TechniquePropRenderer.registerPets(event);
        event.registerEntityRenderer(ModEntities.TECHNIQUE_PROJECTILE.get(), com.melberel.jjk.client.fx.TechniqueProjectileRenderer::new);
        event.registerBlockEntityRenderer(com.melberel.jjk.prison.PrisonRegistry.RETURN_PORTAL_BE.get(),
                com.melberel.jjk.prison.client.PrisonGatewayRenderer::new);
        // Per-kind reach handed to the spirit renderer; large kinds get a wider box.
        for (var kind : com.melberel.jjk.entity.curse.SpiritKind.values()) {
            // The ternary is checked in order, so an outbreak kind gets 7.0 even if it is also
            // huge. Example: a non-outbreak kind with height 3.2 that is not RAINBOW_DRAGON or
            // HOOKWORM_CURSE falls to the fourth test and gets 1.5, while a small ordinary kind
            // gets 0.5.
            double reach = kind.isOutbreak() ? 7.0
                    : kind == com.melberel.jjk.entity.curse.SpiritKind.RAINBOW_DRAGON ? 9.0
                    : kind == com.melberel.jjk.entity.curse.SpiritKind.HOOKWORM_CURSE ? 5.0
                    : (kind.isHuge() || kind.height >= 3f || kind == com.melberel.jjk.entity.curse.SpiritKind.FINGER_BEARER) ? 1.5 : 0.5;
            // The lambda captures this iteration's kind and reach, so each spirit type gets its
            // own factory building a CurseGeoModel for that kind.
            event.registerEntityRenderer(ModEntities.spirit(kind),
                    ctx -> new SpiritRenderer<>(ctx, new CurseGeoModel(kind), kind.flying, reach)
                            .withRenderLayer(JJKClient::glowLayer));
        }
        // Shikigami reuse the spirit renderer.
        for (var kind : com.melberel.jjk.entity.shikigami.ShikigamiKind.values()) {
            // TRANSFIGURED gets a VariantGeoModel and every other shikigami a defaulted model
            // keyed by its id; NUE gets a reach of 3.5 and the rest 0.0, and the scale comes from
            // the kind.
            event.registerEntityRenderer(ModEntities.shikigami(kind),
                    ctx -> new SpiritRenderer<>(ctx,
                            kind == com.melberel.jjk.entity.shikigami.ShikigamiKind.TRANSFIGURED
                                    ? new com.melberel.jjk.client.render.VariantGeoModel<>(JJK.id(kind.id), 3)
                                    : new com.geckolib.model.DefaultedEntityGeoModel<>(JJK.id(kind.id)), kind.flying,
                            kind == com.melberel.jjk.entity.shikigami.ShikigamiKind.NUE ? 3.5 : 0.0)
                            .withScale(kind.renderScale())
                            .withRenderLayer(JJKClient::glowLayer));
        }
    }

    // Auto-glow layer that also applies the Six Eyes and Curse Sight outlines.
    private static com.geckolib.renderer.layer.GeoRenderLayer glowLayer(com.geckolib.renderer.GeoEntityRenderer renderer) {
        // One anonymous AutoGlowingGeoLayer subclass is created per renderer and is shared by
        // spirit and shikigami renderers.
        return new com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer(renderer) {
            @Override
            public void addRenderData(GeoAnimatable animatable, Object relatedObject,
                    com.geckolib.renderer.base.GeoRenderState state, float partialTick) {
                // The base glow data is filled in first, then the Six Eyes outline is applied to
                // any animatable, and the grey Curse Sight colour is written last, so it is the
                // value left in outlineColor whenever it applies.
                super.addRenderData(animatable, relatedObject, state, partialTick);
                SixEyes.outline(animatable, state);
                // grey Curse Sight outline
                if (!(animatable instanceof CursedSpirit cs)) return;
                // Grey requires all three: a CursedSpirit, CurseSight.greyOutline returning true,
                // and a state that is an EntityRenderState that can hold an outline colour.
                if (!CurseSight.greyOutline(cs)) return;
                if (state instanceof net.minecraft.client.renderer.entity.state.EntityRenderState ers)
                    ers.outlineColor = 0x8A8A8A;
            }

            @Override
            public void submitRenderTask(com.geckolib.renderer.base.RenderPassInfo info,
                    net.minecraft.client.renderer.SubmitNodeCollector collector) {
                // The normal render task is submitted before the outline pass is added.
                super.submitRenderTask(info, collector);
                com.melberel.jjk.client.fx.GeoOutline.submit(info, collector);
            }
        };
    }

    /**
     * Each payload type maps to exactly one client handler; the context argument is not used, and
     * the handlers receive the payload or its fields directly.
     */
    private static void onPayloads(net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent event) {
        event.register(AnimPayload.TYPE, (p, ctx) -> AnimHandler.play(p.entityId(), p.anim()));
        event.register(ScreenFxPayload.TYPE, (p, ctx) -> ClientFx.handleScreen(p));
        event.register(FarFlarePayload.TYPE, (p, ctx) -> com.melberel.jjk.compat.CompatClientSetup.farFlare(p));
        event.register(LookLockPayload.TYPE, (p, ctx) -> LookLock.handle(p));
        event.register(RevealPayload.TYPE, (p, ctx) -> TitleReveal.show(p));
        event.register(NoticePayload.TYPE, (p, ctx) -> NoticePanel.show(p));
        event.register(FxPayload.TYPE, (p, ctx) -> ClientFx.handlePattern(p));
        event.register(ToastPayload.TYPE, (p, ctx) -> IconToast.show(p));
        event.register(DomainHushPayload.TYPE, (p, ctx) -> DomainHush.handle(p));
        event.register(CullingBoardPayload.TYPE, (p, ctx) -> CullingClient.onBoard(p));
        event.register(CullingMapPayload.TYPE, (p, ctx) -> CullingClient.onMap(p));
        event.register(SpeechPayload.TYPE, (p, ctx) -> SpeechBubbles.show(p));
        event.register(FramePayload.TYPE, (p, ctx) -> com.melberel.jjk.technique.projectionsorcery.client.FrameClient.handle(p));
        event.register(FactionPayload.TYPE, (p, ctx) -> CullingClient.onFaction(p));
        event.register(InvitePayload.TYPE, (p, ctx) -> InviteToast.show(p));
        event.register(JitterPayload.TYPE, (p, ctx) -> FlashJitter.handle(p));
        event.register(SixEyesMarkPayload.TYPE, (p, ctx) -> SixEyes.mark(p.entityId(), p.ticks()));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // The tick body runs through Guard.accept under a label naming this handler.
        com.melberel.jjk.util.Guard.accept("JJKClient.onClientTick", event, e -> onClientTickBody(e));
    }

    private static void onClientTickBody(ClientTickEvent.Post event) {
        // Input is read first so the flight, effect and animation steps later in the same tick see
        // its result.
        ClientInput.tick();
        ClientFlight.tick();
        ClientFx.tick();
        AnimHandler.tickFlight();
        SixEyes.tick();
        com.melberel.jjk.client.fx.SixEyesGaze.tick();
        DevAutoTest.tick();
    }

    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // The player is null while no world is loaded, and both checks below are skipped then.
        LocalPlayer p = Minecraft.getInstance().player;
        // An attack with a spear in the main hand sends a SwingPayload to the server; this send
        // does not depend on the stun check that follows.
        if (p != null && event.isAttack()
                && com.melberel.jjk.gear.Gear.isSpear(p.getMainHandItem()))
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new com.melberel.jjk.gear.Breach.SwingPayload(0));
        // Stunned players can't attack or use; setSwingHand(false) also stops the arm animation.
        if (p != null && p.hasData(ModAttachments.SORCERER)
                && p.getData(ModAttachments.SORCERER).stun() > 0) {
            // Any stun value above zero cancels the interaction, so the block lasts until the
            // server-side stun counter reaches zero.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }
}
