// Stand-in for Jade (snownee.jade.api.Accessor): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** What Jade is looking at, with the data the server sent for it. */
public interface Accessor {
	CompoundTag getServerData();

	boolean showDetails();
}
