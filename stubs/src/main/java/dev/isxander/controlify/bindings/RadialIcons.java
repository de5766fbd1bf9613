// Stand-in for Controlify (dev.isxander.controlify.bindings.RadialIcons): only the members this mod calls.
package dev.isxander.controlify.bindings;

public class RadialIcons {
}
