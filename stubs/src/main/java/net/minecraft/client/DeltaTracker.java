// Stand-in for Minecraft (net.minecraft.client.DeltaTracker): only the members this mod calls.
package net.minecraft.client;

public class DeltaTracker {
}
