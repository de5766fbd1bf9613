// Stand-in for Minecraft (net.minecraft.data.AtlasIds): only the members this mod calls.
package net.minecraft.data;

public class AtlasIds {
}
