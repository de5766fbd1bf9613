// Stand-in for Controlify (dev.isxander.controlify.bindings.BindContext): only the members this mod calls.
package dev.isxander.controlify.bindings;

import net.minecraft.resources.Identifier;

/** Where a binding works. */
public record BindContext(Identifier id) {
	public static final BindContext IN_GAME = new BindContext(Identifier.fromNamespaceAndPath("controlify", "in_game"));
}
