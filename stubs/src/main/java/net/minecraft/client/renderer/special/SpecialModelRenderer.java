// Stand-in for Minecraft (net.minecraft.client.renderer.special.SpecialModelRenderer): only the members this mod calls.
package net.minecraft.client.renderer.special;

public class SpecialModelRenderer<T> {
}
