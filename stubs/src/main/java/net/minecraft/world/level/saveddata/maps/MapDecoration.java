// Stand-in for Minecraft (net.minecraft.world.level.saveddata.maps.MapDecoration): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public record MapDecoration(Holder<MapDecorationType> type, byte x, byte y, byte rot) {
}
