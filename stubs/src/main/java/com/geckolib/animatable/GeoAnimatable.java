// Stand-in for GeckoLib (com.geckolib.animatable.GeoAnimatable): only the members this mod calls.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

/** Something GeckoLib animates: it registers its controllers and keeps its instance cache. */
public interface GeoAnimatable {
	void registerControllers(AnimatableManager.ControllerRegistrar controllers);

	AnimatableInstanceCache getAnimatableInstanceCache();
}
