// Stand-in for Minecraft (net.minecraft.core.component.DataComponentPatch): only the members this mod calls.
package net.minecraft.core.component;

public class DataComponentPatch {
}
