// Stand-in for Minecraft (net.minecraft.world.item.component.CustomModelData): only the members this mod calls.
package net.minecraft.world.item.component;

public class CustomModelData {
}
