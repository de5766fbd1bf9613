// Stand-in for Jade (snownee.jade.api.callback.JadeRayTraceCallback): only the members this mod calls.
package snownee.jade.api.callback;

import net.minecraft.world.phys.HitResult;
import snownee.jade.api.Accessor;

/** Changes or drops (null) what Jade targets. */
@FunctionalInterface
public interface JadeRayTraceCallback {
	Accessor onRayTrace(HitResult hitResult, Accessor accessor, Accessor originalAccessor);
}
