// Stand-in for Minecraft (net.minecraft.world.level.SignalGetter): only the members this mod calls.
package net.minecraft.world.level;

public class SignalGetter {
}
