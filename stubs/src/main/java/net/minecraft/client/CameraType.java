// Stand-in for Minecraft (net.minecraft.client.CameraType): only the members this mod calls.
package net.minecraft.client;

public class CameraType {
}
