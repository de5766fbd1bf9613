// Stand-in for Minecraft (net.minecraft.core.SectionPos): only the members this mod calls.
package net.minecraft.core;

public class SectionPos {
}
