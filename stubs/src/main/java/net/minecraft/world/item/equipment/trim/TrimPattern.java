// Stand-in for Minecraft (net.minecraft.world.item.equipment.trim.TrimPattern): only the members this mod calls.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.resources.Identifier;

public record TrimPattern(Identifier assetId, boolean decal) {
}
