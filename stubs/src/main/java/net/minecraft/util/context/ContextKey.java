// Stand-in for Minecraft (net.minecraft.util.context.ContextKey): only the members this mod calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** The name of a value of type T in a context. */
public class ContextKey<T> {
	private final Identifier name;

	public ContextKey(Identifier name) {
		this.name = name;
	}

	public Identifier name() {
		return name;
	}

	@Override
	public String toString() {
		return "<" + name + ">";
	}
}
