// Stand-in for Minecraft (net.minecraft.world.item.consume_effects.ConsumeEffect): only the members this mod calls.
package net.minecraft.world.item.consume_effects;

public interface ConsumeEffect {
}
