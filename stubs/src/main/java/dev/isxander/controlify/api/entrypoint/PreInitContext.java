// Stand-in for Controlify (dev.isxander.controlify.api.entrypoint.PreInitContext): only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

import dev.isxander.controlify.api.bind.ControlifyBindApi;

/** What a mod gets before Controlify starts. */
public interface PreInitContext {
	ControlifyBindApi bindings();
}
