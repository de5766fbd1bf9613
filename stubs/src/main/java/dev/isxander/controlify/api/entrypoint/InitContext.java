// Stand-in for Controlify (dev.isxander.controlify.api.entrypoint.InitContext): only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

public class InitContext {
}
