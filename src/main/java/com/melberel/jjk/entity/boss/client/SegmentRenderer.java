package com.melberel.jjk.entity.boss.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.boss.OuroborosSegment;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * GeckoLib renderer for the Ouroboros body segments ({@code ouroboros_body}); the tail segment
 * swaps to its own model, texture and animation ({@code ouroboros_tail}).
 *
 * <p>Interpolated yaw, pitch, scale and the tail flag are passed through {@link DataTicket}s and
 * consumed in {@link #applyRotations}, which replaces the default entity rotations entirely.
 */
public class SegmentRenderer extends GeoEntityRenderer<OuroborosSegment, EntityRenderState> {
    /**
     * Yaw and pitch are interpolated per frame in the model, because applyRotations does not call
     * super.
     */
    private static final DataTicket<Float> YAW = DataTicket.create("jjk_seg_yaw", Float.class);
    private static final DataTicket<Float> PITCH = DataTicket.create("jjk_seg_pitch", Float.class);
    private static final DataTicket<Float> SCALE = DataTicket.create("jjk_seg_scale", Float.class);
    // Whether this segment renders the tail model instead of the body.
    private static final DataTicket<Boolean> TAIL = DataTicket.create("jjk_seg_tail", Boolean.class);
    // Body origin height in model units.
    private static final float AXIS_MODEL = 0.8125F;

    public SegmentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model());
        withScale(OuroborosRenderer.SCALE);
        // Same emissive glow layer as the head.
        withRenderLayer(OuroborosRenderer::glow);
        // Segments cast no shadow.
        shadowRadius = 0f;
    }

    // Resolves to the tail model/texture/animation for the tail segment, the body ones otherwise.
    private static final class Model extends DefaultedEntityGeoModel<OuroborosSegment> {
        /**
         * Used only to resolve the tail's resource paths; the outer model does the actual
         * rendering.
         */
        private final DefaultedEntityGeoModel<OuroborosSegment> tail =
                new DefaultedEntityGeoModel<>(JJK.id("ouroboros_tail"));

        Model() {
            super(JJK.id("ouroboros_body"));
        }

        @Override
        public void addAdditionalStateData(OuroborosSegment segment, Object relatedObject, GeoRenderState state) {
            super.addAdditionalStateData(segment, relatedObject, state);
            float pt = state.getPartialTick();
            // rotLerp takes the short way round, so going from 359° to 1° passes through 0°
            // instead of spinning the long way.
            state.addGeckolibData(YAW, Mth.rotLerp(pt, segment.yRotO, segment.getYRot()));
            state.addGeckolibData(PITCH, Mth.lerp(pt, segment.xRotO, segment.getXRot()));
            state.addGeckolibData(SCALE, segment.scale());
            state.addGeckolibData(TAIL, segment.isTail());
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            // Model and texture are chosen from the ticket, so they must be set by
            // addAdditionalStateData before they are looked up.
            return state.getOrDefaultGeckolibData(TAIL, false) ? tail.getModelResource(state)
                    : super.getModelResource(state);
        }

        @Override
        public Identifier getTextureResource(GeoRenderState state) {
            return state.getOrDefaultGeckolibData(TAIL, false) ? tail.getTextureResource(state)
                    : super.getTextureResource(state);
        }

        @Override
        public Identifier getAnimationResource(OuroborosSegment animatable) {
            // The animation lookup gets the entity rather than a state, so it reads isTail()
            // directly.
            return animatable.isTail() ? tail.getAnimationResource(animatable) : super.getAnimationResource(animatable);
        }
    }

    @Override
    public boolean shouldShowName(OuroborosSegment entity, double distToCameraSq) {
        // Segments never show a name tag.
        return false;
    }

    @Override
    protected AABB getBoundingBoxForCulling(OuroborosSegment entity, float partialTicks) {
        // Small margin so the scaled model isn't culled while still on screen.
        return super.getBoundingBoxForCulling(entity, partialTicks).inflate(3.0);
    }

    @Override
    protected void applyRotations(RenderPassInfo info, PoseStack poseStack, float nativeScale) {
        // Deliberately no super(): the segment's orientation comes entirely from the tickets.
        var s = info.renderState();
        // If any ticket is missing, the segment falls back to no rotation, scale 1 and the body
        // model.
        float yaw = s.getOrDefaultGeckolibData(YAW, 0f);
        float pitch = s.getOrDefaultGeckolibData(PITCH, 0f);
        float size = s.getOrDefaultGeckolibData(SCALE, 1f);
        boolean tail = s.getOrDefaultGeckolibData(TAIL, false);
        // Rotate about the segment's middle: half its scaled length (the tail is larger), in model units.
        float half = 5.8F * size * (tail ? 1.45F : 1.0F) / 2.0F / OuroborosRenderer.SCALE;
        poseStack.translate(0f, half, 0f);
        // Subtracting from 180 makes the model face the entity's heading; without it segments
        // point backwards.
        poseStack.rotateDegrees(Axis.YP, 180f - yaw);
        poseStack.rotateDegrees(Axis.XP, -pitch);
        // Scaled after the rotations, so the earlier pivot offset is not scaled by size.
        poseStack.scale(size, size, size);
        // Moves the model origin down to the pivot; half is not undone, so the whole segment stays
        // lifted by it.
        poseStack.translate(0f, -AXIS_MODEL, 0f);
    }
}
