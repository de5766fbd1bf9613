// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRenderer): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T, U> {
}
