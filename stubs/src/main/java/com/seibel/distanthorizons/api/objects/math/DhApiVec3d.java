// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.objects.math.DhApiVec3d): only the members this mod calls.
package com.seibel.distanthorizons.api.objects.math;

/** A position. */
public class DhApiVec3d {
	public double x;
	public double y;
	public double z;

	public DhApiVec3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
