// Stand-in for Controlify (dev.isxander.controlify.api.bind.InputBindingSupplier): only the members this mod calls.
package dev.isxander.controlify.api.bind;

import net.minecraft.network.chat.Component;

/** A registered binding. */
public interface InputBindingSupplier {
	/** The glyph of the controller input bound, as text. */
	Component inputGlyph();
}
