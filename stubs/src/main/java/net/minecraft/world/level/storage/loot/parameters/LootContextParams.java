// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.parameters.LootContextParams): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
