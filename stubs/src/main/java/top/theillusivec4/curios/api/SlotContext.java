// Stand-in for Curios (top.theillusivec4.curios.api.SlotContext): only the members this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** A curio slot: its slot type id, the wearer and the index in that slot type. */
public record SlotContext(String identifier, LivingEntity entity, int index) {
}
