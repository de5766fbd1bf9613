package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.fx.voxel.Vox;
import com.melberel.jjk.client.fx.voxel.VoxParticles;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.FxParticles;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Guard;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client-side setup for the FX layer: the client config, particle providers, player render layers,
 * the FX event listeners and the per-tick FX drivers.
 */
public final class FxClientSetup {

    /** Registered sprite sets, one per effect kind. Set in the provider registration below. */
    private static final Map<FxKind, SpriteSet> SPRITES = new EnumMap<>(FxKind.class);

    public static void init(IEventBus modBus) {
        // The client tuning config, registered on the active mod container as jjk-client.toml.
        ModLoadingContext.get().getActiveContainer()
                .registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "jjk-client.toml");
        // Mod-bus listeners handle registration events; the rest go on the game event bus.
        modBus.addListener(FxClientSetup::onProviders);
        modBus.addListener(FxRender::registerPipelines);
        modBus.addListener(FxClientSetup::onAddLayers);
        modBus.addListener(FxClientSetup::onRenderStateModifiers);
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeFov.class, e -> ClientFx.fovFrame(e));
        NeoForge.EVENT_BUS.addListener(BlockChunks::submit);
        NeoForge.EVENT_BUS.addListener(HandFlames::onRenderArm);
        NeoForge.EVENT_BUS.addListener(HandFlames::onCompileGeoLayers);
        // The look-lock and the domain glow run guarded, so a failure in one doesn't break the event.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> Guard.run("LookLock.frame", LookLock::frame));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> Guard.run("DomainGlow.tick", DomainGlow::tick));
        NeoForge.EVENT_BUS.addListener(LimitlessOrbs::submit);
        NeoForge.EVENT_BUS.addListener(VoxelAura::submit);
        NeoForge.EVENT_BUS.addListener(PenStrokes::submit);
        NeoForge.EVENT_BUS.addListener(AnimeImpact::submit);
        NeoForge.EVENT_BUS.addListener(AnimeTechFx::submit);
        NeoForge.EVENT_BUS.addListener(LightShow::submit);
        NeoForge.EVENT_BUS.addListener(SetPieceFx::submit);
        NeoForge.EVENT_BUS.addListener(CalculatePlayerTurnEvent.class, BloodBeamFx::onTurn);
        NeoForge.EVENT_BUS.addListener(AnimeTech3D::submit);
        NeoForge.EVENT_BUS.addListener(TechVisFx::submit);
        NeoForge.EVENT_BUS.addListener(Vox::submit);
        NeoForge.EVENT_BUS.addListener(LoveStarsFx::submit);
        NeoForge.EVENT_BUS.addListener(GazeFx::submit);
        // The gaze HUD glyph, drawn above the crosshair.
        modBus.addListener(RegisterGuiLayersEvent.class, e -> e.registerAbove(
                VanillaGuiLayers.CROSSHAIR, JJK.id("gaze_hold"),
                ClientGuard.layer("GazeFx.hud", GazeFx::hud)));
        GazeCoat.init();
        NeoForge.EVENT_BUS.addListener(ForbiddenAreaFx::submit);
        // Per-entity FX state is dropped on logout so entries don't carry into the next world.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> clearAll());
        // In-flight projectile trails, installed from the client side.
        TechniqueProjectile.clientTrail = ProjectileTrails::tick;
    }

    private FxClientSetup() {}

    /** The sprite set for an effect kind, or {@code null} before registration. */
    public static @Nullable SpriteSet sprites(FxKind kind) {
        return SPRITES.get(kind);
    }

    /** One provider per {@link FxKind}, each with a {@link SpriteSet}. Keyed by a {@code Map} rather
     * than assumed ordinal-equal to the enum values. */
    private static void onProviders(RegisterParticleProvidersEvent event) {
        // Each kind's sprite set is stored when the engine supplies it, so sprites() returns null
        // until then.
        for (FxKind kind : FxKind.values()) {
            event.registerSpriteSet(
                    FxParticles.type(kind),
                    sprites -> {
                        SPRITES.put(kind, sprites);
                        return (options, level, x, y, z, xa, ya, za, random) -> {
                            FxOptions o = options;
                            // No particle when CE vision hides it, or when the voxel canvas takes the
                            // mote instead.
                            return CeVision.shows(o)
                                            && !VoxParticles.take(
                                                    CeVision.dull(o), x, y, z, xa, ya, za)
                                    ? new FxParticle(level, x, y, z, xa, ya, za, CeVision.dull(o), sprites)
                                    : null;
                        };
                    });
        }
    }

    /** Adds the technique FX layers to every player model skin. */
    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer =
                    event.getPlayerRenderer(skin);
            // A skin may have no player renderer; such skins get no FX layers.
            if (renderer != null) {
                renderer.addLayer(new SixEyesLayer(renderer));
                renderer.addLayer(new HandFlames.Layer(renderer));
                renderer.addLayer(new PlayerMarksLayer(renderer));
            }
        }
    }

    /** Fills the render-state data the player layers read: the Six Eyes glow and the player marks. */
    private static void onRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(
                new AvatarRenderStateModifier() {
                    @Override
                    public <T extends Avatar & ClientAvatarEntity>
                            void accept(T avatar, AvatarRenderState state) {
                        // A null glow is stored when the avatar lacks Six Eyes, which the layer
                        // can read as absent.
                        state.setRenderData(
                                SixEyesLayer.GLOW, sixEyesGlow(avatar));
                        PlayerMarksLayer.fill(avatar, state);
                    }
                });
    }

    /** The Six Eyes glow strength (0.55 to 1.0), or null if the avatar is not an awakened sorcerer
     * with Six Eyes. */
    private static Float sixEyesGlow(Entity avatar) {
        if (!avatar.hasData(ModAttachments.SORCERER)) {
            return null;
        }
        SorcererData d =
                avatar.getData(ModAttachments.SORCERER);
        if (!d.awakened() || !d.hasTechnique("six_eyes")) {
            return null;
        }
        // eyeGlow is clamped to 0..1 first, so 0 gives 0.55 and 1 or more gives 1.0.
        return 0.55f + 0.45f * Math.min(1f, Math.max(0f, AuraFx.eyeGlow(avatar)));
    }

    /** Per-client-tick FX drivers. */
    public static void tick() {
        // Budget state is refreshed before any driver runs, so every driver this tick sees the new
        // config, cap and live count.
        FxBudget.tick();
        // Run the client-tick FX work inside a probe window.
        FxBudget.begin();
        // finally keeps the probe depth balanced if a driver throws, otherwise later windows would
        // never be timed.
        try {
        Emit.tick();
        ChargeFx.tick();
        AuraFx.tick();
        HandFlames.tick();
        PunchFx.tick();
        Attached.tick();
        BattleAmbience.tick();
        BlockChunks.tick();
        Tuff.tick();
        TechLight.tick();
        LightShow.tick();
        GazeFx.tick();
        } finally {
            FxBudget.end();
        }
    }

    /** Drops every per-entity effect entry — their owner entities don't outlive the world. Called on
     * {@link ClientPlayerNetworkEvent.LoggingOut}. */
    private static void clearAll() {
        Emit.clear();
        ChargeFx.clear();
        AuraFx.clear();
        HandFlames.clear();
        PunchFx.clear();
        PenStrokes.clear();
        AnimeImpact.clear();
        LightShow.clear();
        Attached.clear();
        BattleAmbience.clear();
        BlockChunks.clear();
        Tuff.clear();
        TechLight.clear();
        GazeFx.clear();
        LoveStarsFx.clear();
        Vox.clear();
    }
}
