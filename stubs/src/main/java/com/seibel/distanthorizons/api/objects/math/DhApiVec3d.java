// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.objects.math.DhApiVec3d): only the members this mod calls.
package com.seibel.distanthorizons.api.objects.math;

public class DhApiVec3d {
}
