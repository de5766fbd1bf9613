// Stand-in for Minecraft (net.minecraft.world.item.equipment.trim.TrimMaterial): only the members this mod calls.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

public record TrimMaterial(Identifier paletteId) {
}
