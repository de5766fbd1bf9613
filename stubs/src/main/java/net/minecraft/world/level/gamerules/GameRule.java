// Stand-in for Minecraft (net.minecraft.world.level.gamerules.GameRule): only the members this mod calls.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
