// Stand-in for NeoForge (net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
	private float distance;

	public CalculateDetachedCameraDistanceEvent(float distance) {
		this.distance = distance;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
}
