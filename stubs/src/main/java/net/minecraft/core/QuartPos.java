// Stand-in for Minecraft (net.minecraft.core.QuartPos): only the members this mod calls.
package net.minecraft.core;

public class QuartPos {
}
