// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.WoodType): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name, BlockSetType setType) {
	/**
	 * Registers nothing here, unlike Minecraft.
	 */
	public static WoodType register(WoodType type) {
		return type;
	}
}
