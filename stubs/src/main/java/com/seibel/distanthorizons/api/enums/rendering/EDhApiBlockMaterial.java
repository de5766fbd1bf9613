// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial): only the members this mod calls.
package com.seibel.distanthorizons.api.enums.rendering;

/** How a box is lit and shaded. */
public enum EDhApiBlockMaterial {
	UNKNOWN,
	ILLUMINATED
}
