// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BeaconRenderer): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer {
}
