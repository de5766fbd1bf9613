// Stand-in for Minecraft (net.minecraft.world.item.component.CustomData): only the members this mod calls.
package net.minecraft.world.item.component;

public class CustomData {
}
