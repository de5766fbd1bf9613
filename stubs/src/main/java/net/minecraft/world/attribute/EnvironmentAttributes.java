// Stand-in for Minecraft (net.minecraft.world.attribute.EnvironmentAttributes): only the members this mod calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
}
