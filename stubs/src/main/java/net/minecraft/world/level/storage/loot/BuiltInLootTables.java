// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.BuiltInLootTables): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
