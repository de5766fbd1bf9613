// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.objects.render.DhApiRenderableBox): only the members this mod calls.
package com.seibel.distanthorizons.api.objects.render;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.objects.math.DhApiVec3d;
import java.awt.Color;

/** A coloured box between two corners. */
public class DhApiRenderableBox {
	public DhApiVec3d minPos;
	public DhApiVec3d maxPos;
	public Color color;
	public EDhApiBlockMaterial material;

	public DhApiRenderableBox(DhApiVec3d minPos, DhApiVec3d maxPos, Color color, EDhApiBlockMaterial material) {
		this.minPos = minPos;
		this.maxPos = maxPos;
		this.color = color;
		this.material = material;
	}
}
