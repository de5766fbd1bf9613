// Stand-in for Minecraft (net.minecraft.world.entity.monster.warden.Warden): only the members this mod calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
