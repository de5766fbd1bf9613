// Stand-in for Curios (top.theillusivec4.curios.api.type.capability.ICuriosItemHandler): only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curio inventory: its slot types by id. */
public interface ICuriosItemHandler {
	Map<String, ICurioStacksHandler> getCurios();

	boolean isEquipped(Item item);

	Optional<SlotResult> findFirstCurio(Item item);

	void setEquippedCurio(String identifier, int index, ItemStack stack);
}
