// Stand-in for Jade (snownee.jade.api.IEntityComponentProvider): only the members this mod calls.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to an entity's tooltip. */
public interface IEntityComponentProvider extends IJadeProvider {
	void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);
}
