// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.parameters.LootContextParamSets): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
	public static final ParamSet BLOCK = new ParamSet("block");
	public static final ParamSet CHEST = new ParamSet("chest");
	public static final ParamSet GIFT = new ParamSet("gift");
	public static final ParamSet VILLAGER_TRADE = new ParamSet("villager_trade");

	/** A named set of loot parameters. */
	public record ParamSet(String name) {
	}
}
