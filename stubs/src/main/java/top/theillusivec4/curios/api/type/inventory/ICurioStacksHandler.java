// Stand-in for Curios (top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler): only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
}
