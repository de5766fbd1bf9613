// Stand-in for Controlify (dev.isxander.controlify.api.entrypoint.InitContext): only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

/** What a mod gets when Controlify starts. */
public interface InitContext {
}
