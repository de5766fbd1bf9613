// Stand-in for Minecraft (net.minecraft.world.level.saveddata.SavedDataType): only the members this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedDataType<T> {
}
