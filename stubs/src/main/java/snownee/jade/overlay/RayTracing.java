// Stand-in for Jade (snownee.jade.overlay.RayTracing): only the members this mod calls.
package snownee.jade.overlay;

import net.minecraft.world.phys.HitResult;

/** What the player's view hits, for Jade. */
public class RayTracing {
	public static final RayTracing INSTANCE = new RayTracing();

	private HitResult target;

	public HitResult getTarget() {
		// Always null in this stub, unlike Jade, which updates the target as the player looks
		// around.
		return target;
	}
}
