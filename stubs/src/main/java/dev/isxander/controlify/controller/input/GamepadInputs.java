// Stand-in for Controlify (dev.isxander.controlify.controller.input.GamepadInputs): only the members this mod calls.
package dev.isxander.controlify.controller.input;

public class GamepadInputs {
}
