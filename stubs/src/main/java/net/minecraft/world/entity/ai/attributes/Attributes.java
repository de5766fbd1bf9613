// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.Attributes): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
