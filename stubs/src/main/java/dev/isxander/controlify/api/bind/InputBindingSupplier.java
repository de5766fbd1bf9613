// Stand-in for Controlify (dev.isxander.controlify.api.bind.InputBindingSupplier): only the members this mod calls.
package dev.isxander.controlify.api.bind;

public class InputBindingSupplier {
}
