// Stand-in for Minecraft (net.minecraft.client.renderer.OrderedSubmitNodeCollector): only the members this mod calls.
package net.minecraft.client.renderer;

public class OrderedSubmitNodeCollector {
}
