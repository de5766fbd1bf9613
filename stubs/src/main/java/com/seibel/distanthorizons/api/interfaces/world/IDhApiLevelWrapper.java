// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.world;

public class IDhApiLevelWrapper {
}
