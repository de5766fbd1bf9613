// Stand-in for Controlify (dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint): only the members this mod calls.
package dev.isxander.controlify.api.entrypoint;

import dev.isxander.controlify.api.ControlifyApi;

/** Controlify's entry points for a mod. */
public interface ControlifyEntrypoint {
	default void onControlifyPreInit(PreInitContext context) {
	}

	default void onControlifyInit(InitContext context) {
	}

	default void onControllersDiscovered(ControlifyApi controlify) {
	}
}
