// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider): only the members this mod calls.
package net.minecraft.world.level.storage.loot.providers.number.ints;

/** An int value (a fuel time, a compost chance) named by ContextIntProviders. */
public record ContextIntProvider(int value) {
}
