/*
 * Runs the client side of the prison realm. Event handlers register the seal renderer, replace
 * cloud and weather drawing for the prison effects, submit custom geometry and add a hold-progress
 * layer above the crosshair. Each client tick rebuilds shared static state: the lightning flash
 * level, the set of bolt ids already seen and the list of entities to hide. Rendering reads that
 * state through flash() and hideWrapped, so what they return always reflects the most recent tick.
 * With the jjk.autotest property set, the tick also logs screen changes and gets past the world
 * warning screen once.
 */
package com.melberel.jjk.prison.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.prison.PrisonRegistry;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client side of the prison realm: the seal renderer, sky and weather overrides,
 * the lightning flash, hiding sealed victims and the hold indicator.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class PrisonClient {
    /**
     * Only static event handlers; never instantiated.
     */
    private PrisonClient() {
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(PrisonRegistry.SEAL.get(), PrisonSealRenderer::new);
    }

    /**
     * Cloud and rain/snow renderers for the prison realm's effects key; each
     * reports the work as done, so vanilla draws neither.
     */
    @SubscribeEvent
    static void environment(net.neoforged.neoforge.client.event.RegisterCustomEnvironmentEffectRendererEvent e) {
        e.registerCloudRenderer(
                JJK.id("prison_realm"),
                new net.neoforged.neoforge.client.CustomCloudsRenderer() {
                    @Override
                    public boolean renderClouds(net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState,
                            net.minecraft.client.CloudStatus cloudStatus, org.joml.Matrix4fc modelViewMatrix,
                            com.mojang.renderpearl.api.commands.RenderPass renderPass) {
                        return true;
                    }

                    @Override
                    public boolean renderCloudsOit(net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState,
                            net.minecraft.client.CloudStatus cloudStatus, org.joml.Matrix4fc modelViewMatrix,
                            net.minecraft.client.renderer.oit.OitStage stage,
                            com.mojang.renderpearl.api.textures.GpuTextureView texture,
                            net.minecraft.client.renderer.oit.OitRenderPassProvider.Parameters parameters) {
                        return true;
                    }
                });
        e.registerWeatherEffectRenderer(
                JJK.id("prison_realm"),
                new net.neoforged.neoforge.client.CustomWeatherEffectRenderer() {
                    @Override
                    public boolean renderSnowAndRain(net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState,
                            net.minecraft.client.renderer.state.level.WeatherRenderState weatherRenderState,
                            net.minecraft.world.phys.Vec3 cameraPos,
                            com.mojang.renderpearl.api.commands.RenderPass renderPass) {
                        return true;
                    }

                    @Override
                    public boolean renderSnowAndRainOit(net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState,
                            net.minecraft.client.renderer.state.level.WeatherRenderState weatherRenderState,
                            net.minecraft.world.phys.Vec3 cameraPos,
                            net.minecraft.client.renderer.oit.OitStage stage,
                            com.mojang.renderpearl.api.commands.RenderPass renderPass) {
                        return true;
                    }

                    @Override
                    public boolean tickRain(net.minecraft.client.multiplayer.ClientLevel level,
                            long ticks, net.minecraft.client.Camera camera) {
                        // Returning true from tickRain also takes vanilla's rain tick off the
                        // prison realm's hands.
                        return true;
                    }
                });
    }

    /** Custom cloud geometry, submitted through the guarded pose wrapper. */
    @SubscribeEvent
    static void eyeClouds(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent e) {
        com.melberel.jjk.client.ClientGuard.pose("PrisonClient.eyeClouds", e.getPoseStack(), e, PrisonClient::eyeCloudsBody);
    }

    private static void eyeCloudsBody(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent e) {
        PrisonEyeClouds.submit(e);
    }

    @SubscribeEvent
    static void layers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent e) {
        // Registering above the crosshair layer draws the hold indicator after the crosshair, on
        // top of it.
        e.registerAbove(
                net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR,
                JJK.id("prison_hold"),
                com.melberel.jjk.client.ClientGuard.layer("PrisonClient.renderHold", PrisonClient::renderHold));
    }

    // ----- lightning flash and hidden seal victims -----

    private static final java.util.Set<Integer> BOLTS = new java.util.HashSet<>();
    /**
     * Entities to skip in rendering; cleared and refilled every client tick, while BOLTS keeps the
     * ids of lightning bolts already seen.
     */
    private static final java.util.List<net.minecraft.world.entity.Entity> HIDDEN = new java.util.ArrayList<>();
    private static float flash;
    private static float flashO;

    /** This frame's blend between last tick's flash and this tick's. */
    static float flash(float partialTick) {
        // For example, with flashO 0.9, flash 0.648 and partialTick 0.5, the result is 0.774.
        return net.minecraft.util.Mth.clamp(
                net.minecraft.util.Mth.lerp(partialTick, flashO, flash), 0f, 1f);
    }

    /**
     * Skips rendering the victims currently wrapped by a seal, matched by their
     * interpolated position; the entity itself stays in the world.
     */
    @net.neoforged.bus.api.SubscribeEvent
    static void hideWrapped(net.neoforged.neoforge.client.event.RenderLivingEvent.Pre<?, ?, ?> e) {
        // Fast exit for the common case of no active seal.
        if (HIDDEN.isEmpty()) return;
        var s = e.getRenderState();
        float pt = e.getPartialTick();
        for (var v : HIDDEN) {
            var p = v.getPosition(pt);
            // Matches within 0.05 on each axis, so any render state inside that box is cancelled,
            // even one from a different entity standing at the same spot.
            if (Math.abs(p.x - s.x) < 0.05 && Math.abs(p.y - s.y) < 0.05
                    && Math.abs(p.z - s.z) < 0.05) {
                e.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        com.melberel.jjk.util.Guard.accept("PrisonClient.tick", e, PrisonClient::tickBody);
    }

    /** Autotest only: screen trace and auto-confirming the world warning. */
    private static final boolean AUTOTEST = Boolean.getBoolean("jjk.autotest");
    /**
     * Starts as an empty string, which never matches a computed name ("none" or a class name), so
     * the first tick always logs.
     */
    private static String lastScreen = "";
    private static boolean confirmedWarning;

    private static void tickBody(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (AUTOTEST) {
            var screen = mc.gui.screen();
            String name = screen == null ? "none"
                    : screen.getClass().getName() + " " + screen.getTitle().getString();
            if (!name.equals(lastScreen)) {
                lastScreen = name;
                com.melberel.jjk.JJK.LOGGER.info("[AutoTest] screen: {}", name);
            }
            // Proceed past the world warning screen once, through its private listener.
            if (screen instanceof net.minecraft.client.gui.screens.BackupConfirmScreen c
                    && !confirmedWarning) {
                // Set before the reflective call, so a failure is logged once instead of retried
                // every tick.
                confirmedWarning = true;
                try {
                    var f = net.minecraft.client.gui.screens.BackupConfirmScreen.class
                            .getDeclaredField("onProceed");
                    f.setAccessible(true);
                    ((net.minecraft.client.gui.screens.BackupConfirmScreen.Listener) f.get(c))
                            .proceed(false, false);
                } catch (ReflectiveOperationException ex) {
                    com.melberel.jjk.JJK.LOGGER.warn("[AutoTest] couldn't confirm the world warning", ex);
                }
            }
        }
        // The old value is kept before decay so flash() can blend between ticks; a flash of 1.0
        // falls to 0.72, 0.52 and 0.37 over three ticks.
        flashO = flash;
        flash *= 0.72F;
        // Rebuilt from scratch each tick, so a victim shows again as soon as its seal stops hiding
        // it or goes away.
        HIDDEN.clear();
        if (mc.level == null) {
            // Without a level the ids of previous bolts no longer mean anything.
            BOLTS.clear();
            return;
        }
        // Only lightning in the prison dimension flashes; seal hiding applies in every dimension.
        boolean prison = mc.level.dimension() == com.melberel.jjk.prison.PrisonRealm.DIMENSION;
        for (var ent : mc.level.entitiesForRendering()) {
            if (prison && ent instanceof net.minecraft.world.entity.LightningBolt b) {
                if (!BOLTS.add(b.getId())) {
                    // A bolt seen before flashes again only while younger than
                    // 6 ticks, and then one tick in three.
                    if (b.tickCount >= 6 || mc.level.getRandom().nextInt(3) != 0) continue;
                }
                // A flash between 0.7 and 1.0 that never lowers a brighter flash already under
                // way.
                flash = Math.max(flash, 0.7F + mc.level.getRandom().nextFloat() * 0.3F);
            } else if (ent instanceof com.melberel.jjk.prison.PrisonSealEntity seal) {
                // Mode 0 hides its victim from tick 80 on; other modes hide it
                // for the first 17 ticks.
                var age = seal.age();
                boolean hide = seal.mode() == 0
                        ? age >= 80
                        : age < 17;
                // getEntity returns null for an id that is not loaded, and then nothing is hidden.
                var victimEnt = hide
                        ? mc.level.getEntity(seal.victimEntityId()) : null;
                // The camera entity is never hidden, so the viewer stays drawn even when it is the
                // victim.
                if (victimEnt != null && victimEnt != mc.getCameraEntity()) HIDDEN.add(victimEnt);
            }
        }
        // Past 64 ids the set is emptied; any bolt still present then counts as new on the next
        // tick and flashes once more.
        if (BOLTS.size() > 64) BOLTS.clear();
    }

    // ----- hold progress, drawn with the vanilla attack indicator sprites -----

    private static final net.minecraft.resources.Identifier CROSS_BG =
            net.minecraft.resources.Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_background");
    private static final net.minecraft.resources.Identifier CROSS_PROGRESS =
            net.minecraft.resources.Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_progress");
    private static final net.minecraft.resources.Identifier BAR_BG =
            net.minecraft.resources.Identifier.withDefaultNamespace("hud/hotbar_attack_indicator_background");
    private static final net.minecraft.resources.Identifier BAR_PROGRESS =
            net.minecraft.resources.Identifier.withDefaultNamespace("hud/hotbar_attack_indicator_progress");

    static void renderHold(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        var player = mc.player;
        // Nothing is drawn when there is no player, the HUD is hidden or no item is in use.
        if (player == null || mc.gui.hud.isHidden() || !player.isUsingItem()) return;
        var using = player.getUseItem();
        // Adding the partial tick makes the fill advance smoothly between ticks.
        float used = player.getTicksUsingItem() + delta.getGameTimeDeltaPartialTick(false);
        float progress;
        if (using.getItem() instanceof com.melberel.jjk.item.PrisonRealmItem) {
            // Fill against the targeted entity's own required hold time.
            var target = com.melberel.jjk.prison.PrisonSealing.target(player);
            if (target == null) return;
            // For example, a target that needs 90 ticks, held for 45, gives 0.5.
            progress = used / com.melberel.jjk.prison.PrisonSealing.requiredTicks(target);
        } else if (using.getItem() instanceof com.melberel.jjk.prison.SealedPrisonRealmItem) {
            // Releasing from the sealed box always takes a fixed 60 ticks, or 3 seconds.
            progress = used / 60.0F;
        } else return;
        progress = net.minecraft.util.Mth.clamp(progress, 0f, 1f);
        if (mc.options.attackIndicator().get() == net.minecraft.client.AttackIndicatorStatus.HOTBAR) {
            // Beside the hotbar, in the spot of the vanilla hotbar attack indicator.
            int w = g.guiWidth() / 2 + 91 + 6 + 22;
            int h = g.guiHeight() - 20;
            // progress times 19 is capped at 18 pixels, so 1.0 fills the full sprite and 0.5 fills
            // 9.
            int fill = Math.min(18, (int) (progress * 19.0F));
            g.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, BAR_BG, w, h, 18, 18);
            if (fill > 0) {
                // Draws only the bottom fill rows of the progress sprite at the matching height,
                // so the bar fills upward.
                g.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, BAR_PROGRESS,
                        18, 18, 0, 18 - fill, w, h + 18 - fill, 18, fill);
            }
        } else {
            // Centred 16 by 4 strip just under the crosshair, with y at the screen centre plus 9.
            int w = g.guiWidth() / 2 - 8;
            int h = g.guiHeight() / 2 - 7 + 16;
            // Grows left to right; 0.5 gives 8 pixels.
            int fill = (int) (progress * 17.0F);
            g.blitSprite(net.minecraft.client.renderer.RenderPipelines.CROSSHAIR, CROSS_BG, w, h, 16, 4);
            if (fill > 0) {
                g.blitSprite(net.minecraft.client.renderer.RenderPipelines.CROSSHAIR, CROSS_PROGRESS,
                        16, 4, 0, 0, w, h, fill, 4);
            }
        }
    }

}
