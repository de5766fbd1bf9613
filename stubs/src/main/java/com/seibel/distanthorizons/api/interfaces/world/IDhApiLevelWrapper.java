// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.interfaces.render.IDhApiCustomRenderRegister;

/** A level as Distant Horizons sees it. */
public interface IDhApiLevelWrapper {
	IDhApiCustomRenderRegister getRenderRegister();
}
