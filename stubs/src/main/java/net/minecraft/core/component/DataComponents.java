// Stand-in for Minecraft (net.minecraft.core.component.DataComponents): only the members this mod calls.
package net.minecraft.core.component;

public class DataComponents {
}
