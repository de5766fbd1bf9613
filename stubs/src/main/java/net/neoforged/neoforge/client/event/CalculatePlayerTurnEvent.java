// Stand-in for NeoForge (net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculatePlayerTurnEvent extends Event {
	private double mouseSensitivity;

	/**
	 * The cinematic flag is dropped here; NeoForge keeps it.
	 */
	public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
		this.mouseSensitivity = mouseSensitivity;
	}

	public double getMouseSensitivity() {
		return mouseSensitivity;
	}

	public void setMouseSensitivity(double mouseSensitivity) {
		this.mouseSensitivity = mouseSensitivity;
	}
}
