// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.render.IDhApiCustomRenderObjectFactory): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.objects.render.DhApiRenderableBox;
import java.util.List;

/** Makes groups of boxes Distant Horizons draws in the far terrain. */
public interface IDhApiCustomRenderObjectFactory {
	IDhApiRenderableBoxGroup createAbsolutePositionedGroup(String resourceLocation, List<DhApiRenderableBox> boxes);
}
