// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.objects.render.DhApiRenderableBoxGroupShading): only the members this mod calls.
package com.seibel.distanthorizons.api.objects.render;

/** How much each face of a box group is darkened. */
public class DhApiRenderableBoxGroupShading {
	public float north, south, east, west, top, bottom;

	/** Every face at full brightness. */
	public static DhApiRenderableBoxGroupShading getUnshaded() {
		DhApiRenderableBoxGroupShading s = new DhApiRenderableBoxGroupShading();
		s.north = s.south = s.east = s.west = s.top = s.bottom = 1f;
		return s;
	}
}
