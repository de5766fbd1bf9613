// Stand-in for Minecraft (net.minecraft.world.item.component.Consumables): only the members this mod calls.
package net.minecraft.world.item.component;

public class Consumables {
}
