package com.melberel.jjk.entity.boss.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.boss.Ouroboros;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * GeckoLib renderer for the Ouroboros head ({@code ouroboros_head}).
 *
 * <p>Per-frame bank and size are passed through {@link DataTicket}s from
 * {@link Model#addAdditionalStateData} and read back in {@link #applyRotations}, where the model is
 * scaled and then banked and pitched about its centre. {@link AutoGlowingGeoLayer} adds the emissive
 * glow, shared with the segments.
 */
public class OuroborosRenderer extends GeoEntityRenderer<Ouroboros, LivingEntityRenderState> {
    /**
     * Shared with the segment renderer, which divides by it to turn block lengths into model
     * units.
     */
    public static final float SCALE = 3.5F;
    // Y of the model's centre in model units; bank and pitch pivot about it.
    static final float AXIS_MODEL = 0.9375F;

    // Interpolated bank lean, read in applyRotations().
    private static final DataTicket<Float> BANK = DataTicket.create("jjk_ouroboros_bank", Float.class);
    // Size multiplier, read in applyRotations().
    private static final DataTicket<Float> SIZE = DataTicket.create("jjk_ouroboros_size", Float.class);

    public OuroborosRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model());
        withScale(SCALE);
        // The same glow factory is reused by the segments so head and body glow alike.
        withRenderLayer(OuroborosRenderer::glow);
        shadowRadius = 3.0F;
    }

    /**
     * Takes the raw renderer type so both the head and segment renderers can pass it as a method
     * reference.
     */
    static GeoRenderLayer glow(GeoEntityRenderer renderer) {
        return new AutoGlowingGeoLayer(renderer);
    }

    private static final class Model extends DefaultedEntityGeoModel<Ouroboros> {
        Model() {
            super(JJK.id("ouroboros_head"));
        }

        @Override
        public void addAdditionalStateData(Ouroboros animatable, Object relatedObject, GeoRenderState state) {
            // Calling super first keeps GeckoLib's default state data; the tickets are added on
            // top.
            super.addAdditionalStateData(animatable, relatedObject, state);
            // Bank interpolated between ticks so the roll glides smoothly.
            state.addGeckolibData(
                    BANK, Mth.lerp(state.getPartialTick(), animatable.bankO, animatable.bank));
            // Not interpolated, so a size change shows in whole-tick steps.
            state.addGeckolibData(SIZE, animatable.size());
        }
    }

    @Override
    public boolean shouldShowName(Ouroboros entity, double distToCameraSq) {
        // Only show a name tag once the boss has been given a custom name.
        return entity.hasCustomName() && super.shouldShowName(entity, distToCameraSq);
    }

    @Override
    protected AABB getBoundingBoxForCulling(Ouroboros entity, float partialTicks) {
        var box = super.getBoundingBoxForCulling(entity, partialTicks);
        // Pad the box so the large model isn't culled while still on screen.
        return box.inflate(6.0);
    }

    /**
     * Returning zero keeps the large model upright through the death animation.
     */
    protected float getDeathMaxRotation(GeoRenderState state) {
        // Never tip the whole entity over on death.
        return 0.0F;
    }

    @Override
    protected void applyRotations(RenderPassInfo info, PoseStack poseStack, float nativeScale) {
        super.applyRotations(info, poseStack, nativeScale);
        // Bank and pitch are skipped if the state is not a living-entity state, leaving only the
        // default rotations.
        if (!(info.renderState() instanceof LivingEntityRenderState state)) return;
        var geo = (GeoRenderState) state;
        // The defaults of 0 bank and size 1 mean "no change" when a ticket was never set.
        float bank = geo.getOrDefaultGeckolibData(BANK, 0F);
        float size = geo.getOrDefaultGeckolibData(SIZE, 1F);
        // Clamped to ±89 so a full 90° pitch cannot flip the model onto its back.
        float pitch = Mth.clamp(state.xRot, -89F, 89F);
        // Scaling happens before the pivot translate, so AXIS_MODEL is measured in the scaled
        // frame.
        if (size != 1F) {
            poseStack.scale(size, size, size);
        }
        // Bank (Z) and pitch (X) about the model's centre: move the centre to the origin,
        // rotate, then move it back.
        poseStack.translate(0F, AXIS_MODEL, 0F);
        if (bank != 0F) {
            poseStack.rotateDegrees(Axis.ZP, -bank);
        }
        if (pitch != 0F) {
            poseStack.rotateDegrees(Axis.XP, -pitch);
        }
        // Undoes the earlier translate so only the rotation about the centre is left.
        poseStack.translate(0F, -AXIS_MODEL, 0F);
    }
}
