// Stand-in for Controlify (dev.isxander.controlify.bindings.input.ButtonInput): only the members this mod calls.
package dev.isxander.controlify.bindings.input;

import net.minecraft.resources.Identifier;

/** A controller button as a binding's input. */
public record ButtonInput(Identifier button) {
}
