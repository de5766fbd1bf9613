// Stand-in for Minecraft (net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect): only the members this mod calls.
package net.minecraft.world.item.consume_effects;

public class ApplyStatusEffectsConsumeEffect {
}
