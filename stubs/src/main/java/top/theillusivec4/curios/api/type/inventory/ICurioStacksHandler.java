// Stand-in for Curios (top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler): only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

/** The slots of one curio slot type. */
public interface ICurioStacksHandler {
	IDynamicStackHandler getStacks();

	int getSlots();
}
