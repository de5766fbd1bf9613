// Stand-in for Controlify (dev.isxander.controlify.api.ControlifyApi): only the members this mod calls.
package dev.isxander.controlify.api;

public class ControlifyApi {
}
