// Stand-in for Jade (snownee.jade.api.IServerDataProvider): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Adds server-side data for a target, sent to the client for its tooltip. */
public interface IServerDataProvider<T extends Accessor> extends IJadeProvider {
	void appendServerData(CompoundTag data, T accessor);
}
