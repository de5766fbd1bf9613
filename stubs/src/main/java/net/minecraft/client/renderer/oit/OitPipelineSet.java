// Stand-in for Minecraft (net.minecraft.client.renderer.oit.OitPipelineSet): only the members this mod calls.
package net.minecraft.client.renderer.oit;

public class OitPipelineSet {
}
