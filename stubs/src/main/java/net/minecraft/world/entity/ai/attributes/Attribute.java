// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.Attribute): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
