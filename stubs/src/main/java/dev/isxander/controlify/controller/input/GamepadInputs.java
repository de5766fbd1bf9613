// Stand-in for Controlify (dev.isxander.controlify.controller.input.GamepadInputs): only the members this mod calls.
package dev.isxander.controlify.controller.input;

import net.minecraft.resources.Identifier;

/** The ids of gamepad buttons. */
public final class GamepadInputs {
	public static final Identifier EAST_BUTTON = button("east");
	public static final Identifier DPAD_LEFT_BUTTON = button("dpad_left");
	public static final Identifier TOUCHPAD_1_BUTTON = button("touchpad_1");
	public static final Identifier MISC_1_BUTTON = button("misc_1");

	private static Identifier button(String name) {
		return Identifier.fromNamespaceAndPath("controlify", "button/" + name);
	}

	private GamepadInputs() {
	}
}
