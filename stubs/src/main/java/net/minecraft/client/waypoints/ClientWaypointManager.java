// Stand-in for Minecraft (net.minecraft.client.waypoints.ClientWaypointManager): only the members this mod calls.
package net.minecraft.client.waypoints;

public class ClientWaypointManager {
	public boolean hasWaypoints() {
		// Always false here; Minecraft reports whether any waypoint is tracked.
		return false;
	}
}
