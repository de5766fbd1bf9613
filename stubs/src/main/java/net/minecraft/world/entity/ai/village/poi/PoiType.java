// Stand-in for Minecraft (net.minecraft.world.entity.ai.village.poi.PoiType): only the members this mod calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}
