// Stand-in for Jade (snownee.jade.api.IJadeProvider): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

/** A Jade provider, known by its id. */
public interface IJadeProvider {
	Identifier getUid();
}
