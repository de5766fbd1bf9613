// Stand-in for Minecraft (net.minecraft.world.item.equipment.trim.ArmorTrim): only the members this mod calls.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
}
