// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderableBoxGroup): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

public class IDhApiRenderableBoxGroup {
}
