// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.render.IDhApiCustomRenderRegister): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

/** The box groups drawn in a level. */
public interface IDhApiCustomRenderRegister {
	void add(IDhApiRenderableBoxGroup group);

	IDhApiRenderableBoxGroup remove(long id);
}
