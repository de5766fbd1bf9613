// Stand-in for Minecraft (net.minecraft.world.entity.decoration.ItemFrame): only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
