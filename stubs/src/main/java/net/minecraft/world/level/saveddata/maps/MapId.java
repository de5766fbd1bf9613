// Stand-in for Minecraft (net.minecraft.world.level.saveddata.maps.MapId): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;

public record MapId(int id) {
	public static final Codec<MapId> CODEC = Codec.INT.xmap(MapId::new, MapId::id);
}
