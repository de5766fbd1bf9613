// Stand-in for NeoForge (net.neoforged.neoforge.common.loot.LootModifier): only the members this mod calls.
package net.neoforged.neoforge.common.loot;

public class LootModifier {
}
