// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders): only the members this mod calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ContextIntProviders {
}
