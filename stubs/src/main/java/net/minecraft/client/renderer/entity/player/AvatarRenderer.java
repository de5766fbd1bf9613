// Stand-in for Minecraft (net.minecraft.client.renderer.entity.player.AvatarRenderer): only the members this mod calls.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<T> {
}
