// Stand-in for GeckoLib (com.geckolib.model.DefaultedEntityGeoModel): only the members this mod calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import net.minecraft.resources.Identifier;

/** A defaulted model for entities: its files are in the "entity" folders. */
public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
	public DefaultedEntityGeoModel(Identifier assetSubpath) {
		super(assetSubpath);
	}

	@Override
	protected String subtype() {
		return "entity";
	}
}
