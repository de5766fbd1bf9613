// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.PartDefinition): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
	private final Map<String, PartDefinition> children = new LinkedHashMap<>();
	private final PartPose pose;

	PartDefinition(PartPose pose) {
		this.pose = pose;
	}

	/**
	 * Drops the cubes and any children of a replaced part, while Minecraft keeps both.
	 */
	public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
		PartDefinition child = new PartDefinition(pose);
		children.put(name, child);
		return child;
	}

	public PartDefinition getChild(String name) {
		return children.get(name);
	}

	ModelPart bake() {
		Map<String, ModelPart> baked = new LinkedHashMap<>();
		children.forEach((name, child) -> baked.put(name, child.bake()));
		ModelPart part = new ModelPart(baked);
		part.x = pose.x();
		part.y = pose.y();
		part.z = pose.z();
		part.xRot = pose.xRot();
		part.yRot = pose.yRot();
		part.zRot = pose.zRot();
		return part;
	}
}
