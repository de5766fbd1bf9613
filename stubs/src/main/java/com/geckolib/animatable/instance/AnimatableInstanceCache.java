// Stand-in for GeckoLib (com.geckolib.animatable.instance.AnimatableInstanceCache): only the members this mod calls.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import java.util.HashMap;
import java.util.Map;

/** The animation managers of one animatable, one per instance id. */
public class AnimatableInstanceCache {
	private final GeoAnimatable animatable;
	private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

	public AnimatableInstanceCache(GeoAnimatable animatable) {
		this.animatable = animatable;
	}

	public AnimatableManager<?> getManagerForId(long uniqueId) {
		return managers.computeIfAbsent(uniqueId, id -> new AnimatableManager<>(animatable));
	}
}
