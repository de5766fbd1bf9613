// Stand-in for Controlify (dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint): only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

public interface ControlifyEntrypoint {
}
