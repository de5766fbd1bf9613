// Stand-in for Minecraft (net.minecraft.world.level.material.MapColor): only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
	/**
	 * Ids here just count up in declaration order and every col is 0. In Minecraft, each color has
	 * the game's own id and an RGB col, so packed ids built from these constants won't match the
	 * game's.
	 */
	public static final MapColor NONE = new MapColor(0, 0);
	public static final MapColor COLOR_BLACK = new MapColor(1, 0);
	public static final MapColor COLOR_BROWN = new MapColor(2, 0);
	public static final MapColor COLOR_GREEN = new MapColor(3, 0);
	public static final MapColor COLOR_LIGHT_GRAY = new MapColor(4, 0);
	public static final MapColor COLOR_PURPLE = new MapColor(5, 0);
	public static final MapColor COLOR_RED = new MapColor(6, 0);
	public static final MapColor COLOR_YELLOW = new MapColor(7, 0);
	public static final MapColor DEEPSLATE = new MapColor(8, 0);
	public static final MapColor DIRT = new MapColor(9, 0);
	public static final MapColor GRASS = new MapColor(10, 0);
	public static final MapColor PLANT = new MapColor(11, 0);
	public static final MapColor QUARTZ = new MapColor(12, 0);
	public static final MapColor SAND = new MapColor(13, 0);
	public static final MapColor SNOW = new MapColor(14, 0);
	public static final MapColor STONE = new MapColor(15, 0);
	public static final MapColor TERRACOTTA_BROWN = new MapColor(16, 0);
	public static final MapColor TERRACOTTA_GRAY = new MapColor(17, 0);
	public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor(18, 0);
	public static final MapColor TERRACOTTA_ORANGE = new MapColor(19, 0);
	public static final MapColor WATER = new MapColor(20, 0);
	public static final MapColor WOOD = new MapColor(21, 0);

	public final int id;
	public final int col;

	private MapColor(int id, int col) {
		this.id = id;
		this.col = col;
	}

	public byte getPackedId(Brightness brightness) {
		return (byte) (id << 2 | brightness.id & 3);
	}

	public enum Brightness {
		LOW(0), NORMAL(1), HIGH(2), LOWEST(3);

		public final int id;

		Brightness(int id) {
			this.id = id;
		}
	}
}
