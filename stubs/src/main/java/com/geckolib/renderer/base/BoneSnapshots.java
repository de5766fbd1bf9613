// Stand-in for GeckoLib (com.geckolib.renderer.base.BoneSnapshots): only the members this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The per-frame poses of a model's bones, by bone name. */
public class BoneSnapshots {
	private final Map<String, BoneSnapshot> snapshots = new HashMap<>();

	public BoneSnapshots() {
	}

	public BoneSnapshots(Iterable<String> boneNames) {
		for (String name : boneNames) snapshots.put(name, new BoneSnapshot());
	}

	/** Runs the consumer on the named bone's snapshot, when the model has that bone. */
	public void ifPresent(String boneName, Consumer<BoneSnapshot> consumer) {
		BoneSnapshot snapshot = snapshots.get(boneName);
		if (snapshot != null) consumer.accept(snapshot);
	}

	public BoneSnapshot get(GeoBone bone) {
		return snapshots.computeIfAbsent(bone.name(), n -> new BoneSnapshot());
	}
}
