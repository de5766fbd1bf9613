/*
 * Draws the Umibozu boss with a GeckoLib model at four times scale and an auto-glowing layer, with
 * a widened culling box and restricted name tags.
 */
package com.melberel.jjk.entity.boss.umibozu.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.boss.umibozu.Umibozu;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.phys.AABB;

public class UmibozuRenderer extends GeoEntityRenderer<Umibozu, LivingEntityRenderState> {

    public UmibozuRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(JJK.id("umibozu")));
        withScale(4.0F);
        withRenderLayer(UmibozuRenderer::glow);
        // A zero radius turns off the ground shadow.
        this.shadowRadius = 0.0F;
    }

    static GeoRenderLayer glow(GeoEntityRenderer renderer) {
        return new AutoGlowingGeoLayer<>(renderer);
    }

    @Override
    protected AABB getBoundingBoxForCulling(Umibozu entity, float partialTicks) {
        // The box grows 32 blocks on each horizontal side and is shifted 10 down, so it reaches 28
        // blocks below the hitbox's bottom and 8 above its top.
        return entity.getBoundingBox().inflate(32.0, 18.0, 32.0).move(0.0, -10.0, 0.0);
    }

    @Override
    public boolean shouldShowName(Umibozu entity, double distToCameraSq) {
        // A name tag appears only for custom-named bosses, and still only when the usual checks
        // also allow it.
        return entity.hasCustomName() && super.shouldShowName(entity, distToCameraSq);
    }

    protected float getDeathMaxRotation(GeoRenderState state) {
        return 0.0F;
    }
}
