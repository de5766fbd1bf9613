// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.world;

/** The loaded world as Distant Horizons sees it. */
public interface IDhApiWorldProxy {
	boolean worldLoaded();

	IDhApiLevelWrapper getSinglePlayerLevel();
}
