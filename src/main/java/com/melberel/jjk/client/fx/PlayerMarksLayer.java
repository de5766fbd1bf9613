/*
 * Draws extra marks over the player by submitting the parent model again with a translucent
 * texture. fill copies scar tier, gaze level and the Cursed Speech flag from the entity's
 * attachments into the render state, and submit later reads them back from that state. Each absent
 * mark is stored as null, so submit skips it.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Scars;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;

/**
 * Marks on the player: scars, gaze eye-strain and the Cursed Speech marks. Each is one more
 * submitModel of the player model with a translucent overlay texture.
 */
public class PlayerMarksLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * These keys carry values from fill to submit through the render state; null means the mark is
     * absent.
     */
    public static final ContextKey<Integer> SCARS = new ContextKey<>(JJK.id("scar_tier"));
    public static final ContextKey<Boolean> SPEECH = new ContextKey<>(JJK.id("cursed_speech_marks"));
    /**
     * Indexed by tier minus one, and submit clamps the tier to 3, so tier 5 uses scars_3.
     */
    private static final RenderType[] SCAR_TYPES = {
            RenderTypes.entityTranslucent(JJK.id("textures/entity/player_marks/scars_1.png")),
            RenderTypes.entityTranslucent(JJK.id("textures/entity/player_marks/scars_2.png")),
            RenderTypes.entityTranslucent(JJK.id("textures/entity/player_marks/scars_3.png"))
    };
    private static final RenderType SPEECH_TYPE = RenderTypes.entityTranslucent(
            JJK.id("textures/entity/player_marks/cursed_speech.png"));

    public static final ContextKey<Integer> GAZE = new ContextKey<>(JJK.id("gaze_eyes"));
    /**
     * Indexed by gaze level minus one, clamped to 2, so any level of 2 or above uses the bleed
     * texture.
     */
    private static final RenderType[] GAZE_TYPES = {
            // level 1: strain
            RenderTypes.entityTranslucent(JJK.id("textures/entity/player_marks/gaze_strain.png")),
            // level 2: bleeding
            RenderTypes.entityTranslucent(JJK.id("textures/entity/player_marks/gaze_bleed.png"))
    };

    public PlayerMarksLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    /**
     * Writes all three keys on every call, so a mark that has gone away is reset to null rather
     * than left over from an earlier call on the same state.
     */
    public static void fill(net.minecraft.world.entity.Entity avatar, AvatarRenderState state) {
        int tier = avatar.hasData(ModAttachments.SCARS)
                ? Scars.tier(avatar.getData(ModAttachments.SCARS)) : 0;
        state.setRenderData(SCARS, tier > 0 ? tier : null);
        boolean speech = avatar.hasData(ModAttachments.SORCERER)
                && avatar.getData(ModAttachments.SORCERER).hasTechnique("cursed_speech");
        state.setRenderData(SPEECH, speech ? Boolean.TRUE : null);
        // The gaze level is only read while BloodFx.on() is true; otherwise it is treated as 0 and
        // stored as null.
        int gaze = BloodFx.on() ? GazeFx.eyeState(avatar.getId()) : 0;
        state.setRenderData(GAZE, gaze > 0 ? gaze : null);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                       AvatarRenderState state, float yRot, float xRot) {
        // Invisible players get no marks at all.
        if (state.isInvisible) return;
        Integer tier = state.getRenderData(SCARS);
        // The positive check keeps the array index from dropping to -1 if a zero or negative tier
        // is stored.
        if (tier != null && tier > 0) {
            collector.order(1).submitModel(getParentModel(), state, poseStack,
                    SCAR_TYPES[Math.min(3, tier) - 1], lightCoords,
                    OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
        }
        Integer gaze = state.getRenderData(GAZE);
        if (gaze != null && gaze > 0) {
            collector.order(1).submitModel(getParentModel(), state, poseStack,
                    GAZE_TYPES[Math.min(2, gaze) - 1], lightCoords,
                    OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
        }
        if (Boolean.TRUE.equals(state.getRenderData(SPEECH))) {
            collector.order(1).submitModel(getParentModel(), state, poseStack,
                    SPEECH_TYPE, lightCoords, OverlayTexture.NO_OVERLAY, -1, null, state.outlineColor);
        }
    }
}
