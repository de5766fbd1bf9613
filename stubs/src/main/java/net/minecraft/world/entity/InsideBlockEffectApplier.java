// Stand-in for Minecraft (net.minecraft.world.entity.InsideBlockEffectApplier): only the members this mod calls.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
