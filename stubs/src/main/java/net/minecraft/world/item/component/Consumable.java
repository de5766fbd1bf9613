// Stand-in for Minecraft (net.minecraft.world.item.component.Consumable): only the members this mod calls.
package net.minecraft.world.item.component;

public class Consumable {
}
