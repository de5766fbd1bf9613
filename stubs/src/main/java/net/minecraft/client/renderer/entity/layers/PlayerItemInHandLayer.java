// Stand-in for Minecraft (net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class PlayerItemInHandLayer<T, U> {
}
