// Stand-in for Minecraft (net.minecraft.client.renderer.entity.EntityRendererProvider): only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
	public static class Context {
	}
}
