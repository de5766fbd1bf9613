// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BlockSetType): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name) {
	public static final BlockSetType IRON = new BlockSetType("iron");
	public static final BlockSetType OAK = new BlockSetType("oak");
	public static final BlockSetType SPRUCE = new BlockSetType("spruce");
	public static final BlockSetType BIRCH = new BlockSetType("birch");
	public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak");

	/**
	 * Only returns the type, unlike Minecraft, which also records it by name.
	 */
	public static BlockSetType register(BlockSetType type) {
		return type;
	}
}
