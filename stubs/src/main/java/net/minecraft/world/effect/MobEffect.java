// Stand-in for Minecraft (net.minecraft.world.effect.MobEffect): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffect {
}
