// Stand-in for Minecraft (net.minecraft.world.level.saveddata.maps.MapDecoration): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

public class MapDecoration {
}
