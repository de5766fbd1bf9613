// Stand-in for Minecraft (net.minecraft.world.level.saveddata.maps.MapId): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
