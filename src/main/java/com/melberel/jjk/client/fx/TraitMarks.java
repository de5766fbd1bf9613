/*
 * Adds texture overlays to player models according to the traits held in each avatar's sorcerer
 * attachment, and spawns occasional dust from some players. A render-state modifier turns the
 * attachment into a list of texture ids and stores it in the render state under KEY. A Layer added
 * to every player renderer reads that list at submit time and draws the parent model once per
 * texture with a translucent render type. A client tick handler scans players and puts dust near
 * the shoulders of awakened Vast Cursed Energy holders, staggered so each player fires once every
 * 30 ticks.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.Trait;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Innate traits render permanent marks as texture overlays on the player model:
 * <ul>
 * <li>{@code vessel_eyes} — Sukuna's Vessel.</li>
 * <li>{@code indomitable_scar} — Indomitable.</li>
 * <li>{@code reflex_glint} — Lightning Reflexes.</li>
 * </ul>
 * Plus occasional cursed-energy dust around awakened Vast Cursed Energy wielders. Overlays are skipped while the
 * player is invisible.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class TraitMarks {
    private TraitMarks() {
    }

    /**
     * Shared between the modifier, which writes the list, and Layer.submit, which reads it.
     */
    static final ContextKey<List<Identifier>> KEY = new ContextKey<>(JJK.id("trait_marks"));
    static final Identifier VESSEL = JJK.id("textures/entity/marks/vessel_eyes.png");
    static final Identifier SCAR = JJK.id("textures/entity/marks/indomitable_scar.png");
    static final Identifier GLINT = JJK.id("textures/entity/marks/reflex_glint.png");

    /**
     * Order is vessel, scar, glint, and each entry becomes a separate model pass; with no matching
     * trait the list is empty.
     */
    static List<Identifier> marks(SorcererData d) {
        List<Identifier> out = new ArrayList<>(0);
        if (d.has(Trait.SUKUNAS_VESSEL))
            out.add(VESSEL);
        if (d.has(Trait.INDOMITABLE))
            out.add(SCAR);
        if (d.has(Trait.LIGHTNING_REFLEXES))
            out.add(GLINT);
        return out;
    }

    @SubscribeEvent
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Each player model type has its own renderer, so each one gets its own layer; null
        // renderers are skipped.
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null)
                renderer.addLayer(new Layer(renderer));
        }
    }

    @SubscribeEvent
    static void onRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                // A missing attachment maps to an empty list, which makes the Layer return early.
                SorcererData d = avatar.getExistingDataOrNull(ModAttachments.SORCERER);
                state.setRenderData(KEY, d == null ? List.of() : marks(d));
            }
        });
    }

    static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        Layer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
            super(renderer);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
                           float yRot, float xRot) {
            List<Identifier> marks = state.getRenderData(KEY);
            // The null check covers states where KEY was never set.
            if (marks == null || marks.isEmpty() || state.isInvisible)
                return;
            for (Identifier tex : marks) {
                // A colour of -1 is opaque white, so the texture draws untinted; order(1) places
                // each overlay in a later submit order than the default.
                collector.order(1).submitModel(getParentModel(), state, poseStack,
                        RenderTypes.entityTranslucent(tex), light, OverlayTexture.NO_OVERLAY, -1, null,
                        state.outlineColor);
            }
        }

    }

    /** Cursed-energy body: occasional dust from Vast wielders (skipped for invisible/self-in-first-person). */
    @SubscribeEvent
    static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused())
            return;
        for (Player p : mc.level.players()) {
            // Each player passes once every 30 ticks, and adding the entity id offsets players
            // from one another; id 7 passes at tickCount 23, 53, 83 and so on.
            if ((p.tickCount + p.getId()) % 30 != 0)
                continue;
            // Players without the attachment are skipped before getData reads it.
            if (p.isInvisible() || !p.hasData(ModAttachments.SORCERER))
                continue;
            if (p == mc.player && mc.options.getCameraType().isFirstPerson())
                continue;
            SorcererData d = p.getData(ModAttachments.SORCERER);
            if (d.has(Trait.VAST_CURSED_ENERGY) && !d.heavenly() && d.awakened()) {
                // Picks the left or right side at random, 0.3 blocks along (cos yaw, sin yaw). For
                // a 1.8-tall player the dust starts 1.44 above the feet and drifts up at 0.03 per
                // tick.
                double side = p.getRandom().nextBoolean() ? 0.3 : -0.3;
                double yaw = Math.toRadians(p.yBodyRot);
                double x = p.getX() + Math.cos(yaw) * side, z = p.getZ() + Math.sin(yaw) * side;
                mc.level.addParticle(new DustParticleOptions(d.color(), 0.6f), x, p.getY() + p.getBbHeight() * 0.8,
                        z, 0, 0.03, 0);
            }
        }
    }

}
