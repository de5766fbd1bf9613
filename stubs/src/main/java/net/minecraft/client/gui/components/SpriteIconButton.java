// Stand-in for Minecraft (net.minecraft.client.gui.components.SpriteIconButton): only the members this mod calls.
package net.minecraft.client.gui.components;

public class SpriteIconButton {
}
