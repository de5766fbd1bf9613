// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootContext): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootContext {
	public static class Builder {
	}
}
