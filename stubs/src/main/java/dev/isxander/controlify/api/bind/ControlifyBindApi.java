// Stand-in for Controlify (dev.isxander.controlify.api.bind.ControlifyBindApi): only the members this mod calls.
package dev.isxander.controlify.api.bind;

import java.util.function.UnaryOperator;

/** Registers controller bindings. */
public interface ControlifyBindApi {
	InputBindingSupplier registerBinding(UnaryOperator<InputBindingBuilder> builder);
}
