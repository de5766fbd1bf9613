// Stand-in for Curios (top.theillusivec4.curios.api.type.capability.ICuriosItemHandler): only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

public class ICuriosItemHandler {
}
