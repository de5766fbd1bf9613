// Stand-in for NeoForge (net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class CalculateDetachedCameraDistanceEvent {
}
