// Stand-in for GeckoLib (com.geckolib.cache.model.BakedGeoModel): only the members this mod calls.
package com.geckolib.cache.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** A loaded model: its top-level bones, and every bone by name. */
public class BakedGeoModel {
	private final List<GeoBone> topLevelBones;
	private final Map<String, GeoBone> bonesByName = new HashMap<>();

	public BakedGeoModel(List<GeoBone> topLevelBones) {
		this.topLevelBones = topLevelBones;
		for (GeoBone bone : topLevelBones) index(bone);
	}

	private void index(GeoBone bone) {
		bonesByName.put(bone.name(), bone);
		for (GeoBone child : bone.children()) index(child);
	}

	public List<GeoBone> topLevelBones() { return topLevelBones; }

	public Supplier<Map<String, GeoBone>> boneLookup() {
		return () -> bonesByName;
	}

	public Optional<GeoBone> getBone(String name) {
		return Optional.ofNullable(bonesByName.get(name));
	}

	/** True for the placeholder model used when a model file is missing. */
	public boolean isMissingno() {
		return topLevelBones.isEmpty();
	}
}
