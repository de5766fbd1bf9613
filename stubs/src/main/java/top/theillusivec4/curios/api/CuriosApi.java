// Stand-in for Curios (top.theillusivec4.curios.api.CuriosApi): only the members this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Entry point of the Curios API. */
public final class CuriosApi {
	/** The entity's curio inventory, or null when it has none (Curios is not loaded here). */
	public static ICuriosItemHandler getCuriosInventoryOrNull(LivingEntity entity) {
		return null;
	}

	private CuriosApi() {
	}
}
