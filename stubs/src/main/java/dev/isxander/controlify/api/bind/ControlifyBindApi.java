// Stand-in for Controlify (dev.isxander.controlify.api.bind.ControlifyBindApi): only the members this mod calls.
package dev.isxander.controlify.api.bind;

public class ControlifyBindApi {
}
