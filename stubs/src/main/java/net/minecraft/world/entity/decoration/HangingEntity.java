// Stand-in for Minecraft (net.minecraft.world.entity.decoration.HangingEntity): only the members this mod calls.
package net.minecraft.world.entity.decoration;

public class HangingEntity {
}
