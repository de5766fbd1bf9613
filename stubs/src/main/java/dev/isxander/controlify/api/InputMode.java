// Stand-in for Controlify (dev.isxander.controlify.api.InputMode): only the members this mod calls.
package dev.isxander.controlify.api;

/** Whether the player is using a controller or keyboard and mouse. */
public enum InputMode {
	KEYBOARD_MOUSE,
	CONTROLLER;

	public boolean isController() {
		return this == CONTROLLER;
	}
}
