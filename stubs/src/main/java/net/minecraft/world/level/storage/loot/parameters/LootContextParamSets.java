// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.parameters.LootContextParamSets): only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
}
