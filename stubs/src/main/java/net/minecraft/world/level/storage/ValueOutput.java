// Stand-in for Minecraft (net.minecraft.world.level.storage.ValueOutput): only the members this mod calls.
package net.minecraft.world.level.storage;

public class ValueOutput {
}
