// Stand-in for Controlify (dev.isxander.controlify.api.entrypoint.PreInitContext): only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

public class PreInitContext {
}
