// Stand-in for Minecraft (net.minecraft.client.renderer.entity.LivingEntityRenderer): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U, V> {
}
