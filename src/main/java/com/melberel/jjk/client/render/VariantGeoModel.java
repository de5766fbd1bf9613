package com.melberel.jjk.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Picks one of N textures per entity by swapping the PNG suffix:
 * base.png -> base_1.png ... base_N.png, chosen by hashing the UUID so every
 * client agrees. variants == 0 falls back to the base texture.
 */
public class VariantGeoModel<T extends GeoAnimatable> extends DefaultedEntityGeoModel<T> {

    private static final DataTicket<Integer> VARIANT = DataTicket.create("jjk_texture_variant", Integer.class);

    private final int variants;

    public VariantGeoModel(Identifier assetSubpath, int variants) {
        super(assetSubpath);
        this.variants = variants;
    }

    @Override
    public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState state) {
        super.addAdditionalStateData(animatable, relatedObject, state);
        if (animatable instanceof Entity entity) {
            // floorMod keeps the result in 0..variants even for negative hash codes, and the
            // divisor variants + 1 gives the base texture its own slot; with variants = 3, a hash
            // of -7 picks 1. A negative variant count would make the divisor zero or negative.
            state.addGeckolibData(VARIANT, Math.floorMod(entity.getUUID().hashCode(), variants + 1));
        }
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        Identifier base = super.getTextureResource(renderState);
        int v = renderState.getOrDefaultGeckolibData(VARIANT, 0);
        // Zero, the default when no entity supplied a value, keeps the unsuffixed base texture.
        if (v <= 0) {
            return base;
        }
        // Every ".png" in the path is rewritten, so base names must not contain it elsewhere.
        return base.withPath(base.getPath().replace(".png", "_" + v + ".png"));
    }
}
