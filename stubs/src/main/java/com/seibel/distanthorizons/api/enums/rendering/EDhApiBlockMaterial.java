// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial): only the members this mod calls.
package com.seibel.distanthorizons.api.enums.rendering;

public class EDhApiBlockMaterial {
}
