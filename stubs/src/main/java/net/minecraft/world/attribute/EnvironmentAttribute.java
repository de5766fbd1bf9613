// Stand-in for Minecraft (net.minecraft.world.attribute.EnvironmentAttribute): only the members this mod calls.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<Value> {
}
