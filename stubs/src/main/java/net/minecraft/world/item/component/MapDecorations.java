// Stand-in for Minecraft (net.minecraft.world.item.component.MapDecorations): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

public record MapDecorations(Map<String, Entry> decorations) {
	public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
	}
}
