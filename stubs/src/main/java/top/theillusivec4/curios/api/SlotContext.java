// Stand-in for Curios (top.theillusivec4.curios.api.SlotContext): only the members this mod calls.
package top.theillusivec4.curios.api;

public class SlotContext {
}
