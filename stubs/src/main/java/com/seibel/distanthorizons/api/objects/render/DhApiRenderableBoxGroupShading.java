// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.objects.render.DhApiRenderableBoxGroupShading): only the members this mod calls.
package com.seibel.distanthorizons.api.objects.render;

public class DhApiRenderableBoxGroupShading {
}
