// Stand-in for Controlify (dev.isxander.controlify.bindings.BindContext): only the members this mod calls.
package dev.isxander.controlify.bindings;

public class BindContext {
}
