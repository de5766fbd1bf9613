// Stand-in for Minecraft (net.minecraft.world.level.saveddata.maps.MapItemSavedData): only the members this mod calls.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
	public static final Codec<MapItemSavedData> CODEC = new Codec<>() {
	};

	public final int centerX;
	public final int centerZ;
	public final byte scale;
	public byte[] colors = new byte[16384];
	private final List<MapDecoration> decorations = new ArrayList<>();

	public MapItemSavedData(int centerX, int centerZ, byte scale) {
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.scale = scale;
	}

	/**
	 * This does nothing in this stub, while Minecraft's version adds the target marker to the map
	 * item.
	 */
	public static void addTargetDecoration(ItemStack map, BlockPos target, String key, Holder<MapDecorationType> type) {
	}

	public boolean updateColor(int x, int z, byte color) {
		byte old = colors[x + z * 128];
		if (old == color) return false;
		colors[x + z * 128] = color;
		setDirty();
		return true;
	}

	public Iterable<MapDecoration> getDecorations() {
		return decorations;
	}
}
