// Stand-in for Minecraft (net.minecraft.world.entity.decoration.ArmorStand): only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
