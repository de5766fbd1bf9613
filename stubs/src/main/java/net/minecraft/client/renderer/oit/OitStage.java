// Stand-in for Minecraft (net.minecraft.client.renderer.oit.OitStage): only the members this mod calls.
package net.minecraft.client.renderer.oit;

public enum OitStage {
}
