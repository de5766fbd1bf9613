// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.interfaces.render.IDhApiCustomRenderRegister): only the members this mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

public class IDhApiCustomRenderRegister {
}
