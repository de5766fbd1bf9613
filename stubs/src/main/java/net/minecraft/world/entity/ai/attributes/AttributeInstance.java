// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.AttributeInstance): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
