// Stand-in for Minecraft (net.minecraft.world.level.storage.ValueInput): only the members this mod calls.
package net.minecraft.world.level.storage;

public class ValueInput {
}
