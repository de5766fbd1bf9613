// Stand-in for NeoForge (net.neoforged.neoforge.common.loot.IGlobalLootModifier): only the members this mod calls.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.MapCodec;

public interface IGlobalLootModifier {
	MapCodec<? extends IGlobalLootModifier> codec();
}
