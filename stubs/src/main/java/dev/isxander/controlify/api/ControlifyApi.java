// Stand-in for Controlify (dev.isxander.controlify.api.ControlifyApi): only the members this mod calls.
package dev.isxander.controlify.api;

import dev.isxander.controlify.rumble.BasicRumbleEffect;
import dev.isxander.controlify.rumble.RumbleSource;

/** Controlify at run time (no controller is connected here). */
public class ControlifyApi {
	private static final ControlifyApi INSTANCE = new ControlifyApi();

	public static ControlifyApi get() {
		return INSTANCE;
	}

	public InputMode currentInputMode() {
		// Always keyboard and mouse here, unlike Controlify, which reports the current mode.
		return InputMode.KEYBOARD_MOUSE;
	}

	public void playRumbleEffect(RumbleSource source, BasicRumbleEffect effect) {
	}
}
