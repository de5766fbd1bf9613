// Stand-in for Controlify (dev.isxander.controlify.bindings.input.ButtonInput): only the members this mod calls.
package dev.isxander.controlify.bindings.input;

public class ButtonInput {
}
