// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderableBoxGroup): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.objects.render.DhApiRenderableBoxGroupShading;

/** A group of boxes drawn together. */
public interface IDhApiRenderableBoxGroup {
	long getId();

	void setActive(boolean active);

	void setBlockLight(int blockLight);

	void setSkyLight(int skyLight);

	void setShading(DhApiRenderableBoxGroupShading shading);
}
