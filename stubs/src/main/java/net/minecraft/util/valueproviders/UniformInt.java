// Stand-in for Minecraft (net.minecraft.util.valueproviders.UniformInt): only the members this mod calls.
package net.minecraft.util.valueproviders;

public class UniformInt {
}
