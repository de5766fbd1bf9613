// Stand-in for Jade (snownee.jade.api.EntityAccessor): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

/** An entity Jade is looking at. */
public interface EntityAccessor extends Accessor {
	Entity getEntity();
}
